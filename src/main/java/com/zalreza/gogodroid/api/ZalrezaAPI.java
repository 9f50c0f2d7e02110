package com.zalreza.gogodroid.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.postcards.PostcardRequest;

/**
 * Client for the app's backend. Every call builds its request, sends it with AQuery and hands the
 * callback the JSON reply. Replies are an envelope: {"status": int, "result": {...}} or
 * {"status": int, "results": [...]} (read with getStatus, getResult and getResults).
 *
 * The base URL comes from the default SharedPreferences key "api_base_url", falling back to
 * R.string.api_base_url. The login token is kept in the default preference "gogotoken" and sent
 * in the "Authorization: Token ..." header.
 *
 * One singleton, reached also as com.zalreza.gogodroid.ZalrezaAPI (that class extends this one).
 */
public class ZalrezaAPI {

	public static final String PREF_TOKEN = "gogotoken";
	public static final String PREF_BASE_URL = "api_base_url";

	private static ZalrezaAPI sInstance;

	private Context mApp;

	public String token;

	protected ZalrezaAPI() {
	}

	public static ZalrezaAPI getInstance() {
		Context app = GogoDroidApplication.getApp();
		// A new application (a new process, or a new test) gets a new client holding its own token.
		if (sInstance == null || sInstance.mApp != app) {
			ZalrezaAPI api = new com.zalreza.gogodroid.ZalrezaAPI();
			api.mApp = app;
			if (app != null) {
				api.token = prefs(app).getString(PREF_TOKEN, null);
			}
			sInstance = api;
		}
		return sInstance;
	}

	// ------------------------------------------------------------------------------------------
	// Envelope helpers

	public static int getStatus(JSONObject json) {
		return json == null ? 0 : json.optInt("status", 200);
	}

	public static JSONObject getResult(JSONObject json) {
		return json == null ? null : json.optJSONObject("result");
	}

	public static JSONArray getResults(JSONObject json) {
		return json == null ? null : json.optJSONArray("results");
	}

	/** The web site root; booking paths ("/book/...") are appended to it without their slash. */
	public static String getWebPath() {
		return getInstance().baseUrl();
	}

	// ------------------------------------------------------------------------------------------
	// Token

	public boolean isTokenOk() {
		return token != null && token.length() > 0;
	}

	public void saveToken(Activity act) {
		Context ctx = act != null ? act : mApp;
		prefs(ctx).edit().putString(PREF_TOKEN, token).commit();
	}

	public void removeTokens(Activity act) {
		token = null;
		Context ctx = act != null ? act : mApp;
		prefs(ctx).edit().remove(PREF_TOKEN).commit();
		GogoDroidApplication.getApp().userInfo = null;
	}

	/** Ends the session on the server; callers then call removeTokens. */
	public void logout(Activity act) {
		if (isTokenOk()) {
			send(new AQuery(act), AQuery.METHOD_DELETE, "sessions/current", null, null, false);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Accounts

	public void loginWithEmail(AQuery aq, String email, String password, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "sessions/email", params("email", email, "password", password), cb, false);
	}

	public void signUpWithEmail(AQuery aq, String email, String password, String firstName, String lastName,
			AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "users", params("email", email, "password", password, "first_name", firstName,
				"last_name", lastName), cb, false);
	}

