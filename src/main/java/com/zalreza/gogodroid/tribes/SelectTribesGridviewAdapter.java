package com.zalreza.gogodroid.tribes;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.ZalrezaAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All tribes as a grid; a tribe is checked when the user has joined it. Built once per process
 * (kept in GogoDroidApplication.mTribesAdapter) and loads the tribes when constructed. Every
 * change of the joined set broadcasts "com.zalreza.gogodroid.tribes.update".
 */
public class SelectTribesGridviewAdapter extends BaseAdapter {

	public static final String ACTION_TRIBES_UPDATE = "com.zalreza.gogodroid.tribes.update";

	private final GogoDroidApplication mApp;
	private final List<Tribe> mTribes = new ArrayList<Tribe>();
	/** Ids of the tribes checked on screen; isMember() keeps the state saved on the server. */
	private final List<String> mJoined = new ArrayList<String>();

	public SelectTribesGridviewAdapter(GogoDroidApplication app) {
		mApp = app;
		ZalrezaAPI.getInstance().getAllTribes(new AQuery(app), new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (status.getCode() != 200) return;
				JSONArray jsonTribes = GogoUtils.getJSONArray(json, "result");
				if (jsonTribes == null) return;
				mTribes.clear();
				mJoined.clear();
				for (int i = 0; i < jsonTribes.length(); i++) {
					JSONObject jsonTribe = jsonTribes.optJSONObject(i);
					if (jsonTribe == null) continue;
					Tribe tribe = new Tribe(jsonTribe);
					mTribes.add(tribe);
					if (tribe.isMember()) mJoined.add(tribe.getId());
				}
				notifyDataSetChanged();
				mApp.sendBroadcast(new Intent(ACTION_TRIBES_UPDATE));
			}
		});
	}

	@Override
	public int getCount() {
		return mTribes.size();
	}

	@Override
	public Tribe getItem(int position) {
		return mTribes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_tribes_grid_item, parent, false);
		}
		Tribe tribe = getItem(position);
		((TextView) view.findViewById(R.id.select_tribes_grid_name)).setText(tribe.getFull_name());
		ImageView image = (ImageView) view.findViewById(R.id.select_tribes_grid_image);
		new AQuery(view).id(image).image(tribe.getIcon_url(), true, true, 0, R.drawable.default_image);
		((ImageView) view.findViewById(R.id.select_tribes_grid_check)).setImageResource(
				mJoined.contains(tribe.getId()) ? R.drawable.tribes_checked : R.drawable.tribes_unchecked);
		return view;
	}

	/**
	 * Joins or leaves the tribe at position (on screen only; saveResults sends it).
	 */
	public void toggle(int position) {
		String id = getItem(position).getId();
		if (!mJoined.remove(id)) mJoined.add(id);
		notifyDataSetChanged();
		mApp.sendBroadcast(new Intent(ACTION_TRIBES_UPDATE));
	}

	public int getMyTribesCount() {
		return mJoined.size();
	}

	/**
	 * Sends the ids whose joined state changed, comma-separated ("12,34"), then reloads the user
	 * info so the app's tribe list follows.
	 */
	public void saveResults() {
		StringBuilder changed = new StringBuilder();
		final List<Tribe> changedTribes = new ArrayList<Tribe>();
		for (Tribe tribe : mTribes) {
			boolean joined = mJoined.contains(tribe.getId());
			if (joined != tribe.isMember()) {
				if (changed.length() > 0) changed.append(",");
				changed.append(tribe.getId());
				tribe.setMember(joined);
				changedTribes.add(tribe);
			}
		}
		if (changed.length() == 0) return;
		ZalrezaAPI.getInstance().updateTribeMembership(new AQuery(mApp), changed.toString(), new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (status.getCode() != 200) {
					for (Tribe tribe : changedTribes) tribe.setMember(!tribe.isMember());
				}
				mApp.downloadUserInfo(new AjaxCallback<JSONObject>());
			}
		});
	}
}
