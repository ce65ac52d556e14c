// Stand-in for JIRA 4.4, which no registry serves: JIRA's JSON classes, handing on to org.json.
package com.atlassian.jira.util.json;

import java.util.Collection;

public class JSONObject {
	final org.json.JSONObject json;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String source) throws JSONException {
		try {
			json = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	/** Unwraps this package's objects and turns collections into arrays, as JIRA's JSONObject does. */
	static Object unwrap(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).json;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).json;
		}
		if (value instanceof Collection) {
			org.json.JSONArray array = new org.json.JSONArray();
			for (Object element : (Collection<?>) value) {
				array.put(unwrap(element));
			}
			return array;
		}
		return value;
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		try {
			return new JSONArray(json.getJSONArray(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		try {
			return new JSONObject(json.getJSONObject(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(String key) throws JSONException {
		try {
			return json.get(key).toString();
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public String optString(String key) {
		return json.optString(key);
	}

	public JSONObject put(String key, Object value) throws JSONException {
		try {
			json.put(key, unwrap(value));
			return this;
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public Object remove(String key) {
		return json.remove(key);
	}

	public String toString(int indentFactor) throws JSONException {
		return json.toString(indentFactor);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
