/*
 * Shows one trip place with its name and thumbnail in a header, and lists the recommendations for
 * it below, all read from the starting intent's extras. Tapping the header opens the place page
 * for this trip. One AQuery, built in onCreate, loads the header image and is reused by every list
 * row.
 */
package com.zalreza.gogodroid.trips;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.utilities.app.GogoActivity;

import java.util.ArrayList;

/**
 * A trip place and who recommended it. Extras: recommendations, placeId (long), placeName,
 * placeThumb, placeType, tripId (String). The place header opens the place page.
 */
public class TripItemInfoActivity extends GogoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_item_info);
        final Intent intent = getIntent();
        final AQuery aq = new AQuery(this);

        ((TextView) findViewById(R.id.trip_item_info_name)).setText(intent.getStringExtra("placeName"));
        // The image loads with memory and file caching on, fades in when it comes from the
        // network, and shows the empty photo placeholder until it arrives.
        aq.id((ImageView) findViewById(R.id.trip_item_info_image))
                .image(intent.getStringExtra("placeThumb"), true, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);
        findViewById(R.id.trip_item_info_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // placeId arrives as a long and is passed on as text, with 0 when the extra is
                // absent. tripId arrives as text and must hold a number, because Long.parseLong
                // throws on null or non-numeric text.
                startActivity(Topic2Activity.newTripIntent(TripItemInfoActivity.this,
                        Long.toString(intent.getLongExtra("placeId", 0)), intent.getStringExtra("placeType"),
                        Long.parseLong(intent.getStringExtra("tripId")), true));
            }
        });

        // A missing extra becomes an empty list, so the ArrayAdapter never gets null and the
        // screen shows only the header.
        ArrayList<RecommendationModel> recommendations = intent.getParcelableArrayListExtra("recommendations");
        if (recommendations == null)
            recommendations = new ArrayList<RecommendationModel>();
        ListView list = (ListView) findViewById(R.id.trip_item_info_list);
        // The resource id of 0 is never used because getView inflates each row itself.
        list.setAdapter(new ArrayAdapter<RecommendationModel>(this, 0, recommendations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, and every field is set again below, so no data from an
                // earlier position stays on screen.
                View row = convertView;
                if (row == null)
                    row = LayoutInflater.from(getContext()).inflate(R.layout.trip_item_info_row, parent, false);
                RecommendationModel recommendation = getItem(position);
                ((TextView) row.findViewById(R.id.trip_item_info_row_name)).setText(recommendation.userName);
                ((TextView) row.findViewById(R.id.trip_item_info_row_text)).setText(recommendation.text);
                // This is the activity's shared AQuery. Each row sets its own target view before
                // loading, with the default avatar as the placeholder.
                aq.id((ImageView) row.findViewById(R.id.trip_item_info_row_image))
                        .image(recommendation.userThumb, true, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
                return row;
            }
        });
    }
}
