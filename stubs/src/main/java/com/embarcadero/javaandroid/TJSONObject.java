/*
 * Stand-in for TJSONObject of the Embarcadero DataSnap Java/Android client
 * (com.embarcadero.javaandroid, not served): a JSON object of the server's replies, held as
 * Android's org.json.JSONObject.
 */
package com.embarcadero.javaandroid;

import org.json.JSONObject;

public class TJSONObject {

	protected final JSONObject json;

	public TJSONObject() {
		this(new JSONObject());
	}

	public TJSONObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInternalObject() {
		return json;
	}
}
