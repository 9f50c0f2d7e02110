/*
 * Part of the Facebook SDK stand-in (Facebook sign-in, a service not served from a registry):
 * the GraphObject/GraphUser that Request answers with, backed by its JSON.
 */
package com.facebook;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

final class JsonGraphUser implements GraphUser {

	private final JSONObject mJson;

	JsonGraphUser(JSONObject json) {
		mJson = json;
	}

	@Override
	public JSONObject getInnerJSONObject() {
		return mJson;
	}

	@Override
	public Object getProperty(String propertyName) {
		return mJson.opt(propertyName);
	}

	@Override
	public String getId() {
		return mJson.optString("id", null);
	}

	@Override
	public String getName() {
		return mJson.optString("name", null);
	}
}
