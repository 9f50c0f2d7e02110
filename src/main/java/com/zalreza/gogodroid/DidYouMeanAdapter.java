/*
 * Turns the suggestion response string into list rows. The constructor parses its "results" array
 * once. getCount and getItem read from that array, and getView shows each entry's "name" and
 * "vicinity". If parsing fails, the array stays null, so the count is 0 and the list shows empty.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalreza.utilities.GogoBaseAdapter;

import org.holoeverywhere.LayoutInflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DidYouMeanAdapter extends GogoBaseAdapter {
	private Context mContext = null;
	/**
	 * Null when the response could not be parsed or has no "results"; getItem relies on being
	 * asked only for positions below getCount, which is then 0.
	 */
	private JSONArray mJSONPlaces = null;

	public DidYouMeanAdapter(Context context, String strGoogleResponse) {
		mContext = context;
		try {
			mJSONPlaces = (new JSONObject(strGoogleResponse))
					.getJSONArray("results");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView;
		// A recycled row is reused as is, so a view is inflated only when the list has none to
		// hand back.
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.didyoumean_rowlayout, parent,
					false);
		} else {
			rowView = convertView;
		}

		TextView tvPlaceName = (TextView) rowView
				.findViewById(R.id.didyoumean_place_name);
		TextView tvPlaceAddress = (TextView) rowView
				.findViewById(R.id.didyoumean_place_address);

		String strPlaceName = "";
		String strAddress = "";
		// A missing key throws after earlier reads have landed; for example, a place with a name
		// but no vicinity shows the name and an empty address.
		try {
			JSONObject jsonPlace = getItem(position);

			strPlaceName = jsonPlace.getString("name");
			strAddress = jsonPlace.getString("vicinity");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		tvPlaceName.setText(strPlaceName);
		tvPlaceAddress.setText(strAddress);

		return rowView;
	}

	@Override
	public int getCount() {
		int size = 0;
		if (mJSONPlaces != null) {
			size = mJSONPlaces.length();
		}

		return size;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject place = null;
		try {
			place = mJSONPlaces.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return place;
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids change whenever the array's order does.
		return position;
	}
}
