package com.zalreza.gogodroid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.models.leaderboard.SplashLeaderboardItem;
import com.zalreza.gogodroid.postcards.PostcardRequest;
import com.zalreza.gogodroid.postcards.PostcardService;
import com.zalreza.gogodroid.tribes.SelectTribesGridviewAdapter;
import com.zalreza.gogodroid.tribes.Tribe;

/**
 * The application: the state the screens share (the current user, location, login in progress,
 * trips, splashboard, hand-over bitmaps) and the preferences, all kept in the default
 * SharedPreferences.
 */
public class GogoDroidApplication extends Application {

	private static final String TAG = "GogoDroidApplication";

	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private static final long LOCATION_REPORT_INTERVAL_MS = 15L * 60 * 1000;

	private static GogoDroidApplication sApp = null;

	public SharedPreferences mPrefs = null;
	public MixpanelAPI mMixpanel = null;

	// current user (the result of the private user data request)
	public JSONObject userInfo = null;

	// facebook
	public String mFBUserName = null;
	public String mFBUserId = null;
	public JSONObject mFBPermissions = null;

	// location and app state
	public Location mCurrentLocation = null;
	public boolean mIsCurrentLocation = false;
	public boolean mAppIsActive = false;
	public boolean mAppInUse = false;
	public boolean mLocReportingOn = false;

	// login in progress
	public boolean mLoginInProgress = false;
	public String mLoginMethod = null;
	public String mLoginFrom = null;
	public String mLoginSource = null;

	// bitmaps handed from one screen to the next
	public Bitmap mFilteredImage = null;
	public List<Bitmap> mNewPostcardBitmaps = null;
	public String mNewPostcardPlaceId = null;
	public Bitmap mPostcardForExploreSearch = null;
	public Bitmap mBlurredBitmap = null;
	public boolean mCityguideImage = false;

	// trips and tribes
	public long mActiveTripId = 0;
	public List<Long> mActiveTripPlaceIds = new ArrayList<Long>();
	public List<Tribe> mAllTribes = null;
	public SelectTribesGridviewAdapter mTribesAdapter = null;

	// splashboard
	public SplashLeaderboardItem mSplashLeaderboardItem = null;
	public Location mSplashLocation = null;
	public String mSplashLocationId = null;
	public String mSplashLocationType = null;
	public String mLatestSplashboardRegionId = null;
	public String mLatestSplashboardRegionName = null;
	public long mLastDashboardTimestamp = 0;

	public Map<Long, WeakReference<?>> tempRefs = new HashMap<Long, WeakReference<?>>();

	private AQuery mAQuery = null;
	private boolean mNudgeSeenThisSession = false;
	private boolean mReturningUser = false;
	private int mStartedActivities = 0;

	// saved searches per search type, for the place they were made in
	private final Map<Integer, ExploreSearchInternalData> mSavedSearches = new HashMap<Integer, ExploreSearchInternalData>();
	private final Map<Integer, String> mSavedTribesFilters = new HashMap<Integer, String>();
	private String mSavedSearchPlaceId = null;

