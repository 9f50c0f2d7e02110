/*
 * Pages through a JSON array of recommendations passed as a string extra, starting at a given
 * index. onCreate parses the array, picks the title, and takes the blurred background bitmap from
 * the application object, clearing it. RecosPagerAdapter builds each page from one reco object.
 * Tapping a page opens that place's topic screen by id and type.
 */
package com.zalreza.gogodroid.recommendations;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.utilities.GogoUtils;

/**
 * The week's recommendations of a region, one page each, opened at the reco the user tapped. A
 * page opens its place. The blurred splashboard background is handed over in the application.
 */
public class RecoFullListActivity extends AppCompatActivity {

    /**
     * Builds the base intent and adds travel_unit, which onCreate prefers over the region name for
     * the title.
     */
    public static Intent newIntent(Context context, String recos, int startPosition, String regionId,
            String travelUnit, String regionName) {
        Intent intent = newIntent(context, recos, startPosition, regionId, regionName);
        intent.putExtra("travel_unit", travelUnit);
        return intent;
    }

    public static Intent newIntent(Context context, String recos, int startPosition, String regionId,
            String regionName) {
        Intent intent = new Intent(context, RecoFullListActivity.class);
        intent.putExtra("recos", recos);
        intent.putExtra("start_position", startPosition);
        intent.putExtra("region_id", regionId);
        intent.putExtra("region_name", regionName);
        return intent;
    }

    private JSONArray mRecos;
    private AQuery mAQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reco_full_list);
        mAQ = new AQuery(this);

        Intent intent = getIntent();
        try {
            // Any parse failure, including a missing extra, leaves an empty array, so the pager
            // shows no pages.
            mRecos = new JSONArray(intent.getStringExtra("recos"));
        } catch (Exception e) {
            mRecos = new JSONArray();
        }
        String strTitle = intent.getStringExtra("travel_unit");
        // With travel_unit set the title is that unit; otherwise it is region_name, which may
        // itself be null.
        setTitle(strTitle != null ? strTitle : intent.getStringExtra("region_name"));

        GogoDroidApplication app = GogoDroidApplication.getApp();
        if (app.mBlurredBitmap != null) {
            ((ImageView) findViewById(R.id.reco_full_list_background)).setImageDrawable(
                    new BitmapDrawable(getResources(), app.mBlurredBitmap));
            // Clearing the field drops the application's reference, so a recreated activity finds
            // null and sets no background bitmap.
            app.mBlurredBitmap = null;
        }

        ViewPager pager = (ViewPager) findViewById(R.id.reco_full_list_pager);
        pager.setAdapter(new RecosPagerAdapter());
        // ViewPager clamps an index beyond the array to the last page; with no recos the pager
        // stays empty.
        pager.setCurrentItem(intent.getIntExtra("start_position", 0));
    }

    private class RecosPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mRecos.length();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.reco_full_list_page, container,
                    false);
            // reco is final so the click listener captures this page's own object.
            final JSONObject reco = GogoUtils.getJSONObject(mRecos, position);
            ((TextView) page.findViewById(R.id.reco_page_title)).setText(GogoUtils.getJSONString(reco,
                    "editorial_title"));
            ((TextView) page.findViewById(R.id.reco_page_name)).setText(GogoUtils.getJSONString(reco, "name"));
            JSONArray tribes = GogoUtils.getJSONArray(reco, "tribes");
            StringBuilder sb = new StringBuilder();
            // Joins tribe names with a middle dot, so ["a","b","c"] becomes "a · b · c"; a missing
            // tribes array gives an empty line.
            for (int i = 0; tribes != null && i < tribes.length(); i++) {
                sb.append(i > 0 ? " · " : "").append(GogoUtils.getJSONString(tribes, i));
            }
            ((TextView) page.findViewById(R.id.reco_page_tribes)).setText(sb.toString());
            // thumb is loaded with memory and file caching on, falling back to empty_photo.
            mAQ.id(page.findViewById(R.id.reco_page_image)).image(GogoUtils.getJSONString(reco, "thumb"), true, true,
                    0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the place from the reco's id and type fields.
                    startActivity(Topic2Activity.newIntent(RecoFullListActivity.this,
                            GogoUtils.getJSONString(reco, "id"), GogoUtils.getJSONString(reco, "type")));
                }
            });
            // Pages are inflated unattached and added here, and each page view is also its own key
            // for isViewFromObject.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