	public void loginWithGooglePlus(AQuery aq, String googleId, String email, String displayName,
			AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "sessions/google", params("google_id", googleId, "email", email,
				"display_name", displayName), cb, false);
	}

	/** Logs in with the Facebook identity, or links it to the logged-in user (the token is sent). */
	public void loginWithFacebook(Activity act, AQuery aq, String fbUserId, String fbAccessToken,
			AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "sessions/facebook", params("fb_user_id", fbUserId, "fb_access_token",
				fbAccessToken), cb, false);
	}

	public void forgotPasswordForEmail(AQuery aq, String email, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "passwords/reset", params("email", email), cb, false);
	}

	public void getCurrentUserPrivateData(AQuery aq, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "me", null, cb, false);
	}

	public void updatePushNotificationPrefs(AQuery aq, Map<String, ?> prefs, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "me/notification_prefs", new HashMap<String, Object>(prefs), cb, false);
	}

	public void updateUserPassword(AQuery aq, String currentPassword, String newPassword, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "me/password", params("current_password", currentPassword, "new_password",
				newPassword), cb, false);
	}

	/** The picture (JPEG bytes, may be null) makes the request multipart. */
	public void updateUserData(AQuery aq, byte[] picture, String fullName, String displayName, String email,
			AjaxCallback<JSONObject> cb) {
		Map<String, Object> p = params("full_name", fullName, "display_name", displayName, "email", email);
		if (picture != null) {
			p.put("picture", picture);
		}
		send(aq, AQuery.METHOD_POST, "me", p, cb, false);
	}

	public void unlinkProvider(AQuery aq, String provider, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_DELETE, "me/providers/" + enc(provider), null, cb, false);
	}

	public void reportLocation(AQuery aq, Location location, boolean background, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "me/locations", params("lat", String.valueOf(location.getLatitude()), "lng",
				String.valueOf(location.getLongitude()), "background", String.valueOf(background)), cb, false);
	}

	public void updateDeviceMetaData(Context ctx) {
		if (isTokenOk()) {
			send(new AQuery(ctx), AQuery.METHOD_POST, "me/device", params("os", "android", "os_version",
					Build.VERSION.RELEASE, "model", Build.MODEL, "package", ctx.getPackageName()), null, false);
		}
	}

	public void getNotifications(Context ctx, AjaxCallback<JSONObject> cb) {
		send(new AQuery(ctx), AQuery.METHOD_GET, "me/notifications", null, cb, false);
	}

	/** Marks the notifications up to (and including) the given one as read. */
	public void clearNotifications(Context ctx, String newestNotificationId) {
		send(new AQuery(ctx), AQuery.METHOD_POST, "me/notifications/read", params("up_to_id", newestNotificationId),
				null, false);
	}

	// ------------------------------------------------------------------------------------------
	// Users, follows, guides, tribes, leaderboards

	public void getUserDetails(AQuery aq, String userId, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "users/" + user(userId), null, cb, false);
	}

	public void getFollowStatus(AQuery aq, String userId, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "users/" + user(userId) + "/follow", null, cb, false);
	}

	/** Replies with "result" = the new following state. */
	public void toggleFollow(AQuery aq, String userId, boolean follow, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "users/" + user(userId) + "/follow", params("follow", String.valueOf(follow)),
				cb, false);
	}

	public void getFollowers(AQuery aq, String userId, int page, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "users/" + user(userId) + "/followers" + query("page", page), null, cb, true);
	}

	public void getFollowing(AQuery aq, String userId, int page, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "users/" + user(userId) + "/following" + query("page", page), null, cb, true);
	}

	/** Users the current user does not follow yet; an empty page ends the list. */
	public void getSuggestedFriends(AQuery aq, int page, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "me/suggested_friends" + query("page", page), null, cb, true);
	}

	public void getGuidesFromUser(AQuery aq, String userId, int page, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "users/" + user(userId) + "/guides" + query("page", page), null, cb, true);
	}

	public void getMomentsForGuideId(AQuery aq, String guideId, int page, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "guides/" + enc(guideId) + "/moments" + query("page", page), null, cb, true);
	}

	public void getPlacesFromPassport(AQuery aq, String passportId, String userId, int page,
			AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "users/" + user(userId) + "/passports/" + enc(passportId) + "/places"
				+ query("page", page), null, cb, true);
	}

	public void getUserPlaceExpertise(AQuery aq, String userId, String regionId, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "users/" + user(userId) + "/expertise" + query("region_id", regionId), null, cb,
				false);
	}

	public void getAllTribes(AQuery aq, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "tribes", null, cb, false);
	}

	/** Flips the membership of each tribe in the comma-separated list. */
	public void updateTribeMembership(AQuery aq, String tribeIds, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "me/tribes", params("tribe_ids", tribeIds), cb, false);
	}

	public void getGlobalLeaderboardWinners(AQuery aq, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "leaderboards/global/winners", null, cb, false);
	}

	public void getRegionLeaderboardWinners(AQuery aq, String regionId, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "leaderboards/regions/" + enc(regionId) + "/winners", null, cb, false);
	}

	public void getCurrentUserLeaderboardForSplashboardPlace(AQuery aq, String regionId, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "leaderboards/regions/" + enc(regionId), null, cb, false);
	}

	/** type 0 global, 1 region, 2 the user's network; the board around userId. */
	public void getLeaderboard(AQuery aq, int type, boolean monthly, String userId, String regionId,
			AjaxCallback<JSONObject> cb) {
		String scope = type == 1 ? "regions/" + enc(regionId) : type == 2 ? "network" : "global";
		send(aq, AQuery.METHOD_GET, "leaderboards/" + scope + query("period", monthly ? "monthly" : "all_time",
				"user_id", userId), null, cb, false);
	}

	/** pokePath is one of "positive.json?", "negative.json?", "neutral.json?", "congratulate.json?". */
	public void pokeGlobal(AQuery aq, boolean monthly, String pokePath, String userId) {
		poke(aq, "leaderboards/global/pokes/", monthly, pokePath, userId);
	}

	public void pokeRegion(AQuery aq, boolean monthly, String pokePath, String regionId, String userId) {
		poke(aq, "leaderboards/regions/" + enc(regionId) + "/pokes/", monthly, pokePath, userId);
	}

	public void pokeNetwork(AQuery aq, boolean monthly, String pokePath, String userId) {
		poke(aq, "leaderboards/network/pokes/", monthly, pokePath, userId);
	}

	private void poke(AQuery aq, String path, boolean monthly, String pokePath, String userId) {
		send(aq, AQuery.METHOD_POST, path + pokePath + "user_id=" + enc(userId) + "&period="
				+ (monthly ? "monthly" : "all_time"), null, null, false);
	}

	// ------------------------------------------------------------------------------------------
	// Feeds, postcards, comments, likes

	public void getFeaturedPassportFeed(AQuery aq, int page, String regionId, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "feeds/featured" + query("page", page, "region_id", regionId), null, cb, true);
	}

	/** A null user id gives the feed of the people the current user follows. */
	public void getCurrentUserNetworkFeed(AQuery aq, int page, String userId, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "feeds/network" + query("page", page, "user_id", userId), null, cb, true);
	}

	public void getIndividualPostcardFeed(AQuery aq, String postcardId, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "postcards/" + enc(postcardId), null, cb, false);
	}

	/** like is the state wanted: true likes the item, false unlikes it. */
	public void toggleLikeForAPostcard(AQuery aq, String postcardId, String type, boolean like,
			AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "items/" + enc(type) + "/" + enc(postcardId) + "/likes",
				params("like", String.valueOf(like)), cb, false);
	}

	public void postCommentToPostcardId(AQuery aq, String itemId, String itemType, String text,
			AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "items/" + enc(itemType) + "/" + enc(itemId) + "/comments",
				params("comment_text", text), cb, false);
	}

	public void getPostcardComments(AQuery aq, String itemId, String itemType, int page, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "items/" + enc(itemType) + "/" + enc(itemId) + "/comments" + query("page", page),
				null, cb, true);
	}

	public void getPostcardLikers(AQuery aq, String itemId, String itemType, int page, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "items/" + enc(itemType) + "/" + enc(itemId) + "/likers" + query("page", page),
				null, cb, true);
	}

	/**
	 * Uploads a postcard picture for a place (multipart when it holds the picture), or with
	 * deletePicture and postcardId removes the old one; rating, description and tribes update the
	 * user's review. Replies with "result" = the postcard.
	 */
	public void uploadPostcard(AQuery aq, PostcardRequest req, AjaxCallback<JSONObject> cb) {
		Map<String, Object> p = params("place_id", req.placeId, "place_type", req.placeType, "description",
				req.description, "rating", req.rating, "tribes", req.tribes, "taken_at_lat", req.takenAtLat,
				"taken_at_lng", req.takenAtLng, "guide_id", req.guideId, "item_type", req.itemType, "postcard_id",
				req.postcardId, "share_facebook", String.valueOf(req.shareFacebook), "share_twitter",
				String.valueOf(req.shareTwitter), "feature_gallery", String.valueOf(req.featureGallery),
				"delete_picture", String.valueOf(req.deletePicture));
		if (req.picture != null) {
			p.put("picture", req.picture);
		}
		send(aq, AQuery.METHOD_POST, "postcards", p, cb, false);
	}

	// ------------------------------------------------------------------------------------------
	// Places and reviews

	public void getPlaceExtendedInformation(AQuery aq, String placeId, String placeType, AjaxCallback<JSONObject> cb) {
		getPlaceExtendedInformation(aq, placeId, placeType, null, null, false, null, cb);
	}

	public void getPlaceExtendedInformation(AQuery aq, String placeId, String placeType, String tribeFilter,
			AjaxCallback<JSONObject> cb) {
		getPlaceExtendedInformation(aq, placeId, placeType, null, null, false, tribeFilter, cb);
	}

	/** about asks for the "about the place" parts (essentials). */
	public void getPlaceExtendedInformation(AQuery aq, String placeId, String placeType, boolean about,
			AjaxCallback<JSONObject> cb) {
		getPlaceExtendedInformation(aq, placeId, placeType, null, null, about, null, cb);
	}

	public void getPlaceExtendedInformation(AQuery aq, String placeId, String placeType, String checkin,
			String checkout, boolean about, String tribeFilter, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, place(placeId, placeType) + query("checkin", checkin, "checkout", checkout,
				"about", about ? "true" : null, "tribes", tribes(tribeFilter)), null, cb, false);
	}

	/** The destination overview (a sample hotel, restaurant and attraction); a null id gives none. */
	public void getInformationFromPlace(AQuery aq, String placeId, String placeType, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "places/overview" + query("place_id", placeId, "place_type", placeType), null, cb,
				false);
	}

	/** Creates a place (type Restaurant, Hotel or Attraction); "result" is the new place. */
	public void addPlace(AQuery aq, String name, String type, String address, double lat, double lng,
			AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "places", params("name", name, "type", type, "address", address, "lat",
				String.valueOf(lat), "lng", String.valueOf(lng)), cb, false);
	}

	public void getMyPlaceReview(AQuery aq, String placeId, String placeType, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, place(placeId, placeType) + "/reviews/mine", null, cb, false);
	}

	public void getPlaceReviewsAsync(AQuery aq, String placeId, String placeType, int page, int pageSize,
			String tribeFilter, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, place(placeId, placeType) + "/reviews" + query("page", page, "per_page", pageSize,
				"tribes", tribes(tribeFilter)), null, cb, false);
	}

	public void getPlaceReviews(AQuery aq, String placeId, String placeType, int page, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, place(placeId, placeType) + "/reviews" + query("page", page, "per_page", 10),
				null, cb, true);
	}

	/** tribes: comma-separated tribe ids, or "-1 " for none. */
	public void postReviewToPlaceId(AQuery aq, String placeId, String placeType, float rating, String description,
			String tribes, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, place(placeId, placeType) + "/reviews", params("rating", String.valueOf(rating),
				"description", description, "tribes", tribes), cb, false);
	}

	/** Creates or replaces the user's review; "result" holds scoring, badges and expertise. */
	public void createMoment(AQuery aq, String placeId, String placeType, String rating, String description,
			boolean shareFacebook, String tribes, boolean postcardUploaded, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, place(placeId, placeType) + "/moments", params("rating", rating, "description",
				description, "share_facebook", String.valueOf(shareFacebook), "tribes", tribes, "postcard_uploaded",
				String.valueOf(postcardUploaded)), cb, false);
	}

	/** direction 1 marks the review helpful, 0 takes the mark back. */
	public void markAsHelpful(AQuery aq, String reviewId, String itemType, int direction, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "reviews/" + enc(reviewId) + "/helpful", params("item_type", itemType,
				"direction", String.valueOf(direction)), cb, false);
	}

	public void markAsHelpful(Context ctx, AQuery aq, String reviewId, String itemType, int direction,
			AjaxCallback<JSONObject> cb) {
		markAsHelpful(aq, reviewId, itemType, direction, cb);
	}

	public void flagReview(Context ctx, String reviewId, AjaxCallback<JSONObject> cb) {
		send(new AQuery(ctx), AQuery.METHOD_POST, "reviews/" + enc(reviewId) + "/flags", null, cb, false);
	}

	public void getNetworkBeenHereForPlace(AQuery aq, String placeId, String placeType, String page, String pageSize,
			AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, place(placeId, placeType) + "/been_here" + query("page", page, "per_page",
				pageSize), null, cb, false);
	}

	public void getNetworkBeenHereForPlaceBlocking(AQuery aq, String placeId, String placeType, String page,
			String pageSize, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, place(placeId, placeType) + "/been_here" + query("page", page, "per_page",
				pageSize), null, cb, true);
	}

	/** Sets the been-here state to the opposite of currentlyBeenHere. */
	public void toggleBeenThere(AQuery aq, String placeId, String placeType, boolean currentlyBeenHere,
			AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, place(placeId, placeType) + "/been_here", params("been_here",
				String.valueOf(!currentlyBeenHere)), cb, false);
	}

	// ------------------------------------------------------------------------------------------
	// Search, hotel prices, dashboard

	/**
	 * The place search. bounds wins over loc. The query always carries poi_type (Restaurant, Hotel,
	 * Attraction or empty) and, with bounds, sw_lat, sw_lng, ne_lat, ne_lng in Double.toString form.
	 * The reply's status is 202 while results are being prepared.
	 */
	public void metaSearchList(AQuery aq, Location loc, LatLngBounds bounds, ExploreSearchInternalData data, int page,
			AjaxCallback<JSONObject> cb, boolean async) {
		send(aq, AQuery.METHOD_GET, "search" + query(searchQuery(loc, bounds, data, page)), null, cb, !async);
	}

	/** The older place search: replies {"result": {"places": [...]}}; async false waits. */
	public void searchNearby(AQuery aq, Location loc, LatLngBounds bounds, ExploreSearchInternalData data, int page,
			AjaxCallback<JSONObject> cb, boolean async) {
		send(aq, AQuery.METHOD_GET, "search/nearby" + query(searchQuery(loc, bounds, data, page)), null, cb, !async);
	}

	/** The query of a place search, without its filters. */
	private static Map<String, Object> searchQuery(Location loc, LatLngBounds bounds, ExploreSearchInternalData data,
			int page) {
		Map<String, Object> q = new java.util.LinkedHashMap<String, Object>();
		q.put("page", page);
		q.put("poi_type", "");
		if (bounds != null) {
			q.put("sw_lat", Double.toString(bounds.southwest.latitude));
			q.put("sw_lng", Double.toString(bounds.southwest.longitude));
			q.put("ne_lat", Double.toString(bounds.northeast.latitude));
			q.put("ne_lng", Double.toString(bounds.northeast.longitude));
		} else if (loc != null) {
			q.put("lat", Double.toString(loc.getLatitude()));
			q.put("lng", Double.toString(loc.getLongitude()));
		}
		if (data != null) {
			q.put("poi_type", poiType(data.type));
			putFilters(q, data.distance, data.placeId, data.placeType, data.searchString, data.sortType,
					data.averageRating, data.averagePrice, data.hotelClass, data.cuisineId, data.findId,
					data.findType, data.tribeIdList, data.hotelCheckin, data.hotelCheckout, data.source);
		}
		return q;
	}

	private static String poiType(int type) {
		if (type == 5001) return "Restaurant";
		if (type == 5002) return "Hotel";
		if (type == 5003) return "Attraction";
		return "";
	}

	private static void putFilters(Map<String, Object> q, String distance, String placeId, String placeType,
			String searchString, String sortType, String averageRating, String averagePrice,
			List<String> hotelClass, String cuisineId, String findId, String findType, List<String> tribeIds,
			String hotelCheckin, String hotelCheckout, String source) {
		q.put("distance", distance);
		q.put("place_id", placeId);
		q.put("place_type", placeType);
		q.put("q", searchString);
		q.put("sort", sortType);
		q.put("rating", averageRating);
		q.put("price", averagePrice);
		if (hotelClass != null) {
			StringBuilder sb = new StringBuilder();
			for (String c : hotelClass) {
				if (c != null && !c.equals("0")) {
					sb.append(sb.length() > 0 ? "," : "").append(c);
				}
			}
			q.put("hotel_class", sb.length() > 0 ? sb.toString() : null);
		}
		q.put("cuisine_id", cuisineId);
		q.put("find_id", findId);
		q.put("find_type", findType);
		if (tribeIds != null && !tribeIds.isEmpty()) {
			q.put("tribes", android.text.TextUtils.join(",", tribeIds));
		}
		q.put("checkin", hotelCheckin);
		q.put("checkout", hotelCheckout);
		q.put("source", source);
	}

	/**
	 * Nightly rates for the hotels between the dates (epoch-second strings). The reply's results
	 * hold hotel_id and top_rates[]{nightly_rate, proxy_booking_url ("/book/...")}.
	 */
	public void metaSearchHotelPrices(AQuery aq, String checkin, String checkout, List<String> hotelIds, int rooms,
			boolean newSearch, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "hotels/prices" + query("checkin", checkin, "checkout", checkout, "hotel_ids",
				hotelIds == null ? null : android.text.TextUtils.join(",", hotelIds), "rooms", rooms, "new_search",
				String.valueOf(newSearch)), null, cb, false);
	}

	/** Places and search terms matching text; results[]{id, type, name, address}. */
	public void searchGlobal(AQuery aq, String scope, String text, String placeId, double lat, double lng,
			AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "search/global" + query("scope", scope, "q", text, "place_id", placeId, "lat",
				lat, "lng", lng), null, cb, false);
	}

	/** Cities and regions matching text; results[]{id, type, name, long_name, lat, lng}. */
	public void searchForCity(AQuery aq, String text, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "search/cities" + query("q", text), null, cb, false);
	}

	/** The dashboard of a place, or of the region around lat/lng when placeId is null. */
	public void getDashboard(AQuery aq, String placeId, double lat, double lng, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "dashboard" + query("place_id", placeId, "lat", lat, "lng", lng), null, cb, false);
	}

	/** recoTime (may be null = now) replays the recommendations valid at that time. */
	public void getRecos(AQuery aq, String placeId, double lat, double lng, String recoTime,
			AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "recos" + query("place_id", placeId, "lat", lat, "lng", lng, "time", recoTime),
				null, cb, false);
	}

	public void getCurrentWeather(AQuery aq, String placeId, double lat, double lng, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "weather" + query("place_id", placeId, "lat", lat, "lng", lng), null, cb, false);
	}

	// ------------------------------------------------------------------------------------------
	// Trips

	/** result.trips[]{trip{...}} of the current user. */
	public void getAllTripsForCurrentUser(AQuery aq, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "me/trips", null, cb, false);
	}

	/** The current user's trips whose destination is near lat/lng, nearest first. */
	public void getLocalTrips(AQuery aq, double lat, double lng, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "me/trips/local" + query("lat", lat, "lng", lng), null, cb, false);
	}

	/** result = the trip: id, name, start_date, end_date, place, owner, editors[], places[]. */
	public void getTrip(AQuery aq, String tripId, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_GET, "trips/" + enc(tripId), null, cb, false);
	}

	public void deleteTrip(AQuery aq, String tripId, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_DELETE, "trips/" + enc(tripId), null, cb, false);
	}

	/** Dates are "Y-M-D" or ""; editorIds is a comma-separated list of user ids. */
	public void createTrip(AQuery aq, String name, String startDate, String endDate, String placeId, String placeType,
			String editorIds, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "trips", params("name", name, "start_date", startDate, "end_date", endDate,
				"place_id", placeId, "place_type", placeType, "editor_ids", editorIds), cb, false);
	}

	/** A null placeId/placeType keeps the trip's destination. */
	public void updateTrip(AQuery aq, String tripId, String name, String startDate, String endDate, String placeId,
			String placeType, String editorIds, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_POST, "trips/" + enc(tripId), params("name", name, "start_date", startDate, "end_date",
				endDate, "place_id", placeId, "place_type", placeType, "editor_ids", editorIds), cb, false);
	}

	/** Answers 500 when the place is already in the trip. */
	public void addPlaceToTrip(Context ctx, String tripId, String placeId, String placeType,
			AjaxCallback<JSONObject> cb) {
		send(new AQuery(ctx), AQuery.METHOD_POST, "trips/" + enc(tripId) + "/places", params("place_id", placeId,
				"place_type", placeType), cb, false);
	}

	/** Answers 404 when the place is not in the trip. */
	public void removePlaceFromTrip(Context ctx, String tripId, String placeId, AjaxCallback<JSONObject> cb) {
		send(new AQuery(ctx), AQuery.METHOD_DELETE, "trips/" + enc(tripId) + "/places/" + enc(placeId), null, cb,
				false);
	}

	public void removeTripPlaceFromTripPlan(AQuery aq, String tripId, String placeId, AjaxCallback<JSONObject> cb) {
		send(aq, AQuery.METHOD_DELETE, "trips/" + enc(tripId) + "/places/" + enc(placeId), null, cb, false);
	}

	// ------------------------------------------------------------------------------------------
	// Sending

	/**
	 * Sends one request. path is relative to the API root and may hold a query (GET and DELETE
	 * carry their parameters there); form is the POST body (multipart when it holds bytes).
	 * block waits for the reply, so the caller can read cb.getResult() right after.
	 */
	protected void send(final AQuery aq, int method, String path, Map<String, Object> form,
			AjaxCallback<JSONObject> callback, boolean block) {
		final AjaxCallback<JSONObject> cb = callback != null ? callback : new AjaxCallback<JSONObject>();
		cb.url(baseUrl() + "api/" + path).type(JSONObject.class).method(method);
		if (form != null) {
			form.values().removeIf(v -> v == null);
			cb.params(form);
		}
		if (isTokenOk()) {
			cb.header("Authorization", "Token " + token);
		}
		if (!block) {
			aq.ajax(cb);
		} else if (Looper.myLooper() != Looper.getMainLooper()) {
			aq.sync(cb);
		} else {
			// AQuery refuses to block the UI thread, so the request runs on a helper thread.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					aq.sync(cb);
				}
			});
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	protected String baseUrl() {
		Context ctx = mApp != null ? mApp : GogoDroidApplication.getApp();
		String url = prefs(ctx).getString(PREF_BASE_URL, null);
		if (url == null || url.length() == 0) {
			url = ctx.getString(R.string.api_base_url);
		}
		return url.endsWith("/") ? url : url + "/";
	}

	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	private static String place(String placeId, String placeType) {
		return "places/" + enc(placeType) + "/" + enc(placeId);
	}

	private static String user(String userId) {
		return userId == null ? "me" : enc(userId);
	}

	/** "12, 34" becomes "12,34". */
	private static String tribes(String tribeFilter) {
		return tribeFilter == null ? null : tribeFilter.replace(" ", "");
	}

	private static Map<String, Object> params(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	protected static String query(Object... kv) {
		Map<String, Object> m = new java.util.LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return query(m);
	}

	/** "?k=v&..." of the non-null values, or "". */
	protected static String query(Map<String, Object> q) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : q.entrySet()) {
			if (e.getValue() != null) {
				sb.append(sb.length() == 0 ? "?" : "&").append(e.getKey()).append('=').append(enc(String.valueOf(e.getValue())));
			}
		}
		return sb.toString();
	}

	protected static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
