/*
 * Shows one guide's header, built from intent extras: avatar, name, username, pluralized review
 * and spot counts, and background image. It also fills the list with a PassportGuideEndlessAdapter
 * for that guide. ownByMe is then set by comparing the guide's user id with the signed-in user's
 * id, and the share button is hidden.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoActivity;
import com.zalreza.utilities.RoundedImageView;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

import roboguice.inject.InjectView;

public class GuideListActivity extends GogoActivity {

    AQuery aq = null;
    @InjectView(R.id.guide_background_image)    ImageView bgImageView;
    @InjectView(R.id.guide_user_image)          RoundedImageView userImageView;
    @InjectView(R.id.guide_name)                TextView guideNameView;
    @InjectView(R.id.guide_username)            TextView userNameView;
    @InjectView(R.id.guide_reviews_count)       TextView reviewsCountView;
    @InjectView(R.id.guide_spots_count)         TextView spotsCountsView;
    @InjectView(R.id.guide_listview)            ListView listView;
    @InjectView(R.id.guide_share_button)        Button shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aq = new AQuery(this);

        mixPanelScreenId = "guide";
        setContentView(R.layout.guide);

        getSupportActionBar().setTitle(R.string.guides);

        Bundle extras = getIntent().getExtras();
        GogoDroidApplication app = (GogoDroidApplication) getApplicationContext();

        String userId = null;
        // Without extras no header or adapter is set, userId stays null and ownByMe ends up false.
        if (extras != null) {
            String type = extras.getString("guideType");
            String name = extras.getString("guideName");
            String id = extras.getString("guideId");
            // Counts arrive as doubles and are truncated to int both for choosing the plural form
            // and for the %d value, so 1.0 reviews picks the singular string with 1.
            double spots = extras.getDouble("guideSpots");
            double reviews = extras.getDouble("guideReviews");
            String userName = extras.getString("guideUserName");
            String userImage = extras.getString("guideUserImage");
            String guideBgImg = extras.getString("topicImageUrl");
            userId = extras.getString("guideUserId");

            // Arguments are: no memory cache, file cache on, no target width, default_avatar as
            // the fallback, no preset bitmap, and a fade only when the image comes from the
            // network.
            aq.id(userImageView).image(userImage, false, true, 0,
                    R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);

            guideNameView.setText(name);
            userNameView.setText(userName);

            // pluralize
            reviewsCountView.setText(Html.fromHtml(String.format(getResources().getQuantityText(R.plurals.reviews, (int) reviews).toString(), (int) reviews)));
            // Html.fromHtml lets the plural strings carry markup such as bold numbers.
            spotsCountsView.setText(Html.fromHtml(String.format(getResources().getQuantityText(R.plurals.spots_count, (int) spots).toString(), (int) spots)));
            aq.id(bgImageView).image(guideBgImg, false, true, 0,
                    R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);

            // The last argument is true only when guideType is exactly "Guide".
            PassportGuideEndlessAdapter adapter = new PassportGuideEndlessAdapter(this, aq, id, userId, type.equals("Guide"));
            listView.setAdapter(adapter);
        }

        assert userId != null;
        // The null check keeps ownByMe false when no user id came in the extras.
        ownByMe = userId != null && userId.equals(GogoUtils.getJSONString(app.userInfo, "id"));

        shareButton.setVisibility(View.GONE);
    }

 }
