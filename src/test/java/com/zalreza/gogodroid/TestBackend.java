package com.zalreza.gogodroid;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.androidquery.AQuery;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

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

	/** Logs in through the app's own client, as the login screen does, and keeps the token. */
	public static void login(String email, String password) {
		final JSONObject[] reply = new JSONObject[1];
		ZalrezaAPI.getInstance().loginWithEmail(new AQuery(RuntimeEnvironment.getApplication()), email, password,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						reply[0] = json;
					}
				});
		waitFor(() -> reply[0] != null);
		ZalrezaAPI.getInstance().token = reply[0].optString("access_token");
		ZalrezaAPI.getInstance().saveToken(null);
	}

	/**
	 * Calls the backend stand-in straight, as another screen or device would: a GET, or a POST of
	 * the form when there is one, with the token when there is one. The reply's body, or null when
	 * the server refuses the call.
	 */
	public static String call(BackendServer server, String path, String token, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		if (token != null) {
			c.setRequestProperty("Authorization", "Token " + token);
		}
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() >= 400) {
			return null;
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The same, as the user the app is logged in as. */
	public static String call(BackendServer server, String path, String form) throws Exception {
		return call(server, path, ZalrezaAPI.getInstance().token, form);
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

	/**
	 * Lets the main looper and the network run until the condition holds and then AQuery's network
	 * threads are all done (each reads its reply until it posts its callback), and runs what they
	 * posted.
	 */
	public static void waitForReplies(BooleanSupplier condition) {
		waitFor(() -> condition.getAsBoolean() && AbstractAjaxCallback.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The same once the server has sent its n-th reply to "METHOD /path" (BackendServer.served):
	 * the app has then handled that reply.
	 */
	public static void waitForReply(BackendServer server, String method, String path, int n) {
		waitForReplies(() -> server.served(method, path) >= n);
	}
}
