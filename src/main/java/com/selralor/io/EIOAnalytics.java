package com.selralor.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.bugsense.trace.BugSenseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics client kept as a single static instance, mUserBehaviorSdk, which every foreground
 * public method works through. Public methods catch every Throwable, so SDK failures reach the
 * host app only as error reports or debug logs.
 */
public class EIOAnalytics {
	
	/**
	 * User events held in memory until the final endSession submits and clears them.
	 */
	private ArrayList<EIOEvent> events;
	/**
	 * Session marks "in" and "out". The code keeps them alternating by checking only the last one.
	 */
	private ArrayList<EIOEvent> sessionEvents;
	private Context mContext;
	/**
	 * The server address unless the "analytics_base_url" setting names another (Helper.getBaseUrl).
	 */
	private static String BASE_URL = "http://analytics.example";
	private static final String INSTALL = "/api/install/fingerprint";
	private static final String ERRORS = "/reporter";
	private static final String EVENTS = "/api/events";
	private static final String GET_CAMPAIGN = "/api/getProperties";
	private static EIOAnalytics mUserBehaviorSdk = null;
	private static final String TAG = "com.selralor.io";
	protected static boolean test = false;
	private String appVersion;
	private String osVersion;
	private BroadcastReceiver mReceiver;
	private boolean onNetwork = false;
	private WebView mWebView;
	private Handler mHandler;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed as an int, which it fits, before widening to
	 * long.
	 */
	protected final static long ONE_DAY = 24 * 60 * 60 * 1000;
	private Helper mHelper;
	static {
		if (test) {
			BASE_URL = "http://staging.analytics.example:9000";
		} else {
			BASE_URL = "http://analytics.example";
		}

	}
	/**
	 * Set by every startSdk and cleared by the last endSession. The release thread polls it.
	 */
	private static volatile boolean isModified = false;
	/**
	 * Number of started sessions not yet ended. startSdk adds one and endSession removes one.
	 */
	private int activityCount = 0;
	protected static boolean debug = false;


	
	private EIOAnalytics(Context mContex) {
		this.activityCount = 0;
		this.mContext = mContex;
		mHelper = Helper.getInstance(mContext);
		events = new ArrayList<EIOEvent>();
		sessionEvents = new ArrayList<EIOEvent>();
		mHandler = new Handler();
	}

	/**
	 * This method will start a session on the server for your application.
	 * 
	 * <p><b>Pre-requisites/Assumptions:</b></p>
	 * 
	 * <ul>
	 * <li>
	 * You've already added the EIOResources Class into your application
	 * </li>
	 * <li>
	 * You've obtained an API key and put the key in your Strings.xml file
	 * </li>
	 * <li>
	 * You've already added this call to your first Activity that starts in your app 
	 * </li>
	 * </ul>
	 * 
	 * @param context - pass the ApplicationContext or Activity Context to start session.
	 * @param apiKey - Your Application's API key that you've stored in the Strings.xml file
	 * @param isExistingUser - true if this is a new installation and previous version of this application existed. false if this is a first install. 
	 */
	public static void startSessionWithApiKey(Context context, String apiKey,
			boolean isExistingUser) {


		try {
			startSdk(context, apiKey, new HashMap<String, String>(),
					isExistingUser);
		} catch (Throwable invl) {
			if (context != null) {
				logSdkError(context,invl);
			}
			if (test) {
				Log.e("EIOAnalytics", invl.getLocalizedMessage(), invl);				
			}

		}

	}
	/**
	 * This method will start a session on the server for your application.
	 * 
	 * <p><b>Pre-requisites/Assumptions:</b></p>
	 * 
	 * <ul>
	 * <li>
	 * You've already added the EIOResources Class into your application
	 * </li>
	 * <li>
	 * You've obtained an API key and put the key in your Strings.xml file
	 * </li>
	 * <li>
	 * You've already added this call to your first Activity that starts in your app 
	 * </li>
	 * </ul>
	 * 
	 * @param context - pass the ApplicationContext or Activity Context to start session.
	 * @param apiKey - Your Application's API key that you've stored in the Strings.xml file
	 * @param isExistingUser - true if this is a new installation and previous version of this application existed. false if this is a first install. 
	 * @param isDebug - true for debugging mode. false otherwise.
	 */
	public static void startSessionWithApiKey(Context context, String apiKey,
			boolean isExistingUser, boolean isDebug) {
		// debug is static, so it stays set for all later calls until another start changes it.
		debug = isDebug;
		try {
			startSdk(context, apiKey, new HashMap<String, String>(),
					isExistingUser);
		} catch (Throwable invl) {
			if (context != null) {
				logSdkError(context,invl);
			}
			if (test) {
				Log.e("EIOAnalytics", invl.getLocalizedMessage(), invl);				
			}

		}

	}
	
	/**
	 * This method will start a session on the server for your application.
	 * In addition to the regular session starts, this method will track an 
	 * extra list of parameters one time per install.
	 * 
	 * <p><b>Pre-requisites/Assumptions:</b></p>
	 * 
	 * <ul>
	 * <li>
	 * You've already added the EIOResources Class into your application
	 * </li>
	 * <li>
	 * You've obtained an API key and put the key in your Strings.xml file
	 * </li>
	 * <li>
	 * You've already added this call to your first Activity that starts in your app 
	 * </li>
	 * </ul>
	 * 
	 * 
	 * @param context - pass the ApplicationContext or Activity Context to start session.
	 * @param apiKey - Your Application's API key that you've stored in the Strings.xml file
	 * @param eee - Map with parameters that will be sent in the server.
	 * @param isExistingUser - true if this is a new installation and previous version of this application existed. false if this is a first install. 
	 */
	public static void startSessionWithApiKeyAndTrackingIDs(Context context,
			String apiKey, Map<String, String> eee, boolean isExistingUser) {
		try {
			startSdk(context, apiKey, eee, isExistingUser);

		} catch (Throwable invl) {
			if (context != null) {
				logSdkError(context,invl);
			}
			if (test) {
				Log.e("EIOAnalytics", invl.getLocalizedMessage(), invl);				
			}

		}

	}

