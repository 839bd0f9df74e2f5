/*
 * Static helpers read a string or int from a JSONObject and return the caller's fallback when the
 * object is null or getString or getInt throws JSONException.
 */
package com.alnoto.nemo.api.http;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject extends JSONObject {
	public static String stringOrDefault(JSONObject jsonObject, String name, String fallback) {
		if (jsonObject == null)
			return fallback;
		try {
			return jsonObject.getString(name);
		} catch (JSONException e) {
			return fallback;
		}
	}

	public static int intOrDefault(JSONObject jsonObject, String name, int fallback) {
		if (jsonObject == null)
			return fallback;
		try {
			return jsonObject.getInt(name);
		} catch (JSONException e) {
			return fallback;
		}
	}
}
