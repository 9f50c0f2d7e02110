/*
 * Wraps ZalrezaAPI calls for leaderboard features. fetchSplashboardLeaderboard requests the
 * current user's splashboard leaderboard, parses the JSON reply with the shared Gson into a
 * wrapper, and hands the wrapper's result to a caller-supplied callback. sendPoke maps a numeric
 * poke code and leaderboard code to the matching API call. isFirstTime inspects a fetched item to
 * tell whether the user has a rank yet. No state is kept and every method is static.
 */
package com.zalreza.gogodroid.managers;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.models.ItemWrappers;
import com.zalreza.gogodroid.models.leaderboard.SplashLeaderboardItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

/**
 * Static helpers that fetch the splashboard leaderboard and send pokes through ZalrezaAPI.
 */
public class LeaderboardManager {

    private static final String TAG = "LeaderboardManager";

    /**
     * Each poke constant ends in '?' and is passed as-is to the ZalrezaAPI poke call as the poke
     * path.
     */
    public static final String POKE_TYPE_POSITIVE = "positive.json?";

    public static final String POKE_TYPE_NEGATIVE = "negative.json?";

    public static final String POKE_TYPE_NEUTRAL = "neutral.json?";

    public static final String POKE_TYPE_CONGRATULATE = "congratulate.json?";

    /**
     * Implemented by callers of fetchSplashboardLeaderboard; onSuccess gets the parsed
     * leaderboard, and onFail is called on a non-200 status or on JSON that Gson cannot parse.
     */
    public interface FetchSplashboardLeaderboardCallback {
        public void onSuccess(SplashLeaderboardItem splashLeaderboardItem);

        public void onFail();
    }

    public static void fetchSplashboardLeaderboard(AQuery aq, String locationIdentifier, final FetchSplashboardLeaderboardCallback callback) {
        ZalrezaAPI.getInstance().getCurrentUserLeaderboardForSplashboardPlace(aq, locationIdentifier, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // Only HTTP 200 leads to parsing; any other status code goes straight to onFail.
                if (status.getCode() == 200) {
                    try {
                        String json = object.toString();
                        Gson gson = GsonManager.getGson();
                        // The reply is re-serialized to a string so Gson can map it onto the
                        // wrapper class.
                        ItemWrappers.SplashboardLeaderboardItemWrapper result = gson.fromJson(json,
                                ItemWrappers.SplashboardLeaderboardItemWrapper.class);

                        callback.onSuccess(result.result);
                    } catch (JsonSyntaxException e) {
                        Log.e(TAG, "callback " + e);
                        callback.onFail();
                    }
                } else {
                    callback.onFail();
                }
            }
        });
    }

    /*
    * leaderboardType  - 0-global, 1-region, 2-network
    * monthly - true - monthly
    */
    public static void sendPoke(AQuery aq, int leaderboardType, boolean monthly, int pokeType, String userId, String regionId) {
        // pokeType 1 to 4 selects positive, negative, neutral or congratulate; any other value
        // leaves pokeString empty, and the request is still sent.
        String pokeString = "";
        switch (pokeType) {
            case 1:
                pokeString = POKE_TYPE_POSITIVE;
                break;
            case 2:
                pokeString = POKE_TYPE_NEGATIVE;
                break;
            case 3:
                pokeString = POKE_TYPE_NEUTRAL;
                break;
            case 4:
                pokeString = POKE_TYPE_CONGRATULATE;
                break;
        }

        // Only the region case (1) uses regionId; any leaderboardType other than 0, 1 or 2 sends
        // nothing.
        switch (leaderboardType) {
            case 0:
                ZalrezaAPI.getInstance().pokeGlobal(aq, monthly, pokeString, userId);
                break;
            case 1:
                ZalrezaAPI.getInstance().pokeRegion(aq, monthly, pokeString, regionId, userId);
                break;
            case 2:
                ZalrezaAPI.getInstance().pokeNetwork(aq, monthly, pokeString, userId);
                break;
            default:
                break;
        }
    }

    public static boolean isFirstTime(SplashLeaderboardItem splashLeaderboardItem) {
        // A missing rank score, or a rank of -1, counts as not yet ranked. The null check runs
        // first, so getRank is never called on a null score.
        return splashLeaderboardItem.getUserRankScore() == null || splashLeaderboardItem.getUserRankScore().getRank() == -1;
    }
}
