// Stand-in for the DataSnap Java/Android client (com.embarcadero.javaandroid): a JSON array over the
// platform's org.json.JSONArray.
package com.embarcadero.javaandroid;

import org.json.JSONArray;

public class TJSONArray extends TJSONValue {
    private final JSONArray mArray;

    public TJSONArray(JSONArray pArray) {
        mArray = pArray;
    }

    @Override
    public JSONArray getInternalObject() {
        return mArray;
    }

    public long size() {
        return mArray.length();
    }

    public TJSONValue get(int pIndex) {
        return wrap(mArray.opt(pIndex));
    }

    public TJSONObject getJSONObject(int pIndex) {
        return (TJSONObject) get(pIndex);
    }

    public TJSONObject getAsJsonObject(int pIndex) {
        return getJSONObject(pIndex);
    }
}
