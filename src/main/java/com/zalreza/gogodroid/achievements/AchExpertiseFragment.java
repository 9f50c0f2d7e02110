/*
 * Shows one user's expertise badge, title, description and points. The view is inflated empty and
 * returned at once, while a user-details request runs in the background. The reply's "result"
 * object fills the four views only if the status is 200, the fragment is still attached and the
 * "expertise_level" is one that Expertise recognizes. Otherwise the layout stays as inflated.
 */
package com.zalreza.gogodroid.achievements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.Expertise;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.ZalrezaAPI;
import com.zalreza.utilities.app.GogoTabFragment;

import org.json.JSONObject;

/**
 * The user's expertise level: badge, title, description and points.
 */
public class AchExpertiseFragment extends GogoTabFragment {

	private static final String USER_ID = "userId";

	/**
	 * The user id travels in the argument bundle next to the tab title, so it survives fragment
	 * re-creation. onCreateView reads it back under the same key.
	 */
	public static AchExpertiseFragment newInstance(String title, String userId) {
		AchExpertiseFragment frag = new AchExpertiseFragment();
		Bundle args = createBundleWithTitle(title);
		args.putString(USER_ID, userId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.ach_expertise, container, false);
		// The view is captured as final so the callback can fill it after onCreateView has already
		// returned.
		ZalrezaAPI.getInstance().getUserDetails(new AQuery(getActivity()), getArguments().getString(USER_ID),
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						// The reply can arrive after the fragment is detached. getActivity() is
						// then null, and getString below would fail, so the callback stops.
						if (status.getCode() != 200 || getActivity() == null) return;
						JSONObject user = GogoUtils.getJSONObject(json, "result");
						String level = GogoUtils.getJSONString(user, "expertise_level");
						if (level == null) return;
						Expertise expertise = new Expertise(level);
						// An unrecognized level yields a negative index with no resources to show.
						if (expertise.getIndex() < 0) return;
						((ImageView) view.findViewById(R.id.ach_expertise_icon)).setImageResource(expertise.getDrawableLargeRes());
						((TextView) view.findViewById(R.id.ach_expertise_title)).setText(expertise.getTitleRes());
						((TextView) view.findViewById(R.id.ach_expertise_description)).setText(expertise.getDescriptionRes());
						((TextView) view.findViewById(R.id.ach_expertise_points)).setText(
								getString(R.string.leaderboard_points, GogoUtils.getJSONInt(user, "relevance_score")));
					}
				});
		return view;
	}
}