	/**
	 * This method will start a session on the server for your application.
	 * In addition to the regular session starts, this method will track an 
	 * extra list of parameters one time per install.
	 * 
	 * <p><b>Pre-requisites/Assumptions:</b></p>
	 * 
	 * <ul>
	 * <li>
	 * You've already added the EIOResources Class into your application
	 * </li>
	 * <li>
	 * You've obtained an API key and put the key in your Strings.xml file
	 * </li>
	 * <li>
	 * You've already added this call to your first Activity that starts in your app 
	 * </li>
	 * </ul>
	 * 
	 * @param context - pass the ApplicationContext or Activity Context to start session.
	 * @param apiKey - Your Application's API key that you've stored in the Strings.xml file
	 * @param eee - Map with parameters that will be sent in the server.
	 * @param isDebug - true for debugging mode. false otherwise.
	 * @param isExistingUser - true if this is a new installation and previous version of this application existed. false if this is a first install. 
	 */
	public static void startSessionWithApiKeyAndTrackingIDs(Context context,
			String apiKey, Map<String, String> eee, boolean isExistingUser,
			boolean isDebug) {
		debug = isDebug;
		DebugLogger.debug(test, "startSessionWithApiKeyAndTrackingIDs", "eee="
				+ eee);
		try {
			startSdk(context, apiKey, eee, isExistingUser);
		} catch (Throwable invl) {
			if (context != null) {
				logSdkError(context,invl);
			}
			if (test) {
				Log.e("EIOAnalytics", invl.getLocalizedMessage(), invl);				
			}
		}

	}

