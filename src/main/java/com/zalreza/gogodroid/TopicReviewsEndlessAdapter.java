/*
 * Wraps a TopicReviewsAdapter in the endless-list base class and forwards addReview to it; the
 * cast relies on the wrapped adapter being the one built in the constructor.
 */
package com.zalreza.gogodroid;

import android.content.Context;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoBaseEndlessAdapter;

import org.json.JSONObject;

class TopicReviewsEndlessAdapter extends GogoBaseEndlessAdapter {
    TopicReviewsEndlessAdapter(Context context, AQuery aq, String placeId, String placeType) {
        super(new TopicReviewsAdapter(context, aq, placeId, placeType));
    }
    public void addReview(JSONObject reviewObj) {
        TopicReviewsAdapter adapter = (TopicReviewsAdapter) getWrappedAdapter();
        adapter.addReview(reviewObj);
    }
}
