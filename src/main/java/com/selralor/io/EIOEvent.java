package com.selralor.io;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * class EIOEvent is use to describe the event happen inside the application 
 *
 */
class EIOEvent {
	/**
	 * Boxed types let every field be null, meaning its key is left out of the JSON.
	 */
	private Double count;
	private String name;
	private Double revenue;
	private Boolean social;
	private Map<String, String> parameters;
	private Long timestamp;

	private final String KEY_COUNT = "count";
	private final String KEY_NAME = "name";
	private final String KEY_REVENUE = "revenue";
	private final String KEY_SOCIAL = "social";
	private final String KEY_PARAMETERS = "parameters";
	private final String KEY_TIMESTAMP = "timestamp";

	/**
	 * EIOEvent is used to return the event happen inside the application 
	 * @param count
	 * @param name
	 * @param revenue
	 * @param social
	 * @param parameters
	 * @param timestamp
	 * @throws EIOEventException if count or revenue is negative 
	 */
	public EIOEvent(Double count, String name, Double revenue, Boolean social,
			Map<String, String> parameters, Long timestamp)
			throws EIOEventException {

		// Only negative count or revenue is rejected; null and zero are accepted.
		if (count != null && count < 0) {
			
			DebugLogger.debug(EIOAnalytics.debug, "EIOEvent.constructor","Negative values \u200b\u200bare not allowed for count, value = " + count);
			throw new EIOEventException();
		}
		this.count = count;
		this.name = name;

		if (revenue != null && revenue < 0) {
			DebugLogger.debug(EIOAnalytics.debug, "EIOEvent.constructor","Negative values \u200b\u200bare not allowed for revenue, value = " + revenue);
			throw new EIOEventException();
		}
		this.revenue = revenue;
		this.social = social;
		this.parameters = parameters;
		this.timestamp = timestamp;
	}

	/**
	 * EIOEvent values the string to the object of EIOEvent by assigning the values to its variable 
	 * @param eioEventStr is the json string of the object in form of string 
	 * @throws JSONException is thrown if the string is not valid json
	 */
	public EIOEvent(String eioEventStr) throws JSONException {
		// Unlike EIOError, empty input is not accepted here: an empty string throws JSONException.
		JSONObject object = new JSONObject(eioEventStr);
		// This constructor does not repeat the negative checks, so count and revenue are taken as
		// stored.
		if (object.has(KEY_COUNT))
			this.count = object.getDouble(KEY_COUNT);
		else
			this.count = null;
		if (object.has(KEY_NAME))
			this.name = object.getString(KEY_NAME);
		else
			this.name = null;
		if (object.has(KEY_REVENUE))
			this.revenue = object.getDouble(KEY_REVENUE);
		else
			this.revenue = null;
		// A missing social key becomes false, not null, so getJson will then write social as
		// false.
		if (object.has(KEY_SOCIAL))
			this.social = object.getBoolean(KEY_SOCIAL);
		else
			this.social = false;
		if (object.has(KEY_TIMESTAMP))
			this.timestamp = object.getLong(KEY_TIMESTAMP);
		else
			this.timestamp = null;
		// Parameters must be a JSON object; values are read with optString, so a number 3 becomes
		// the string "3".
		if (object.has(KEY_PARAMETERS)) {
			JSONObject jsonObj = object.getJSONObject(KEY_PARAMETERS);
			this.parameters = new HashMap<String, String>();
			Iterator<String> myIter = jsonObj.keys();
			while (myIter.hasNext()) {
				String key = myIter.next();
				String value = jsonObj.optString(key);
				this.parameters.put(key, value);
			}
		} else {
			this.parameters = null;
		}
	}

	/**
	 * getJson return the object of EIOEvent in form of Json Object
	 * @return jsonObject
	 * @throws JSONException
	 */
	public JSONObject getJson() throws JSONException {
		JSONObject object = new JSONObject();
		if (count != null)
			object.put(KEY_COUNT, count);
		if (name != null)
			object.put(KEY_NAME, name);
		if (revenue != null)
			object.put(KEY_REVENUE, revenue);
		if (social != null)
			object.put(KEY_SOCIAL, social);
		if (timestamp != null)
			object.put(KEY_TIMESTAMP, timestamp);
		// getJson writes parameters as one object, for example {"a":"1","b":"2"}, which is the
		// form the string constructor reads back.
		if (parameters != null) {
			JSONObject jsonObject = new JSONObject();
			for (String key : parameters.keySet()) {
				String value = parameters.get(key);
				jsonObject.put(key, value);
			}
			object.put(KEY_PARAMETERS, jsonObject);
		}

		return object;
	}

	/**
	 * getName 
	 * @return name is returned in form of string
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @param name assign using setName
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * get Timestamp return Timestamp is form of Long
	 * @return timestamp
	 */
	public Long getTimestamp() {
		return timestamp;
	}

	/**
	 * setTimestamp assign time to the variable timestamp
	 * @param timestamp
	 */
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * toString() return jsonFormat in form of String
	 */
	@Override
	public String toString() {
		JSONObject object;
		try {
			object = new JSONObject();
			if (count != null)
				object.put(KEY_COUNT, count);
			if (name != null)
				object.put(KEY_NAME, name);
			if (revenue != null)
				object.put(KEY_REVENUE, revenue);
			if (social != null)
				object.put(KEY_SOCIAL, social);
			if (timestamp != null)
				object.put(KEY_TIMESTAMP, timestamp);
			// toString writes parameters as an array of single-key objects, for example
			// [{"a":"1"},{"b":"2"}], which the string constructor does not read because it expects
			// an object. Use getJson for text that EIOEvent(String) will parse.
			if (parameters != null) {
				JSONArray jsonArray = new JSONArray();
				for (String key : parameters.keySet()) {
					String value = parameters.get(key);
					JSONObject listElement = new JSONObject();
					listElement.put(key, value);
					jsonArray.put(listElement);
				}
				object.put(KEY_PARAMETERS, jsonArray);
			}

		} catch (JSONException e) {
			return "";
		}
		return (object.toString());
	}
}
