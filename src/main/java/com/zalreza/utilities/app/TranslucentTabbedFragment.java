/*
 * Base for tabbed fragments about a user and a region, drawn over a blurred background. newIntent
 * opens one as a full screen through SimpleFragmentActivity, and createFragmentBundle prepares one
 * for embedding. parseInitialArgs reads the four strings after the base arguments. The bitmap and
 * cityguide flag are taken from the application before the base onCreate and used in onCreateView.
 * updateTabs and recreateTabs keep the no-tabs frame in step with whether an adapter exists.
 */
package com.zalreza.utilities.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.CompatibilityHelper;
import com.zalreza.utilities.GogoImageUtils;

/**
 * Tabs about a user and a region shown over the blurred picture that the opening screen left on
 * the application (mBlurredBitmap / mCityguideImage). mNoTabsFrame is shown, empty, for
 * subclasses to fill when there are no tabs.
 */
public abstract class TranslucentTabbedFragment extends GogoTabbedFragment {
	private static final String ARG_USER_ID = "user_id";
	private static final String ARG_USER_NAME = "user_name";
	private static final String ARG_REGION_ID = "region_id";
	private static final String ARG_REGION_NAME = "region_name";

	protected String mUserId;
	protected String mUserName;
	protected String mRegionId;
	protected String mRegionName;
	protected ViewGroup mNoTabsFrame;
	protected Bitmap mBlurredBitmap;
	protected boolean mCityguideImage;

	/**
	 * An intent for a screen showing the given fragment class, with title and theme.
	 */
	public static Intent newIntent(Class<? extends Fragment> fragmentClass, Context context, int titleRes, int styleRes,
			int tab, String userId, String userName, String regionId, String regionName) {
		// The title is resolved to text here, so the hosting activity receives a plain string.
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, fragmentClass)
				.setTitle(context.getString(titleRes))
				.setTheme(styleRes)
				.create();
		// The bundle's keys join the intent's extras, which SimpleFragmentActivity later hands
		// back to the fragment as its arguments.
		intent.putExtras(createFragmentBundle(tab, userId, userName, regionId, regionName));
		// Replaces the true that createFragmentBundle wrote, since here the fragment fills its own
		// screen.
		intent.putExtra(ARG_EMBEDDED, false);
		return intent;
	}

	/**
	 * Arguments for a fragment embedded in another screen.
	 */
	public static Bundle createFragmentBundle(int tab, String userId, String userName, String regionId, String regionName) {
		// Starts from the base bundle that holds the initial tab index.
		Bundle args = createFragmentBundle(tab);
		args.putString(ARG_USER_ID, userId);
		args.putString(ARG_USER_NAME, userName);
		args.putString(ARG_REGION_ID, regionId);
		args.putString(ARG_REGION_NAME, regionName);
		args.putBoolean(ARG_EMBEDDED, true);
		return args;
	}

	@Override
	protected void parseInitialArgs() {
		super.parseInitialArgs();
		Bundle args = getArguments();
		// Missing keys give null, so a fragment built only with the base bundle has no user or
		// region.
		mUserId = args.getString(ARG_USER_ID);
		mUserName = args.getString(ARG_USER_NAME);
		mRegionId = args.getString(ARG_REGION_ID);
		mRegionName = args.getString(ARG_REGION_NAME);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The picture is taken before the subclass's onCreate runs, which may hand it on.
		GogoDroidApplication app = GogoDroidApplication.getApp();
		// A bitmap already on the field is kept, and then the flag is kept too. Otherwise both
		// come from the application.
		if (mBlurredBitmap == null) {
			mBlurredBitmap = app.mBlurredBitmap;
			mCityguideImage = app.mCityguideImage;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.translucent_tabbed_fragment, container, false);
		mNoTabsFrame = (ViewGroup) rootView.findViewById(R.id.tabbed_no_tabs_frame);

		ImageView ivBackground = (ImageView) rootView.findViewById(R.id.tabbed_background_image);
		// The cityguide flag outranks any handed-over bitmap. The bundled cover is blurred afresh,
		// replaces the field, and goes on as the view's background rather than its image.
		if (mCityguideImage) {
			Bitmap cover = BitmapFactory.decodeResource(getResources(), R.drawable.welcome_cover);
			mBlurredBitmap = GogoImageUtils.fastBlur(getActivity(), cover);
			CompatibilityHelper.setBackgroundForView(ivBackground, new BitmapDrawable(getResources(), mBlurredBitmap));
		} else if (mBlurredBitmap != null) {
			// With no flag and no bitmap, the view stays as the layout defines it.
			ivBackground.setImageBitmap(mBlurredBitmap);
		}
		return rootView;
	}

	@Override
	protected void recreateTabs() {
		// Clears what subclasses put in the frame before rebuilding, since updateTabs may show the
		// frame again.
		mNoTabsFrame.removeAllViews();
		super.recreateTabs();
	}

	@Override
	protected void updateTabs() {
		super.updateTabs();
		// Runs after the base has chosen the adapter. A null adapter has hidden the pager, so the
		// frame shows in its place.
		mNoTabsFrame.setVisibility(mTabbedAdapter == null ? View.VISIBLE : View.GONE);
	}
}
