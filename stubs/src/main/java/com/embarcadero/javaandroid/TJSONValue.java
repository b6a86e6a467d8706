// Stand-in for the DataSnap Java/Android client (com.embarcadero.javaandroid), which no registry
// serves: a JSON value of the client, kept as the platform's org.json value it wraps.
package com.embarcadero.javaandroid;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TJSONValue {

    /** The org.json form of this value (JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL). */
    public abstract Object getInternalObject();

    @Override
    public String toString() {
        return String.valueOf(getInternalObject());
    }

    /** Wraps an org.json value in the matching client type. */
    static TJSONValue wrap(final Object pValor) {
        if (pValor instanceof JSONObject)
            return new TJSONObject((JSONObject) pValor);
        if (pValor instanceof JSONArray)
            return new TJSONArray((JSONArray) pValor);
        if (pValor instanceof String)
            return new TJSONString((String) pValor);
        if (pValor instanceof Number)
            return new TJSONNumber((Number) pValor);
        return new TJSONValue() { // true, false and null
            @Override
            public Object getInternalObject() {
                return pValor == null ? JSONObject.NULL : pValor;
            }
        };
    }
}
