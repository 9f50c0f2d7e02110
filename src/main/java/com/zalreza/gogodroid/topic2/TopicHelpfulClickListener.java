/*
 * Toggles a user's helpful vote on a review row. Each click flips the stored count and flag, sends
 * the new direction to the API, then writes the same values into the Review and redraws the row at
 * once, without waiting for the response. Because the fields change on every click, repeated
 * clicks alternate between marking and unmarking.
 */
package com.zalreza.gogodroid.topic2;

import android.app.Activity;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.domain.Review;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.MixPanelHelper;

import org.json.JSONObject;

class TopicHelpfulClickListener implements View.OnClickListener {
    private View mRowView;
    private String mID;
    private int mHelpfulCount;
    private boolean mHelpfulUser;
    private Review mReview;
    private Activity mActivity;
    private GogoUIUtils.ThemeColors.ThemeColor mTheme;

    TopicHelpfulClickListener(View rowView, String strID, int iHelpfulCount, boolean bHelpfulUser, Review review,
                              Activity activity, GogoUIUtils.ThemeColors.ThemeColor theme) {
        mRowView = rowView;
        mID = strID;
        mHelpfulCount = iHelpfulCount;
        mHelpfulUser = bHelpfulUser;
        mReview = review;
        mActivity = activity;
        mTheme = theme;
    }

    @Override
    public void onClick(View v) {
        // Direction 1 marks the review as helpful and 0 removes the mark; for example, a count of
        // 4 that the user had marked becomes 3 and sends 0.
        int newDirection = 0;
        if (mHelpfulUser) {
            newDirection = 0;
            mHelpfulCount--;
            mHelpfulUser = false;
        }
        else {
            newDirection = 1;
            mHelpfulCount++;
            mHelpfulUser = true;
        }
        // The request only logs its response and records an analytics vote; it never changes the
        // local state.
        ZalrezaAPI.getInstance().markAsHelpful (new AQuery(mActivity), mID, "Recommendation", newDirection, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                System.out.println("Return: " + object);
                super.callback(url, object, status);
                MixPanelHelper.sendReviewHelpfulVote();
            }
        });

        // These updates run as soon as the request is queued, so the row shows the new count even
        // if the call later fails.
        mReview.setHelpfulVotes(mHelpfulCount);
        mReview.setMarkedByUser(mHelpfulUser);
        Topic2Utils.displayLikeStuff(mRowView, mReview, mHelpfulCount, mHelpfulUser, mActivity, mTheme);
    }
}
