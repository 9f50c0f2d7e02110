/*
 * Holds the backend's records in memory, loaded from seed.json with review, postcard and comment
 * dates shifted to the current month, and answers each route set up in register() by reading or
 * changing those maps and sets and building replies through helpers such as o(), page() and url().
 * Relations such as follows, likes, helpful votes and been-here marks are kept as joined id
 * strings in sets, so counts and lists come from scanning those sets on each call. The Google
 * Places routes near the end answer from the same places map rather than from Google.
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.YearMonth;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.BackendServer.HttpError;
import stubserver.BackendServer.Raw;
import stubserver.BackendServer.Req;

/**
 * The data and the work of the backend stand-in (see the endpoint table in BackendServer). All
 * records are JSONObjects loaded from seed.json; the server calls the handlers one at a time.
 */
public class Backend {

	private static final ZoneId LOCAL_ZONE = ZoneId.of("Europe/Lisbon");
	private static final int SEARCH_PAGE = 20;

	private final String mBase;
	private final JSONObject mSeed;

	final Map<String, JSONObject> places = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> tribes = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> cuisines = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> categories = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> reviews = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> postcards = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> guides = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> trips = new LinkedHashMap<String, JSONObject>();
	final List<JSONObject> comments = new ArrayList<JSONObject>();
	final List<JSONObject> notifications = new ArrayList<JSONObject>();
	final List<JSONObject> flags = new ArrayList<JSONObject>();
	final List<JSONObject> pokes = new ArrayList<JSONObject>();
	public final List<JSONObject> locations = new ArrayList<JSONObject>();
	final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
	/** "follower>followed" */
	final Set<String> follows = new LinkedHashSet<String>();
	/** "userId:postcardId" */
	final Set<String> likes = new LinkedHashSet<String>();
	/** "userId:reviewId" */
	final Set<String> helpful = new LinkedHashSet<String>();
	/** "userId:placeId" */
	final Set<String> beenHere = new LinkedHashSet<String>();
	/** token -> user id */
	final Map<String, String> tokens = new HashMap<String, String>();
	/** user id -> id of the newest notification read */
	final Map<String, Long> readUpTo = new HashMap<String, Long>();
	/** path ("/img/up/...") -> uploaded bytes */
	final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** Hotel searches (their queries without the page) that were already prepared. */
	final Set<String> preparedSearches = new HashSet<String>();
	private final Map<String, byte[]> mPngCache = new HashMap<String, byte[]>();

	private long mNextId = 20000;

	Backend(String baseUrl) throws Exception {
		mBase = baseUrl;
		mSeed = new JSONObject(readSeed());
		index(mSeed.getJSONArray("places"), places);
		index(mSeed.getJSONArray("users"), users);
		index(mSeed.getJSONArray("tribes"), tribes);
		index(mSeed.getJSONArray("cuisines"), cuisines);
		index(mSeed.getJSONArray("categories"), categories);
		index(mSeed.getJSONArray("reviews"), reviews);
		index(mSeed.getJSONArray("postcards"), postcards);
		index(mSeed.getJSONArray("guides"), guides);
		index(mSeed.getJSONArray("trips"), trips);
		moveToThisMonth(reviews.values());
		moveToThisMonth(postcards.values());
		for (JSONObject rv : reviews.values()) {
			rv.put("updated_at", rv.getString("created_at"));
		}
		JSONArray a = mSeed.getJSONArray("follows");
		for (int i = 0; i < a.length(); i++) {
			follows.add(a.getJSONArray(i).getString(0) + ">" + a.getJSONArray(i).getString(1));
		}
		pairs("likes", likes);
		pairs("helpful_votes", helpful);
		pairs("been_here", beenHere);
		JSONArray c = mSeed.getJSONArray("comments");
		for (int i = 0; i < c.length(); i++) {
			JSONObject cm = c.getJSONObject(i);
			cm.put("id", newId());
			comments.add(cm);
		}
		moveToThisMonth(comments);
	}

	/**
	 * The seed's dates are written as of December 2026. They move by whole months to the current
	 * month, so that this month's and last month's boards read the same on any day.
	 */
	private static void moveToThisMonth(Collection<JSONObject> records) throws JSONException {
		long months = ChronoUnit.MONTHS.between(YearMonth.of(2026, 12), YearMonth.now(ZoneOffset.UTC));
		for (JSONObject j : records) {
			j.put("created_at", iso(Instant.parse(j.getString("created_at")).atZone(ZoneOffset.UTC).plusMonths(months).toInstant()));
		}
	}

	private static String readSeed() throws Exception {
		InputStream in = Backend.class.getResourceAsStream("seed.json");
		if (in != null) {
			try (InputStream s = in) {
				return new String(s.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		// Not on the class path: look for the source tree from the working directory upwards.
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File f = new File(dir, "stubs/server/stubserver/seed.json");
			if (f.isFile()) {
				return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			}
		}
		throw new IllegalStateException("seed.json not found");
	}

	private static void index(JSONArray a, Map<String, JSONObject> out) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			out.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
		}
	}