	/**
	 * 
	 * All start session calls require an end session call.
	 * endSession() method is the join part between the 
	 * SDK and your apllications lifecycle.
	 * 
	 * <p><b>Pre-requisites/Assumptions:</b></p>
	 * 
	 * <ul>
	 * <li>
	 * You've already added the EIOResources Class into your application
	 * </li>
	 * <li>
	 * You've obtained an API key and put the key in your Strings.xml file
	 * </li>
	 * <li>
	 * You've already added this call to your first Activity that starts in your app 
	 * </li>
	 * <li>
	 * Every Activity that you create will have a startSession() on its onCreate() method and
	 * an endSession() on its onDestroy() method. You SHOULD provide these calls for all the 
	 * Activites in your app. If your app contains more than one Activity (as most do), 
	 * you can place the EIOAnalytics.endSession() call into the onDestroy() method of 
	 * each Activity.
	 * </li>
	 * </ul>
	 * 
	 * @param context - pass the ApplicationContext or Activity Context to start session.
	 */
	public static void endSession(Context context) {

		if (context == null) {
			Log.d(TAG, "Null context passed the api not ended.");
		} else {
			try {
				DebugLogger.debug(test, "endSession", "endSession" + context.hashCode());
				// activityCount is a reference count of started sessions. Only the call that takes
				// it from 1 to 0 closes the session, submits data and unregisters the receiver. If
				// no session was ever started the singleton is null, and the resulting exception
				// lands in the catch below and is reported as an SDK error.
				if (mUserBehaviorSdk.activityCount == 1) {
					mUserBehaviorSdk.activityCount--;
					// False when the last session mark is already "out" or when there is no
					// session mark at all. In that case nothing is submitted, and both arrays go
					// into an error report instead.
					if (mUserBehaviorSdk.logSessionEventEnd()) {
						DebugLogger.debug(test, "endSession", new JSONArray(
								mUserBehaviorSdk.sessionEvents).toString());

						mUserBehaviorSdk.submitData();
					} else {
						JSONArray s = new JSONArray(
								mUserBehaviorSdk.sessionEvents);
						JSONArray e = new JSONArray(mUserBehaviorSdk.events);

						mUserBehaviorSdk
								.logSdkError(new Exception(
										"EIOAnalytics.endSession error\n Session array = "
												+ s.toString()
												+ "\n Events array = "
												+ e.toString()));
					}
					// Cleared before the release thread starts. Any later startSdk sets it back to
					// true, which the thread reads as a reason to keep the instance.
					isModified = false;
					try {
							mUserBehaviorSdk.mContext.getApplicationContext().unregisterReceiver(mUserBehaviorSdk.mReceiver);
					} catch (Throwable t) {
						DebugLogger.debug(test, "endSession->Thread", "unregisterReceiver Error");
					}

					// Releases the instance unless a new session starts within about 10 seconds
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							int i = 0;
							while (i++ < 100 && isModified == false) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							synchronized (EIOAnalytics.class) {
							if (isModified == false) {
								mUserBehaviorSdk.mContext = null;
								mUserBehaviorSdk = null;

								DebugLogger.debug(debug,
										"endSession->Thread", "destroyed");

							}
							}
						}
					});
					thread.start();

					System.gc();
				} else {
					DebugLogger.debug(test, "endSession", "beforedec" +
							mUserBehaviorSdk.activityCount);
					mUserBehaviorSdk.activityCount--;
					DebugLogger.debug(test, "endSession", "afteredec" +
							mUserBehaviorSdk.activityCount);
				}

			}catch (Throwable ex) {
				logSdkError(context, ex);

				if (test) {
					Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
				}
			}
		}
	}

	/**
	 * Log an event with just a name.
	 * 
	 * @param eventName - The name of this event. When viewing the event list on your dashboard, 
	 * you might see lines such as "paymentInfo", "startActivity" and so on. These are examples 
	 * of event names that you might have logged with this call: EIOAnalytics.logEventWithName. 
	 * The name must be a constant value passed in as a String. You may use underscores in event names 
	 * for clarity e.g. "some_event".
	 * @see #logSocialEventWithName(String)
	 */
	public static void logEventWithName(String eventName) {
		try {
			// The fourth constructor argument is true in the social variants and false otherwise.
			// The timestamp is left null here and set by logEvent.
			EIOEvent event = new EIOEvent(null, eventName, null, false, null,
					null);
			// Without a started session mUserBehaviorSdk is null. The resulting exception is
			// caught below, and with no instance to report through, the event is dropped silently.
			// An EIOEventException from building the event also drops it unreported.
			mUserBehaviorSdk.logEvent(event, "logEventWithName");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}


		}

	}

	/**
	 * Log an event with just a name and a count
	 * 
	 * @param eventName The name of this event.
	 * @param count The completion count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @see #logEventWithName(String)
	 */
	public static void logEventWithNameAndCount(String eventName, double count) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, null, false, null,
					null);
			mUserBehaviorSdk.logEvent(event, "logEventWithNameAndCount");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}


		}

	}

	/**
	 * Log an event with just a name and a revenue
	 * 
	 * @param eventName The name of this event.
	 * @param revenue The revenue to associate with this event.
	 * @see #logEventWithName(String)
	 */
	public static void logEventWithNameAndRevenue(String eventName,
			double revenue) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, revenue, false,
					null, null);
			mUserBehaviorSdk.logEvent(event, "logEventWithNameAndRevenue");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}


		}

	}

	/**
	 * Log an event with an event name and a map of parameters
	 * 
	 * @param eventName The name of this event. 
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logEventWithName(String)
	 */
	public static void logEventWithNameAndParameters(String eventName,
			Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, null, false,
					parameters, null);
			mUserBehaviorSdk.logEvent(event, "logEventWithNameAndParameters");
		} catch (EIOEventException e) {

		} catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}

		}

	}

	/**
	 * Log an event with just a name and a count and a map of parameters
	 * 
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logEventWithName(String)
	 */
	public static void logEventWithNameAndCountAndParameters(String eventName,
			double count, Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, null, false,
					parameters, null);
			mUserBehaviorSdk.logEvent(event,
					"logEventWithNameAndCountAndParameters");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}


		}

	}

	/**
	 * Log an event with just a name a revenue and a map of parameters
	 * 
	 * @param eventName The name of this event.
	 * @param revenue The revenue to associate with this event. 
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logEventWithName(String)
	 */
	public static void logEventWithNameAndRevenueAndParameters(
			String eventName, double revenue, Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, revenue, false,
					parameters, null);
			mUserBehaviorSdk.logEvent(event,
					"logEventWithNameAndRevenueAndParameters");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}


		}

	}

	/**
	 * Log an event with just a name a revenue and a count
	 * 
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param revenue The revenue to associate with this event. 
	 * @see #logEventWithName(String)
	 */
	public static void logEventWithNameAndCountAndRevenue(String eventName,
			double count, double revenue) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, revenue, false,
					null, null);
			mUserBehaviorSdk.logEvent(event,
					"logEventWithNameAndCountAndRevenue");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}

		}

	}

	/**
	 * Log an event with just a name a revenue a count and a map of parameters
	 * 
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param revenue The revenue to associate with this event. 
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logEventWithName(String)
	 */
	public static void logEventWithNameAndCountAndRevenueAndParameters(
			String eventName, double count, double revenue,
			Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, revenue, false,
					parameters, null);
			mUserBehaviorSdk.logEvent(event,
					"logEventWithNameAndCountAndRevenueAndParameters");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}

		}

	}

	/**
	 * Log a social event with just a name.
	 * @param eventName - The name of this event. When viewing the event list on your dashboard, 
	 * you might see lines such as "paymentInfo", "startActivity" and so on. These are examples 
	 * of event names that you might have logged with this call: EIOAnalytics.logEventWithName. 
	 * The name must be a constant value passed in as a String. You may use underscores in event names 
	 * for clarity e.g. "some_event".
	 * @see #logEventWithName(String)
	 */
	public static void logSocialEventWithName(String eventName) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, null, true, null,
					null);
			mUserBehaviorSdk.logEvent(event, "logSocialEventWithName");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}

		}

	}

	/**
	 * Log a social event with just a name and a count 
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 */
	public static void logSocialEventWithNameAndCount(String eventName,
			double count) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, null, true, null,
					null);
			mUserBehaviorSdk.logEvent(event, "logSocialEventWithNameAndCount");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}


		}

	}

	/**
	 * Log a social event with just a name and a revenue
	 * @param eventName The name of this event.
	 * @param revenue The revenue to associate with this event.
	 * @see #logSocialEventWithName(String)
	 */
	public static void logSocialEventWithNameAndRevenue(String eventName,
			double revenue) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, revenue, true,
					null, null);
			mUserBehaviorSdk.logEvent(event, "logSocialEventWithNameAndRevenue");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}


		}

	}

	/**
	 * Log a social event with just a name and a map of parameters
	 * 
	 * @param eventName The name of this event.
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logSocialEventWithName(String)
	 */
	public static void logSocialEventWithNameAndParameters(String eventName,
			Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, null, true,
					parameters, null);
			mUserBehaviorSdk
					.logEvent(event, "logSocialEventWithNameAndParameters");
		} catch (EIOEventException e) {

		} catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}

		}

	}

	/**
	 * Log a social event with just a name and a count and a map of parameters
	 * 
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logSocialEventWithName(String)
	 */
	public static void logSocialEventWithNameAndCountAndParameters(
			String eventName, double count, Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, null, true,
					parameters, null);
			mUserBehaviorSdk.logEvent(event,
					"logSocialEventWithNameAndCountAndParameters");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}


		}

	}

	/**
	 * Log a social event with just a name and a revenue and a map of parameters
	 * 
	 * @param eventName The name of this event.
	 * @param revenue Revenue associated with this event.
	 * @param parameters Parameters associated with this event.
	 * 
	 * @see #logSocialEventWithName(String)
	 */
	public static void logSocialEventWithNameAndRevenueAndParameters(
			String eventName, double revenue, Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, revenue, true,
					parameters, null);
			mUserBehaviorSdk.logEvent(event,
					"logSocialEventWithNameAndRevenueAndParameters");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}


		}

	}

	/**
	 * Log a social event with just a name a revenue and a count
	 * 
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param revenue The revenue to associate with this event. 
	 * @see #logSocialEventWithName(String)
	 */
	public static void logSocialEventWithNameAndCountAndRevenue(
			String eventName, double count, double revenue) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, revenue, true,
					null, null);
			mUserBehaviorSdk.logEvent(event,
					"logSocialEventWithNameAndCountAndRevenue");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}

		}

	}

	/**
	 * Log a social event with just a name a revenue a count and a map of parameters
	 * 
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param revenue The revenue to associate with this event. 
	 * @param parameters Parameters associated with this event.
	 * 
	 * @see #logSocialEventWithName(String)
	 */
	public static void logSocialEventWithNameAndCountAndRevenueAndParameters(
			String eventName, double count, double revenue,
			Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, revenue, true,
					parameters, null);
			mUserBehaviorSdk.logEvent(event,
					"logSocialEventWithNameAndCountAndRevenueAndParameters");
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			if (mUserBehaviorSdk != null) {
				mUserBehaviorSdk.logSdkError(ex);
			}

			if (test) {					
				Log.e("EIOAnalytics", ex.getLocalizedMessage(), ex);				
			}


		}

	}

	/**
	 * Log an background event with just a name.
	 * @param context - pass the ApplicationContext to log session.
	 * @param apiKey - Your Application's API key that you've stored in the Strings.xml file
	 * @param eventName - The name of this event. When viewing the event list on your dashboard, 
	 * you might see lines such as "paymentInfo", "startActivity" and so on. These are examples 
	 * of event names that you might have logged with this call: EIOAnalytics.logEventWithName. 
	 * The name must be a constant value passed in as a String. You may use underscores in event names 
	 * for clarity e.g. "some_event".
	 * @see #logEventWithName(String)
	 */
	public static void logBackgroundEventWithName(Context context,
			String apiKey, String eventName) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, null, false, null,
					null);
			// Background variants need no started session. The event is stamped, stored in the
			// data source and sent in a batch at most once per send window.
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log an background event with just a name and a count
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @see #logEventWithName(String)
	 */
	public static void logBackgroundEventWithNameAndCount(Context context,
			String apiKey, String eventName, double count) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, null, false, null,
					null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log an background event with just a name and a revenue
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param revenue The revenue to associate with this event.
	 * @see #logEventWithName(String)
	 */
	public static void logBackgroundEventWithNameAndRevenue(Context context,
			String apiKey, String eventName, double revenue) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, revenue, false,
					null, null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}
	}

	/**
	 * Log an background event with an event name and a map of parameters
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event. 
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logEventWithName(String)
	 */
	public static void logBackgroundEventWithNameAndParameters(
			Context context, String apiKey, String eventName,
			Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, null, false,
					parameters, null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log an background event with just a name and a count and a map of parameters
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logEventWithName(String)
	 */
	public static void logBackgroundEventWithNameAndCountAndParameters(
			Context context, String apiKey, String eventName, double count,
			Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, null, false,
					parameters, null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log an background event with just a name a revenue and a map of parameters
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param revenue The revenue to associate with this event.
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logEventWithName(String)
	 */
	public static void logBackgroundEventWithNameAndRevenueAndParameters(
			Context context, String apiKey, String eventName, double revenue,
			Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, revenue, false,
					parameters, null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log an background event with just a name a revenue and a count
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param revenue The revenue to associate with this event. 
	 * @see #logEventWithName(String)
	 */
	public static void logBackgroundEventWithNameAndCountAndRevenue(
			Context context, String apiKey, String eventName, double count,
			double revenue) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, revenue, false,
					null, null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log an background event with just a name a revenue a count and a map of parameters
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param revenue The revenue to associate with this event. 
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logEventWithName(String)
	 */
	public static void logBackgroundEventWithNameAndCountAndRevenueAndParameters(
			Context context, String apiKey, String eventName, double count,
			double revenue, Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, revenue, false,
					parameters, null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log a background social event with just a name.
	 * @param context - pass the ApplicationContext to log session.
	 * @param apiKey - Your Application's API key that you've stored in the Strings.xml file
	 * @param eventName - The name of this event. When viewing the event list on your dashboard, 
	 * you might see lines such as "paymentInfo", "startActivity" and so on. These are examples 
	 * of event names that you might have logged with this call: EIOAnalytics.logEventWithName. 
	 * The name must be a constant value passed in as a String. You may use underscores in event names 
	 * for clarity e.g. "some_event".
	 * @see #logSocialEventWithName(String)
	 */
	public static void logBackgroundSocialEventWithName(Context context,
			String apiKey, String eventName) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, null, true, null,
					null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log a background  social event with just a name and a count 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 */
	public static void logBackgroundSocialEventWithNameAndCount(
			Context context, String apiKey, String eventName, double count) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, null, true, null,
					null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log a background social event with just a name and a revenue
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param revenue The revenue to associate with this event.
	 * @see #logBackgroundSocialEventWithName(Context, String, String)
	 */
	public static void logBackgroundSocialEventWithNameAndRevenue(
			Context context, String apiKey, String eventName, double revenue) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, revenue, true, null,
					null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log a background  social event with just a name and a map of parameters
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logBackgroundSocialEventWithName(Context, String, String)
	 */
	public static void logBackgroundSocialEventWithNameAndParameters(
			Context context, String apiKey, String eventName,
			Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, null, true,
					parameters, null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log a background social event with just a name and a count and a map of parameters
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logBackgroundSocialEventWithName(Context, String, String)
	 */
	public static void logBackgroundSocialEventWithNameAndCountAndParameters(
			Context context, String apiKey, String eventName, double count,
			Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, null, true,
					parameters, null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log a background social event with just a name and a revenue and a map of parameters
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param revenue The revenue to associate with this event.
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logBackgroundSocialEventWithName(Context, String, String)
	 */
	public static void logBackgroundSocialEventWithNameAndRevenueAndParameters(
			Context context, String apiKey, String eventName, double revenue,
			Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(null, eventName, revenue, true,
					parameters, null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log a background social event with just a name a revenue and a count
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param revenue The revenue to associate with this event. 
	 * @see #logBackgroundSocialEventWithName(Context, String, String)
	 */
	public static void logBackgroundSocialEventWithNameAndCountAndRevenue(
			Context context, String apiKey, String eventName, double count,
			double revenue) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, revenue, true,
					null, null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Log a background social event with just a name a revenue a count and a map of parameters
	 * 
	 * @param context The ApplicationContext.
	 * @param apiKey - Your API key that you've stored in the Strings.xml file.
	 * @param eventName The name of this event.
	 * @param count The count to associate with this event. 
	 * For example, the number of steps completed in a tutorial, or the final level achieved in a game.
	 * @param revenue The revenue to associate with this event. 
	 * @param parameters A map of parameters to associate with this event.
	 * @see #logBackgroundSocialEventWithName(Context, String, String)
	 */
	public static void logBackgroundSocialEventWithNameAndCountAndRevenueAndParameters(
			Context context, String apiKey, String eventName, double count,
			double revenue, Map<String, String> parameters) {
		try {
			EIOEvent event = new EIOEvent(count, eventName, revenue, true,
					parameters, null);
			logBackgroundEvent(context, apiKey, event);
		} catch (EIOEventException e) {

		}catch (Throwable ex) {
			logSdkError(context, ex);
		}

	}

	/**
	 * Look into the dashboard, "Acquisition >>" to use this method. 
	 * 
	 * This method send a background request to the API.
	 * @param eioDataReceiver - The receive data that will be called after this asynch request.
	 */
	public static void getCampaignId(EIODataReceiver eioDataReceiver) {

		// When no session has created the singleton, nothing happens and the receiver is never
		// called.
		if (mUserBehaviorSdk != null) {
			try {
				if (mUserBehaviorSdk.mHelper.getId() != null) {
					// With an id but no cached campaign, the fetch runs on a new thread. A cached
					// value is handed to the receiver at once, on the calling thread.
					if (mUserBehaviorSdk.mHelper.getCampaignId() == null) {
						Thread thread = new Thread(new GetCampaignId(mUserBehaviorSdk.mHelper.getBaseUrl(BASE_URL)
								+ GET_CAMPAIGN, mUserBehaviorSdk.mHelper,
								eioDataReceiver));
						thread.start();
					} else {
						DebugLogger.debug(debug, "getCampaignId()", "return id");
						if (eioDataReceiver != null) {
							eioDataReceiver
									.receiveCampaignId(mUserBehaviorSdk.mHelper
											.getCampaignId());
						}
					}
				} else {
					// Without an id, once ONE_DAY has passed since the first run the receiver gets
					// "-1/-1". Within the first day only setRunGetCampaignIdAfterInstall(true) is
					// stored and the receiver is not called here.
					if (mUserBehaviorSdk.mHelper.getFirstRunTimestamp()
							+ ONE_DAY < getCurrentTime()) {
						if (eioDataReceiver != null) {
							eioDataReceiver.receiveCampaignId("-1/-1");
						}
					} else {
						mUserBehaviorSdk.mHelper
								.setRunGetCampaignIdAfterInstall(true);
					}
				}
			} catch (Throwable e) {
				mUserBehaviorSdk.logSdkError(e);
			}
		}

	}

	/**************************** private section **************************************************/

	private static synchronized void startSdk(Context context, String apiKey,
			Map<String, String> customInfo, boolean isExistingUser)
			throws Throwable {

		if (context == null) {
			Log.d(TAG, "Null context passed the api not started.");
		} else {
			if (test) {
				BugSenseHandler.initAndStartSession(context, "YOUR_BUGSENSE_API_KEY");
			}

			if (mUserBehaviorSdk == null) {
				mUserBehaviorSdk = new EIOAnalytics(context);
				mUserBehaviorSdk.startErrorMonitoring();
				mUserBehaviorSdk.mHelper.setApiKey(apiKey);
				mUserBehaviorSdk.appVersion = getAppVersion(mUserBehaviorSdk.mContext);
				mUserBehaviorSdk.osVersion = getOsVersion();

				// The existing-user flag is stored only on the first start, as the string "true"
				// or "false", and later values of isExistingUser are ignored. Boolean.parseBoolean
				// reads anything other than "true" (ignoring case) as false.
				if (mUserBehaviorSdk.mHelper.getExistingUser() == null) {
					mUserBehaviorSdk.mHelper
							.setExistingUser(isExistingUser ? "true" : "false");
				}
				boolean e = Boolean
						.parseBoolean(mUserBehaviorSdk.mHelper
								.getExistingUser());
				DebugLogger.debug(test, "startSdk", "sadfadfjkhgsghtsgjujkl "
						+ (e ? "true" : "false"));
				mUserBehaviorSdk.install(customInfo, e);

				mUserBehaviorSdk.logSessionEventStart();
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				mUserBehaviorSdk.mReceiver = new ScreenReceiver();
				try {
					context.getApplicationContext().registerReceiver(mUserBehaviorSdk.mReceiver, filter);
				} catch (Throwable t) {
					DebugLogger.debug(test, "startSdk",
							"registerReceiver Error");
				}
			} else {
				
				// A count of 0 here means the previous session ended but the instance was not yet
				// released, or the instance came from submitOnNetwork. It is replaced with a fresh
				// one without running install again. The fresh, empty sessionEvents lets the new
				// "in" mark be added without tripping the duplicate check.
				if (mUserBehaviorSdk.activityCount == 0) {
					mUserBehaviorSdk = new EIOAnalytics(context);
					mUserBehaviorSdk.startErrorMonitoring();
					mUserBehaviorSdk.mHelper.setApiKey(apiKey);
					mUserBehaviorSdk.appVersion = getAppVersion(mUserBehaviorSdk.mContext);
					mUserBehaviorSdk.osVersion = getOsVersion();
					mUserBehaviorSdk.logSessionEventStart();
					// Registers the receiver only if no start has run since the last endSession
					// cleared isModified; that endSession is the one that unregistered the
					// previous receiver.
					if(!isModified) {
						IntentFilter filter = new IntentFilter(
								Intent.ACTION_SCREEN_ON);
						filter.addAction(Intent.ACTION_SCREEN_OFF);
						mUserBehaviorSdk.mReceiver = new ScreenReceiver();
						try {
							context.getApplicationContext().registerReceiver(mUserBehaviorSdk.mReceiver,
									filter);
						} catch (Throwable t) {
							DebugLogger.debug(test, "startSdk",
									"registerReceiver Error");
						}
					}
				}  else {
						// Another activity joined an open session, so only the error monitor is
						// checked again. Its instanceof test keeps it from wrapping itself.
						mUserBehaviorSdk.startErrorMonitoring();
					}
			}

			// Set only after every setup step above. If any of them throws, neither this flag nor
			// activityCount changes.
			isModified = true;
			DebugLogger.debug(test, "startSessionWithApiKey", "beforeinc"
					+ mUserBehaviorSdk.activityCount);
			mUserBehaviorSdk.activityCount++;
			DebugLogger.debug(test, "startSessionWithApiKey", "aftereinc"
					+ mUserBehaviorSdk.activityCount);

			DebugLogger.debug(test, "startSessionWithApiKey", new JSONArray(
					mUserBehaviorSdk.sessionEvents).toString());
			DebugLogger.debug(debug, "startSessionWithApiKey", "last id="
					+ mUserBehaviorSdk.mHelper.getId());
			if (mUserBehaviorSdk.mHelper.getId() != null) {
				DebugLogger.debug(debug, "startSessionWithApiKey",
						"EIOAnalytics start succesfuly");
			}
		}

	}

	/**
	 * Adds an "in" mark stamped with the current time, and adds nothing when not installed. It
	 * throws if the last mark is already "in", so two starts without an end in between fail here
	 * and are reported by the public caller.
	 */
	private void logSessionEventStart() throws Throwable {
		if (!isNotInstalled()) {
			EIOEvent event = new EIOEvent(null, "in", null, false, null,
					getCurrentTime());

			if (sessionEvents.size() > 0) {
				EIOEvent le = sessionEvents.get(sessionEvents.size() - 1);

				if (le.getName().equals("in")) {// check if before you start new session you have to close the old one.
					Log.d("EIOAnalytics",
							"Before you start new session you have to close the old one");
					JSONArray s = new JSONArray(
							mUserBehaviorSdk.sessionEvents);
					JSONArray e = new JSONArray(mUserBehaviorSdk.events);

					throw new Exception(
							"Error on insert in\n Session array = "
									+ s.toString() + "\n Events array = "
									+ e.toString());
				}

			}
			sessionEvents.add(event);
		}
	}

	/**
	 * Adds an "out" mark only after a mark that is not "out". With an empty list nothing is added
	 * and false is returned. When not installed, true is returned without adding anything.
	 */
	private boolean logSessionEventEnd() throws Throwable {
		boolean ret = false;
		if (isNotInstalled()) {
			ret = true;
		} else {
			EIOEvent event = new EIOEvent(null, "out", null, false, null,
					getCurrentTime());

			if (sessionEvents.size() > 0) {
				EIOEvent le = sessionEvents.get(sessionEvents.size() - 1);
				DebugLogger.debug(test, "logSessionEventEnd", "le=" + le);
				if (le.getName().equals("out")) {// check if before you end a	session you have to open a new one.
					ret = false;

					Log.d(TAG,
							"Before you end a session you have to open a new one");
				} else {
					DebugLogger.debug(test, "logSessionEventEnd()", "ret-true");
					ret = true;
					sessionEvents.add(event);
				}
			}
		}
		return ret;
	}

	private void logEvent(EIOEvent event, String methodName) throws Throwable {

		// Dropped when not installed. Otherwise stamped with the current time and held until
		// submitData.
		if (!isNotInstalled()) {
			if (mUserBehaviorSdk == null) {
				Log.d(TAG, "EIOAnalytics must be initialized before calling EIOAnalytics." + methodName + "().");

			} else {
				Long time = getCurrentTime();
				if (time == -1) {
					throw new Exception("Time = -1");
				}
				event.setTimestamp(time);

				mUserBehaviorSdk.events.add(event);
			}
		}

	}

	private static void logBackgroundEvent(Context context, String apiKey,
			EIOEvent event) throws Throwable {

		Long time = getCurrentTime();
		Helper helper = Helper.getInstance(context);
		// The key is stored on every call, so the static submitData can fall back to it when
		// apiKey is null.
		helper.setApiKey(apiKey);
		// Same cutoff as isNotInstalled, but read from the context's Helper so it works without a
		// started session. More than ONE_DAY after the first run with no id, the event is dropped.
		if (helper.getFirstRunTimestamp() + ONE_DAY < getCurrentTime()
				&& helper.getId() == null) {
			return;
		}

		if (time == -1) {
			throw new Exception("Time = -1");
		}
		event.setTimestamp(time);

		submitData(context, apiKey, event);
	}

	/**
	 * May create an instance with no session and activityCount 0, which a later startSdk replaces.
	 */
	protected static void submitOnNetwork(Context context) throws Throwable {
		if (mUserBehaviorSdk == null) {
			mUserBehaviorSdk = new EIOAnalytics(context);
		}
		if (!mUserBehaviorSdk.isNotInstalled()) {
			mUserBehaviorSdk.appVersion = getAppVersion(mUserBehaviorSdk.mContext);
			mUserBehaviorSdk.osVersion = getOsVersion();

			mUserBehaviorSdk.submitDataOnNetwork();

		}
	}

	/**
	 * The singleton must exist before this is called.
	 */
	protected static void logSessionEventEndOnError() throws Throwable {
		if (!mUserBehaviorSdk.isNotInstalled()) {

			mUserBehaviorSdk.logSessionEventEnd();

		}
	}

	/**
	 * Adds "in" only if the last mark is not already "in", so repeated calls leave a single open
	 * mark.
	 */
	protected static void logSessionEventStartOnStandBy() throws Throwable {
		if (mUserBehaviorSdk != null) {
			if (mUserBehaviorSdk.sessionEvents.size() > 0) {
				EIOEvent le = mUserBehaviorSdk.sessionEvents
						.get(mUserBehaviorSdk.sessionEvents.size() - 1);
				DebugLogger.debug(test, "logSessionEventStartOnStandBy", "le=" + le);
				if (le.getName().equals("in")) {// a session is already open
					return;

				}
			}
			mUserBehaviorSdk.logSessionEventStart();
		}

	}

	/**
	 * Adds "out" only if the last mark is not already "out", so repeated calls leave a single
	 * closing mark.
	 */
	protected static void logSessionEventEndOnStandBy() throws Throwable {
		if (mUserBehaviorSdk != null) {
			if (mUserBehaviorSdk.sessionEvents.size() > 0) {
				EIOEvent le = mUserBehaviorSdk.sessionEvents
						.get(mUserBehaviorSdk.sessionEvents.size() - 1);
				DebugLogger
						.debug(test, "logSessionEventEndOnStandBy", "le=" + le);
				if (le.getName().equals("out")) {// the session is already closed
					return;
				}
			}
			mUserBehaviorSdk.logSessionEventEnd();
		}

	}

	/**
	 * Passes a null throwable, so only errors already stored are sent.
	 */
	protected static void logSdkErrorOnConnection(Context context) {
		logSdkError(context, null);
	}

	/**
	 * Uses the singleton's context, not this instance's.
	 */
	protected void logSdkError(Throwable e) {
		logSdkError(mUserBehaviorSdk.mContext, e);
	}

	/**
	 * Every failure is swallowed, so error reporting never throws into the caller. Context may be
	 * null, in which case getAppVersion and getPackageName give "".
	 */
	protected static void logSdkError(Context context, Throwable e) {
		try {
			Helper helper = Helper.getInstance(context);
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			if (e != null) {
				e.printStackTrace(printWriter);
			}

			EIOError eioe = new EIOError(getAppVersion(context),
					getOsVersion(), "1.0.8", result.toString(), "-",
					getPackageName(context));

			JSONObject data;
			JSONArray arr;
			// Unsent errors stored earlier are loaded and the new one is appended, so reports
			// build up while unsent. With e null nothing is appended and only the pending ones are
			// sent.
			if (!helper.isErrorsSent() && helper.getErrors() != null) {
				data = new JSONObject(helper.getErrors());
				arr = data.getJSONArray("errors");

			} else {
				data = new JSONObject();
				data.put("phoneType", "Android");
				data.put("apiKey", helper.getApiKey());
				data.put("packageName", getPackageName(context));
				arr = new JSONArray();
				data.put("errors", arr);
			}
			if (e != null) {
				arr.put(eioe.EIOErrorToJson());
			}
			helper.setErrorsSent(false);
			helper.setErrors(data.toString());
			if (helper.getId() != null) {
				if (arr.length() > 0) {
					Thread thread = new Thread(new SubmitErrors(helper, data.toString(), helper.getBaseUrl(BASE_URL)
									+ ERRORS));
					thread.start();
				}
			}
		} catch (Throwable invl) {
			DebugLogger.debug(debug, "logSdkError", "An error occurred but can' t log: " + invl.getMessage());
		}

	}

	private void startErrorMonitoring() throws Throwable {
		
		// Runs on a new thread. The instanceof check keeps repeated starts from wrapping
		// DefaultExceptionHandler around itself, and the handler found before is passed to the new
		// one.
		Thread newThread = new Thread() {
			@Override
			public void run() {
				java.lang.Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
				if (handler != null) {
					DebugLogger.debug(test, "newt",
							"current handler class=" + handler.getClass().getName());
				}
				if (!(handler instanceof DefaultExceptionHandler)) {
					Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(handler, mContext));
				}
			}
		};
		newThread.start();
		
	}

	private void submitData() throws Throwable {
		if (!isNotInstalled()) {
			DebugLogger.debug(debug, "submitData", "submitData");
			JSONObject data;
			JSONArray arr;

			long time = getCurrentTime();

			JSONArray sessionArr;

			// An earlier payload still marked unsent is loaded and the new events are appended to
			// it, so stored data is carried forward. Once submitDataOnNetwork has set onNetwork on
			// this instance, a fresh payload is always built instead.
			if (!mHelper.isSent() && mHelper.getEvents() != null
					&& onNetwork == false) {// reuse the stored data that was not sent yet
				data = new JSONObject(mHelper.getEvents());
				arr = data.getJSONArray("events");
				sessionArr = data.getJSONArray("sessionEvents");
			} else {
				data = new JSONObject();

				if (mHelper.getApiKey() == null) {
					throw new Exception("ApiKey invalid == null , data="
							+ data.toString());
				}
				data.put("apiKey", mHelper.getApiKey());

				if (appVersion == null) {
					throw new Exception(
							"Can't get ApiKey. data = " + data.toString());
				}

				data.put("appVersion", appVersion);
				if (osVersion == null) {
					throw new Exception(
							"Can't get OS Version. data = " + data.toString());
				}
				data.put("osVersion", osVersion);

				arr = new JSONArray();
				data.put("events", arr);

				sessionArr = new JSONArray();
				data.put("sessionEvents", sessionArr);
			}
			// the current id, also for a payload stored before install finished
			data.put("userId", mHelper.getId());

			for (EIOEvent event : events) {
				try {
					arr.put(event.getJson());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			for (EIOEvent event : sessionEvents) {
				try {
					sessionArr.put(event.getJson());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The payload is saved as unsent before the send thread starts, which leaves it for
			// submitDataOnNetwork if it is never marked sent. The in-memory lists are cleared only
			// after saving.
			mHelper.setSent(false);
			mHelper.setEvents(data.toString());
			sessionEvents.clear();
			events.clear();

			DebugLogger.debug(test, "submitData", "saf");
			DebugLogger.debug(test, "submitData", "tiumedsfg = "
					+ (getCurrentTime() - time));

			// Without a user id the payload is only stored.
			if (mHelper.getId() != null) {
				if (sessionArr.length() > 0 || arr.length() > 0) {
					DebugLogger.debug(test, "submitData", "saf");
					
					
					
					Thread thread = new Thread(new SubmitEvents(mHelper, data.toString(), mHelper.getBaseUrl(BASE_URL)
									+ EVENTS));
					thread.start();
				}
			}

		}
	}

	/**
	 * Resends only a stored payload that is still marked unsent. It sets onNetwork, so later
	 * submitData calls on this instance build fresh payloads rather than appending to this one.
	 */
	private void submitDataOnNetwork() throws Throwable {

		if (!isNotInstalled()) {
			if (!mHelper.isSent() && mHelper.getEvents() != null) {

				JSONObject data;
				JSONArray arr;

				data = new JSONObject(mHelper.getEvents());
				arr = data.getJSONArray("events");
				JSONArray sessionArr = data.getJSONArray("sessionEvents");
				data.put("userId", mHelper.getId());

				onNetwork = true;
				mHelper.setSent(false);
				mHelper.setEvents(data.toString());

				if (mHelper.getId() != null) {
					if (sessionArr.length() > 0 || arr.length() > 0) {
						
						new Thread(new SubmitEvents(mHelper, data.toString(), mHelper.getBaseUrl(BASE_URL)
										+ EVENTS)).start();
					}
				}

			}
		}

	}

	private void install(Map<String, String> customInfo, boolean isExistingUser)
			throws Throwable {

		DebugLogger.debug(test, "install", "asdsddddddddddddddddddddd");
		if (mHelper.getId() == null) {
			// Only a stored first-run value of exactly Long.MAX_VALUE minus ONE_DAY takes this
			// branch, and it is then replaced with the current time.
			if (mHelper.getFirstRunTimestamp() + ONE_DAY == Long.MAX_VALUE) {
				DebugLogger.debug(test, "install", "max");
				mHelper.setFirstRunTimestamp(getCurrentTime());
			} else if (mUserBehaviorSdk.mHelper.getFirstRunTimestamp()
					+ ONE_DAY < getCurrentTime()) {
				DebugLogger.debug(test, "install1", "mai mic");
				return;
			}
			DebugLogger.debug(test, "install2", mHelper
					.getStartInstallTimestamp() + "");

			// A nonzero start-install time means an install request already began without
			// producing an id, so a retry throws. The delta in the message is the number of
			// milliseconds since that start. The exception propagates out of startSdk and leaves
			// the new singleton with activityCount 0 and no "in" mark.
			if (0 != mHelper.getStartInstallTimestamp()) {
				Long delta = getCurrentTime()
						- mHelper.getStartInstallTimestamp();
				throw new Exception(
						"Try to reinstall after install start. delta = "
								+ delta);
			}

			// Recorded before the request is built, so the check above blocks every later attempt
			// from here on.
			mHelper.setStartInstallTimestamp(getCurrentTime());

			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			qparams.add(new BasicNameValuePair("apiKey", mHelper.getApiKey()));
			qparams.add(new BasicNameValuePair("appVersion", appVersion));
			qparams.add(new BasicNameValuePair("osVersion", osVersion));
			qparams.add(new BasicNameValuePair("existingUser", isExistingUser ? "true" : "false"));
			DebugLogger.debug(test, "install", " " + customInfo.size());
			for (Map.Entry<String, String> me : customInfo.entrySet()) {

				// Each custom entry becomes a query parameter named parameters[key]. For
				// {"src":"ad"} the encoded query gets parameters%5Bsrc%5D=ad.
				qparams.add(new BasicNameValuePair("parameters[" + me.getKey() + "]", me.getValue()));
			}

			URI u = URIUtils.createURI(null, mHelper.getBaseUrl(BASE_URL), -1, INSTALL,
					URLEncodedUtils.format(qparams, "UTF-8"), null);

			mWebView = new WebView(mContext);
			mWebView.setLayoutParams(new AbsListView.LayoutParams(65, 65));
			
			// new Handler() in the constructor binds to the looper of the thread that built this
			// instance, so Install runs on that thread with the WebView made above.
			mHandler.post(new Install(mHelper, u, mWebView));
		}

	}

	/**
	 * Returns -1 if the calendar lookup fails. Callers that stamp events throw on -1 rather than
	 * store it.
	 */
	private static Long getCurrentTime() {

		Long s;
		try {
			Calendar cal = Calendar.getInstance();
			long time = cal.getTimeInMillis();
			s = time;
		} catch (Throwable invl) {
			s = (long) -1;
		}

		return s;

	}

	private static String getOsVersion() throws Throwable {
		return Build.VERSION.RELEASE;
	}

	/**
	 * An unknown package name makes getPackageInfo throw PackageManager.NameNotFoundException,
	 * which propagates to the caller.
	 */
	private static String getAppVersion(Context context) throws Throwable {
		String s;
		if (context == null) {
			s = "";
		} else {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(context),
					0);
			s = info.versionName;

		}
		return s;
	}

	private static String getPackageName(Context context) throws Throwable {
		return context == null ? "" : context.getPackageName();
	}

	protected static void submitData(Context context, String apiKey,
			EIOEvent event) throws Throwable {
		DebugLogger.debug(debug, "static submitData", "submit static");
		JSONObject data;

		// 600000 ms is 10 minutes, and a nonzero start stamp marks a background send as under way.
		// For example, if a send started at T, an event at T+300,000 ms gives a delta of 300,000
		// and is only stored. At T+660,000 ms the delta exceeds the timeout, so the stamp resets
		// to 0 and a new batch is sent.
		final Long TIMEOUT = 600000l;
		data = new JSONObject();
		Helper helper = Helper.getInstance(context);
		Long mCurrentTime = getCurrentTime();
		Long delta = mCurrentTime - helper.getStartTimestampForBackgroundEvents();

		DebugLogger.debug(test, "static submitData", "delta=" + delta);
		if (delta > TIMEOUT) {
			helper.setStartTimestampForBackgroundEvents(0);
		}

		EIODataSource dataSource = new EIODataSource(context);
		dataSource.open();
		if (event != null) {
			dataSource.insertEvent(event.getJson().toString());
		}

		// The highest id, read right after the insert, is passed to both the read and the submit
		// task, so both use the same bound.
		long id = dataSource.getMaxId();
		dataSource.close();
		// Only one batch is built while a send is under way. Later events wait in the data source
		// until the stamp is cleared or times out.
		if (0 == helper.getStartTimestampForBackgroundEvents()) {
			DebugLogger.debug(test, "static submitData", "delta big");
			helper.setStartTimestampForBackgroundEvents(getCurrentTime());

			if (apiKey == null) {
				apiKey = helper.getApiKey();
				if (apiKey == null) {
					throw new Exception("Can't get ApiKey. data = " + data.toString());
				}
			}

			data.put("apiKey", apiKey);
			data.put("userId", helper.getId());

			String appVersion = getAppVersion(context);
			if (appVersion == null) {
				throw new Exception("Can't get App Version. data = " + data.toString());
			}

			data.put("appVersion", appVersion);

			String osVersion = getOsVersion();
			if (osVersion == null) {
				throw new Exception("Can't get OS Version. data = " + data.toString());
			}
			data.put("osVersion", osVersion);

			dataSource.open();
			long start = getCurrentTime();
			JSONArray arr = dataSource.getAllEvents(id);
			long end = getCurrentTime();
			DebugLogger.debug(test, "static submitData", "time=" + (end - start));
			dataSource.close();

			data.put("events", arr);

			JSONArray sessionArr = new JSONArray();
			data.put("sessionEvents", sessionArr);
			// nothing is sent without a user id or without events
			if (helper.getId() != null && data.getJSONArray("events").length() > 0) {
				helper.setStartTimestampForBackgroundEvents(getCurrentTime());
				Thread thread = new Thread(new SubmitBackgroundEvents(	context, helper, data.toString(), id, 
						helper.getBaseUrl(BASE_URL) + EVENTS));
				thread.start();
			} else {
				helper.setStartTimestampForBackgroundEvents(0);
			}

		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Counts as not installed only when more than ONE_DAY has passed since the first run and no id
	 * is stored. For example, a first run at 1,000,000 ms gives a cutoff of 87,400,000 ms, so at
	 * 87,400,001 ms with no id this returns true. Events, session marks and submits are then
	 * skipped. It reads the singleton's helper rather than this instance's, so mUserBehaviorSdk
	 * must be set.
	 */
	private boolean isNotInstalled() throws Throwable {
		if (mUserBehaviorSdk.mHelper.getFirstRunTimestamp()
				+ ONE_DAY < getCurrentTime()
				&& mUserBehaviorSdk.mHelper.getId() == null) {
			return true;
		}
		return false;
	}
}
