// Stand-in for the DataSnap Java/Android client (com.embarcadero.javaandroid): a JSON number.
package com.embarcadero.javaandroid;

public class TJSONNumber extends TJSONValue {
    private final Number mValue;

    public TJSONNumber(Number pValue) {
        mValue = pValue;
    }

    public Number getValue() {
        return mValue;
    }

    @Override
    public Object getInternalObject() {
        return mValue;
    }
}
