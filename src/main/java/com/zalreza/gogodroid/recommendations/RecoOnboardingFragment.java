/*
 * Shows the recommendations onboarding screen over a blurred background and, when the user taps
 * Okay, opens the full recommendation list and closes itself. The background comes from fields on
 * the application object: onCreate takes over the bitmap left there and reads a city-guide flag.
 * If the flag is set, the fragment blurs a bundled cover image instead. The click handler writes
 * the bitmap and flag back to the application before starting the next screen, so the handoff runs
 * in both directions.
 */
package com.zalreza.gogodroid.recommendations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.CompatibilityHelper;
import com.zalreza.utilities.GogoImageUtils;
import com.zalreza.utilities.app.SimpleFragmentActivity;

/**
 * Fragment to show user the onboarding screen for
 * recommendations.
 * Hosted by SimpleFragmentActivity.
 */
public class RecoOnboardingFragment extends Fragment {

    public static final String FRAGMENT_TAG = "RECO_ONBOARDING";
    public static final String TAG = "RecoOnboardingFragment";

    // resources to use to set bg image
    private Drawable mBlurredImage = null;
    private Bitmap mBlurredBitmap = null;
    private boolean mCityguideImage = false;
    // views
    private ImageView ivBackground = null;
    private Button btnOkay = null;


    /**
     * Packs the recommendation data as extras under the same keys that the Okay handler later
     * reads from getArguments().
     */
    public static Intent newIntent(Context context, String recos,
                                   int startPosition, String regionId,
                                   String travelUnit, String regionName) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context,
                RecoOnboardingFragment.class)
                .setTheme(R.style.Recos).create();
        intent.putExtra("recos", recos);
        intent.putExtra("start_position", startPosition);
        intent.putExtra("region_id", regionId);
        intent.putExtra("travel_unit", travelUnit);
        intent.putExtra("region_name", regionName);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so that onCreate runs once: the application field read below is cleared then,
        // and a rotation keeps the bitmap that this fragment took over.
        setRetainInstance(true);

        GogoDroidApplication app = GogoDroidApplication.getApp();
        // The application field is read and then set to null, so the bitmap is handed over once;
        // onClick may put it back before leaving.
        mBlurredBitmap = app.mBlurredBitmap;
        app.mBlurredBitmap = null;
        // Unlike the bitmap, the flag is only read here and left set on the application.
        mCityguideImage = app.mCityguideImage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.reco_onboarding, container, false);
        // hide the title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        ivBackground = (ImageView) rootView.findViewById(R.id.reco_onboarding_background_image);
        btnOkay = (Button) rootView.findViewById(R.id.recos_onboarding_okay);

        // When the flag is set, the handed-over bitmap is ignored. Otherwise a non-null bitmap is
        // shown as the image content, and with no bitmap the view is left as inflated.
        if(mCityguideImage) {
            Bitmap bmTemp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.welcome_cover);
            // This overwrites the bitmap field with a freshly blurred copy of the cover, which is
            // then applied as the view's background rather than its image.
            mBlurredBitmap = GogoImageUtils.fastBlur(getActivity(), bmTemp);
            mBlurredImage = new BitmapDrawable(getResources(), mBlurredBitmap);
            CompatibilityHelper.setBackgroundForView(ivBackground, mBlurredImage);
        } else if(mBlurredBitmap != null) {
            ivBackground.setImageBitmap(mBlurredBitmap);
        }

        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();

                Bundle args = getArguments();
                String strRecos = args.getString("recos");
                // Falls back to item 0 when no start position was supplied.
                int itemNumber = args.getInt("start_position", 0);
                String strTravelUnit = args.getString("travel_unit");
                String strRegionId = args.getString("region_id");
                String strRegionName = args.getString("region_name");

                Intent intent = RecoFullListActivity.newIntent(getActivity(),
                        strRecos, itemNumber, strRegionId, strTravelUnit, strRegionName);
                GogoDroidApplication app = GogoDroidApplication.getApp();
                // This mirrors what onCreate reads: in city-guide mode only the flag is passed on,
                // otherwise the handed-over bitmap is returned to the application with the flag
                // cleared.
                if (mCityguideImage) {
                    app.mBlurredBitmap = null;
                    app.mCityguideImage = true;
                } else {
                    app.mBlurredBitmap = mBlurredBitmap;
                    app.mCityguideImage = false;
                }
                // The activity is finished after starting the list, so Back from the list does not
                // return to onboarding.
                activity.startActivity(intent);
                activity.finish();
            }
        });

        return rootView;
    }
}
