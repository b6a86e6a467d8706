// Stand-in for the DataSnap Java/Android client (com.embarcadero.javaandroid): one name/value pair
// of a JSON object.
package com.embarcadero.javaandroid;

public class TJSONPair {
    public String name;
    public TJSONValue value;

    public TJSONPair(String pName, TJSONValue pValue) {
        name = pName;
        value = pValue;
    }
}
