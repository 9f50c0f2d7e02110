/*
 * Runs when the user taps a push notification: it records the app open for analytics and then
 * routes to a screen chosen from the intent's extras. The checks go in order: a "postcard" extra,
 * a "user" extra, a "trip" extra, a "web_url" extra and then the "type" extra, falling back to the
 * main menu. When the app is in use, the target activity is started on its own in a new task.
 * Otherwise a back stack of the menu followed by the target is sent through a PendingIntent, so
 * Back returns to the menu. Postcard and weekly recommendation pushes first fetch data from the
 * server and open their screen from an async callback.
 */
package com.zalreza.gogodroid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.achievements.TabbedAchFragment;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.leaderboard.LeaderboardTabbedFragment;
import com.zalreza.gogodroid.localnotifications.LocalNotificationUtils;
import com.zalreza.gogodroid.moment.MomentActivityHelper;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.recommendations.RecoFullListActivity;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.gogodroid.trips.Trip2PlacesActivity;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.PlacerHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationsReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";
    private static final String PUSH_TYPE_VOTE = "vote";
    /**
     * The value "leaderboard" routes to the poke handling below and is also tagged as a poke in
     * analytics.
     */
    private static final String PUSH_TYPE_POKE = "leaderboard";
    private static final String PUSH_TYPE_NEW_PLACE = "new_place";
    private static final String PUSH_TYPE_SPLASHBOARD_LIST = "splashboard_list";
    private static final String PUSH_TYPE_RECO = "weekly_recommendations";
    private static final String PUSH_TYPE_TOPIC = "topic_page";

    public PushNotificationsReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Local notification alarms are rescheduled on every tap, before any routing.
        LocalNotificationUtils.scheduleAlarms(context, 2);
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        JSONObject mixpanelData = new JSONObject();

        // Read before the write below, so bLaunchedOnce says whether the app had launched before
        // this tap.
        boolean bLaunchedOnce = app.getBooleanPreference("launched_once");
        app.setBooleanPreference("launched_once", true);
        int numOpens = app.getIntPreference("num_opens");
        ++numOpens;
        // num_opens counts every open, including this one; for example, a stored 4 becomes 5.
        app.setIntPreference("num_opens", numOpens);
        // A first launch where the welcome screen was skipped is still treated as a returning
        // user.
        if (!bLaunchedOnce) {
            boolean bSkipWelcomeScreen = app.getBooleanPreference("skip_welcome_screen");
            if (bSkipWelcomeScreen) {
                bLaunchedOnce = true;
            }
        }

        app.setReturningUser(bLaunchedOnce);
        app.initMobileAppTracking(bLaunchedOnce);
        PlacerHelper.updatePlacerStatus(context.getApplicationContext());

        // bIsFirstTime is the inverse of bLaunchedOnce after the welcome-screen override.
        boolean bIsFirstTime = false;
        if (bLaunchedOnce == false) {
            bIsFirstTime = true;
        }

        // Defaults to empty when the extra is absent.
        String type = "";
        if (intent.hasExtra("type")) {
            type = intent.getStringExtra("type");
        }
        try {
            mixpanelData.put("Opened app from", "push notification");
            mixpanelData.put("is first time", String.valueOf(bIsFirstTime));
            // Only pokes get a "Push type" property in the analytics event.
            if (type.equals(PUSH_TYPE_POKE)) {
                mixpanelData.put("Push type", "leaderboard - poke");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        MixPanelHelper.sendMixpanelEvent("Mobile open app", mixpanelData);
        app.logMobilAppTrackerAction("open");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(app);
        Intent i = null;

        // Cleared only by the recommendations branch, whose callback launches its own screen.
        boolean bLaunchIntent = true;
        // Example: type "vote" gives the source "push notification - vote".
        String strSource = "push notification - " + type;
        MixPanelHelper.sendActiveUser(context, strSource);
        // A postcard push launches nothing here; PostcardCallback opens the moment screen only if
        // the fetch returns HTTP 200.
        if (intent.getStringExtra("postcard") != null) {
            AQuery androidQuery = new AQuery(app);
            AjaxCallback<JSONObject> callback = new PostcardCallback();
            ZalrezaAPI.getInstance().getIndividualPostcardFeed(androidQuery, intent.getStringExtra("postcard"), callback);
        } else {
            if (intent.getStringExtra("user") != null) {
                Log.d(TAG, "Opening user from notification " + intent.getStringExtra("user"));
                Intent profileIntent = ProfileFragment.newProfileIntent(app, intent.getStringExtra("user"));
                // Pattern repeated in the branches below: set i to start the target alone, or
                // leave i null and fill the stack builder, which launchIntent then sends.
                if (app.mAppInUse) {
                    i = profileIntent;
                } else {
                    Intent menuIntent = new Intent(app, ZalrezaMenuActivity.class);
                    stackBuilder.addNextIntent(menuIntent);
                    stackBuilder.addNextIntent(profileIntent);
                }
            } else if (intent.getStringExtra("trip") != null) {
                String tripId = intent.getStringExtra("trip");
                long lTripId = 0;
                // A blank trip id is passed on as 0.
                if (StringUtils.isNullOrBlank(tripId) == false) {
                    lTripId = Long.parseLong(tripId);
                }
                Intent tripIntent = Trip2PlacesActivity.newIntent(app, lTripId);
                if (app.mAppInUse) {
                    i = tripIntent;
                } else {
                    Intent menuIntent = new Intent(app, ZalrezaMenuActivity.class);
                    stackBuilder.addNextIntent(menuIntent);
                    stackBuilder.addNextIntent(tripIntent);
                }
            } else if (intent.hasExtra("web_url")) {
                Intent webIntent = null;
                // The web page opens only with a valid token; without one the user lands on the
                // menu.
                if (ZalrezaAPI.getInstance().isTokenOk()) {
                    webIntent = WebViewActivity.getWebViewIntentWithUrl(intent.getStringExtra("web_url"), app);
                }
                if (app.mAppInUse) {
                    i = webIntent != null ? webIntent : new Intent(app, ZalrezaMenuActivity.class);
                } else {
                    Intent menuIntent = new Intent(app, ZalrezaMenuActivity.class);
                    stackBuilder.addNextIntent(menuIntent);
                    if (webIntent != null) {
                        stackBuilder.addNextIntent(webIntent);
                    }
                }
            } else if (type.length() > 0) {
                switch(type){
                    // Topic and vote pushes both open the topic page built from place_id and
                    // place_type.
                    case PUSH_TYPE_TOPIC: case PUSH_TYPE_VOTE:
                        String topicIntentPlaceId = intent.getStringExtra("place_id");
                        String topicIntentPlaceType = intent.getStringExtra("place_type");

                        // Without a place type no place page can be asked for: open the menu instead.
                        if (StringUtils.isNullOrBlank(topicIntentPlaceType)) {
                            i = new Intent(app, ZalrezaMenuActivity.class);
                            break;
                        }

                        // Capitalize the first letter of the place type
                        topicIntentPlaceType = topicIntentPlaceType.substring(0, 1).toUpperCase() + topicIntentPlaceType.substring(1);

                        Intent topicIntent = Topic2Activity.newIntent(app, topicIntentPlaceId, topicIntentPlaceType);
                        if (app.mAppInUse) {
                            i = topicIntent;
                        } else {
                            Intent menuIntent = new Intent(app, ZalrezaMenuActivity.class);
                            stackBuilder.addNextIntent(menuIntent);
                            stackBuilder.addNextIntent(topicIntent);
                        }
                        break;
                    case PUSH_TYPE_POKE:
                        String pokeType = intent.getStringExtra("poke_type");
                        String pokeRegionId = intent.getStringExtra("region_id");
                        String pokeRegionName = intent.getStringExtra("region_name");
                        String pokeUserId = app.getUserId_2();
                        String pokeUserName = app.getFullName();
                        Intent leaderboardIntent = null;
                        Intent menuIntent;
                        // Without a region in the push, the region last shown on the splashboard
                        // is used, together with its name.
                        if (pokeRegionId == null){
                            pokeRegionId = app.mLatestSplashboardRegionId;
                            pokeRegionName = app.mLatestSplashboardRegionName;
                        }
                        // A congratulate poke opens the achievements screen for the current user.
                        // Any other poke opens the leaderboard naming the sender from user_id and
                        // user_name.
                        if (pokeType != null && pokeType.equals("congratulate")) {
                            leaderboardIntent = TabbedAchFragment.createTabbedAchIntent(app, R.style.TabbedWhite, 2, pokeUserId, pokeUserName, pokeRegionId, pokeRegionName);
                        } else {
                            String pokeLeaderboardType = intent.getStringExtra("leaderboard");
                            String pokeLeaderboardPeriod = intent.getStringExtra("leaderboard_period");
                            String creatorId = intent.getStringExtra("user_id");
                            String creatorName = intent.getStringExtra("user_name");
                            leaderboardIntent = LeaderboardTabbedFragment.newPokeIntent(app, pokeLeaderboardType, pokeLeaderboardPeriod, creatorId, creatorName, pokeRegionId, pokeRegionName);

                        }
                        if (app.mAppInUse) {
                            i = leaderboardIntent;
                        } else {
                            menuIntent = new Intent(app, ZalrezaMenuActivity.class);
                            stackBuilder.addNextIntent(menuIntent);
                            stackBuilder.addNextIntent(leaderboardIntent);
                        }
                        break;
                    case PUSH_TYPE_NEW_PLACE:
                        // New-place pushes just open the menu.
                        i = new Intent(app, ZalrezaMenuActivity.class);
                        break;
                    case PUSH_TYPE_RECO:
                        String strRecoRegionId = intent.getStringExtra("region_id");
                        String strRecoRegionName = intent.getStringExtra("region_name");
                        // Recommendations are requested as of now; bLaunchIntent is cleared
                        // because RecosCallback opens the list or the menu when the response
                        // arrives.
                        String strRecoTime = GogoUtils.getCurrentTimestamp();
                        AQuery androidQuery = new AQuery(app);
                        ZalrezaAPI.getInstance().getRecos(androidQuery, strRecoRegionId, 0, 0, strRecoTime, new RecosCallback(strRecoRegionId, strRecoRegionName));
                        bLaunchIntent = false;
                        break;

                    case PUSH_TYPE_SPLASHBOARD_LIST:
                        String strRegionId = intent.getStringExtra("region_id");
                        String strListPageType = intent.getStringExtra("list_page_type");
                        i = new Intent(app, ZalrezaMenuActivity.class);
                        // This branch always starts the menu directly, even when the app is not in
                        // use, carrying the region and list page type as extras under this action.
                        i.setAction("gogomenu.ACTION_SHOW_SPLASHBOARD_LIST_PAGE");
                        i.putExtra("RegionId", strRegionId);
                        i.putExtra("ListPageType", strListPageType);
                        break;

                    default:
                        i = new Intent(app, ZalrezaMenuActivity.class);
                        break;
                }
            } else {
                // No recognised extra or type: open the menu.
                i = new Intent(app, ZalrezaMenuActivity.class);
            }
            // launchIntent starts i if it is set; otherwise it sends the stack.
            if (bLaunchIntent) {
                launchIntent(i, stackBuilder);
            }
        }
    }

    /**
     * Opens the moment screen from the postcard fetch; any non-200 status opens nothing.
     */
    private class PostcardCallback extends AjaxCallback<JSONObject> {
        public PostcardCallback() {
            super();
        }

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            if (status.getCode() == 200) {
                MomentActivityHelper.startMomentActivityFromPostcardNotification(json, null);
            }
        }
    }

    /**
     * Carries the push's region id and name into the async response, where they are passed to
     * RecoFullListActivity.
     */
    private class RecosCallback extends AjaxCallback<JSONObject> {
        private String mRegionId;
        private String mRegionName;

        public RecosCallback(String strRegionId, String strRegionName) {
            mRegionId = strRegionId;
            mRegionName = strRegionName;
        }

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            JSONArray recoArray = null;
            if (status.getCode() == 200) {
                recoArray = ZalrezaAPI.getResults(json);
            }
            final GogoDroidApplication app = GogoDroidApplication.getApp();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(app);
            Intent i = null;
            // An empty or failed result falls back to the menu; otherwise the results go to the
            // list screen as a JSON string.
            if (recoArray != null && recoArray.length() != 0) {
                String strRecoArray = recoArray.toString();
                Intent intent = RecoFullListActivity.newIntent(app, strRecoArray, 0, mRegionId, mRegionName);
                if (app.mAppInUse) {
                    i = intent;
                } else {
                    Intent menuIntent = new Intent(app, ZalrezaMenuActivity.class);
                    stackBuilder.addNextIntent(menuIntent);
                    stackBuilder.addNextIntent(intent);
                }
            } else {
                i = new Intent(app, ZalrezaMenuActivity.class);
            }
            // Same launch path as onReceive, run from the async callback.
            launchIntent(i, stackBuilder);
        }
    }

    /**
     * Starts i directly if it is set; otherwise it sends the back stack. Starting from the
     * application context requires FLAG_ACTIVITY_NEW_TASK. The previous_screen extra is added only
     * on the direct start, not to the stacked intents.
     */
    private void launchIntent(Intent i, TaskStackBuilder stackBuilder) {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("previous_screen", "push notification");
            app.startActivity(i);
        } else {
            // With request code 0 and FLAG_UPDATE_CURRENT, a later stack reuses the same
            // PendingIntent with the newest intents; send failures are only logged.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                pendingIntent.send();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
