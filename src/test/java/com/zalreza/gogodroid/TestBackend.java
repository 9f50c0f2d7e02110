package com.zalreza.gogodroid;

import java.util.function.BooleanSupplier;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in and points the app's settings at it. */
public final class TestBackend {

	private TestBackend() {
	}

	public static BackendServer start() {
		BackendServer server = BackendServer.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_base_url", server.baseUrl())
				.putString("places_base_url", server.baseUrl() + "maps/api/place/")
				.commit();
		return server;
	}

	/** Lets the main looper and the network run until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
