// Stand-in for the DataSnap Java/Android client (com.embarcadero.javaandroid): the error a server
// call raises.
package com.embarcadero.javaandroid;

public class DBXException extends Exception {
    public DBXException(String pMessage) {
        super(pMessage);
    }
}
