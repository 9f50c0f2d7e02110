/*
 * Holds one tribe read from backend JSON, plus screen-only state (the tagged flag and an attached
 * View) that toJson never writes and that every parse resets to false and null. extractTribes
 * turns a JSON array into Tribe objects and insertTribes writes a list back under a key. Together
 * they keep ids, icons and member flags across a save and reload. areListsEqual compares two lists
 * by id, counting repeats, so order does not matter but duplicates do.
 */
package com.zalreza.gogodroid.tribes;

import android.view.View;

import com.zalreza.gogodroid.GogoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tribe (an interest group a user joins and tags reviews with). Built from the backend's tribe
 * JSON {id, short_name, full_name, icon_url, member}; toJson() gives the same keys back.
 */
public class Tribe {

	private String id;
	private String short_name;
	private String full_name;
	private String icon_url;
	private boolean member;
	/**
	 * Not part of the JSON form: a Tribe rebuilt from toJson() always starts untagged with no
	 * view.
	 */
	private boolean tagged = false;
	private View view = null;

	public Tribe(JSONObject json) {
		id = GogoUtils.getJSONString(json, "id");
		short_name = GogoUtils.getJSONString(json, "short_name");
		full_name = GogoUtils.getJSONString(json, "full_name");
		icon_url = GogoUtils.getJSONString(json, "icon_url");
		// A missing or non-boolean "member" reads as not joined.
		member = json.optBoolean("member", false);
		// Each name falls back to the other, so one missing name still fills both; when both are
		// missing, both stay null.
		if (short_name == null) short_name = full_name;
		if (full_name == null) full_name = short_name;
	}

	public Tribe(String id, String name, boolean member, String iconUrl) {
		this.id = id;
		this.short_name = name;
		this.full_name = name;
		this.member = member;
		this.icon_url = iconUrl;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// The keys are literals, so put never sees a null key; on Android a null value removes the
		// key, so a null name or icon is left out rather than stored as null.
		try {
			json.put("id", id);
			json.put("short_name", short_name);
			json.put("full_name", full_name);
			json.put("icon_url", icon_url);
			json.put("member", member);
		} catch (JSONException e) {
		}
		return json;
	}

	/**
	 * The tribes in the array under key; never null.
	 */
	public static ArrayList<Tribe> extractTribes(JSONObject json, String key) {
		ArrayList<Tribe> tribes = new ArrayList<Tribe>();
		JSONArray array = GogoUtils.getJSONArray(json, key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// optJSONObject gives null for entries that are not objects, and those are
				// skipped; for example [tribe, "x", tribe] yields two tribes.
				JSONObject jsonTribe = array.optJSONObject(i);
				if (jsonTribe != null) tribes.add(new Tribe(jsonTribe));
			}
		}
		return tribes;
	}

	/**
	 * Puts the tribes as a JSON array under key, replacing what was there.
	 */
	public static void insertTribes(JSONObject json, List<Tribe> tribes, String key) {
		JSONArray array = new JSONArray();
		for (Tribe tribe : tribes) {
			array.put(tribe.toJson());
		}
		try {
			json.put(key, array);
		} catch (JSONException e) {
		}
	}

	/**
	 * True when both lists hold the same tribe ids, in any order.
	 */
	public static boolean areListsEqual(List<Tribe> list1, List<Tribe> list2) {
		// Two null lists count as equal; one null and one non-null do not.
		if (list1 == null || list2 == null) return list1 == list2;
		if (list1.size() != list2.size()) return false;
		List<String> ids = new ArrayList<String>();
		for (Tribe tribe : list1) ids.add(tribe.getId());
		for (Tribe tribe : list2) {
			// remove takes out one matching id at a time, so repeats must match in number: [a, a]
			// against [a, b] removes a once, then fails on b and returns false.
			if (!ids.remove(tribe.getId())) return false;
		}
		return true;
	}

	public String getId() { return id; }
	public String getShortName() { return short_name; }
	public String getFullName() { return full_name; }
	/**
	 * Each pair of getters here returns the same field, so either name can be used.
	 */
	public String getFull_name() { return full_name; }
	public String getIcon() { return icon_url; }
	public String getIcon_url() { return icon_url; }
	public void setIconUrl(String iconUrl) { icon_url = iconUrl; }
	public boolean isMember() { return member; }
	public void setMember(boolean member) { this.member = member; }
	public boolean isTagged() { return tagged; }
	public void setTagged(boolean tagged) { this.tagged = tagged; }
	public void toggleTag() { tagged = !tagged; }
	public View getView() { return view; }
	public void setView(View view) { this.view = view; }
}
