/*
 * Pages recommendations from a JSON array through a ViewPager: up to four tiles, plus a final page
 * with a button to see them all. setJSON and setContext must be called before the pager queries
 * the adapter, and the constructor reads the user's tribes from the application. Tapping a tile
 * logs an analytics event and opens the recommendation list at that position, while the last
 * page's button opens it at position 0. launchRecoCarousel stores the fragment's background bitmap
 * on the application object and shows onboarding the first time unless told to skip it.
 */
package com.zalreza.gogodroid.splashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.recommendations.RecoFullListActivity;
import com.zalreza.gogodroid.recommendations.RecoOnboardingFragment;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashboardRecosAdapter extends PagerAdapter {

    private static final int MAX_RECO_TILES = 4;

    private AQuery                      mAq;
    /**
     * Replaced in the constructor by the application's tribe list, which may be null, hence the
     * null checks wherever it is read.
     */
    private List<String>                userTribeList = new ArrayList<>();
    private Context                     mContext;
    private SplashboardFragment         mSplashboardFrag;
    private JSONArray                   mRecos;

    public SplashboardRecosAdapter() {

        GogoDroidApplication app = GogoDroidApplication.getApp();
        userTribeList = app.getUserTribes();

    }

    /**
     * Must be set before getCount runs, because getCount reads its length.
     */
    public void setJSON(JSONArray recos) {
        mRecos = recos;
    }

    /**
     * The AQuery used to load tile images is created here, so this must run before any tile is
     * instantiated.
     */
    public void setContext(Context context) {
        mContext = context;
        mAq = new AQuery(mContext);
    }

    public void setSplashboardFragment(SplashboardFragment splashboardFragment) {
        this.mSplashboardFrag = splashboardFragment;
    }

    @Override
    public int getCount() {

        // The extra page is the check-all page. Example: 6 recommendations give 4 + 1 = 5 pages, 2
        // give 3, and an empty array gives 1 page holding only the check-all button.
        int iNumRecos = mRecos.length();
        int iCount;
        if (iNumRecos > MAX_RECO_TILES) {
            iCount = MAX_RECO_TILES + 1;
        } else {
            iCount = iNumRecos + 1;
        }
        return iCount;

    }

    public Object instantiateItem(ViewGroup collection, int position) {

        View viewReco;

        // Only the final position gets the check-all page; every earlier position maps to the
        // recommendation with the same index.
        if (position < (getCount() - 1)) {
            viewReco = getRecoView(collection, position);
        } else {
            viewReco = getRecoViewLast(collection);
        }

        // destroyItem removes this same view object, and isViewFromObject matches a page by
        // identity with it.
        collection.addView(viewReco, 0);

        return viewReco;

    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        View view = (View) o;
        collection.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Builds a tile from the recommendation at this position. If that entry is missing, the title,
     * image and tribes stay empty.
     */
    private View getRecoView(ViewGroup collection, int position) {

        String strRecoTitle = "";
        String strRecoPlaceName = "";
        String strRecoImage = "";
        List<String> recoTribeList = new ArrayList<>();

        JSONObject jsonReco = GogoUtils.getJSONObject(mRecos, position);
        if (jsonReco != null) {

            strRecoTitle = GogoUtils.getJSONString(jsonReco, "editorial_title");
            strRecoPlaceName = GogoUtils.getJSONString(jsonReco, "name");
            strRecoImage = GogoUtils.getJSONString(jsonReco, "thumb");

            JSONArray jsonRecoTribes = GogoUtils.getJSONArray(jsonReco, "tribes");
            int iNumRecoTribes = jsonRecoTribes.length();
            int iNumMembers = 0;
            // The user's own tribes go to the front of the list
            for (int i=0; i<iNumRecoTribes; i++) {
                String strTribeName = GogoUtils.getJSONString(jsonRecoTribes, i);
                if (userTribeList != null && userTribeList.contains(strTribeName)) {
                    // Inserting at the running count keeps the user's tribes at the front in their
                    // original order. Example: tribes [A, B, C] with the user in A and C: A is
                    // inserted at 0, B is appended, C is inserted at 1, giving [A, C, B].
                    recoTribeList.add(iNumMembers, strTribeName);
                    iNumMembers++;
                } else {
                    recoTribeList.add(strTribeName);
                }
            }

        }

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewReco = inflater.inflate(R.layout.splashboard_recos, collection, false);

        LinearLayout llRecoInfoWrapper = (LinearLayout) viewReco.findViewById(R.id.splashboard_recos_info_wrapper);
        TextView tvRecoTitle = (TextView) viewReco.findViewById(R.id.splashboard_recos_title);
        ImageView ivRecoImage = (ImageView) viewReco.findViewById(R.id.splashboard_recos_image);
        TextView tvTribe1 = (TextView) viewReco.findViewById(R.id.splashboard_recos_tribe1);
        TextView tvTribe2 = (TextView) viewReco.findViewById(R.id.splashboard_recos_tribe2);

        // Falls back to the place name when the editorial title is null or blank.
        if (StringUtils.isNullOrBlank(strRecoTitle)) {
            tvRecoTitle.setText(strRecoPlaceName);
        } else {
            tvRecoTitle.setText(strRecoTitle);
        }
        // Memory and file caching are on, the placeholder comes from a theme attribute, and the
        // image fades in when it is fetched over the network.
        mAq.id(ivRecoImage).image(strRecoImage, true, true, 0, GogoUIUtils.getAttrId(R.attr.placeholder, mContext), null, AQuery.FADE_IN_NETWORK);

        // Only the first two tribes are shown, so both badges start hidden and are revealed only
        // when filled.
        tvTribe1.setVisibility(View.GONE);
        tvTribe2.setVisibility(View.GONE);

        int iNumRecoTribes = recoTribeList.size();

        if (iNumRecoTribes >= 1) {
            String strTribeName = recoTribeList.get(0);
            tvTribe1.setVisibility(View.VISIBLE);
            tvTribe1.setText(strTribeName);
            // A tribe the user belongs to gets a pink background and any other gets a white
            // border; the text is white either way.
            if (userTribeList != null && userTribeList.contains(strTribeName)) {
                tvTribe1.setTextColor(Color.WHITE);
                tvTribe1.setBackgroundResource(R.drawable.button_pink);
            } else {
                tvTribe1.setTextColor(Color.WHITE);
                tvTribe1.setBackgroundResource(R.drawable.bordered_button_white);
            }
        }

        if (iNumRecoTribes >= 2) {
            String strTribeName = recoTribeList.get(1);
            tvTribe2.setVisibility(View.VISIBLE);
            tvTribe2.setText(strTribeName);
            if (userTribeList != null && userTribeList.contains(strTribeName)) {
                tvTribe2.setTextColor(Color.WHITE);
                tvTribe2.setBackgroundResource(R.drawable.button_pink);
            } else {
                tvTribe2.setTextColor(Color.WHITE);
                tvTribe2.setBackgroundResource(R.drawable.bordered_button_white);
            }
        }

        int iTranslucentWhite = mContext.getResources().getColor(R.color.translucent_white);
        llRecoInfoWrapper.setBackgroundColor(iTranslucentWhite);

        // The position is stored as an Integer tag so the shared click listener can find which
        // recommendation was tapped.
        viewReco.setTag(position);
        viewReco.setOnClickListener(recoClickListener);

        return viewReco;

    }

    /**
     * One listener is shared by all tiles, and it reads the tapped position back from the view's
     * tag.
     */
    private View.OnClickListener recoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Integer position = (Integer) v.getTag();

            // Get reco ID and type for mixpanel event
            JSONObject jsonReco = GogoUtils.getJSONObject(mRecos, position);
            String strRecoId = GogoUtils.getJSONString(jsonReco, "id");
            String strRecoType = GogoUtils.getJSONString(jsonReco, "type");

            String strTravelUnit = null;
            if (mSplashboardFrag != null) {
                // Without a fragment the region stays null and is still put into the event.
                strTravelUnit = mSplashboardFrag.getTravelUnit();
            }

            // Mixpanel
            JSONObject jsonProperties = new JSONObject();
            GogoUtils.putJSONString(jsonProperties, "Action", "tapped");
            GogoUtils.putJSONString(jsonProperties, "Type", strRecoType);
            GogoUtils.putJSONString(jsonProperties, "From", "splashboard");
            GogoUtils.putJSONString(jsonProperties, "Item ID", strRecoId);
            GogoUtils.putJSONString(jsonProperties, "Region", strTravelUnit);
            MixPanelHelper.sendMixpanelEvent("Mobile weekly recommendations", jsonProperties);

            // Passing false lets onboarding appear if recommendations were never viewed.
            launchRecoCarousel(position, false);

        }

    };

    /**
     * The check-all page carries no recommendation data; only its button is wired.
     */
    private View getRecoViewLast(ViewGroup collection) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewReco = inflater.inflate(R.layout.splashboard_recos_last, collection, false);

        Button btnCheckAll = (Button) viewReco.findViewById(R.id.splashboard_recos_check_all);
        btnCheckAll.setOnClickListener(recoCheckAllListener);

        return viewReco;

    }

    private View.OnClickListener recoCheckAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the list at the first item and does not skip onboarding.
            launchRecoCarousel(0, false);
        }

    };

    /**
     * Finds the index of the recommendation whose id matches, ignoring case, and falls back to 0
     * when none matches. Both paths skip onboarding.
     */
    public void launchRecoCarousel(String strSelectedRecoId) {

        int iNumRecos = mRecos.length();
        boolean bFound = false;
        for (int i=0; i<iNumRecos; i++) {
            String strRecoId = GogoUtils.getJSONString(GogoUtils.getJSONObject(mRecos, i), "id");
            if (strRecoId.equalsIgnoreCase(strSelectedRecoId)) {
                launchRecoCarousel(i, true);
                bFound = true;
                break;
            }
        }

        if (!bFound) {
            launchRecoCarousel(0, true);
        }

    }

    /**
     * Does nothing unless a fragment was set. The first launch without bNoOnboarding records the
     * preference and opens onboarding; every later launch, or any launch with bNoOnboarding, opens
     * the full list. The whole array is serialised to a string for the intent.
     */
    public void launchRecoCarousel(int itemNumber, boolean bNoOnboarding) {

        GogoDroidApplication app = GogoDroidApplication.getApp();

        boolean bRecosViewed = app.getBooleanPreference("recos_viewed");
        if (mSplashboardFrag != null) {

            // Set bitmap
            boolean bCityGuideImage = mSplashboardFrag.getCityGuideFlag();
            Bitmap bmBlurred = mSplashboardFrag.getBlurredBitmap();
            // For a city-guide image, the stored bitmap is cleared and the flag is set; otherwise
            // the fragment's blurred bitmap is stored with the flag cleared.
            if (bCityGuideImage) {
                app.mBlurredBitmap = null;
                app.mCityguideImage = true;
            } else {
                app.mBlurredBitmap = bmBlurred;
                app.mCityguideImage = false;
            }

            String strRecos = mRecos.toString();
            String strTravelUnit = mSplashboardFrag.getTravelUnit();
            String strRegionId = mSplashboardFrag.getLocationId();

            String strRegionName = mSplashboardFrag.getLocationName();

            Intent intent;
            if (bRecosViewed || bNoOnboarding) {
                intent = RecoFullListActivity.newIntent(mContext, strRecos, itemNumber, strRegionId, strTravelUnit, strRegionName);
            } else {
                // The preference is set before launching, so onboarding is chosen at most once
                // through this path.
                app.setBooleanPreference("recos_viewed", true);
                intent = RecoOnboardingFragment.newIntent(mContext, strRecos, itemNumber, strRegionId, strTravelUnit, strRegionName);
            }

            mContext.startActivity(intent);

        }

    }

}
