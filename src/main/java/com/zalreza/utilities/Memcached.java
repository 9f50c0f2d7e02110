package com.zalreza.utilities;

import java.util.HashMap;

/**
 * An in-memory store for handing objects from one screen to the next within the process.
 */
public class Memcached {

	public enum Keys {
		CURRENTMOMENT
	}

	private static final HashMap<String, Object> sStore = new HashMap<String, Object>();

	public static synchronized void put(String key, Object value) {
		sStore.put(key, value);
	}

	public static synchronized Object get(String key) {
		return sStore.get(key);
	}

	public static synchronized void remove(String key) {
		sStore.remove(key);
	}
}
