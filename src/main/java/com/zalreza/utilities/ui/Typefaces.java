package com.zalreza.utilities.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Loads typefaces from the assets once and keeps them, since each createFromAsset call builds a
 * new native font.
 */
public class Typefaces {
	private static final String TAG = "Typefaces";
	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	/**
	 * Returns the typeface stored under the given asset path, or null when it cannot be loaded.
	 */
	public static Typeface get(Context c, String assetPath) {
		synchronized (cache) {
			if (!cache.containsKey(assetPath)) {
				Typeface t = null;
				try {
					t = Typeface.createFromAsset(c.getApplicationContext().getAssets(), assetPath);
				} catch (Exception e) {
					Log.e(TAG, "Could not get typeface '" + assetPath + "': " + e.getMessage());
				}
				if (t == null) {
					return null;
				}
				cache.put(assetPath, t);
			}
			return cache.get(assetPath);
		}
	}
}
