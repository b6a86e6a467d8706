// Stand-in for the DataSnap Java/Android client (com.embarcadero.javaandroid): a JSON object over
// the platform's org.json.JSONObject (getInternalObject), so changes show in both views.
package com.embarcadero.javaandroid;

import org.json.JSONException;
import org.json.JSONObject;

public class TJSONObject extends TJSONValue {
    private final JSONObject mObject;

    public TJSONObject(JSONObject pObject) {
        mObject = pObject;
    }

    @Override
    public JSONObject getInternalObject() {
        return mObject;
    }

    /** The pair under that name (names are case-sensitive), or null when there is none. */
    public TJSONPair get(String pName) {
        return mObject.has(pName) ? new TJSONPair(pName, wrap(mObject.opt(pName))) : null;
    }

    public Integer getInt(String pName) {
        TJSONPair vPair = get(pName);
        return vPair == null || !(vPair.value instanceof TJSONNumber) ? null : ((TJSONNumber) vPair.value).getValue().intValue();
    }

    public TJSONObject addPairs(String pName, int pValue) {
        return put(pName, pValue);
    }

    public TJSONObject addPairs(String pName, String pValue) {
        return put(pName, pValue);
    }

    private TJSONObject put(String pName, Object pValue) {
        try {
            mObject.put(pName, pValue);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
