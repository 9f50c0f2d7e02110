package com.zalreza.gogodroid.managers;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson of the app: model fields in camel case map to the backend's snake_case keys
 * (pictureLarge - picture_large).
 */
public class GsonManager {

	private static Gson sGson = null;

	public static Gson getGson() {
		if (sGson == null) {
			sGson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		}
		return sGson;
	}
}
