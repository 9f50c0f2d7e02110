/*
 * Shows a leaderboard celebration at most once a month per board. shouldCheckLeaderboard tells
 * whether the celebration for a board key is still due this month. Creating the view records the
 * current month under that key, so the check returns false for the rest of the month. The view
 * shows the rank with the region or global name, the score, and up to three names parsed from the
 * winners JSON.
 */
package com.zalreza.gogodroid.leaderboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shown once a month per leaderboard (key: "global" or the region id) when the user placed on last
 * month's board: the rank, the score and the names at the top of the board.
 */
public class LeaderboardCelebrationFragment extends Fragment {

	private static final String PREF_PREFIX = "leaderboard_celebration_";
	private static final String REGION_NAME = "region_name";
	private static final String KEY = "key";
	private static final String RANK = "rank";
	private static final String SCORE = "score";
	private static final String WINNERS = "winners";

	/**
	 * The winners argument is a JSON string holding a "leaderboard" array; it is parsed only when
	 * the view is built.
	 */
	public static Intent newIntent(Activity activity, String regionName, String key, int rank, String score, String winners) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(activity, LeaderboardCelebrationFragment.class)
				.setTitle(activity.getString(R.string.title_activity_leaderboard))
				.setTheme(R.style.Leaderboard)
				.create();
		intent.putExtra(REGION_NAME, regionName);
		intent.putExtra(KEY, key);
		intent.putExtra(RANK, rank);
		intent.putExtra(SCORE, score);
		intent.putExtra(WINNERS, winners);
		return intent;
	}

	/**
	 * True until the celebration for this leaderboard has been shown this month.
	 */
	public static boolean shouldCheckLeaderboard(String key) {
		// Also true when nothing is stored yet, since a null preference never equals the month
		// string.
		return !currentMonth().equals(prefs(GogoDroidApplication.getApp()).getString(PREF_PREFIX + key, null));
	}

	private static String currentMonth() {
		GregorianCalendar cal = new GregorianCalendar();
		// Calendar months start at 0, so March gives the year followed by "-3"; the stored value
		// stops matching as soon as the month changes.
		return cal.get(GregorianCalendar.YEAR) + "-" + (cal.get(GregorianCalendar.MONTH) + 1);
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The month is written each time the view is created, so a rebuilt view simply writes the
		// same month again.
		prefs(getActivity()).edit().putString(PREF_PREFIX + args.getString(KEY), currentMonth()).apply();

		View view = inflater.inflate(R.layout.leaderboard_celebration, container, false);
		GogoDroidApplication app = GogoDroidApplication.getApp();
		// The blurred app bitmap becomes the background only when one is held; otherwise the
		// layout's background stays.
		if (app.mBlurredBitmap != null)
			view.setBackgroundDrawable(new BitmapDrawable(getResources(), app.mBlurredBitmap));

		String regionName = args.getString(REGION_NAME);
		((TextView) view.findViewById(R.id.leaderboard_celebration_title)).setText(getString(
				R.string.leaderboard_celebration_title, args.getInt(RANK),
				regionName != null ? regionName : getString(R.string.subtitle_global)));
		((TextView) view.findViewById(R.id.leaderboard_celebration_score)).setText(
				getString(R.string.leaderboard_celebration_score, args.getString(SCORE)));

		StringBuilder names = new StringBuilder();
		try {
			JSONArray board = new JSONObject(args.getString(WINNERS)).optJSONArray("leaderboard");
			// Takes at most the first three entries, one per line. An entry without
			// leaderboard_rank is numbered by its position, e.g. the first prints "1. " followed
			// by its display name. A parse error keeps the lines gathered before it.
			for (int i = 0; board != null && i < board.length() && i < 3; i++) {
				JSONObject user = board.getJSONObject(i);
				if (names.length() > 0) names.append("\n");
				names.append(user.optInt("leaderboard_rank", i + 1)).append(". ").append(user.optString("display_name"));
			}
		} catch (Exception e) {
		}
		((TextView) view.findViewById(R.id.leaderboard_celebration_winners)).setText(names.toString());

		view.findViewById(R.id.leaderboard_celebration_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		return view;
	}
}
