/*
 * Shows a swipeable gallery of media items passed in as a JSON array string in the intent extras,
 * opening at the given position. Analytics for the screen, tagged with an optional place id, are
 * sent on each resume unless the activity was recreated from saved state.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;

import com.androidquery.AQuery;
import com.zalreza.utilities.GalleryViewPager;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.MixPanelHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends GogoFragmentActivity {
    protected JSONArray medias = null;
    protected AQuery aq = null;
    private boolean bRotated = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        bRotated = false;
        if (savedInstanceState != null)
            bRotated = true;

        aq = new AQuery(this);
        final GalleryViewPager mViewPager = (GalleryViewPager) findViewById(R.id.gallery_viewpager);
        // Up to 10 pages on each side of the current one are kept alive.
        mViewPager.setOffscreenPageLimit(10);

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            try {
                // If the string cannot be parsed, medias stays null and no adapter is set, leaving
                // the pager empty.
                medias = new JSONArray(extras.getString("medias"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (medias != null) {
                ArrayList<JSONObject> items = new ArrayList<JSONObject>();
                for (int i = 0; i < medias.length(); i++) {
                    try {
                        // Entries that are not objects are skipped, which moves every later item
                        // one place earlier in the pager.
                        items.add(medias.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final GalleryAdapter adapter = new GalleryAdapter(this, items, aq);
                mViewPager.setAdapter(adapter);
                // The "position" extra indexes the filtered item list and defaults to 0 when
                // absent.
                mViewPager.setCurrentItem(extras.getInt("position"));
            }
        }
    }

    protected void onResume() {
        super.onResume();
        sendMixpanelScreenView();
    }

    public void sendMixpanelScreenView() {
        // Recreation after a configuration change sets bRotated, so only an instance created
        // without saved state reports; the place id may be null.
        if (!bRotated) {
            String strPlaceId = null;
            final Bundle extras = getIntent().getExtras();
            if (extras != null)
                strPlaceId = extras.getString("placeId");
            MixPanelHelper.sendScreenView("photo gallery", null, false, null, null, strPlaceId, 0, 0);
        }
    }
}
