/*
 * Shows one guide's header and entry list from the launching intent's extras, which GuidesAdapter
 * supplies. onCreate reads the extras, builds a PassportGuideEndlessAdapter, and marks the
 * activity as owned when the guide's user id matches the signed-in user's "id". The fragment is
 * retained, so onCreate runs once while onCreateView rebinds fresh views and calls displayContent
 * on each recreation.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import org.holoeverywhere.widget.ListView;

public class GuideFragment extends Fragment {

	public static final String FRAGMENT_TAG = "GUIDE_FRAGMENT";

	private GuideActivity mActivity = null;
	private AQuery mAQ = null;
	private PassportGuideEndlessAdapter mAdapter = null;

	private String mThumbUrl = null;
	private String mTitle = null;
	private String mUserName = null;
	private String mExpertiseName = null;

	private double mSpotsCount = 0;
	private double mReviewsCount = 0;

	private ListView lvGuide = null;
	private TextView tvTitle = null;
	private TextView tvReviewCount = null;
	private TextView tvSpotsCount = null;
	private TextView tvUserName = null;

	private ImageView ivCoverPhoto = null;
	private ImageButton ibExpertise = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the host is a GuideActivity.
		mActivity = (GuideActivity) getActivity();
		mAQ = new AQuery(getActivity());
		Bundle extras = mActivity.getIntent().getExtras();
		GogoDroidApplication app = (GogoDroidApplication) mActivity
				.getApplicationContext();
		
		String userId = null;
		if (extras != null) {

			String guideId;
			String guideType;
			// When extras exist, "guideType" must be present, or the equals call below throws.
			// Only "Guide" passes true to the adapter, and any other type, such as "Passport",
			// passes false.
			guideType = extras.getString("guideType");
			guideId = extras.getString("guideId");
			mTitle = extras.getString("guideName");

			// Bundle.getDouble yields 0.0 for a missing key, so absent counts read as zero.
			mSpotsCount = extras.getDouble("guideSpots");
			mReviewsCount = extras.getDouble("guideReviews");
			mUserName = extras.getString("guideUserName");
			mThumbUrl = extras.getString("guideImageUrl");
			
			mExpertiseName = extras.getString("guideExpertise");
			userId = extras.getString("guideUserId");

			// Without extras the adapter stays null, and the list later gets no adapter.
			mAdapter = new PassportGuideEndlessAdapter(getActivity(), mAQ,
					guideId, userId, guideType.equals("Guide"));
		}
		if (userId != null) {
			if (app != null) {
				mActivity.setOwnByMe(userId.equals(GogoUtils.getJSONString(app.userInfo,"id")));	
			}
			
		}

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.guide, container, false);
		// Taken again because a retained fragment outlives its activity across recreation, while
		// onCreate is not rerun to refresh mActivity.
		mActivity = (GuideActivity) getActivity();
		lvGuide = (ListView) rootView.findViewById(R.id.guide_listview);
		tvTitle = (TextView) rootView.findViewById(R.id.guide_name);
		tvReviewCount = (TextView) rootView.findViewById(R.id.guide_reviews_count);
		tvSpotsCount = (TextView) rootView.findViewById(R.id.guide_spots_count);
		tvUserName = (TextView) rootView.findViewById(R.id.guide_username);

		ivCoverPhoto = (ImageView) rootView.findViewById(R.id.guide_cover_photo);
		ibExpertise = (ImageButton) rootView.findViewById(R.id.guide_expertise_icon);

		displayContent();
		return rootView;
	}

	private void displayContent() {
		// Builds the action-bar title from the user name, its locale-aware possessive form and the
		// guide title.
		String guideTitle = getResources().getString(
				R.string.user_guide,
				mUserName,
				StringUtils.possessive(mUserName,
						getResources().getString(R.string.locale)), mTitle);
		mActivity.getSupportActionBar().setTitle(guideTitle);

		// Loads the cover with the memory cache off and the file cache on, showing empty_photo
		// when no image can be loaded and fading in only on network loads.
		mAQ.id(ivCoverPhoto).image(mThumbUrl, false, true, 0,
				R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);

		tvTitle.setText(mTitle);
		tvUserName.setText(getString(R.string.by_username, mUserName));
		// The count is truncated to int both to pick the plural form and to fill the format; 3.0
		// selects the plural form for 3 and prints 3. Html.fromHtml lets the plural strings carry
		// markup.
		tvReviewCount.setText(Html.fromHtml(String.format(getResources().getQuantityText(R.plurals.reviews, (int)mReviewsCount).toString(), (int)mReviewsCount)));
		tvSpotsCount.setText(Html.fromHtml(String.format(getResources().getQuantityText(R.plurals.spots_count, (int)mSpotsCount).toString(), (int)mSpotsCount)));
		
		Expertise expertise = (mExpertiseName != null) ? new Expertise(mExpertiseName) : null;
		// A level that Expertise doesn't know (maven and above) has no badge to show.
		if (expertise != null && expertise.getIndex() >= 0) {
			// Uses the large badge drawable for the header.
			ibExpertise.setImageDrawable(getResources().getDrawable(expertise.getDrawableLargeRes()));
		}
		
		// Sets the list adapter, which is null when the activity had no extras.
		lvGuide.setAdapter(mAdapter);
	}

}
