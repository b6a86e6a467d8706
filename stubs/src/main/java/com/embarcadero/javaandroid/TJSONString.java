// Stand-in for the DataSnap Java/Android client (com.embarcadero.javaandroid): a JSON string.
package com.embarcadero.javaandroid;

public class TJSONString extends TJSONValue {
    private final String mValue;

    public TJSONString(String pValue) {
        mValue = pValue;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public Object getInternalObject() {
        return mValue;
    }
}