	public static GogoDroidApplication getApp() {
		return sApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sApp = this;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mMixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));

		// mAppInUse is true while one of the app's screens is started
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity activity) {
				mStartedActivities++;
				mAppInUse = true;
			}

			public void onActivityStopped(Activity activity) {
				mStartedActivities--;
				mAppInUse = mStartedActivities > 0;
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public AQuery getAQuery() {
		if (mAQuery == null) {
			mAQuery = new AQuery(this);
		}
		return mAQuery;
	}

	/**
	 * Fetches the current user into userInfo, then hands the reply on to cb (may be null). The
	 * tribe catalogue (mAllTribes) is fetched with it the first time.
	 */
	public void downloadUserInfo(final AjaxCallback<JSONObject> cb) {
		if (mAllTribes == null) {
			ZalrezaAPI.getInstance().getAllTribes(getAQuery(), new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					JSONArray tribes = status.getCode() == 200 && json != null ? json.optJSONArray("result") : null;
					if (tribes != null) {
						List<Tribe> allTribes = new ArrayList<Tribe>();
						for (int i = 0; i < tribes.length(); i++) {
							allTribes.add(new Tribe(tribes.optJSONObject(i)));
						}
						mAllTribes = allTribes;
					}
				}
			});
		}
		ZalrezaAPI.getInstance().getCurrentUserPrivateData(getAQuery(), new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (status.getCode() == 200 && json != null) {
					userInfo = json.optJSONObject("result");
				}
				if (cb != null) {
					cb.callback(url, json, status);
				}
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// preferences

	public boolean getBooleanPreference(String key) {
		return mPrefs.getBoolean(key, false);
	}

	public void setBooleanPreference(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public String getStringPreference(String key) {
		return mPrefs.getString(key, null);
	}

	public void setStringPreference(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public int getIntPreference(String key) {
		return mPrefs.getInt(key, 0);
	}

	public void setIntPreference(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	public long getLongPreference(String key) {
		return mPrefs.getLong(key, 0);
	}

	public void setLongPreference(String key, long value) {
		mPrefs.edit().putLong(key, value).commit();
	}

	// ---------------------------------------------------------------------------------------
	// rating nudge

	public String getNudgeAppVersion() {
		return getStringPreference("nudge_app_version");
	}

	public void setNudgeAppVersion(String version) {
		setStringPreference("nudge_app_version", version);
	}

	public boolean isNudgeRated() {
		return getBooleanPreference("nudge_rated");
	}

	public void setNudgeRated(boolean rated) {
		setBooleanPreference("nudge_rated", rated);
	}

	public boolean isNudgeDismissed() {
		return getBooleanPreference("nudge_dismissed");
	}

	public void setNudgeDismissed(boolean dismissed) {
		setBooleanPreference("nudge_dismissed", dismissed);
	}

	public void resetNudgeOpens() {
		setIntPreference("nudge_opens", 0);
	}

	public void incrementNudgeOpens() {
		setIntPreference("nudge_opens", getNudgeOpens() + 1);
	}

	public int getNudgeOpens() {
		return getIntPreference("nudge_opens");
	}

	/** Days since the last nudge was shown; a very large number when none was ever shown. */
	public int getDaysSinceLastNudge() {
		long last = getLongPreference("nudge_last_date");
		if (last == 0) {
			return Integer.MAX_VALUE;
		}
		return (int) ((System.currentTimeMillis() - last) / DAY_MS);
	}

	public void setLastNudgeDateToNow() {
		setLongPreference("nudge_last_date", System.currentTimeMillis());
	}

	public void setNudgeSeenThisSession(boolean seen) {
		mNudgeSeenThisSession = seen;
	}

	// ---------------------------------------------------------------------------------------
	// current user

	public String getFullName() {
		return userInfo == null ? null : userInfo.optString("full_name", null);
	}

	public String getFirstName() {
		String name = getFullName();
		if (name == null || name.trim().length() == 0) {
			name = userInfo == null ? null : userInfo.optString("display_name", null);
		}
		return name == null ? null : name.trim().split("\\s+")[0];
	}

	public String getUserId_2() {
		return userInfo == null ? null : userInfo.optString("id", null);
	}

	/** Short names of the user's tribes (empty when unknown). */
	public List<String> getUserTribes() {
		List<String> tribes = new ArrayList<String>();
		JSONArray array = userInfo == null ? null : userInfo.optJSONArray("tribes");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject tribe = array.optJSONObject(i);
			if (tribe != null) {
				tribes.add(tribe.optString("short_name"));
			}
		}
		return tribes;
	}

	public int getNumUserTribes() {
		return getUserTribes().size();
	}

	/** True when the first-time flow began from a login on the welcome screen. */
	public boolean wasFtueFromWelcomeOrBranch() {
		return "Welcome Screen".equals(mLoginFrom);
	}

	// ---------------------------------------------------------------------------------------
	// saved searches (kept while searching the same place)

	public ExploreSearchInternalData getSavedSearch(int type) {
		return mSavedSearches.get(type);
	}

	public String getSavedTribesFilter(int type) {
		return mSavedTribesFilters.get(type);
	}

	public void saveSearch(int type, ExploreSearchInternalData data, String tribesJson) {
		mSavedSearches.put(type, data);
		mSavedTribesFilters.put(type, tribesJson);
	}

	public void saveSearch(ExploreSearchInternalData data) {
		mSavedSearches.put(data.type, data);
	}

	public void setSavedSearchPlaceId(String placeId) {
		if (placeId == null ? mSavedSearchPlaceId != null : !placeId.equals(mSavedSearchPlaceId)) {
			mSavedSearches.clear();
			mSavedTribesFilters.clear();
		}
		mSavedSearchPlaceId = placeId;
	}

	public void setLastSplashboardLocation(String placeId) {
		setStringPreference("last_splashboard_location", placeId);
	}

	// ---------------------------------------------------------------------------------------
	// trips

	/** The trip a place was added to becomes the active trip; its place ids stay sorted. */
	public void addPlaceToActiveTrip(long tripId, long placeId) {
		addPlaceToActiveTrip(tripId, placeId, new ArrayList<Long>());
	}

	/** The same, where the caller knows the trip's other places (sorted): a newly active trip starts with them. */
	public void addPlaceToActiveTrip(long tripId, long placeId, List<Long> tripPlaceIds) {
		if (tripId != mActiveTripId) {
			mActiveTripId = tripId;
			mActiveTripPlaceIds = new ArrayList<Long>(tripPlaceIds);
		}
		int pos = Collections.binarySearch(mActiveTripPlaceIds, placeId);
		if (pos < 0) {
			mActiveTripPlaceIds.add(-pos - 1, placeId);
		}
		sendBroadcast(new Intent("com.zalreza.gogodroid.active_trip_update"));
	}

	public void removePlaceFromActiveTrip(long tripId, long placeId) {
		if (tripId == mActiveTripId) {
			mActiveTripPlaceIds.remove(Long.valueOf(placeId));
			sendBroadcast(new Intent("com.zalreza.gogodroid.active_trip_update"));
		}
	}

	public void enqueuePostcardRequest(PostcardRequest request) {
		PostcardService.upload(this, request);
	}

	// ---------------------------------------------------------------------------------------
	// analytics

	public void registerMixpanelSuperProperty(String key, String value) {
		JSONObject props = new JSONObject();
		try {
			props.put(key, value);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		mMixpanel.registerSuperProperties(props);
	}

	public void registerMixpanelSuperProperties() {
		registerMixpanelSuperProperty("Logged in", String.valueOf(ZalrezaAPI.getInstance().isTokenOk()));
		registerMixpanelSuperProperty("Returning user", String.valueOf(mReturningUser));
	}

	public void setUserLocationSuperProperty(String location) {
		registerMixpanelSuperProperty("User location", location);
	}

	public void setReturningUser(boolean returning) {
		mReturningUser = returning;
	}

	/** The install-attribution tracker has no service here: the events go to the log. */
	public void initMobileAppTracking(boolean returning) {
		Log.d(TAG, "mobile app tracking, returning user: " + returning);
	}

	public void logMobilAppTrackerAction(String action) {
		Log.d(TAG, "mobile app tracker action: " + action);
	}

	public void setModalShown(String modal) {
		setBooleanPreference("modal_shown_" + modal, true);
	}

	// ---------------------------------------------------------------------------------------
	// other settings

	public boolean shouldDisplayHighRes() {
		return getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
	}

	/** Local announcement notifications are on unless the user turned them off. */
	public boolean getZalrezaAnnounceFlag() {
		return mPrefs.getBoolean("zalreza_announce", true);
	}

	/** At most one location report every 15 minutes. */
	public boolean okToSendLocationReport() {
		long now = System.currentTimeMillis();
		if (now - getLongPreference("last_location_report") < LOCATION_REPORT_INTERVAL_MS) {
			return false;
		}
		setLongPreference("last_location_report", now);
		return true;
	}
}
