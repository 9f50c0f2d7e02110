/*
 * Lists member reviews for one place, identified by an id and type taken from the fragment
 * arguments. The list is filled one page of 20 at a time from an asynchronous API call. The first
 * page reuses a cached response in mNetworkResultsJson when one exists, and otherwise is fetched
 * like any other page. Each successful response goes through parseJsonAndAddItemsToAdapter, and
 * parseReviews turns the response's result object into ReviewItem objects with Gson.
 */
package com.zalreza.gogodroid.reviews;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.GsonManager;
import com.zalreza.gogodroid.models.ReviewItem;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class PlaceReviewsFragment extends BaseReviewsFragment {
    private static final String TAG = "PlaceReviewsFragment";

    public static final String PLACE_ID = "PLACE_ID";
    public static final String PLACE_TYPE = "PLACE_TYPE";

    private String mPlaceId;
    private String mPlaceType;

    /**
     * The extras put here use the PLACE_ID and PLACE_TYPE keys that parseArguments reads back.
     */
    public static Intent createPlaceReviewsIntent(Context context, String placeId, String placeType) {
        Intent reviewsIntent = new SimpleFragmentActivity.IntentBuilder(
                context,
                PlaceReviewsFragment.class)
                .setTitle(context.getString(R.string.member_reviews))
                .create();

        reviewsIntent.putExtra(PLACE_ID, placeId);
        reviewsIntent.putExtra(PLACE_TYPE, placeType);

        return reviewsIntent;
    }

    /**
     * Both fetch methods send mPlaceId and mPlaceType, so this must have run before either is
     * called.
     */
    @Override
    protected void parseArguments() {
        // A missing argument becomes an empty string, not null, and is sent to the API as is.
        mPlaceId = getArguments().getString(PLACE_ID, "");
        mPlaceType = getArguments().getString(PLACE_TYPE, "");
    }

    @Override
    protected void getFirstPageOfReviews() {
        // A null cache means no response is held yet, so page 1 is requested from the network with
        // the page size of 20.
        if (mNetworkResultsJson == null) {
            ZalrezaAPI
                    .getInstance()
                    .getPlaceReviewsAsync(
                            new AQuery(getActivity()),
                            mPlaceId,
                            mPlaceType,
                            1,
                            20,
                            null,
                            new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            // Only an HTTP 200 reaches the adapter; any other status ends the
                            // callback with no change to the list.
                            if (status.getCode() == 200) {
                                parseJsonAndAddItemsToAdapter(object.toString());
                            }
                        }
                    });
        } else {
            // The cached JSON goes through the same parser as a network response, with no request
            // made.
            parseJsonAndAddItemsToAdapter(mNetworkResultsJson);
        }
    }

    @Override
    protected void getReviewsForPage(int pageToLoad) {
        // Page numbers are passed through unchanged; they start at 1, as in the first-page
        // request.
        ZalrezaAPI
                .getInstance()
                .getPlaceReviewsAsync(
                        new AQuery(getActivity()),
                        mPlaceId,
                        mPlaceType,
                        pageToLoad,
                        20,
                        null,
                        new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                if (status.getCode() == 200) {
                                    parseJsonAndAddItemsToAdapter(object.toString());
                                }
                            }
                        });
    }

    @Override
    protected List<ReviewItem> parseReviews(String networkResultsJson) {
        JSONObject jObject = GogoUtils.createJSONObject(networkResultsJson);
        // Reviews are read from the response's result object, not from its top level.
        JSONObject resultObject = ZalrezaAPI.getResult(jObject);

        Gson gson = GsonManager.getGson();
        ReviewsItemWrapper reviewsItemWrapper = gson.fromJson(resultObject.toString(), ReviewsItemWrapper.class);

        // Gson leaves this list null when the result object has no "reviews" field.
        return reviewsItemWrapper.reviews;
    }

    @Override
    protected void emptyViewLogic(View emptyView) {
        // Nothing to do here
    }

    /**
     * Gson fills the reviews field from the result object's "reviews" key.
     */
    public class ReviewsItemWrapper {
        List<ReviewItem> reviews;
    }
}
