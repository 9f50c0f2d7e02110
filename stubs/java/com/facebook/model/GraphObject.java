/*
 * Stand-in for the Facebook SDK 3.x GraphObject (Facebook sign-in, a service not served from a
 * registry): a Graph API object over its JSON.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();

	/** The raw JSON value (a JSONObject for nested objects), or null. */
	Object getProperty(String propertyName);
}
