/*
 * Drives the EIOAnalytics library through the public static calls its host app would make, against
 * a local AnalyticsServer started for each test, then asserts on the JSON that server received.
 * setUp clears the library's static singletons by reflection and writes the server's base URL into
 * the "analytics_base_url" default preference before any session starts. A typical test starts a
 * session, completes the install step with finishInstall, which yields the user id, logs events,
 * ends the session, and then polls with TestBackend.waitFor until the server or Helper shows the
 * send has finished. The helpers at the bottom turn payload arrays into name lists and reach the
 * library's private fields.
 */
package com.selralor.io;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.zalreza.gogodroid.TestBackend;

import stubserver.AnalyticsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The analytics library called as its host app would, against the analytics server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/**
	 * Sent back by the library as "apiKey" in every payload and error report, which the tests
	 * assert on.
	 */
	private static final String KEY = "api-key-1";
	/**
	 * A single entry, so a logged event carrying it serialises its "parameters" as exactly
	 * {"k":"v"}, the literal the expected rows compare against.
	 */
	private static final Map<String, String> PARAMS = Collections.singletonMap("k", "v");

	private Application app;
	private AnalyticsServer server;
	/**
	 * Saved because the library installs its own DefaultExceptionHandler and the crash test
	 * installs one too; tearDown restores it so neither leaks into later tests.
	 */
	private Thread.UncaughtExceptionHandler handlerBefore;

	@Before
	public void setUp() throws Exception {
		// The library keeps its state in statics: each test starts like a new process. A release
		// thread left by an earlier endSession sees isModified and ends.
		field("isModified").set(null, true);
		// The pause gives a lingering thread time to see the flag before the singletons below are
		// cleared.
		Thread.sleep(200);
		// With the singleton gone, the next start builds a fresh instance, including the WebView
		// that installPage reads.
		field("mUserBehaviorSdk").set(null, null);
		// Cleared too, so Helper.getInstance(app) is rebuilt for this test's application rather
		// than a previous one.
		setAccessible(Helper.class.getDeclaredField("mHelper")).set(null, null);
		handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the OS choose a free port; baseUrl() reports whichever port was bound.
		server = AnalyticsServer.start(0);
		// Must come before the first start call so every request of this test reaches this server.
		pointAt(server.baseUrl());
	}

	@After
	public void tearDown() {
		// Stopped before the handler is restored; the order of these two calls does not matter to
		// the assertions.
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
	}

	/**
	 * One install is shared by all four start variants, so the server ends up with four payloads,
	 * all carrying the same userId.
	 */
	@Test
	public void eachStartVariantSendsItsSessionMarksAndEventsOnceInOrder() throws Exception {
		List<Runnable> starts = Arrays.asList(
				() -> EIOAnalytics.startSessionWithApiKey(app, KEY, false),
				() -> EIOAnalytics.startSessionWithApiKey(app, KEY, false, false),
				() -> EIOAnalytics.startSessionWithApiKeyAndTrackingIDs(app, KEY, PARAMS, false),
				() -> EIOAnalytics.startSessionWithApiKeyAndTrackingIDs(app, KEY, PARAMS, false, false));
		// Stays null only until the first loop pass, because the install happens once per fresh
		// library state.
		String id = null;
		for (int i = 0; i < starts.size(); i++) {
			starts.get(i).run();
			if (id == null) {
				id = finishInstall(installPage());
			}
			EIOAnalytics.logEventWithName("first" + i);
			EIOAnalytics.logEventWithName("second" + i);
			EIOAnalytics.endSession(app);
			// Copied into a final local so the lambda can capture it; on pass i = 2 the wait is
			// for 3 payloads and a finished send.
			final int sent = i + 1;
			TestBackend.waitFor(() -> server.events().size() == sent && Helper.getInstance(app).isSent());
		}
		// Payload i belongs to start variant i: for i = 1 the expected events are first1 then
		// second1, each framed by one in and one out session mark.
		for (int i = 0; i < starts.size(); i++) {
			JSONObject payload = server.events().get(i);
			assertEquals(KEY, payload.getString("apiKey"));
			assertEquals(id, payload.getString("userId"));
			assertEquals(Arrays.asList("in", "out"), names(payload, "sessionEvents"));
			assertEquals(Arrays.asList("first" + i, "second" + i), names(payload, "events"));
		}
	}

	/**
	 * All sixteen count/revenue/parameter/social overloads are logged in one session, plus one
	 * event with a negative count that must not appear.
	 */
	@Test
	public void loggedEventsCarryTheirCountRevenueParametersAndSocialFlag() throws Exception {
		EIOAnalytics.startSessionWithApiKey(app, KEY, false);
		finishInstall(installPage());
		EIOAnalytics.logEventWithName("a");
		EIOAnalytics.logEventWithNameAndCount("b", 2);
		EIOAnalytics.logEventWithNameAndRevenue("c", 9.5);
		EIOAnalytics.logEventWithNameAndParameters("d", PARAMS);
		EIOAnalytics.logEventWithNameAndCountAndParameters("e", 2, PARAMS);
		EIOAnalytics.logEventWithNameAndRevenueAndParameters("f", 9.5, PARAMS);
		EIOAnalytics.logEventWithNameAndCountAndRevenue("g", 2, 9.5);
		EIOAnalytics.logEventWithNameAndCountAndRevenueAndParameters("h", 2, 9.5, PARAMS);
		EIOAnalytics.logSocialEventWithName("sa");
		EIOAnalytics.logSocialEventWithNameAndCount("sb", 2);
		EIOAnalytics.logSocialEventWithNameAndRevenue("sc", 9.5);
		EIOAnalytics.logSocialEventWithNameAndParameters("sd", PARAMS);
		EIOAnalytics.logSocialEventWithNameAndCountAndParameters("se", 2, PARAMS);
		EIOAnalytics.logSocialEventWithNameAndRevenueAndParameters("sf", 9.5, PARAMS);
		EIOAnalytics.logSocialEventWithNameAndCountAndRevenue("sg", 2, 9.5);
		EIOAnalytics.logSocialEventWithNameAndCountAndRevenueAndParameters("sh", 2, 9.5, PARAMS);
		EIOAnalytics.logEventWithNameAndCount("negative count: dropped", -1);
		EIOAnalytics.endSession(app);

		TestBackend.waitFor(() -> server.events().size() == 1);
		List<String> rows = new ArrayList<String>();
		// Two passes: "" for the plain calls and "s" for the social ones, so the social flag is
		// false then true.
		for (String social : new String[] { "", "s" }) {
			boolean s = !social.isEmpty();
			// Each row is name, count, revenue, social, parameters; a missing number reads as NaN
			// through optDouble and missing parameters as null, so "b 2.0 NaN false null" is the
			// row for logEventWithNameAndCount("b", 2).
			rows.addAll(Arrays.asList(social + "a NaN NaN " + s + " null", social + "b 2.0 NaN " + s + " null",
					social + "c NaN 9.5 " + s + " null", social + "d NaN NaN " + s + " {\"k\":\"v\"}",
					social + "e 2.0 NaN " + s + " {\"k\":\"v\"}", social + "f NaN 9.5 " + s + " {\"k\":\"v\"}",
					social + "g 2.0 9.5 " + s + " null", social + "h 2.0 9.5 " + s + " {\"k\":\"v\"}"));
		}
		JSONArray events = server.events().get(0).getJSONArray("events");
		for (int i = 0; i < events.length(); i++) {
			JSONObject e = events.getJSONObject(i);
			assertEquals(rows.get(i), e.getString("name") + " " + e.optDouble("count") + " " + e.optDouble("revenue")
					+ " " + e.getBoolean("social") + " " + e.optJSONObject("parameters"));
			// Timestamps must never decrease; the first event is only compared with 0.
			assertTrue(e.getLong("timestamp") >= (i == 0 ? 0 : events.getJSONObject(i - 1).getLong("timestamp")));
		}
		// Checked after the loop: any extra event, such as the negative-count one, would already
		// have failed at rows.get(i); this also catches missing ones.
		assertEquals(rows.size(), events.length());
	}

	@Test
	public void backgroundEventsWaitInTheDatabaseAndGoInOneBatchThatIsThenDeleted() throws Exception {
		EIOAnalytics.logBackgroundEventWithName(app, KEY, "b1");
		EIOAnalytics.logBackgroundEventWithNameAndCountAndRevenueAndParameters(app, KEY, "b2", 2, 9.5, PARAMS);
		EIOAnalytics.logBackgroundSocialEventWithNameAndParameters(app, KEY, "b3", PARAMS);
		assertEquals(3, storedBackgroundEvents()); // no install id yet: kept

		EIOAnalytics.startSessionWithApiKey(app, KEY, false); // the install needs one session
		String id = finishInstall(installPage());
		EIOAnalytics.logBackgroundEventWithNameAndCount(app, KEY, "b4", 1);
		// Helper resets its background-events start timestamp to 0 once a batch is done, so the
		// test waits for that as well as the payload.
		TestBackend.waitFor(() -> server.events().size() == 1
				&& Helper.getInstance(app).getStartTimestampForBackgroundEvents() == 0);
		JSONObject batch = server.events().get(0);
		assertEquals(id, batch.getString("userId"));
		assertEquals(Arrays.asList("b1", "b2", "b3", "b4"), names(batch, "events"));
		// A background batch carries no session marks, only the stored events.
		assertEquals(0, batch.getJSONArray("sessionEvents").length());
		// The database is empty once the batch has been accepted.
		assertEquals(0, storedBackgroundEvents());

		// With the install id already known, a later background event is sent on its own at once.
		EIOAnalytics.logBackgroundSocialEventWithName(app, KEY, "b5");
		TestBackend.waitFor(() -> server.events().size() == 2);
		assertEquals(Arrays.asList("b5"), names(server.events().get(1), "events"));
	}

	@Test
	public void installStoresTheIdAndAPayloadStoredBeforeItIsSentWithTheId() throws Exception {
		// The trailing true is what the install record reports as existingUser; the tracking
		// parameters arrive there as "parameters".
		EIOAnalytics.startSessionWithApiKeyAndTrackingIDs(app, KEY, PARAMS, true);
		WebView page = installPage();
		EIOAnalytics.logEventWithName("before install");
		EIOAnalytics.endSession(app); // stored: no id to send it with yet
		// No payload can be sent yet, because the user id only exists after finishInstall.
		assertEquals(0, server.events().size());

		String id = finishInstall(page);
		// The install record is looked up by the id the redirect carried.
		JSONObject install = server.install(id);
		assertEquals(KEY, install.getString("apiKey"));
		assertTrue(install.getBoolean("existingUser"));
		assertEquals("v", install.getJSONObject("parameters").getString("k"));

		EIOAnalytics.startSessionWithApiKey(app, KEY, false);
		EIOAnalytics.endSession(app);
		TestBackend.waitFor(() -> server.events().size() == 1);
		JSONObject payload = server.events().get(0);
		assertEquals(id, payload.getString("userId"));
		assertEquals(Arrays.asList("before install"), names(payload, "events"));
		// The stored session and the new one go out together, hence two in/out pairs ahead of
		// nothing else.
		assertEquals(Arrays.asList("in", "out", "in", "out"), names(payload, "sessionEvents"));
	}

	@Test
	public void campaignIdOfTheInstallReachesTheReceiver() throws Exception {
		// Registers an ad click with the server before the install, so the install can be tied to
		// campaign 7/42.
		server.adClick("7/42");
		List<String> received = new CopyOnWriteArrayList<String>();
		EIOAnalytics.startSessionWithApiKey(app, KEY, false);
		EIOAnalytics.getCampaignId(received::add); // before install: no answer, ask again later
		finishInstall(installPage());
		// A request made before the install never reports later, even once the id exists.
		assertTrue(received.isEmpty());

		EIOAnalytics.getCampaignId(received::add);
		TestBackend.waitFor(() -> received.size() == 1);
		assertEquals("7/42", received.get(0));
	}

	@Test
	public void crashWhileTheScreenIsOffReachesTheServerAsAnErrorReport() throws Exception {
		List<Throwable> appCrashes = new CopyOnWriteArrayList<Throwable>();
		// Stands for the host app's own handler; the library's handler must still forward the
		// crash to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> appCrashes.add(e));
		EIOAnalytics.startSessionWithApiKey(app, KEY, false);
		finishInstall(installPage());
		// The library replaces the default handler asynchronously after start, so the crash must
		// wait until it is in place.
		TestBackend.waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling the main looper delivers the screen-off broadcast to the library's receiver
		// before the crash happens.
		shadowOf(Looper.getMainLooper()).idle();

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash");
		});
		crashing.start();
		crashing.join();

		TestBackend.waitFor(() -> server.reports().size() == 1);
		JSONObject report = server.reports().get(0);
		assertEquals(KEY, report.getString("apiKey"));
		assertEquals(app.getPackageName(), report.getString("packageName"));
		String message = report.getJSONArray("errors").getJSONObject(0).getString("message");
		// The report's message must show both the endSession error and the DefaultExceptionHandler
		// frame it passed through.
		assertTrue(message, message.contains("EIOAnalytics.endSession error")
				&& message.contains("DefaultExceptionHandler.uncaughtException"));
		assertEquals("crash", appCrashes.get(0).getMessage()); // then handed on to the app's handler
	}

	@Test
	public void networkReceiverSendsWhatWaitedWhileOffline() throws Exception {
		EIOAnalytics.startSessionWithApiKey(app, KEY, false);
		finishInstall(installPage());
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline to the library.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Starting and stopping a server yields a base URL with nothing listening, so sends made
		// now fail.
		AnalyticsServer unreachable = AnalyticsServer.start(0);
		unreachable.stop();
		pointAt(unreachable.baseUrl());
		EIOAnalytics.logEventWithName("offline");
		EIOAnalytics.endSession(app);
		EIOAnalytics.logBackgroundEventWithName(app, KEY, "offline in background");
		// Waits for the failed background attempt to finish, so both events are stored before the
		// network returns.
		TestBackend.waitFor(() -> Helper.getInstance(app).getStartTimestampForBackgroundEvents() == 0);

		pointAt(server.baseUrl());
		// A connected Wi-Fi network plus the connectivity broadcast is what triggers the library's
		// network receiver.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestBackend.waitFor(() -> server.events().size() == 2);
		List<List<String>> sent = new ArrayList<List<String>>();
		for (JSONObject payload : server.events()) {
			sent.add(names(payload, "events"));
		}
		// The two payloads may arrive in either order, so only membership is checked.
		assertTrue(sent.toString(), sent.containsAll(Arrays.asList(Arrays.asList("offline"),
				Arrays.asList("offline in background"))));
	}

	// ----------------------------------------------------------------------------------------

	private void pointAt(String baseUrl) {
		// commit() writes synchronously, so the URL is stored before the library next reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("analytics_base_url", baseUrl).commit();
	}

	/** The library's hidden WebView, once the first start has told it to load the install page. */
	private static WebView installPage() throws Exception {
		// Runs the posted work on the main looper, which is where the library loads the install
		// page.
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the private mWebView of the current private mUserBehaviorSdk singleton.
		return (WebView) field("mWebView").get(field("mUserBehaviorSdk").get(null));
	}

	/**
	 * What the device's WebView does with the install page (Robolectric's loads nothing): fetches it,
	 * follows the server's redirect and tells the page's client where it ended. Returns the id.
	 */
	private static String finishInstall(WebView page) throws Exception {
		// The URL is whatever the library last asked the page to load.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		// The redirect is not followed, so its Location header, the final page URL, can be read
		// directly.
		c.setInstanceFollowRedirects(false);
		String end = c.getHeaderField("Location");
		// Reports the redirect target to the library's own WebViewClient, as a real page finishing
		// would.
		shadowOf(page).getWebViewClient().onPageFinished(page, end);
		return end.substring("eclipsesdk:///".length());
	}

	private int storedBackgroundEvents() throws Exception {
		// Opens the library's own event store to count the background events still waiting.
		EIODataSource db = new EIODataSource(app);
		db.open();
		try {
			return db.getAllEvents(Long.MAX_VALUE).length();
		} finally {
			// Closed in finally, so the database is released even when the read throws.
			db.close();
		}
	}

	/**
	 * Collects each element's "name" in array order; a missing array or name throws a
	 * JSONException and fails the test.
	 */
	private static List<String> names(JSONObject payload, String array) throws Exception {
		List<String> names = new ArrayList<String>();
		JSONArray events = payload.getJSONArray(array);
		for (int i = 0; i < events.length(); i++) {
			names.add(events.getJSONObject(i).getString("name"));
		}
		return names;
	}

	private static Field field(String name) throws Exception {
		// Looks up a private static field of EIOAnalytics; get(null) and set(null, ...) then work
		// because the fields are static.
		return setAccessible(EIOAnalytics.class.getDeclaredField(name));
	}

	private static Field setAccessible(Field f) {
		f.setAccessible(true);
		return f;
	}
}
