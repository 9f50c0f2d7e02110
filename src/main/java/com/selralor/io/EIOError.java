package com.selralor.io;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * class EIOError is used to store the real exception and create a json 
 * output which description the whole crash description in readable format  
 * 
 */
class EIOError {

	private String appVersion;
	private String osVersion;
	private String sdkVersion;
	private String message;
	private String method;

	/**
	 * These key names fix the JSON format for both reading and writing; renaming one stops strings
	 * written earlier from filling that field.
	 */
	private final String KEY_APP_VERSION = "appVersion";
	private final String KEY_OS_VERSION = "osVersion";
	private final String KEY_SDK_VERSION = "sdkVersion";
	private final String KEY_MESSAGE = "message";
	private final String KEY_METHOD = "method";

	/**
	 * constructor reading the values from a json string
	 * @param jsonStr 
	 * @throws JSONException
	 */
	public EIOError(String jsonStr) throws JSONException {
		// Null or empty input gives an object with every field null rather than a parse error.
		JSONObject jsonObj = (jsonStr == null || jsonStr.length() == 0) ? new JSONObject() : new JSONObject(jsonStr);

		// Missing keys become null, and null fields are left out again when writing, so absent
		// keys stay absent across a round trip.
		if (jsonObj.has(KEY_APP_VERSION))
			appVersion = jsonObj.getString(KEY_APP_VERSION);
		else
			appVersion = null;
		if (jsonObj.has(KEY_OS_VERSION))
			osVersion = jsonObj.getString(KEY_OS_VERSION);
		else
			osVersion = null;
		if (jsonObj.has(KEY_SDK_VERSION))
			sdkVersion = jsonObj.getString(KEY_SDK_VERSION);
		else
			sdkVersion = null;
		if (jsonObj.has(KEY_MESSAGE))
			message = jsonObj.getString(KEY_MESSAGE);
		else
			message = null;
		if (jsonObj.has(KEY_METHOD))
			method = jsonObj.getString(KEY_METHOD);
		else
			method = null;
	}

	/**
	 * constructor assign the passed value to the declared variable
	 * @param appVersion 
	 * @param osVersion 
	 * @param sdkVersion 
	 * @param message
	 * @param method
	 * @param packageName
	 */
	public EIOError(String appVersion, String osVersion, String sdkVersion,
			String message, String method, String packageName) {
		this.appVersion = appVersion;
		this.osVersion = osVersion;
		this.sdkVersion = sdkVersion;
		this.message = message;
		this.method = method;
		
	}

	/**
	 * eioErrorToJsonString is used to store the variable values in jsonFromat and 
	 * return it in form of json string
	 * @return json string
	 * @throws JSONException
	 */
	public String EIOErrorToJsonString() throws JSONException {
		// EIOErrorToJsonString and EIOErrorToJson build the same object; keep them in step when
		// adding a field.
		JSONObject jsonObj = new JSONObject();
		if (appVersion != null)
			jsonObj.put(KEY_APP_VERSION, appVersion);
		if (osVersion != null)
			jsonObj.put(KEY_OS_VERSION, osVersion);
		if (sdkVersion != null)
			jsonObj.put(KEY_SDK_VERSION, sdkVersion);
		if (message != null)
			jsonObj.put(KEY_MESSAGE, message);
		if (method != null)
			jsonObj.put(KEY_METHOD, method);
		return jsonObj.toString();
	}

	/**
	 * eioErrorToJson return the json form of variables in json object format
	 * @return jsonObject
	 * @throws JSONException
	 */
	public JSONObject EIOErrorToJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		if (appVersion != null)
			jsonObj.put(KEY_APP_VERSION, appVersion);
		if (osVersion != null)
			jsonObj.put(KEY_OS_VERSION, osVersion);
		if (sdkVersion != null)
			jsonObj.put(KEY_SDK_VERSION, sdkVersion);
		if (message != null)
			jsonObj.put(KEY_MESSAGE, message);
		if (method != null)
			jsonObj.put(KEY_METHOD, method);
		return jsonObj;
	}

	/**
	 * method toString returns the json string, or an empty string
	 * if a JSONException occurs.
	 * @return String
	 */
	@Override
	public String toString() {
		// A JSONException yields "" instead of propagating, so toString never throws it.
		String res = "";
		try {
			res = this.EIOErrorToJsonString();
		} catch (JSONException e) {
			res = "";
		}
		return res;
	}
}