	private void pairs(String key, Set<String> out) throws JSONException {
		JSONArray a = mSeed.getJSONArray(key);
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getJSONArray(i).getString(0) + ":" + a.getJSONArray(i).getString(1));
		}
	}

	private String newId() {
		return String.valueOf(mNextId++);
	}

	// ------------------------------------------------------------------------------------------
	// Routes

	void register(BackendServer s) {
		// Accounts
		s.route("POST", "/api/users", this::signUp);
		s.route("POST", "/api/sessions/email", this::loginEmail);
		s.route("POST", "/api/sessions/google", this::loginGoogle);
		s.route("POST", "/api/sessions/facebook", this::loginFacebook);
		s.route("DELETE", "/api/sessions/current", r -> {
			tokens.remove(r.token);
			return new JSONObject();
		});
		s.route("POST", "/api/passwords/reset", r -> {
			if (userByEmail(r.p("email")) == null) throw new HttpError(404, "email_not_found");
			return new JSONObject();
		});
		// Current user
		s.route("GET", "/api/me", r -> o("result", privateUser(me(r))));
		s.route("POST", "/api/me", this::updateMe);
		s.route("POST", "/api/me/password", r -> {
			JSONObject u = me(r);
			if (!u.getString("password").equals(r.params.get("current_password"))) throw new HttpError(403, "wrong_password");
			if (r.p("new_password") == null) throw new HttpError(400, "password_missing");
			u.put("password", r.p("new_password"));
			return new JSONObject();
		});
		s.route("POST", "/api/me/notification_prefs", this::updatePrefs);
		s.route("DELETE", "/api/me/providers/([^/]+)", r -> {
			JSONObject u = me(r);
			if (r.g(1).equals("facebook")) {
				u.remove("fb_user_id");
				u.remove("fb_oauth_token");
			} else if (r.g(1).equals("google")) {
				u.remove("google_id");
			}
			return o("result", privateUser(u));
		});
		s.route("POST", "/api/me/locations", r -> {
			locations.add(o("user_id", me(r).getString("id"), "lat", r.d("lat"), "lng", r.d("lng"), "background", r.b("background"), "at", iso(Instant.now())));
			return new JSONObject();
		});
		s.route("POST", "/api/me/device", r -> {
			JSONObject u = me(r);
			JSONObject d = new JSONObject();
			for (Map.Entry<String, String> e : r.params.entrySet()) d.put(e.getKey(), e.getValue());
			devices.put(u.getString("id"), d);
			return new JSONObject();
		});
		s.route("GET", "/api/me/notifications", this::getNotifications);
		s.route("POST", "/api/me/notifications/read", r -> {
			JSONObject u = me(r);
			long upTo = r.d("up_to_id") == null ? 0 : r.d("up_to_id").longValue();
			Long old = readUpTo.get(u.getString("id"));
			readUpTo.put(u.getString("id"), Math.max(upTo, old == null ? 0 : old));
			return new JSONObject();
		});
		s.route("POST", "/api/me/tribes", this::updateTribes);
		s.route("GET", "/api/me/suggested_friends", this::suggestedFriends);
		s.route("GET", "/api/me/trips", r -> o("result", o("trips", tripList(me(r), null, null))));
		s.route("GET", "/api/me/trips/local", r -> o("result", o("trips", tripList(me(r), r.d("lat"), r.d("lng")))));
		// Users
		s.route("GET", "/api/users/([^/]+)", r -> o("result", publicUser(user(r, r.g(1)), viewer(r))));
		s.route("GET", "/api/users/([^/]+)/follow", r -> o("result", follows.contains(me(r).getString("id") + ">" + user(r, r.g(1)).getString("id"))));
		s.route("POST", "/api/users/([^/]+)/follow", this::toggleFollow);
		s.route("GET", "/api/users/([^/]+)/(followers|following)", this::followList);
		s.route("GET", "/api/users/([^/]+)/guides", this::guidesOfUser);
		s.route("GET", "/api/users/([^/]+)/passports/([^/]+)/places", this::passportPlaces);
		s.route("GET", "/api/users/([^/]+)/expertise", r -> o("result", expertise(user(r, r.g(1)).getString("id"), r.p("region_id"))));
		s.route("GET", "/api/guides/([^/]+)/moments", this::guideMoments);
		s.route("GET", "/api/tribes", r -> {
			JSONObject u = viewer(r);
			JSONArray a = new JSONArray();
			for (JSONObject t : tribes.values()) a.put(tribe(t, u));
			return o("result", a);
		});
		// Leaderboards
		s.route("GET", "/api/leaderboards/(global|network|regions/[^/]+)", this::leaderboard);
		s.route("GET", "/api/leaderboards/(global|network|regions/[^/]+)/winners", this::winners);
		s.route("POST", "/api/leaderboards/(global|network|regions/[^/]+)/pokes/([a-z]+)\\.json", r -> {
			JSONObject u = me(r);
			JSONObject target = users.get(r.p("user_id"));
			if (target == null) throw new HttpError(404, "user_not_found");
			pokes.add(o("from", u.getString("id"), "to", target.getString("id"), "kind", r.g(2), "scope", r.g(1), "period", r.p("period")));
			notify(target.getString("id"), u, "User", u.getString("id"), null, null, "@{" + name(u) + "} sent you a " + r.g(2) + " poke", userPicture(u, "medium"));
			return new JSONObject();
		});
		// Feeds, postcards, likes, comments
		s.route("GET", "/api/feeds/featured", this::featuredFeed);
		s.route("GET", "/api/feeds/network", this::networkFeed);
		s.route("GET", "/api/postcards/([^/]+)", r -> {
			JSONObject pc = postcards.get(r.g(1));
			if (pc == null) throw new HttpError(404, "postcard_not_found");
			return o("result", feed(Collections.singletonList(pc), viewer(r)));
		});
		s.route("POST", "/api/postcards", this::uploadPostcard);
		s.route("POST", "/api/items/([^/]+)/([^/]+)/likes", this::like);
		s.route("GET", "/api/items/([^/]+)/([^/]+)/likers", r -> {
			List<JSONObject> out = new ArrayList<JSONObject>();
			// a review's likes are its helpful votes
			for (String l : r.g(1).equals("Review") ? helpful : likes) if (l.endsWith(":" + r.g(2))) out.add(users.get(l.substring(0, l.indexOf(':'))));
			return o("result", userArray(page(out, r.i("page", 1), 20), viewer(r)));
		});
		s.route("GET", "/api/items/([^/]+)/([^/]+)/comments", r -> {
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject c : page(commentsOf(r.g(2)), r.i("page", 1), 20)) out.add(commentJson(c));
			return o("result", o("comments", new JSONArray(out)));
		});
		s.route("POST", "/api/items/([^/]+)/([^/]+)/comments", this::comment);
		// Places and reviews
		s.route("GET", "/api/places/overview", this::overview);
		s.route("POST", "/api/places", this::addPlace);
		s.route("GET", "/api/places/([^/]*)/([^/]+)", this::placeInfo);
		s.route("GET", "/api/places/([^/]*)/([^/]+)/reviews", r -> {
			JSONObject p = place(r.g(2));
			List<JSONObject> list = reviewsOf(p.getString("id"), tribeFilter(r));
			JSONArray a = new JSONArray();
			for (JSONObject rv : page(list, r.i("page", 1), r.i("per_page", 20))) a.put(reviewJson(rv, viewer(r)));
			return o("result", o("reviews", a, "reviews_count", list.size()));
		});
		s.route("GET", "/api/places/([^/]*)/([^/]+)/reviews/mine", r -> {
			JSONObject rv = reviewOf(me(r).getString("id"), place(r.g(2)).getString("id"));
			return rv == null ? new JSONObject() : o("result", reviewJson(rv, me(r)));
		});
		s.route("POST", "/api/places/([^/]*)/([^/]+)/reviews", r -> o("result", reviewJson(saveReview(r, me(r), place(r.g(2))), me(r))));
		s.route("POST", "/api/places/([^/]*)/([^/]+)/moments", this::createMoment);
		s.route("GET", "/api/places/([^/]*)/([^/]+)/been_here", this::beenHereList);
		s.route("POST", "/api/places/([^/]*)/([^/]+)/been_here", r -> {
			String key = me(r).getString("id") + ":" + place(r.g(2)).getString("id");
			if (r.b("been_here")) beenHere.add(key); else beenHere.remove(key);
			return o("result", o("user_been_here", beenHere.contains(key)));
		});
		s.route("POST", "/api/reviews/([^/]+)/helpful", this::markHelpful);
		s.route("POST", "/api/reviews/([^/]+)/flags", r -> {
			if (!reviews.containsKey(r.g(1))) throw new HttpError(404, "review_not_found");
			flags.add(o("user_id", me(r).getString("id"), "review_id", r.g(1), "at", iso(Instant.now())));
			return o("result", o("flagged", true));
		});
		// Search, prices, dashboard
		// A hotel search with dates is prepared on its first request (202) and answered from the next.
		s.route("GET", "/api/search", r -> "Hotel".equals(r.p("poi_type")) && r.p("checkin") != null
				&& preparedSearches.add(r.params.toString().replaceAll("page=\\d+", "")) ? o("status", 202) : o("results", search(r)));
		s.route("GET", "/api/search/nearby", r -> o("result", o("places", search(r))));
		s.route("GET", "/api/search/global", this::searchGlobal);
		s.route("GET", "/api/search/cities", this::searchCities);
		s.route("GET", "/api/hotels/prices", r -> r.b("new_search") ? o("status", 202) : hotelPrices(r)); // a new search is started, then polled
		s.route("GET", "/api/dashboard", this::dashboard);
		s.route("GET", "/api/recos", this::recos);
		s.route("GET", "/api/weather", this::weather);
		// Trips
		s.route("GET", "/api/trips/([^/]+)", r -> {
			JSONObject t = trip(r.g(1));
			return o("result", o("trip", tripJson(t, true)));
		});
		s.route("POST", "/api/trips", r -> saveTrip(r, null));
		s.route("POST", "/api/trips/([^/]+)", r -> saveTrip(r, trip(r.g(1))));
		s.route("DELETE", "/api/trips/([^/]+)", r -> {
			JSONObject t = trip(r.g(1));
			if (!t.getString("owner_id").equals(me(r).getString("id"))) throw new HttpError(403, "not_owner");
			trips.remove(t.getString("id"));
			return new JSONObject();
		});
		s.route("POST", "/api/trips/([^/]+)/places", this::addTripPlace);
		s.route("DELETE", "/api/trips/([^/]+)/places/([^/]+)", r -> {
			JSONObject u = me(r);
			JSONObject t = trip(r.g(1));
			checkMember(t, u);
			JSONArray ps = t.getJSONArray("places");
			for (int i = 0; i < ps.length(); i++) {
				if (ps.getJSONObject(i).getString("place_id").equals(r.g(2))) {
					ps.remove(i);
					t.put("updated_at", iso(Instant.now()));
					return new JSONObject();
				}
			}
			throw new HttpError(404, "not_in_trip");
		});
		// Google Places stand-in
		s.route("GET", "/maps/api/place/nearbysearch/json", this::googleNearby);
		s.route("GET", "/maps/api/place/details/json", this::googleDetails);
		// Images and web pages
		s.route("GET", "/img/.*", this::image);
		s.route("GET", "/book/hotel/([^/]+)", this::bookingPage);
		s.route("GET", "/places/([^/]+)/([^/]+)", r -> html(place(r.g(2)).getString("name"), place(r.g(2)).optString("description", "")));
		s.route("GET", "/postcards/([^/]+)", r -> {
			JSONObject pc = postcards.get(r.g(1));
			if (pc == null) throw new HttpError(404, "postcard_not_found");
			return html(places.get(pc.getString("place_id")).getString("name"), "<img src=\"" + url(pc.getString("photo")) + "\"/>");
		});
	}

	// ------------------------------------------------------------------------------------------
	// Accounts

	private Object signUp(Req r) throws Exception {
		String email = r.p("email");
		if (email == null || r.p("password") == null) throw new HttpError(400, "email_and_password_required");
		if (userByEmail(email) != null) throw new HttpError(409, "email_taken");
		JSONObject u = newUser(r.p("first_name"), r.p("last_name"));
		u.put("email", email);
		u.put("password", r.p("password"));
		return session(u);
	}

	private Object loginEmail(Req r) throws Exception {
		JSONObject u = userByEmail(r.p("email"));
		if (u == null || !u.optString("password").equals(r.params.get("password"))) throw new HttpError(401, "invalid_login");
		return session(u);
	}

	private Object loginGoogle(Req r) throws Exception {
		if (r.p("google_id") == null) throw new HttpError(400, "google_id_required");
		JSONObject u = null;
		for (JSONObject x : users.values()) if (r.p("google_id").equals(x.optString("google_id"))) u = x;
		if (u == null && r.p("email") != null) u = userByEmail(r.p("email"));
		if (u == null) {
			String[] names = splitName(r.p("display_name"));
			u = newUser(names[0], names[1]);
			u.put("email", r.p("email"));
		}
		u.put("google_id", r.p("google_id"));
		return session(u);
	}

	private Object loginFacebook(Req r) throws Exception {
		String fbId = r.p("fb_user_id");
		if (fbId == null) throw new HttpError(400, "fb_user_id_required");
		JSONObject owner = null;
		for (JSONObject x : users.values()) if (fbId.equals(x.optString("fb_user_id"))) owner = x;
		JSONObject current = tokens.containsKey(r.token) ? users.get(tokens.get(r.token)) : null;
		JSONObject u;
		if (current != null) {
			// Linking Facebook to the logged-in account.
			if (owner != null && owner != current) throw new HttpError(409, "fb_account_used");
			u = current;
		} else if (owner != null) {
			u = owner;
		} else {
			u = newUser("Facebook", "User " + fbId);
		}
		u.put("fb_user_id", fbId);
		u.put("fb_oauth_token", r.p("fb_access_token"));
		return session(u);
	}

	private JSONObject newUser(String first, String last) throws JSONException {
		JSONObject u = o("id", newId(), "first_name", first == null ? "" : first, "last_name", last == null ? "" : last,
				"tribes", new JSONArray(), "mobile_prefs", new JSONArray(), "is_pro", false, "created_at", iso(Instant.now()));
		u.put("display_name", (u.getString("first_name") + " " + initial(u.getString("last_name"))).trim());
		users.put(u.getString("id"), u);
		return u;
	}

	private static String initial(String last) {
		return last.length() == 0 ? "" : last.substring(0, 1) + ".";
	}

	private JSONObject session(JSONObject u) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.getString("id"));
		return o("access_token", token, "mixpanel_token", "mp-" + u.getString("id"), "user_id", u.getString("id"));
	}

	JSONObject userByEmail(String email) {
		if (email == null) return null;
		for (JSONObject u : users.values()) if (email.equalsIgnoreCase(u.optString("email"))) return u;
		return null;
	}

	/** The logged-in user, or 401. */
	private JSONObject me(Req r) {
		JSONObject u = viewer(r);
		if (u == null) throw new HttpError(401, "login_required");
		return u;
	}

	private JSONObject viewer(Req r) {
		String id = r.token == null ? null : tokens.get(r.token);
		return id == null ? null : users.get(id);
	}

	private JSONObject user(Req r, String id) {
		JSONObject u = "me".equals(id) ? me(r) : users.get(id);
		if (u == null) throw new HttpError(404, "user_not_found");
		return u;
	}

	private Object updateMe(Req r) throws Exception {
		JSONObject u = me(r);
		String email = r.p("email");
		if (email != null) {
			JSONObject other = userByEmail(email);
			if (other != null && other != u) throw new HttpError(409, "email_in_use");
			u.put("email", email);
		}
		if (r.p("full_name") != null) {
			String[] names = splitName(r.p("full_name"));
			u.put("first_name", names[0]);
			u.put("last_name", names[1]);
		}
		if (r.p("display_name") != null) u.put("display_name", r.p("display_name"));
		byte[] picture = r.files.containsKey("picture") ? r.files.get("picture") : null;
		if (picture != null) {
			String path = "/img/up/u" + u.getString("id") + "-" + newId() + ".jpg";
			uploads.put(path, picture);
			u.put("picture", path);
		}
		return o("result", privateUser(u));
	}

	private Object updatePrefs(Req r) throws Exception {
		JSONObject u = me(r);
		Set<String> prefs = new LinkedHashSet<String>(strings(u.optJSONArray("mobile_prefs")));
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			if (e.getKey().startsWith("mobile_prefs[") && e.getKey().endsWith("]")) {
				String name = e.getKey().substring(13, e.getKey().length() - 1);
				if ("true".equals(e.getValue())) prefs.add(name); else prefs.remove(name);
			}
		}
		u.put("mobile_prefs", new JSONArray(prefs));
		return o("result", privateUser(u));
	}

	private static String[] splitName(String full) {
		if (full == null) return new String[] {"", ""};
		full = full.trim();
		int sp = full.indexOf(' ');
		return sp < 0 ? new String[] {full, ""} : new String[] {full.substring(0, sp), full.substring(sp + 1).trim()};
	}

	// ------------------------------------------------------------------------------------------
	// User views

	String name(JSONObject u) {
		return u.optString("display_name", u.optString("first_name"));
	}

	private String userPicture(JSONObject u, String size) {
		String pic = u.optString("picture", "");
		return url(pic.length() > 0 ? pic : "/img/avatar_" + size + ".png");
	}

	JSONObject publicUser(JSONObject u, JSONObject viewer) throws JSONException {
		String id = u.getString("id");
		String full = (u.optString("first_name") + " " + u.optString("last_name")).trim();
		JSONObject j = o("id", id, "display_name", name(u), "full_name", full, "first_name", u.optString("first_name"),
				"last_name", u.optString("last_name"), "picture_thumb", userPicture(u, "thumb"),
				"picture_medium", userPicture(u, "medium"), "picture_large", userPicture(u, "large"),
				"has_profile_image", u.has("picture"), "region", u.optString("region", ""), "is_pro", u.optBoolean("is_pro"),
				"reviews_count", reviewsBy(id).size(), "postcards_count", postcardsBy(id).size(),
				"followers_count", followersOf(id).size(), "following_count", followingOf(id).size(),
				"total_guides_count", guidesOf(id).size(), "relevance_score", score(id, null, false),
				"current_user_follow", viewer != null && follows.contains(viewer.getString("id") + ">" + id),
				"is_new", u.has("created_at"), "mixpanel_token", "mp-" + id, "twitter_username", "",
				"ext_user_id", u.optString("fb_user_id", id));
		if (u.has("fb_user_id")) {
			j.put("fb_first_name", u.optString("first_name"));
			j.put("fb_last_name", u.optString("last_name"));
		}
		JSONObject exp = topExpertise(id);
		if (exp != null) j.put("expertise_level", exp.getString("expertise_level"));
		return j;
	}

	private JSONObject privateUser(JSONObject u) throws JSONException {
		JSONObject j = publicUser(u, u);
		j.put("email", u.optString("email", ""));
		j.put("mobile_prefs", u.optJSONArray("mobile_prefs") == null ? new JSONArray() : u.getJSONArray("mobile_prefs"));
		j.put("is_facebook_connected", u.has("fb_user_id"));
		j.put("fb_user_id", u.optString("fb_user_id", ""));
		j.put("fb_oauth_token", u.optString("fb_oauth_token", ""));
		j.put("fb_hometown_name", u.optString("fb_hometown_name", ""));
		j.put("is_google_connected", u.has("google_id"));
		j.put("trips_count", tripsOf(u.getString("id")).size());
		JSONArray ts = new JSONArray();
		for (String t : strings(u.optJSONArray("tribes"))) if (tribes.containsKey(t)) ts.put(tribe(tribes.get(t), u));
		j.put("tribes", ts);
		return j;
	}

	private JSONArray userArray(List<JSONObject> list, JSONObject viewer) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject u : list) if (u != null) a.put(publicUser(u, viewer));
		return a;
	}

	List<String> followersOf(String id) {
		List<String> out = new ArrayList<String>();
		for (String f : follows) if (f.endsWith(">" + id)) out.add(f.substring(0, f.indexOf('>')));
		return out;
	}

	List<String> followingOf(String id) {
		List<String> out = new ArrayList<String>();
		for (String f : follows) if (f.startsWith(id + ">")) out.add(f.substring(f.indexOf('>') + 1));
		return out;
	}

	private Object toggleFollow(Req r) throws Exception {
		JSONObject u = me(r);
		JSONObject target = user(r, r.g(1));
		String key = u.getString("id") + ">" + target.getString("id");
		if (target == u) throw new HttpError(400, "cannot_follow_self");
		if (r.b("follow")) {
			if (follows.add(key)) {
				notify(target.getString("id"), u, "User", u.getString("id"), null, null, "@{" + name(u) + "} started following you", userPicture(u, "medium"));
			}
		} else {
			follows.remove(key);
		}
		return o("result", follows.contains(key));
	}

	private Object followList(Req r) throws Exception {
		JSONObject u = user(r, r.g(1));
		List<String> ids = r.g(2).equals("followers") ? followersOf(u.getString("id")) : followingOf(u.getString("id"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String id : ids) list.add(users.get(id));
		return o("result", userArray(page(list, r.i("page", 1), 20), viewer(r)));
	}

	private Object suggestedFriends(Req r) throws Exception {
		JSONObject u = me(r);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject x : users.values()) {
			if (x != u && !follows.contains(u.getString("id") + ">" + x.getString("id"))) list.add(x);
		}
		// Most followed first.
		list.sort(Comparator.comparingInt((JSONObject x) -> -followersOf(x.optString("id")).size()));
		return o("result", userArray(page(list, r.i("page", 1), 20), u));
	}

	private JSONObject tribe(JSONObject t, JSONObject viewer) throws JSONException {
		JSONObject j = o("id", t.getString("id"), "short_name", t.getString("short_name"), "full_name", t.getString("full_name"),
				"icon_url", url(t.getString("icon_url")), "icon", url(t.getString("icon_url")));
		j.put("member", viewer != null && strings(viewer.optJSONArray("tribes")).contains(t.getString("id")));
		return j;
	}

	private Object updateTribes(Req r) throws Exception {
		JSONObject u = me(r);
		Set<String> mine = new LinkedHashSet<String>(strings(u.optJSONArray("tribes")));
		for (String id : (r.p("tribe_ids") == null ? "" : r.p("tribe_ids")).split(",")) {
			id = id.trim();
			if (!tribes.containsKey(id)) continue;
			if (!mine.remove(id)) mine.add(id);
		}
		u.put("tribes", new JSONArray(mine));
		JSONArray a = new JSONArray();
		for (JSONObject t : tribes.values()) a.put(tribe(t, u));
		return o("result", a);
	}

	// ------------------------------------------------------------------------------------------
	// Notifications

	private void notify(String toUserId, JSONObject actor, String type, String itemId, String tripId, JSONObject place,
			String text, String image) throws JSONException {
		if (actor != null && toUserId.equals(actor.getString("id"))) return;
		JSONObject n = o("id", newId(), "user_id", toUserId, "type", type, "item_id", itemId, "trip_id", tripId,
				"text", text, "image_medium", image, "timestamp", iso(Instant.now()));
		if (place != null) {
			n.put("place_id", place.getString("id"));
			n.put("place_type", place.getString("type"));
		}
		notifications.add(n);
	}

	private Object getNotifications(Req r) throws Exception {
		JSONObject u = me(r);
		Long upTo = readUpTo.get(u.getString("id"));
		JSONArray a = new JSONArray();
		int unread = 0;
		for (int i = notifications.size() - 1; i >= 0; i--) {
			JSONObject n = notifications.get(i);
			if (!n.getString("user_id").equals(u.getString("id"))) continue;
			JSONObject j = new JSONObject(n.toString());
			boolean isUnread = upTo == null || Long.parseLong(n.getString("id")) > upTo;
			j.put("unread", isUnread);
			if (isUnread) unread++;
			a.put(j);
		}
		return o("result", o("notifications", a, "unread_count", unread));
	}

	// ------------------------------------------------------------------------------------------
	// Places

	private JSONObject place(String id) {
		JSONObject p = places.get(id);
		if (p == null) throw new HttpError(404, "place_not_found");
		return p;
	}

	static boolean isArea(JSONObject p) {
		String t = p.optString("type");
		return t.equals("City") || t.equals("Region");
	}

	/** The city a place is in (itself for a city; null for a region). */
	JSONObject cityOf(JSONObject p) {
		if (p.optString("type").equals("City")) return p;
		return places.get(p.optString("city_id"));
	}

	/** Whether p lies in the area (a city, or a region holding the city). */
	boolean inArea(JSONObject p, JSONObject area) {
		if (p == area) return true;
		JSONObject city = cityOf(p);
		if (city == null) return false;
		return city == area || area.optString("id").equals(city.optString("region_id"));
	}

	String url(String path) {
		if (path == null || path.length() == 0) return "";
		return path.startsWith("/") ? mBase + path.substring(1) : path;
	}

	private List<String> photos(JSONObject p) throws JSONException {
		List<String> out = new ArrayList<String>();
		for (String ph : strings(p.optJSONArray("photos"))) out.add(url(ph));
		for (JSONObject pc : postcards.values()) if (pc.getString("place_id").equals(p.getString("id"))) out.add(url(pc.getString("photo")));
		return out;
	}

	private JSONObject media(String u) throws JSONException {
		return o("topic", u, "thumb", u, "ipad", u, "medium", u, "large", u);
	}

	List<JSONObject> reviewsOf(String placeId, Set<String> tribeFilter) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject rv : reviews.values()) {
			if (!rv.optString("place_id").equals(placeId)) continue;
			if (tribeFilter != null && !tribeFilter.isEmpty()) {
				Set<String> t = new HashSet<String>(strings(rv.optJSONArray("tribes")));
				JSONObject author = users.get(rv.optString("user_id"));
				if (author != null) t.addAll(strings(author.optJSONArray("tribes")));
				t.retainAll(tribeFilter);
				if (t.isEmpty()) continue;
			}
			out.add(rv);
		}
		out.sort(Comparator.comparing((JSONObject rv) -> rv.optString("updated_at")).reversed());
		return out;
	}

	List<JSONObject> reviewsBy(String userId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject rv : reviews.values()) if (rv.optString("user_id").equals(userId)) out.add(rv);
		return out;
	}

	JSONObject reviewOf(String userId, String placeId) {
		for (JSONObject rv : reviews.values()) {
			if (rv.optString("user_id").equals(userId) && rv.optString("place_id").equals(placeId)) return rv;
		}
		return null;
	}

	private double avg(List<JSONObject> rvs) {
		double sum = 0;
		for (JSONObject rv : rvs) sum += rv.optDouble("rating", 0);
		return rvs.isEmpty() ? 0 : Math.round(sum / rvs.size() * 10) / 10.0;
	}

	/** Tribes counted from the reviewers' tribes, biggest share first. */
	private JSONArray topTribes(List<JSONObject> rvs) throws JSONException {
		Map<String, Integer> count = new LinkedHashMap<String, Integer>();
		int total = 0;
		for (JSONObject rv : rvs) {
			JSONObject author = users.get(rv.optString("user_id"));
			if (author == null) continue;
			for (String t : strings(author.optJSONArray("tribes"))) {
				count.merge(t, 1, Integer::sum);
				total++;
			}
		}
		List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(count.entrySet());
		list.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
		JSONArray a = new JSONArray();
		for (Map.Entry<String, Integer> e : list) {
			JSONObject t = tribe(tribes.get(e.getKey()), null);
			t.remove("member");
			t.put("percentage", 100 * e.getValue() / total);
			t.put("scaled_percentage", 100 * e.getValue() / list.get(0).getValue());
			a.put(t);
		}
		return a;
	}

	private List<JSONObject> networkVisitors(JSONObject p, JSONObject viewer) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String b : beenHere) {
			if (!b.endsWith(":" + p.optString("id"))) continue;
			String uid = b.substring(0, b.indexOf(':'));
			if (viewer == null || follows.contains(viewer.optString("id") + ">" + uid)) out.add(users.get(uid));
		}
		return out;
	}

	private JSONArray names(JSONArray ids, Map<String, JSONObject> table) throws JSONException {
		JSONArray a = new JSONArray();
		for (String id : strings(ids)) if (table.containsKey(id)) a.put(o("id", id, "name", table.get(id).getString("name")));
		return a;
	}

	/** Open now, from "HH:mm-HH:mm" in the places' local time; null when unknown. */
	private Boolean openNow(JSONObject p) {
		String open = p.optString("open", "");
		if (open.length() == 0) return null;
		String[] hm = open.split("-");
		LocalTime now = ZonedDateTime.now(LOCAL_ZONE).toLocalTime();
		LocalTime from = LocalTime.parse(hm[0].length() == 4 ? "0" + hm[0] : hm[0]);
		boolean toMidnight = hm[1].equals("24:00");
		LocalTime to = toMidnight ? LocalTime.MAX : LocalTime.parse(hm[1]);
		return !now.isBefore(from) && (toMidnight || now.isBefore(to));
	}

	private static String ampm(String hhmm) {
		if (hhmm.equals("24:00")) return "12:00 AM";
		LocalTime t = LocalTime.parse(hhmm.length() == 4 ? "0" + hhmm : hhmm);
		return t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
	}

	private JSONObject businessHours(JSONObject p) throws JSONException {
		String open = p.optString("open", "");
		if (open.length() == 0) return null;
		String[] hm = open.split("-");
		JSONObject j = new JSONObject();
		DayOfWeek today = ZonedDateTime.now(LOCAL_ZONE).getDayOfWeek();
		for (DayOfWeek d : DayOfWeek.values()) {
			j.put(d.name().toLowerCase(Locale.US), new JSONArray().put(o("is_today", d == today, "closed_all_day", false,
					"formatted_open_hour", ampm(hm[0]), "formatted_close_hour", ampm(hm[1]))));
		}
		return j;
	}

	/** The place as search rows and cards read it. origin: lat/lng for "distance" (miles). */
	JSONObject placeSummary(JSONObject p, JSONObject viewer, double[] origin, List<JSONObject> rvs, String checkin,
			String checkout) throws JSONException {
		if (rvs == null) rvs = reviewsOf(p.getString("id"), null);
		List<String> photos = photos(p);
		String photo = photos.isEmpty() ? url("/img/place_" + p.optString("type").toLowerCase(Locale.US) + ".png") : photos.get(0);
		JSONObject city = cityOf(p);
		List<JSONObject> visitors = networkVisitors(p, viewer);
		JSONObject j = o("id", p.getString("id"), "type", p.getString("type"), "name", p.getString("name"),
				"address", o("address", p.optString("address", p.getString("name")), "lat", p.getDouble("lat"), "lng", p.getDouble("lng")),
				"lat", p.getDouble("lat"), "lng", p.getDouble("lng"),
				"media", media(photo), "has_pictures", !photos.isEmpty(),
				"user_avg_rating", avg(rvs), "review_count", rvs.size(),
				"visited_network_users", userArray(visitors, viewer), "visited_network_users_count", visitors.size(),
				"top_tribes", topTribes(rvs), "travel_unit", city == null ? p.getString("name") : city.getString("name"),
				"travel_unit_id", city == null ? p.getString("id") : city.getString("id"),
				"user_price_range", p.optInt("price_range", 0), "url", mBase + "places/" + p.getString("type") + "/" + p.getString("id"));
		if (p.has("hotel_class")) j.put("hotel_class", p.getInt("hotel_class"));
		if (p.has("nightly_rate_usd")) j.put("nightly_rate_usd", p.getInt("nightly_rate_usd"));
		j.put("cuisines", names(p.optJSONArray("cuisines"), cuisines));
		j.put("categories", names(p.optJSONArray("categories"), categories));
		Boolean open = openNow(p);
		if (open != null) j.put("open_now", open.booleanValue());
		if (origin != null) j.put("distance", String.format(Locale.US, "%.1f", miles(origin[0], origin[1], p.getDouble("lat"), p.getDouble("lng"))));
		if (p.getString("type").equals("Hotel")) {
			JSONArray rates = rates(p, checkin, checkout);
			j.put("lowest_rate", rates.getJSONObject(0).getInt("nightly_rate"));
			j.put("proxy_booking_url", url(rates.getJSONObject(0).getString("proxy_booking_url")));
			j.put("booking_url", mBase + "book/hotel/" + p.getString("id") + "?hotel_id=" + p.getString("id"));
		}
		return j;
	}

	private Object placeInfo(Req r) throws Exception {
		JSONObject p = place(r.g(2));
		JSONObject u = viewer(r);
		Set<String> filter = tribeFilter(r);
		List<JSONObject> rvs = reviewsOf(p.getString("id"), filter);
		JSONObject j = placeSummary(p, u, null, rvs, r.p("checkin"), r.p("checkout"));
		j.put("description", p.optString("description", ""));
		j.putOpt("phone", p.optString("phone", null));
		j.put("hours", p.optString("hours", p.has("open") ? "Open " + p.getString("open") : ""));
		j.put("business_hours", businessHours(p));
		j.put("website", p.optString("website", ""));
		j.put("mobile_menu_url", p.optString("mobile_menu_url", ""));
		j.put("affiliate_url", p.optString("affiliate_url", ""));
		j.put("review_text", rvs.size() == 1 ? "1 review" : rvs.size() + " reviews");
		int[] stars = new int[6];
		for (JSONObject rv : rvs) stars[Math.max(1, Math.min(5, (int) Math.round(rv.optDouble("rating", 0))))]++;
		j.put("star_rating", o("one", stars[1], "two", stars[2], "three", stars[3], "four", stars[4], "five", stars[5]));
		if (p.has("essentials")) j.put("essentials", new JSONArray().put(p.getJSONObject("essentials")));
		JSONArray medias = new JSONArray();
		for (String ph : photos(p)) {
			JSONObject m = media(ph);
			m.put("attribution_url", j.getString("url"));
			medias.put(m);
		}
		// A preview of the newest reviews: the place page's "see more" asks for page 1 next and
		// drops the ones it already has.
		JSONArray reviewsJson = new JSONArray();
		for (JSONObject rv : page(rvs, 1, 5)) reviewsJson.put(reviewJson(rv, u));
		JSONObject city = cityOf(p);
		JSONObject result = o("place", j, "reviews", reviewsJson, "reviews_count", rvs.size(), "medias", medias,
				"travel_unit", city == null ? p.getString("name") : city.getString("name"),
				"user_been_here", u != null && beenHere.contains(u.getString("id") + ":" + p.getString("id")));
		if (j.has("lowest_rate")) result.put("lowest_rate", j.getInt("lowest_rate"));
		return o("result", result);
	}

	private Set<String> tribeFilter(Req r) {
		if (r.p("tribes") == null) return null;
		Set<String> s = new HashSet<String>();
		for (String t : r.p("tribes").split(",")) if (t.trim().length() > 0) s.add(t.trim());
		return s;
	}

	/** For a destination: its best-rated hotel, restaurant and attraction. */
	private Object overview(Req r) throws Exception {
		JSONObject area = r.p("place_id") == null ? null : places.get(r.p("place_id"));
		if (area == null) return new JSONObject();
		JSONObject result = new JSONObject();
		String[][] kinds = {{"Hotel", "hotel_place"}, {"Restaurant", "restaurant_place"}, {"Attraction", "attraction_place"}};
		for (String[] k : kinds) {
			JSONObject best = null;
			double bestAvg = -1;
			for (JSONObject p : places.values()) {
				if (!p.getString("type").equals(k[0]) || !inArea(p, area)) continue;
				double a = avg(reviewsOf(p.getString("id"), null));
				if (a > bestAvg) {
					best = p;
					bestAvg = a;
				}
			}
			if (best != null) result.put(k[1], placeSummary(best, viewer(r), null, null, null, null));
		}
		return o("result", result);
	}

	/** A new Restaurant, Hotel or Attraction, put in the nearest city. */
	private Object addPlace(Req r) throws Exception {
		String type = r.p("type");
		if (r.p("name") == null) throw new HttpError(400, "name_required");
		if (!"Restaurant".equals(type) && !"Hotel".equals(type) && !"Attraction".equals(type)) throw new HttpError(400, "bad_type");
		Double lat = r.d("lat"), lng = r.d("lng");
		if (lat == null || lng == null) throw new HttpError(400, "location_required");
		JSONObject p = o("id", newId(), "type", type, "name", r.p("name").trim(), "address", r.p("address"), "lat", lat, "lng", lng,
				"photos", new JSONArray());
		JSONObject city = nearestCity(lat, lng);
		if (city != null) p.put("city_id", city.getString("id"));
		if (type.equals("Hotel")) {
			p.put("nightly_rate_usd", 100);
			p.put("hotel_class", 3);
		}
		places.put(p.getString("id"), p);
		return o("result", placeSummary(p, viewer(r), null, null, null, null));
	}

	// ------------------------------------------------------------------------------------------
	// Reviews

	/** Author's champion rank (1-3) among the reviewers of the city, 0 when not in the top three. */
	private int champion(String userId, JSONObject city) {
		if (city == null) return 0;
		Map<String, Integer> count = new HashMap<String, Integer>();
		for (JSONObject rv : reviews.values()) {
			JSONObject p = places.get(rv.optString("place_id"));
			if (p != null && inArea(p, city)) count.merge(rv.optString("user_id"), 1, Integer::sum);
		}
		List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(count.entrySet());
		list.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
		for (int i = 0; i < Math.min(3, list.size()); i++) if (list.get(i).getKey().equals(userId)) return i + 1;
		return 0;
	}

	JSONObject reviewJson(JSONObject rv, JSONObject viewer) throws JSONException {
		JSONObject author = users.get(rv.getString("user_id"));
		JSONObject p = places.get(rv.getString("place_id"));
		JSONObject city = cityOf(p);
		int votes = 0;
		for (String h : helpful) if (h.endsWith(":" + rv.getString("id"))) votes++;
		JSONObject pub = publicUser(author, viewer);
		JSONObject exp = expertise(author.getString("id"), city == null ? null : city.getString("id"));
		JSONObject userData = o("id", author.getString("id"), "display_name", name(author), "picture_large", pub.getString("picture_large"),
				"picture_medium", pub.getString("picture_medium"), "is_pro", author.optBoolean("is_pro"),
				"expertise_level", exp.getString("expertise_level"), "travel_unit", city == null ? "" : city.getString("name"));
		int champ = champion(author.getString("id"), city);
		userData.put("trophy", champ > 0 ? o("champion", champ) : new JSONObject());
		JSONArray tagged = new JSONArray();
		for (String t : strings(rv.optJSONArray("tribes"))) if (tribes.containsKey(t)) tagged.put(tribe(tribes.get(t), null));
		JSONArray authorTribes = new JSONArray();
		for (String t : strings(author.optJSONArray("tribes"))) if (tribes.containsKey(t)) authorTribes.put(tribe(tribes.get(t), null));
		return o("id", rv.getString("id"), "rating", rv.optDouble("rating", 0), "description", rv.optString("description", ""),
				"created_at", rv.getString("created_at"), "updated_at", rv.optString("updated_at", rv.getString("created_at")),
				"helpful_votes", votes, "marked_by_user", viewer != null && helpful.contains(viewer.getString("id") + ":" + rv.getString("id")),
				"user", pub, "user_data", userData, "tribes", tagged, "user_tribes", authorTribes,
				"place", o("id", p.getString("id"), "type", p.getString("type"), "name", p.getString("name")));
	}

	/** Creates or replaces the user's review of the place. */
	private JSONObject saveReview(Req r, JSONObject u, JSONObject p) throws JSONException {
		JSONObject rv = reviewOf(u.getString("id"), p.getString("id"));
		String now = iso(Instant.now());
		if (rv == null) {
			rv = o("id", newId(), "user_id", u.getString("id"), "place_id", p.getString("id"), "created_at", now);
			reviews.put(rv.getString("id"), rv);
		}
		Double rating = r.d("rating");
		rv.put("rating", rating == null ? 0 : rating);
		rv.put("description", r.params.containsKey("description") ? r.params.get("description") : rv.optString("description", ""));
		JSONArray ts = new JSONArray();
		for (String t : (r.p("tribes") == null ? "" : r.p("tribes")).split(",")) if (tribes.containsKey(t.trim())) ts.put(t.trim());
		rv.put("tribes", ts);
		rv.put("updated_at", now);
		beenHere.add(u.getString("id") + ":" + p.getString("id"));
		return rv;
	}

	private Object createMoment(Req r) throws Exception {
		JSONObject u = me(r);
		JSONObject p = place(r.g(2));
		JSONObject city = cityOf(p);
		String cityId = city == null ? null : city.getString("id");
		boolean isNew = reviewOf(u.getString("id"), p.getString("id")) == null;
		boolean firstOfPlace = reviewsOf(p.getString("id"), null).isEmpty();
		JSONObject before = expertise(u.getString("id"), cityId);
		int cityReviewsBefore = before.getInt("total_reviews");
		JSONObject rv = saveReview(r, u, p);
		JSONObject after = expertise(u.getString("id"), cityId);
		after.put("is_level_up", after.getInt("expertise_level_index") > before.getInt("expertise_level_index"));
		JSONObject scoring = new JSONObject();
		JSONObject texts = new JSONObject();
		if (isNew) {
			scoring.put("review", 10);
			texts.put("review", "Review");
		}
		if (firstOfPlace) {
			scoring.put("first_review_score", 20);
			texts.put("first_review_score", "First review of this place");
		}
		if (r.b("postcard_uploaded")) {
			scoring.put("uploaded_photo", 5);
			texts.put("uploaded_photo", "Photo");
		}
		JSONArray badges = new JSONArray();
		if (isNew && cityReviewsBefore == 0 && city != null) {
			badges.put(o("id", "first-" + cityId, "name", "First review in " + city.getString("name"), "picture_medium", url("/img/badge_first.png")));
		}
		JSONObject result = o("id", rv.getString("id"), "review", reviewJson(rv, u), "scoring", scoring, "texts", texts,
				"badges", badges, "expertise", after);
		if (city != null) result.put("passport", o("id", cityId, "name", city.getString("name") + " Passport"));
		return o("result", result);
	}

	private Object markHelpful(Req r) throws Exception {
		JSONObject u = me(r);
		JSONObject rv = reviews.get(r.g(1));
		if (rv == null) throw new HttpError(404, "review_not_found");
		String key = u.getString("id") + ":" + rv.getString("id");
		if (r.i("direction", 1) == 1) {
			if (helpful.add(key)) {
				JSONObject p = places.get(rv.getString("place_id"));
				notify(rv.getString("user_id"), u, "Vote", rv.getString("id"), null, p,
						"@{" + name(u) + "} found your review of " + p.getString("name") + " helpful", userPicture(u, "medium"));
			}
		} else {
			helpful.remove(key);
		}
		int votes = 0;
		for (String h : helpful) if (h.endsWith(":" + rv.getString("id"))) votes++;
		return o("result", o("helpful_votes", votes, "marked_by_user", helpful.contains(key)));
	}

	private Object beenHereList(Req r) throws Exception {
		JSONObject p = place(r.g(2));
		JSONObject u = viewer(r);
		List<JSONObject> list = networkVisitors(p, u);
		return o("result", userArray(page(list, r.i("page", 1), r.i("per_page", 10)), u));
	}

	// ------------------------------------------------------------------------------------------
	// Expertise, guides and passports

	/** Expertise of the user in an area (a city or region; null = everywhere). */
	JSONObject expertise(String userId, String areaId) throws JSONException {
		JSONObject area = areaId == null ? null : places.get(areaId);
		int total = 0;
		for (JSONObject rv : reviewsBy(userId)) {
			JSONObject p = places.get(rv.optString("place_id"));
			if (area == null || (p != null && inArea(p, area))) total++;
		}
		JSONArray names = mSeed.getJSONArray("expertise_levels");
		JSONArray thresholds = mSeed.getJSONArray("expertise_thresholds");
		int level = 1;
		for (int i = 0; i < thresholds.length(); i++) if (total >= thresholds.getInt(i)) level = i + 1;
		JSONObject j = o("expertise_level_index", level, "expertise_level", names.getString(level - 1), "total_reviews", total,
				"travel_unit_id", area == null ? "" : area.getString("id"), "travel_unit_name", area == null ? "" : area.getString("name"));
		if (level < 10) {
			int from = thresholds.getInt(level - 1);
			int to = thresholds.getInt(level);
			j.put("next_expertise_level", names.getString(level));
			j.put("reviews_needed_to_level_up", to - total);
			j.put("progress", 100 * (total - from) / (to - from));
		} else {
			j.put("reviews_needed_to_level_up", 0);
			j.put("progress", 100);
		}
		return j;
	}

	/** The user's best city expertise, or null without reviews. */
	private JSONObject topExpertise(String userId) throws JSONException {
		JSONObject best = null;
		for (String cityId : citiesReviewedBy(userId)) {
			JSONObject e = expertise(userId, cityId);
			if (best == null || e.getInt("total_reviews") > best.getInt("total_reviews")) best = e;
		}
		return best;
	}

	private List<String> citiesReviewedBy(String userId) {
		Set<String> out = new LinkedHashSet<String>();
		for (JSONObject rv : reviewsBy(userId)) {
			JSONObject p = places.get(rv.optString("place_id"));
			JSONObject city = p == null ? null : cityOf(p);
			if (city != null) out.add(city.optString("id"));
		}
		return new ArrayList<String>(out);
	}

	/** The user's guides, then one passport per city the user reviewed. */
	private List<JSONObject> guidesOf(String userId) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject g : guides.values()) if (g.getString("user_id").equals(userId)) out.add(g);
		for (String cityId : citiesReviewedBy(userId)) {
			JSONObject city = places.get(cityId);
			out.add(o("id", cityId, "type", "Passport", "user_id", userId, "name", city.getString("name") + " Passport", "city_id", cityId));
		}
		return out;
	}

	private List<JSONObject> passportReviews(String userId, String cityId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONObject city = places.get(cityId);
		for (JSONObject rv : reviewsBy(userId)) {
			JSONObject p = places.get(rv.optString("place_id"));
			if (city != null && p != null && inArea(p, city)) out.add(rv);
		}
		return out;
	}

	private Object guidesOfUser(Req r) throws Exception {
		JSONObject u = user(r, r.g(1));
		JSONArray a = new JSONArray();
		for (JSONObject g : page(guidesOf(u.getString("id")), r.i("page", 1), 10)) {
			JSONObject city = places.get(g.getString("city_id"));
			int spots = g.getString("type").equals("Passport") ? passportReviews(u.getString("id"), city.getString("id")).size()
					: g.getJSONArray("place_ids").length();
			String cover = photos(city).isEmpty() ? url("/img/place_city.png") : photos(city).get(0);
			JSONObject exp = expertise(u.getString("id"), city.getString("id"));
			a.put(o("id", g.getString("id"), "type", g.getString("type"), "name", g.getString("name"),
					"expertise_level", g.optString("expertise_level", exp.getString("expertise_level")),
					"spots_count", spots, "moments_count", spots, "recommendations_count", spots,
					"media", o("medium", cover), "place", o("id", city.getString("id"), "name", city.getString("name"), "media", o("medium", cover)),
					"user", o("id", u.getString("id"), "display_name", name(u), "picture_medium", userPicture(u, "medium"))));
		}
		return o("results", a);
	}

	/** One moment: a place with the author's review and photo. */
	private JSONObject moment(JSONObject u, JSONObject p) throws JSONException {
		JSONObject rv = reviewOf(u.getString("id"), p.getString("id"));
		String photo = null;
		for (JSONObject pc : postcards.values()) {
			if (pc.getString("user_id").equals(u.getString("id")) && pc.getString("place_id").equals(p.getString("id"))) photo = url(pc.getString("photo"));
		}
		List<String> photos = photos(p);
		String placePhoto = photos.isEmpty() ? url("/img/place.png") : photos.get(0);
		JSONObject city = cityOf(p);
		return o("id", rv != null ? rv.getString("id") : p.getString("id"),
				"user", o("id", u.getString("id"), "display_name", name(u), "picture_thumb", userPicture(u, "thumb")),
				"place", o("id", p.getString("id"), "type", p.getString("type"), "name", p.getString("name"),
						"travel_unit", city == null ? "" : city.getString("name"), "media", o("topic", placePhoto)),
				"media", o("topic", photo != null ? photo : placePhoto),
				"rating", rv == null ? 0 : rv.optDouble("rating", 0), "description", rv == null ? "" : rv.optString("description", ""));
	}

	private Object guideMoments(Req r) throws Exception {
		JSONObject g = guides.get(r.g(1));
		if (g == null) throw new HttpError(404, "guide_not_found");
		JSONObject u = users.get(g.getString("user_id"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String pid : strings(g.getJSONArray("place_ids"))) if (places.containsKey(pid)) list.add(moment(u, places.get(pid)));
		return o("results", new JSONArray(page(list, r.i("page", 1), 10)));
	}

	private Object passportPlaces(Req r) throws Exception {
		JSONObject u = user(r, r.g(1));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject rv : passportReviews(u.getString("id"), r.g(2))) list.add(moment(u, places.get(rv.getString("place_id"))));
		return o("results", new JSONArray(page(list, r.i("page", 1), 10)));
	}

	// ------------------------------------------------------------------------------------------
	// Leaderboards: 10 points a review, 5 a postcard, 1 a like received, in the period.

	int score(String userId, JSONObject area, boolean monthly) {
		return score(userId, area, monthly ? YearMonthRange.thisMonth() : null);
	}

	private int score(String userId, JSONObject area, YearMonthRange range) {
		int s = 0;
		for (JSONObject rv : reviewsBy(userId)) {
			JSONObject p = places.get(rv.optString("place_id"));
			if ((area == null || (p != null && inArea(p, area))) && (range == null || range.has(rv.optString("created_at")))) s += 10;
		}
		for (JSONObject pc : postcardsBy(userId)) {
			JSONObject p = places.get(pc.optString("place_id"));
			if ((area == null || (p != null && inArea(p, area))) && (range == null || range.has(pc.optString("created_at")))) {
				s += 5;
				for (String l : likes) if (l.endsWith(":" + pc.optString("id"))) s += 1;
			}
		}
		return s;
	}

	/** A month, for the monthly boards. */
	static final class YearMonthRange {
		final Instant from;
		final Instant to;

		YearMonthRange(Instant from, Instant to) {
			this.from = from;
			this.to = to;
		}

		static YearMonthRange thisMonth() {
			ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
			return new YearMonthRange(start.toInstant(), start.plusMonths(1).toInstant());
		}

		static YearMonthRange lastMonth() {
			ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
			return new YearMonthRange(start.minusMonths(1).toInstant(), start.toInstant());
		}

		boolean has(String iso) {
			try {
				Instant t = Instant.parse(iso);
				return !t.isBefore(from) && t.isBefore(to);
			} catch (Exception e) {
				return false;
			}
		}
	}

	/** Ranked board: candidates with a score above zero, best first. */
	private List<Object[]> board(Collection<String> candidates, JSONObject area, YearMonthRange range) {
		List<Object[]> out = new ArrayList<Object[]>();
		for (String id : candidates) {
			int s = score(id, area, range);
			if (s > 0) out.add(new Object[] {id, s});
		}
		out.sort((a, b) -> (Integer) b[1] - (Integer) a[1] != 0 ? (Integer) b[1] - (Integer) a[1] : ((String) a[0]).compareTo((String) b[0]));
		return out;
	}

	private JSONObject boardJson(List<Object[]> board, String userId, JSONObject viewer, int limit) throws JSONException {
		JSONArray items = new JSONArray();
		int rank = -1;
		int score = 0;
		for (int i = 0; i < board.size(); i++) {
			String id = (String) board.get(i)[0];
			if (id.equals(userId)) {
				rank = i + 1;
				score = (Integer) board.get(i)[1];
			}
			if (i < limit) {
				JSONObject item = publicUser(users.get(id), viewer);
				item.put("leaderboard_rank", i + 1);
				item.put("relevance_score", board.get(i)[1]);
				item.put("email", "");
				items.put(item);
			}
		}
		return o("leaderboard", items, "user_rank_score", o("user_id", userId == null ? "" : userId, "rank", rank, "score", score));
	}

	private Object leaderboard(Req r) throws Exception {
		JSONObject viewer = viewer(r);
		String userId = r.p("user_id") != null ? r.p("user_id") : viewer == null ? null : viewer.getString("id");
		String scope = r.g(1);
		boolean monthly = !"all_time".equals(r.p("period"));
		YearMonthRange range = monthly ? YearMonthRange.thisMonth() : null;
		JSONObject area = null;
		Collection<String> candidates = users.keySet();
		String type = "global";
		if (scope.startsWith("regions/")) {
			area = place(scope.substring(8));
			type = "local";
		} else if (scope.equals("network")) {
			if (userId == null) throw new HttpError(401, "login_required");
			candidates = new ArrayList<String>(followingOf(userId));
			candidates.add(userId);
			type = "my_network";
		}
		JSONObject j = boardJson(board(candidates, area, range), userId, viewer, 10);
		j.put("leaderboard_type", type);
		j.put("leaderboard_period", monthly ? "monthly" : "all_time");
		JSONObject unit = area != null ? area : viewer == null ? null : homeCity(viewer);
		if (unit != null) j.put("travel_unit", o("id", Long.parseLong(unit.getString("id")), "name", unit.getString("name")));
		return o("result", j);
	}

	private JSONObject homeCity(JSONObject u) {
		for (JSONObject p : places.values()) if (p.optString("type").equals("City") && p.optString("name").equals(u.optString("region"))) return p;
		return null;
	}

	private Object winners(Req r) throws Exception {
		JSONObject viewer = viewer(r);
		String scope = r.g(1);
		JSONObject area = scope.startsWith("regions/") ? place(scope.substring(8)) : null;
		JSONObject j = boardJson(board(users.keySet(), area, YearMonthRange.lastMonth()), viewer == null ? null : viewer.getString("id"), viewer, 3);
		j.put("leaderboard_type", area == null ? "global" : "local");
		j.put("leaderboard_period", "monthly");
		return o("result", j);
	}

	// ------------------------------------------------------------------------------------------
	// Postcards and feeds

	List<JSONObject> postcardsBy(String userId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject pc : postcards.values()) if (pc.optString("user_id").equals(userId)) out.add(pc);
		return out;
	}

	private List<JSONObject> commentsOf(String itemId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : comments) if (c.optString("item_id").equals(itemId)) out.add(c);
		return out;
	}

	private JSONObject commentJson(JSONObject c) throws JSONException {
		JSONObject u = users.get(c.getString("user_id"));
		return o("id", c.getString("id"), "user_id", u.getString("id"), "display_name", name(u), "picture_medium", userPicture(u, "medium"),
				"comment_text", c.getString("comment_text"), "created_at", c.getString("created_at"), "updated_at", c.getString("created_at"));
	}

	/** The feed shape: combined[], users_by_id, reviews_by_postcard_id, likers, liked ids. */
	private JSONObject feed(List<JSONObject> list, JSONObject viewer) throws JSONException {
		JSONArray combined = new JSONArray();
		JSONObject usersById = new JSONObject();
		JSONObject reviewsById = new JSONObject();
		JSONObject likers = new JSONObject();
		JSONArray liked = new JSONArray();
		for (JSONObject pc : list) {
			String id = pc.getString("id");
			JSONObject u = users.get(pc.getString("user_id"));
			JSONObject p = places.get(pc.getString("place_id"));
			JSONObject city = cityOf(p);
			boolean meLike = viewer != null && likes.contains(viewer.getString("id") + ":" + id);
			List<JSONObject> cs = commentsOf(id);
			JSONArray csJson = new JSONArray();
			for (JSONObject c : cs) csJson.put(commentJson(c));
			String photo = url(pc.getString("photo"));
			combined.put(o("id", id, "type", "Postcard", "user_id", u.getString("id"), "created_at", pc.getString("created_at"),
					"comments_count", cs.size(), "comments", csJson, "user_like", meLike ? id : JSONObject.NULL,
					"user_been_here", viewer != null && beenHere.contains(viewer.getString("id") + ":" + p.getString("id")),
					"place", o("id", p.getString("id"), "type", p.getString("type"), "name", p.getString("name"),
							"travel_unit", city == null ? "" : city.getString("name")),
					"media", media(photo), "url", mBase + "postcards/" + id, "fake", false));
			usersById.put(u.getString("id"), o("id", u.getString("id"), "display_name", name(u),
					"picture_thumb", userPicture(u, "thumb"), "picture_medium", userPicture(u, "medium")));
			JSONObject rv = reviewOf(u.getString("id"), p.getString("id"));
			if (rv != null) reviewsById.put(id, o("rating", rv.optDouble("rating", 0), "description", rv.optString("description", "")));
			JSONArray likerIds = new JSONArray();
			for (String l : likes) if (l.endsWith(":" + id)) likerIds.put(l.substring(0, l.indexOf(':')));
			likers.put(id, o("count", likerIds.length(), "user_ids", likerIds));
			if (meLike) liked.put(id);
		}
		return o("combined", combined, "users_by_id", usersById, "reviews_by_postcard_id", reviewsById,
				"liker_user_ids_by_postcard_id", likers, "current_user_liked_postcard_ids", liked);
	}

	private static List<JSONObject> newestFirst(List<JSONObject> list) {
		list.sort(Comparator.comparing((JSONObject pc) -> pc.optString("created_at")).reversed());
		return list;
	}

	private Object featuredFeed(Req r) throws Exception {
		JSONObject area = r.p("region_id") == null ? null : places.get(r.p("region_id"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject pc : postcards.values()) {
			if (pc.optBoolean("featured") && (area == null || inArea(places.get(pc.getString("place_id")), area))) list.add(pc);
		}
		return o("result", feed(page(newestFirst(list), r.i("page", 1), 10), viewer(r)));
	}

	private Object networkFeed(Req r) throws Exception {
		Set<String> authors = new HashSet<String>();
		if (r.p("user_id") != null) {
			authors.add(r.p("user_id"));
		} else {
			authors.addAll(followingOf(me(r).getString("id")));
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject pc : postcards.values()) if (authors.contains(pc.getString("user_id"))) list.add(pc);
		return o("result", feed(page(newestFirst(list), r.i("page", 1), 10), viewer(r)));
	}

	private Object uploadPostcard(Req r) throws Exception {
		JSONObject u = me(r);
		if (r.b("delete_picture") && r.p("postcard_id") != null) {
			JSONObject old = postcards.get(r.p("postcard_id"));
			if (old != null && old.getString("user_id").equals(u.getString("id"))) postcards.remove(old.getString("id"));
		}
		JSONObject p = place(r.p("place_id"));
		if (r.p("rating") != null) saveReview(r, u, p);
		byte[] picture = r.files.get("picture");
		if (picture == null) {
			return o("result", new JSONObject());
		}
		String id = newId();
		String path = "/img/up/pc" + id + ".jpg";
		uploads.put(path, picture);
		JSONObject pc = o("id", id, "user_id", u.getString("id"), "place_id", p.getString("id"), "photo", path,
				"featured", r.b("feature_gallery"), "created_at", iso(Instant.now()));
		postcards.put(id, pc);
		beenHere.add(u.getString("id") + ":" + p.getString("id"));
		JSONObject f = feed(Collections.singletonList(pc), u);
		return o("result", f.getJSONArray("combined").getJSONObject(0));
	}

	private Object like(Req r) throws Exception {
		JSONObject u = me(r);
		JSONObject pc = postcards.get(r.g(2));
		if (pc == null) throw new HttpError(404, "item_not_found");
		String key = u.getString("id") + ":" + pc.getString("id");
		if (r.b("like")) {
			if (likes.add(key)) {
				notify(pc.getString("user_id"), u, "Postcard", pc.getString("id"), null, places.get(pc.getString("place_id")),
						"@{" + name(u) + "} liked your postcard", url(pc.getString("photo")));
			}
		} else {
			likes.remove(key);
		}
		int count = 0;
		for (String l : likes) if (l.endsWith(":" + pc.getString("id"))) count++;
		return o("result", o("liked", likes.contains(key), "count", count));
	}

	private Object comment(Req r) throws Exception {
		JSONObject u = me(r);
		String text = r.p("comment_text");
		if (text == null) throw new HttpError(400, "comment_text_required");
		JSONObject c = o("id", newId(), "user_id", u.getString("id"), "item_id", r.g(2), "item_type", r.g(1), "comment_text", text,
				"created_at", iso(Instant.now()));
		comments.add(c);
		JSONObject pc = postcards.get(r.g(2));
		if (pc != null) {
			notify(pc.getString("user_id"), u, "Postcard", pc.getString("id"), null, places.get(pc.getString("place_id")),
					"@{" + name(u) + "} commented on your postcard: " + text, url(pc.getString("photo")));
		}
		return o("result", commentJson(c));
	}

	// ------------------------------------------------------------------------------------------
	// Search

	static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The filtered, sorted page of places for /api/search and /api/search/nearby. */
	private JSONArray search(Req r) throws Exception {
		JSONObject u = viewer(r);
		String type = r.p("poi_type");
		Double swLat = r.d("sw_lat"), swLng = r.d("sw_lng"), neLat = r.d("ne_lat"), neLng = r.d("ne_lng");
		boolean box = swLat != null && swLng != null && neLat != null && neLng != null;
		JSONObject area = r.p("place_id") == null ? null : places.get(r.p("place_id"));
		double[] origin = null;
		if (r.d("lat") != null && r.d("lng") != null) {
			origin = new double[] {r.d("lat"), r.d("lng")};
		} else if (area != null) {
			origin = new double[] {area.getDouble("lat"), area.getDouble("lng")};
		} else if (box) {
			origin = new double[] {(swLat + neLat) / 2, (swLng + neLng) / 2};
		}
		// "auto" (or none): the area's own places, or 30 miles around the point.
		double maxMiles = r.d("distance") == null ? 30 : r.d("distance");
		Set<String> tribeFilter = tribeFilter(r);
		String q = r.p("q") == null ? null : r.p("q").toLowerCase(Locale.US);
		Double minRating = r.d("rating");
		Set<String> prices = csv(r.p("price"));
		Set<String> classes = csv(r.p("hotel_class"));
		String findId = r.p("find_id");
		String findType = r.p("find_type");
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject p : places.values()) {
			if (isArea(p)) continue;
			if (type != null && !p.getString("type").equalsIgnoreCase(type)) continue;
			double lat = p.getDouble("lat"), lng = p.getDouble("lng");
			if (box) {
				if (lat < swLat || lat > neLat || lng < swLng || lng > neLng) continue;
			} else if (area != null && isArea(area) && r.d("distance") == null) {
				if (!inArea(p, area)) continue;
			} else if (origin != null && miles(origin[0], origin[1], lat, lng) > maxMiles) {
				continue;
			}
			if (q != null && !p.getString("name").toLowerCase(Locale.US).contains(q)) continue;
			if (findId != null) {
				if ("Cuisine".equalsIgnoreCase(findType)) {
					if (!strings(p.optJSONArray("cuisines")).contains(findId)) continue;
				} else if ("Category".equalsIgnoreCase(findType)) {
					if (!strings(p.optJSONArray("categories")).contains(findId)) continue;
				} else if (!p.getString("id").equals(findId)) {
					continue;
				}
			}
			if (r.p("cuisine_id") != null && !strings(p.optJSONArray("cuisines")).contains(r.p("cuisine_id"))) continue;
			List<JSONObject> rvs = reviewsOf(p.getString("id"), tribeFilter);
			if (tribeFilter != null && !tribeFilter.isEmpty() && rvs.isEmpty()) continue;
			if (minRating != null && avg(rvs) < minRating) continue;
			if (!prices.isEmpty() && !prices.contains(String.valueOf(p.optInt("price_range")))) continue;
			if (!classes.isEmpty() && !classes.contains(String.valueOf(p.optInt("hotel_class")))) continue;
			hits.add(placeSummary(p, u, origin, rvs, r.p("checkin"), r.p("checkout")));
		}
		final double[] o = origin;
		String sort = r.p("sort") == null ? "" : r.p("sort");
		Comparator<JSONObject> byRating = Comparator.comparingDouble((JSONObject j) -> -j.optDouble("user_avg_rating"))
				.thenComparingInt(j -> -j.optInt("review_count"));
		Comparator<JSONObject> cmp;
		if (sort.startsWith("distance") && o != null) {
			cmp = Comparator.comparingDouble(j -> miles(o[0], o[1], j.optDouble("lat"), j.optDouble("lng")));
		} else if (sort.startsWith("user_avg_rating") || sort.equals("ratings")) {
			cmp = byRating;
		} else if (sort.startsWith("price") || sort.equals("nightly_rate_usd")) {
			cmp = Comparator.comparingInt((JSONObject j) -> j.has("lowest_rate") ? j.optInt("lowest_rate") : j.optInt("user_price_range"));
		} else if (sort.equals("my_network")) {
			cmp = Comparator.comparingInt((JSONObject j) -> -j.optInt("visited_network_users_count")).thenComparing(byRating);
		} else if (sort.startsWith("popular")) {
			cmp = Comparator.comparingInt((JSONObject j) -> -j.optInt("review_count")).thenComparing(byRating);
		} else if (sort.startsWith("user_tribes")) {
			// The share of the place's reviewers who belong to the viewer's tribes.
			final List<String> mine = u == null ? new ArrayList<String>() : strings(u.optJSONArray("tribes"));
			cmp = Comparator.comparingInt((JSONObject j) -> {
				int share = 0;
				JSONArray tt = j.optJSONArray("top_tribes");
				for (int i = 0; tt != null && i < tt.length(); i++) {
					if (mine.contains(tt.optJSONObject(i).optString("id"))) share += tt.optJSONObject(i).optInt("percentage");
				}
				return -share;
			}).thenComparing(byRating);
		} else {
			// Best match / relevance: rating weighted by the number of reviews.
			cmp = Comparator.comparingDouble((JSONObject j) -> -j.optDouble("user_avg_rating") * Math.log(2 + j.optInt("review_count")));
		}
		hits.sort(cmp);
		// With dates the rates are live: the client asks /api/hotels/prices for them.
		for (JSONObject h : hits) if (r.p("checkin") != null && h.remove("lowest_rate") != null) h.remove("proxy_booking_url");
		return new JSONArray(page(hits, r.i("page", 1), SEARCH_PAGE));
	}

	private Object searchGlobal(Req r) throws Exception {
		String q = r.p("q") == null ? "" : r.p("q").toLowerCase(Locale.US);
		JSONArray a = new JSONArray();
		if (q.length() == 0) return o("results", a);
		JSONObject area = r.p("place_id") == null ? null : places.get(r.p("place_id"));
		for (JSONObject c : cuisines.values()) {
			if (c.getString("name").toLowerCase(Locale.US).startsWith(q)) a.put(o("id", c.getString("id"), "type", "Cuisine", "name", c.getString("name"), "address", ""));
		}
		for (JSONObject c : categories.values()) {
			if (c.getString("name").toLowerCase(Locale.US).startsWith(q)) a.put(o("id", c.getString("id"), "type", "Category", "name", c.getString("name"), "address", ""));
		}
		for (JSONObject p : places.values()) {
			if (isArea(p) || (area != null && !inArea(p, area))) continue;
			if (p.getString("name").toLowerCase(Locale.US).contains(q)) {
				a.put(o("id", p.getString("id"), "type", p.getString("type"), "name", p.getString("name"), "address", p.optString("address", ""),
						"lat", p.getDouble("lat"), "lng", p.getDouble("lng")));
			}
		}
		return o("results", a);
	}

	private Object searchCities(Req r) throws Exception {
		String q = r.p("q") == null ? "" : r.p("q").trim().toLowerCase(Locale.US);
		JSONArray a = new JSONArray();
		if (q.length() == 0) return o("results", a);
		for (JSONObject p : places.values()) {
			if (!isArea(p)) continue;
			String n = p.getString("name").toLowerCase(Locale.US);
			if (n.startsWith(q) || n.contains(" " + q) || q.startsWith(n)) {
				JSONObject region = places.get(p.optString("region_id"));
				a.put(o("id", p.getString("id"), "type", p.getString("type"), "name", p.getString("name"),
						"long_name", region == null ? p.getString("name") : p.getString("name") + ", " + region.getString("name"),
						"lat", p.getDouble("lat"), "lng", p.getDouble("lng")));
			}
		}
		return o("results", a);
	}

	private static Set<String> csv(String s) {
		Set<String> out = new LinkedHashSet<String>();
		if (s != null) for (String x : s.split(",")) if (x.trim().length() > 0) out.add(x.trim());
		return out;
	}

	// ------------------------------------------------------------------------------------------
	// Hotel prices

	/** A date given as epoch seconds, epoch milliseconds or y-M-d; null when absent. */
	static LocalDate date(String s) {
		if (s == null || s.trim().length() == 0) return null;
		s = s.trim();
		try {
			long n = Long.parseLong(s);
			if (n > 100000000000L) n /= 1000;
			return Instant.ofEpochSecond(n).atZone(ZoneOffset.UTC).toLocalDate();
		} catch (NumberFormatException e) {
			try {
				return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s, DateTimeFormatter.ofPattern("y-M-d"));
			} catch (Exception e2) {
				return null;
			}
		}
	}

	/** Offers for the stay, cheapest first; without dates, tomorrow for one night. */
	private JSONArray rates(JSONObject hotel, String checkin, String checkout) throws JSONException {
		LocalDate in = date(checkin);
		LocalDate out = date(checkout);
		if (in == null) in = LocalDate.now(ZoneOffset.UTC).plusDays(1);
		if (out == null || !out.isAfter(in)) out = in.plusDays(1);
		double surcharge = mSeed.optDouble("weekend_surcharge", 0);
		double total = 0;
		int nights = 0;
		for (LocalDate d = in; d.isBefore(out); d = d.plusDays(1)) {
			boolean weekend = d.getDayOfWeek() == DayOfWeek.FRIDAY || d.getDayOfWeek() == DayOfWeek.SATURDAY;
			total += hotel.getInt("nightly_rate_usd") * (weekend ? 1 + surcharge : 1);
			nights++;
		}
		List<JSONObject> offers = new ArrayList<JSONObject>();
		JSONArray providers = mSeed.getJSONArray("providers");
		for (int i = 0; i < providers.length(); i++) {
			JSONObject pr = providers.getJSONObject(i);
			int nightly = (int) Math.round(total / nights * pr.getDouble("markup"));
			offers.add(o("provider", pr.getString("name"), "nightly_rate", nightly, "total_rate", nightly * nights, "nights", nights,
					"checkin", in.toString(), "checkout", out.toString(),
					"proxy_booking_url", "/book/hotel/" + hotel.getString("id") + "?checkin=" + in + "&checkout=" + out
							+ "&provider=" + pr.getString("name")));
		}
		offers.sort(Comparator.comparingInt(j -> j.optInt("nightly_rate")));
		return new JSONArray(offers);
	}

	private Object hotelPrices(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (String id : csv(r.p("hotel_ids"))) {
			JSONObject p = places.get(id);
			if (p == null || !p.optString("type").equals("Hotel")) continue;
			a.put(o("hotel_id", id, "top_rates", rates(p, r.p("checkin"), r.p("checkout"))));
		}
		return o("results", a);
	}

	private static Raw html(String title, String body) {
		return new Raw("text/html; charset=utf-8", ("<html><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private Object bookingPage(Req r) throws Exception {
		JSONObject p = place(r.g(1));
		JSONArray offers = rates(p, r.p("checkin"), r.p("checkout"));
		JSONObject offer = offers.getJSONObject(0);
		for (int i = 0; i < offers.length(); i++) if (offers.getJSONObject(i).getString("provider").equals(r.p("provider"))) offer = offers.getJSONObject(i);
		return html(p.getString("name"), "<p>" + offer.getString("checkin") + " to " + offer.getString("checkout") + "</p><p>"
				+ offer.getString("provider") + ": $" + offer.getInt("nightly_rate") + " a night, $" + offer.getInt("total_rate") + " in all</p>");
	}

	// ------------------------------------------------------------------------------------------
	// Dashboard, recos, weather

	/** The city for a place id (a place stands for its city), or the nearest city to lat/lng. */
	private JSONObject resolveArea(Req r) {
		if (r.p("place_id") != null) {
			JSONObject p = place(r.p("place_id"));
			JSONObject area = isArea(p) ? p : cityOf(p);
			if (area == null) throw new HttpError(404, "no_city_here");
			return area;
		}
		Double lat = r.d("lat"), lng = r.d("lng");
		if (lat == null || lng == null) throw new HttpError(400, "place_or_location_required");
		JSONObject city = nearestCity(lat, lng);
		if (city == null) throw new HttpError(404, "no_city_here");
		return city;
	}

	/** The nearest city within 60 miles, or null. */
	private JSONObject nearestCity(double lat, double lng) {
		JSONObject best = null;
		double bestMiles = 60;
		for (JSONObject p : places.values()) {
			if (!p.optString("type").equals("City")) continue;
			double m = miles(lat, lng, p.optDouble("lat"), p.optDouble("lng"));
			if (m < bestMiles) {
				best = p;
				bestMiles = m;
			}
		}
		return best;
	}

	private Object dashboard(Req r) throws Exception {
		JSONObject area = resolveArea(r);
		JSONArray pcs = new JSONArray();
		int total = 0;
		for (JSONObject pc : newestFirst(new ArrayList<JSONObject>(postcards.values()))) {
			if (inArea(places.get(pc.getString("place_id")), area)) {
				pcs.put(url(pc.getString("photo")));
				total++;
			}
		}
		List<String> photos = photos(area);
		JSONObject sb = o("id", area.getString("id"), "name", area.getString("name"), "type", area.getString("type"),
				"travel_unit", area.getString("name"), "is_travel_unit", area.getString("type").equals("City") ? 1 : 0,
				"show_about", 1, "lat", area.getDouble("lat"), "lng", area.getDouble("lng"),
				"ipad_image", photos.isEmpty() ? url("/img/place_city.png") : photos.get(0), "postcards", pcs);
		return o("result", o("splashboard", sb, "activity", o("total", total)));
	}

	private Object recos(Req r) throws Exception {
		JSONObject area = resolveArea(r);
		Instant at = Instant.now();
		String t = r.p("time");
		if (t != null) {
			try {
				long n = Long.parseLong(t);
				at = n > 100000000000L ? Instant.ofEpochMilli(n) : Instant.ofEpochSecond(n);
			} catch (NumberFormatException e) {
				try {
					at = Instant.parse(t);
				} catch (Exception e2) {
					// keep now
				}
			}
		}
		JSONArray a = new JSONArray();
		JSONArray all = mSeed.getJSONArray("recos");
		for (int i = 0; i < all.length(); i++) {
			JSONObject reco = all.getJSONObject(i);
			JSONObject p = places.get(reco.getString("place_id"));
			if (p == null || !inArea(p, area)) continue;
			if (at.isBefore(Instant.parse(reco.getString("valid_from"))) || at.isAfter(Instant.parse(reco.getString("valid_to")))) continue;
			List<String> photos = photos(p);
			a.put(o("id", p.getString("id"), "reco_id", reco.getString("id"), "type", p.getString("type"), "name", p.getString("name"),
					"editorial_title", reco.getString("editorial_title"), "thumb", photos.isEmpty() ? url("/img/place.png") : photos.get(0),
					"tribes", reco.getJSONArray("tribes"), "region_id", area.getString("id"), "region_name", area.getString("name")));
		}
		return o("results", a);
	}

	private static int fahrenheit(int celsius) {
		return (int) Math.round(celsius * 9 / 5.0 + 32);
	}

	private Object weather(Req r) throws Exception {
		JSONObject area = resolveArea(r);
		JSONArray all = mSeed.getJSONArray("weather");
		for (int i = 0; i < all.length(); i++) {
			JSONObject w = all.getJSONObject(i);
			if (!w.getString("city_id").equals(area.getString("id"))) continue;
			JSONArray forecast = new JSONArray();
			JSONArray days = w.getJSONArray("forecast");
			LocalDate today = LocalDate.now(LOCAL_ZONE);
			for (int d = 0; d < days.length(); d++) {
				JSONObject day = days.getJSONObject(d);
				forecast.put(o("date", today.plusDays(d).toString(), "weather_code", day.getInt("code"),
						"max_temp_c", day.getInt("max_c"), "max_temp_f", fahrenheit(day.getInt("max_c")),
						"min_temp_c", day.getInt("min_c"), "min_temp_f", fahrenheit(day.getInt("min_c"))));
			}
			return o("result", o("current_conditions", o("temp_c", w.getInt("temp_c"), "temp_f", fahrenheit(w.getInt("temp_c")),
					"weather_code", w.getInt("weather_code"), "weather_description", w.getString("weather_description")),
					"forecast", forecast, "travel_unit", area.getString("name")));
		}
		throw new HttpError(404, "no_weather_here");
	}

	// ------------------------------------------------------------------------------------------
	// Trips

	private JSONObject trip(String id) {
		JSONObject t = trips.get(id);
		if (t == null) throw new HttpError(404, "trip_not_found");
		return t;
	}

	List<JSONObject> tripsOf(String userId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject t : trips.values()) {
			if (t.optString("owner_id").equals(userId) || strings(t.optJSONArray("editor_ids")).contains(userId)) out.add(t);
		}
		return out;
	}

	private void checkMember(JSONObject t, JSONObject u) {
		if (!t.optString("owner_id").equals(u.optString("id")) && !strings(t.optJSONArray("editor_ids")).contains(u.optString("id"))) {
			throw new HttpError(403, "not_a_trip_member");
		}
	}

	private static String isoDate(String d) {
		LocalDate ld = date(d);
		return ld == null ? "" : ld + "T00:00:00Z";
	}

	JSONObject tripJson(JSONObject t, boolean withPlaces) throws JSONException {
		JSONObject dest = places.get(t.optString("place_id"));
		JSONArray ps = t.getJSONArray("places");
		JSONObject owner = users.get(t.getString("owner_id"));
		JSONArray editors = new JSONArray();
		for (String e : strings(t.optJSONArray("editor_ids"))) if (users.containsKey(e)) editors.put(publicUser(users.get(e), null));
		String thumb = url("/img/trip.png");
		if (ps.length() > 0 && places.containsKey(ps.getJSONObject(0).getString("place_id"))) {
			List<String> photos = photos(places.get(ps.getJSONObject(0).getString("place_id")));
			if (!photos.isEmpty()) thumb = photos.get(0);
		} else if (dest != null && !photos(dest).isEmpty()) {
			thumb = photos(dest).get(0);
		}
		JSONObject j = o("id", t.getString("id"), "name", t.getString("name"), "start_date", isoDate(t.optString("start_date")),
				"end_date", isoDate(t.optString("end_date")), "updated_at", t.optString("updated_at"), "places_count", ps.length(),
				"owner", publicUser(owner, null), "editors", editors, "media", o("thumb", thumb));
		if (dest != null) {
			j.put("place", o("id", dest.getString("id"), "type", dest.getString("type"), "name", dest.getString("name"),
					"lat", dest.getDouble("lat"), "lng", dest.getDouble("lng")));
		}
		if (withPlaces) {
			JSONArray out = new JSONArray();
			Set<String> members = new HashSet<String>(strings(t.optJSONArray("editor_ids")));
			members.add(t.getString("owner_id"));
			for (int i = 0; i < ps.length(); i++) {
				JSONObject tp = ps.getJSONObject(i);
				JSONObject p = places.get(tp.getString("place_id"));
				if (p == null) continue;
				List<String> photos = photos(p);
				JSONArray recs = new JSONArray();
				for (JSONObject rv : reviewsOf(p.getString("id"), null)) {
					if (!members.contains(rv.getString("user_id"))) continue;
					JSONObject a = users.get(rv.getString("user_id"));
					recs.put(o("user_id", a.getString("id"), "user_name", name(a), "user_thumb", userPicture(a, "thumb"),
							"text", rv.optString("description", ""), "rating", rv.optDouble("rating", 0)));
				}
				JSONObject adder = users.get(tp.optString("added_by"));
				out.put(o("id", p.getString("id"), "type", p.getString("type"), "name", p.getString("name"), "display_type", p.getString("type"),
						"lat", p.getDouble("lat"), "lng", p.getDouble("lng"), "thumb", photos.isEmpty() ? null : photos.get(0),
						"media", o("thumb", photos.isEmpty() ? null : photos.get(0)), "address", o("address", p.optString("address", ""),
								"lat", p.getDouble("lat"), "lng", p.getDouble("lng")),
						"added_by", adder == null ? null : publicUser(adder, null), "recommendations", recs));
			}
			j.put("places", out);
		}
		return j;
	}

	/** The user's trips as {trip} entries: near lat/lng first when given, else newest first. */
	private JSONArray tripList(JSONObject u, Double lat, Double lng) throws JSONException {
		List<JSONObject> list = tripsOf(u.getString("id"));
		if (lat != null && lng != null) {
			List<JSONObject> near = new ArrayList<JSONObject>();
			for (JSONObject t : list) {
				JSONObject dest = places.get(t.optString("place_id"));
				if (dest != null && miles(lat, lng, dest.optDouble("lat"), dest.optDouble("lng")) < 60) near.add(t);
			}
			near.sort(Comparator.comparingDouble(t -> miles(lat, lng, places.get(t.optString("place_id")).optDouble("lat"),
					places.get(t.optString("place_id")).optDouble("lng"))));
			list = near;
		} else {
			list.sort(Comparator.comparing((JSONObject t) -> t.optString("updated_at")).reversed());
		}
		JSONArray a = new JSONArray();
		for (JSONObject t : list) a.put(o("trip", tripJson(t, false)));
		return a;
	}

	private Object saveTrip(Req r, JSONObject t) throws Exception {
		JSONObject u = me(r);
		Set<String> oldEditors = new HashSet<String>();
		if (t == null) {
			if (r.p("name") == null) throw new HttpError(400, "name_required");
			t = o("id", newId(), "owner_id", u.getString("id"), "places", new JSONArray(), "editor_ids", new JSONArray());
			trips.put(t.getString("id"), t);
		} else {
			checkMember(t, u);
			oldEditors.addAll(strings(t.optJSONArray("editor_ids")));
		}
		if (r.p("name") != null) t.put("name", r.p("name"));
		if (r.params.containsKey("start_date")) t.put("start_date", r.params.get("start_date"));
		if (r.params.containsKey("end_date")) t.put("end_date", r.params.get("end_date"));
		if (r.p("place_id") != null) t.put("place_id", place(r.p("place_id")).getString("id"));
		if (r.params.containsKey("editor_ids")) {
			JSONArray eds = new JSONArray();
			for (String e : csv(r.params.get("editor_ids"))) {
				if (users.containsKey(e) && !e.equals(t.getString("owner_id"))) {
					eds.put(e);
					if (!oldEditors.contains(e)) {
						notify(e, u, "Trip", t.getString("id"), t.getString("id"), null,
								"@{" + name(u) + "} added you to the trip " + t.getString("name"), userPicture(u, "medium"));
					}
				}
			}
			t.put("editor_ids", eds);
		}
		t.put("updated_at", iso(Instant.now()));
		return o("result", o("id", t.getString("id"), "trip", tripJson(t, true)));
	}

	private Object addTripPlace(Req r) throws Exception {
		JSONObject u = me(r);
		JSONObject t = trip(r.g(1));
		checkMember(t, u);
		JSONObject p = place(r.p("place_id"));
		JSONArray ps = t.getJSONArray("places");
		for (int i = 0; i < ps.length(); i++) {
			if (ps.getJSONObject(i).getString("place_id").equals(p.getString("id"))) throw new HttpError(500, "already_in_trip");
		}
		ps.put(o("place_id", p.getString("id"), "added_by", u.getString("id")));
		t.put("updated_at", iso(Instant.now()));
		Set<String> members = new HashSet<String>(strings(t.optJSONArray("editor_ids")));
		members.add(t.getString("owner_id"));
		for (String m : members) {
			notify(m, u, "TripPlace", p.getString("id"), t.getString("id"), p,
					"@{" + name(u) + "} added " + p.getString("name") + " to " + t.getString("name"), userPicture(u, "medium"));
		}
		return o("result", o("trip_id", t.getString("id"), "place_id", p.getString("id"), "places_count", ps.length()));
	}

	// ------------------------------------------------------------------------------------------
	// Google Places stand-in

	private Object googleNearby(Req r) throws Exception {
		// A request without a location is searched around 0,0 here, whereas the Google Places
		// nearby search rejects a request that lacks location with INVALID_REQUEST.
		String[] loc = (r.p("location") == null ? "0,0" : r.p("location")).split(",");
		double lat = Double.parseDouble(loc[0]), lng = Double.parseDouble(loc[1]);
		// A missing radius counts as one mile here; Google requires a radius unless
		// rankby=distance is given, and caps it at 50000 metres, a cap this code does not apply.
		double radiusMiles = (r.d("radius") == null ? 1609.34 : r.d("radius")) / 1609.34;
		String name = r.p("name") == null ? "" : r.p("name").toLowerCase(Locale.US);
		JSONArray a = new JSONArray();
		for (JSONObject p : places.values()) {
			if (isArea(p) || miles(lat, lng, p.getDouble("lat"), p.getDouble("lng")) > radiusMiles) continue;
			if (!p.getString("name").toLowerCase(Locale.US).contains(name)) continue;
			a.put(googlePlace(p));
		}
		// Every match comes back in one reply with no next_page_token, while Google returns at
		// most 20 results a page and pages the rest.
		return o("status", a.length() > 0 ? "OK" : "ZERO_RESULTS", "results", a);
	}

	private JSONObject googlePlace(JSONObject p) throws JSONException {
		// types holds the record's own type in lower case, such as hotel or attraction, which are
		// not Google place types (Google uses lodging, tourist_attraction and the like); reference
		// and place_id are both ref- plus the local id, so googleDetails can map them back.
		return o("name", p.getString("name"), "vicinity", p.optString("address", ""), "reference", "ref-" + p.getString("id"),
				"place_id", "ref-" + p.getString("id"), "types", new JSONArray().put(p.getString("type").toLowerCase(Locale.US)),
				"geometry", o("location", o("lat", p.getDouble("lat"), "lng", p.getDouble("lng"))));
	}

	private Object googleDetails(Req r) throws Exception {
		String ref = r.p("reference") != null ? r.p("reference") : r.p("placeid");
		JSONObject p = ref != null && ref.startsWith("ref-") ? places.get(ref.substring(4)) : null;
		// Any reference or placeid that is absent or lacks the ref- prefix gives NOT_FOUND here,
		// whereas Google answers a request with no place id with INVALID_REQUEST.
		if (p == null) return o("status", "NOT_FOUND");
		JSONObject j = googlePlace(p);
		j.put("formatted_address", p.optString("address", ""));
		j.put("formatted_phone_number", p.optString("phone", ""));
		j.put("website", p.optString("website", ""));
		return o("status", "OK", "result", j);
	}

	// ------------------------------------------------------------------------------------------
	// Images

	private Object image(Req r) throws Exception {
		byte[] up = uploads.get(r.path);
		if (up != null) {
			return new Raw("image/jpeg", up);
		}
		byte[] png = mPngCache.get(r.path);
		if (png == null) {
			// One solid colour per name, so different pictures can be told apart.
			float hue = (r.path.hashCode() & 0xffff) / 65536f;
			BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB(hue, 0.45f, 0.85f);
			for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			mPngCache.put(r.path, png);
		}
		return new Raw("image/png", png);
	}

	// ------------------------------------------------------------------------------------------
	// Helpers

	static String iso(Instant t) {
		return DateTimeFormatter.ISO_INSTANT.format(t.truncatedTo(ChronoUnit.SECONDS));
	}

	static <T> List<T> page(List<T> list, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		if (from >= list.size() || size <= 0) return new ArrayList<T>();
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + size)));
	}

	static List<String> strings(JSONArray a) {
		List<String> out = new ArrayList<String>();
		if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
		return out;
	}

	/** A JSONObject from key/value pairs; null values are left out. */
	static JSONObject o(Object... kv) throws JSONException {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) j.put((String) kv[i], kv[i + 1]);
		}
		return j;
	}
}
