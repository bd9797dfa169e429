/*
 * Null-tolerant accessors over org.json objects and arrays. Object, array, string and boolean
 * getters return null or false for a missing or JSON-null entry and rethrow on a type mismatch.
 * The numeric getters instead swallow the exception and return 0. Every method is static
 * synchronized, so calls from different threads run one at a time on the class lock.
 */
package com.renvanix.l10s.loader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	public static synchronized JSONObject getJSONObject(JSONObject json, String key) throws JSONException {
		if (json == null || key == null) return null;
		try {
			// isNull is true both for an absent key and for JSON null, so the two cases cannot be
			// told apart from the result.
			return !json.isNull(key) ? json.getJSONObject(key) : null;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public static synchronized JSONArray getJSONArray(JSONObject json, String key) throws JSONException {
		if (json == null || key == null) return null;
		try {
			return !json.isNull(key) ? json.getJSONArray(key) : null;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		} 
	}
	
	public static synchronized JSONObject getJSONObject(JSONArray json, int index) throws JSONException {
		if (json == null) return null;
		try {
			// An index outside the array also makes isNull true, so it returns null instead of
			// throwing.
			return !json.isNull(index) ? json.getJSONObject(index) : null;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static synchronized String getJSONString(JSONArray json, int index) throws JSONException {
		if (json == null) return null;
		try {
			return !json.isNull(index) ? json.getString(index) : null;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public static synchronized long getLong(JSONObject json, String key) throws JSONException {
		long value = 0;
		if (json == null || key == null) return 0;
		try {
			// A type mismatch is only printed. With {"n":"abc"} the result is 0, the same as for a
			// missing key.
			if (!json.isNull(key)) value = json.getLong(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;		
	}
	
	/**
	 * The value is read with getDouble and returned as a double.
	 */
	public static synchronized double getFloat(JSONObject json, String key) throws JSONException {
		double value = 0;
		if (json == null || key == null) return 0;
		try {
			if (!json.isNull(key)) value = json.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;		
	}

	public static synchronized String getString(JSONObject json, String key) throws JSONException {
		if (json == null || key == null) return null;
		try {
			return !json.isNull(key) ? json.getString(key) : null;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}		
	}

	public static synchronized boolean getBoolean(JSONObject json, String key) throws JSONException {
		if (json == null || key == null) return false;		
		try {
			// Both a missing key and an explicit false give false.
			return !json.isNull(key) ? json.getBoolean(key) : false;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * 	JSONの値をレンクに取得する。ない場合は0を返す
	 */
	public static synchronized int getInt(JSONObject json, String key) throws JSONException {
		int value = 0;
		if (json == null || key == null) return 0;
		try {
			if (!json.isNull(key)) value = json.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;		
	}
}
