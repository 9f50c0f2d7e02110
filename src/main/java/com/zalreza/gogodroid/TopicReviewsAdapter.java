/*
 * Backs a list of reviews for one place, fetched from the API one page at a time and shown as rows
 * with the reviewer's picture, text, rating, fuzzy timestamp, helpful count, flag button and tribe
 * badges. load() fetches the current page into latestJSON and reports whether another page may
 * exist, and processLatestJSON() then parses that JSON into reviewList and moves page forward, so
 * it expects load() to have run first. refresh() resets the paging state. getView() binds a row
 * and attaches per-row listeners that hold their own copies of the review's id, helpful state and
 * tribes. addReview() merges the signed-in user's new review into the loaded list.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.domain.Review;
import com.zalreza.gogodroid.domain.User;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.gogodroid.tribes.TribesDetailsDialogActivitiy;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoBaseAdapter;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends GogoBaseAdapter, whose load/processLatestJSON/refresh hooks drive the paging; reviewList
 * is the only source getCount, getItem and getView read from.
 */
public class TopicReviewsAdapter extends GogoBaseAdapter {

    private Context context = null;
    private List<Review> reviewList = new ArrayList<Review>();
    /**
     * Shared AQuery passed in by the owner; it is used for loading avatar images into rows.
     */
    protected AQuery aq = null;
    protected Location location = null;
    protected String placeId = null;
    protected String placeType = null;
    /**
     * Raw response of the most recent load(), kept so that processLatestJSON() can consume it
     * afterwards; null means there is nothing new to add.
     */
    protected JSONObject latestJSON = null;
	/**
	 * One-based page number sent to the API; processLatestJSON() adds one after each non-null page
	 * and refresh() sets it back to 1.
	 */
	public int page = 1;
    Resources res;

    private class ViewHolder {
        RelativeLayout tribesWrapper;
        RoundedImageView userPictureView;
        TextView userNameView;
        TextView reviewTextView;
        RatingBar ratingView;
        TextView timestampView;
        FrameLayout helpfulButton;
    }

    /**
     * Only stores the arguments and caches Resources; nothing is fetched until load() is called.
     */
    public TopicReviewsAdapter(Context context, AQuery listAQ, String placeId, String placeType) {
        super();
        this.context = context;
        this.aq = listAQ;
        this.placeId = placeId;
        this.placeType = placeType;

        res = context.getResources();
    }

    @Override
    protected boolean load()
    {
        // load new data from API
        AQuery aqTemp = new AQuery(context);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.type(JSONObject.class);
        ZalrezaAPI.getInstance().getPlaceReviews(aqTemp, placeId, placeType, page, cb);
        // The result is read from the callback as soon as getPlaceReviews returns, so a null here
        // makes load() report no more data.
        latestJSON = cb.getResult();

        // figure out if we will be able to load more data or not
        // don't return true if we got fewer than 10 results back
        boolean loadMore = (latestJSON == null) ? false : true;
        // Walks result.reviews: a missing result or reviews array, or a page shorter than 10, ends
        // paging; for example, 10 reviews returns true and 9 returns false.
        if (loadMore) {
            JSONObject result = GogoUtils.getJSONObject(latestJSON, "result");
            if (result == null) {
                loadMore = false;
            } else {
                JSONArray reviews = GogoUtils.getJSONArray(result, "reviews");
                if (reviews == null) {
                    loadMore = false;
                } else if (reviews.length() == 0) {
                    loadMore = false;
                } else if (reviews.length() < 10) {
                    loadMore = false;
                }
            }
        }

        return loadMore;
    }

    /**
     * Appends the reviews from latestJSON to reviewList in server order; an array element that
     * cannot be read as an object is logged and skipped.
     */
    @Override
    public void processLatestJSON()
    {
        System.out.println("Object: " + latestJSON);

        // add the latest data to existing data
        // this function should handle one page's worth of json data, which should have been loaded in the load() above
        if (latestJSON != null)
        {
            JSONObject result = GogoUtils.getJSONObject(latestJSON, "result");
            JSONArray reviews = (result == null) ? null : GogoUtils.getJSONArray(result, "reviews");

            Review review;
            JSONObject itemObj;
            // A missing reviews array makes the loop run zero times, but page is still advanced
            // below because latestJSON was non-null.
            for (int i = 0; reviews != null && i < reviews.length(); i++) {
                itemObj = null;
                review = new Review();
                try {
                    itemObj = reviews.getJSONObject(i);
                    review = new Review(itemObj);
                } catch (JSONException e) {
                    Log.e("TopicReviewsAdapter", e.toString());
                }
                // itemObj stays null when getJSONObject throws, which is how an unreadable element
                // is left out of the list.
                if (itemObj != null) {
                    // reviewList can be null after setReviewList(null), so it is recreated before
                    // adding.
                    if (reviewList == null) {
                        reviewList = new ArrayList<Review>();
                    }
                    reviewList.add(review);
                }
            }
            page += 1;
        }
    }

    @Override
    public void refresh() {
        // Paging restarts from the first page and the list is emptied; notifyDataSetInvalidated
        // tells the attached list view that the old data set is no longer valid.
        page = 1;
        latestJSON = null;
        reviewList.clear();
        notifyDataSetInvalidated();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        // reuse the recycled row if there is one
        if (convertView != null) {
            rowView = convertView;
            System.out.println("ConvertView");
        } else {
            rowView = inflater.inflate(R.layout.review_row, parent, false);
        }

        Review review = reviewList.get(position);
System.out.println(review);

        String userPictureUrl = review.getUser().getPictureMediumUrl();
        String userName = review.getUser().getDisplayName();
        String reviewText = review.getDescription();
        float rating = review.getRating();
        // These values are final because the anonymous click listener below captures them.
        final String reviewid = review.getId();
        final String strDate = review.getUpdatedAt();
        final String userId = review.getUser().getId();
        final int iHelpfulCount = review.getHelpfulVotes();
        final boolean bHelpfulUser = review.isMarkedByUser();

        List<Tribe> tribes = review.getTribeList();
        List<Tribe> userTribes = review.getUser().getTribeList();

        RoundedImageView userPictureView = (RoundedImageView) rowView.findViewById(R.id.review_row_image);
        // Loads the avatar through the shared AQuery, with default_avatar as the fallback image
        // and a fade-in for images fetched from the network.
        aq.id(userPictureView).image(userPictureUrl, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);

        // Tapping the avatar opens UserActivity for the reviewer, passing the user id under the
        // "userId" key that UserActivity reads.
        userPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(context, UserActivity.class);
                profileIntent.putExtra("userId", userId);
                context.startActivity(profileIntent);
            }
        });

        TextView userNameView = (TextView) rowView.findViewById(R.id.review_row_username);
        userNameView.setText(userName);

        TextView reviewTextView = (TextView) rowView.findViewById(R.id.review_row_text);
        // An empty review hides the text view entirely instead of leaving a blank gap; other text
        // is shown trimmed.
        if (reviewText.length() > 0) {
            reviewTextView.setText(reviewText.trim());
            reviewTextView.setVisibility(View.VISIBLE);
        } else {
            reviewTextView.setVisibility(View.GONE);
        }

        RatingBar ratingView = (RatingBar) rowView.findViewById(R.id.review_row_place_ratings);
        ratingView.setRating(rating);

        TextView timestampView = (TextView) rowView.findViewById(R.id.review_row_timestamp);
        // A review with no updated-at value is shown with the "now" string rather than a fuzzy
        // timestamp.
        if (strDate == null) {
            timestampView.setText(R.string.now);
        } else {
            timestampView.setText(GogoUtils.returnFuzzyTimeStamp(context, strDate));
        }

        FrameLayout helpfulButton = (FrameLayout) rowView.findViewById(R.id.review_row_helpful_button);
        // A new listener is attached on each bind, so a recycled row always acts on the review
        // currently in that position.
        helpfulButton.setOnClickListener(new HelpfulClickListener(rowView, reviewid, iHelpfulCount, bHelpfulUser, review));
        // Draws the helpful count and icon for the current state once at bind time;
        // HelpfulClickListener redraws them after a tap.
        displayMarkAsHelpful(rowView, iHelpfulCount, bHelpfulUser);

        ImageButton flagReviewButton = (ImageButton) rowView.findViewById(R.id.review_row_flag_button);
        flagReviewButton.setOnClickListener(new FlagReviewClickListener(reviewid, userName));

        RelativeLayout tribesWrapper = (RelativeLayout) rowView.findViewById(R.id.review_row_tribes_wrapper);

        // the review's tribes take priority over the user's tribes
        // if neither has any, hide the tribes wrapper
        TribesClickListener tribesClickListener = null;
        List<Tribe> universalTribesList = new ArrayList<Tribe>();
        if (tribes.size() > 0) {
            tribesWrapper.setVisibility(View.VISIBLE);
            displayTribes(rowView, tribes, false);

            tribesClickListener = new TribesClickListener(tribes, false);


        } else if (userTribes.size() > 0) {
            tribesWrapper.setVisibility(View.VISIBLE);
            displayTribes(rowView, userTribes, true);

            tribesClickListener = new TribesClickListener(userTribes, true);

        } else {
            tribesWrapper.setVisibility(View.GONE);
        }

        if (tribesClickListener != null) {
            tribesWrapper.setOnClickListener(tribesClickListener);
        }

        return rowView;
    }

    public List<Review> getReviewList() {
        return reviewList;
    }

    /**
     * For a positive count, the themed colour and icon are used if the signed-in user marked the
     * review and the grey variants otherwise, and the count is shown as text; for zero or a
     * negative count only the text is cleared, and the colour and icon are left as they were.
     */
    public void displayMarkAsHelpful(View rowView, int iHelpfulCount, boolean bHelpfulUser) {
        TextView tvHelpful = (TextView) rowView.findViewById(R.id.review_row_helpful_count);


        if (iHelpfulCount > 0)
        {
            if (bHelpfulUser)
            {
                tvHelpful.setTextColor(context.getResources().getColor(GogoUIUtils.getAttrId(R.attr.theme_color,context)));
                tvHelpful.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(GogoUIUtils.getAttrId(R.attr.helpful_ic,context)), null, null, null);
            }
            else
            {
                tvHelpful.setTextColor(context.getResources().getColor(R.color.bluish_grey_50));
                tvHelpful.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.helpful_icon), null, null, null);
            }

            tvHelpful.setText(new Integer(iHelpfulCount).toString());
        }
        else
        {
            tvHelpful.setText("");
        }
    }

    /**
     * Shows at most the first four tribes' short names in four fixed slots, with the label chosen
     * by isUserTribe; a list of six shows only the first four.
     */
    public void displayTribes(View rowView, List<Tribe> tribes, boolean isUserTribe) {
        TextView tvIcon1 = (TextView) rowView.findViewById(R.id.review_row_tribe1);
        TextView tvIcon2 = (TextView) rowView.findViewById(R.id.review_row_tribe2);
        TextView tvIcon3 = (TextView) rowView.findViewById(R.id.review_row_tribe3);
        TextView tvIcon4 = (TextView) rowView.findViewById(R.id.review_row_tribe4);

        // All four slots are hidden first so that a recycled row does not keep badges from a
        // previous review when this list is shorter.
        tvIcon1.setVisibility(View.GONE);
        tvIcon2.setVisibility(View.GONE);
        tvIcon3.setVisibility(View.GONE);
        tvIcon4.setVisibility(View.GONE);

        TextView tribeText = (TextView) rowView.findViewById(R.id.tribe_text);
        if (isUserTribe) {
            tribeText.setText("Member of");
        } else {
            tribeText.setText("Recommended For");
        }

        if (tribes.size() >= 1) {
            tvIcon1.setVisibility(View.VISIBLE);
            tvIcon1.setText(tribes.get(0).getShortName());
        }
        if (tribes.size() >= 2) {
            tvIcon2.setVisibility(View.VISIBLE);
            tvIcon2.setText(tribes.get(1).getShortName());
        }
        if (tribes.size() >= 3) {
            tvIcon3.setVisibility(View.VISIBLE);
            tvIcon3.setText(tribes.get(2).getShortName());
        }
        if (tribes.size() >= 4) {
            tvIcon4.setVisibility(View.VISIBLE);
            tvIcon4.setText(tribes.get(3).getShortName());
        }
    }

    /**
     * Builds Tribe objects from the object's "tribes" array and skips entries that are not JSON
     * objects; a missing array gives an empty list, never null.
     */
    public ArrayList<Tribe> extractTribes(JSONObject object)
    {
        JSONArray jsonTribes = GogoUtils.getJSONArray(object, "tribes");

        ArrayList<Tribe> alTribes = new ArrayList<Tribe>();

        if (jsonTribes != null)
        {
            int numTribes = jsonTribes.length();

            for (int i = 0; i < numTribes; i++)
            {
                Tribe tribe = null;
                JSONObject jsonTribe = null;
                try {
                    jsonTribe = jsonTribes.getJSONObject(i);
                } catch (JSONException e) {
                }
                if (jsonTribe != null) {
                    tribe = new Tribe(jsonTribe);
                }

                if (tribe != null)
                {
                    alTribes.add(tribe);
                }
            }
        }
        return alTribes;
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged, so callers refresh the
     * view themselves; null is allowed, and getCount then reports 0.
     */
    public void setReviewList(List<Review> list) {
        this.reviewList = list;
    }

    @Override
    public int getCount() {
        return (reviewList != null) ? reviewList.size() : 0;
    }

    @Override
    public Review getItem(int position) {
        return reviewList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across inserts such as addReview
        // putting a review at the top.
        return position;
    }

    /**
     * Adds the signed-in user's review, taking the user info from the application object and
     * storing it inside reviewObj under "user" before the Review is built.
     */
    public void addReview(JSONObject reviewObj) {
        GogoDroidApplication app = (GogoDroidApplication) context.getApplicationContext();
        JSONObject userInfo = app.userInfo;

        if (reviewList == null) {
            reviewList = new ArrayList<Review>();
        }
        try {
            reviewObj.put("user", userInfo);
        } catch (JSONException e) {
            Log.e("TopicReviewsAdapter", e.toString());
        }
        // replace the current user's existing review, otherwise add it at the top
        boolean found = false;
        // Only the first review whose user id equals the signed-in user's id is replaced in place;
        // when none matches, the new review goes to index 0, so the user sees it at the top.
        for(int i = 0; i < reviewList.size();i++)
        {
        	Review tmpReview = reviewList.get(i);
        	User tmpUser = tmpReview.getUser();
        	if(tmpUser.getId().equals(GogoUtils.getJSONString(app.userInfo, "id")))
        	{
        		reviewList.set(i, new Review(reviewObj));
        		found = true;
        		break;
        	}
        }
        if(!found)
		{
        	reviewList.add(0,new Review(reviewObj));
		}

        notifyDataSetChanged();
    }

    /**
     * Toggles the "helpful" mark on one review, keeping its own count and state so that repeated
     * taps on the same row alternate: a count of 3 unmarked becomes 4 marked with state 1 sent,
     * and a second tap goes back to 3 unmarked with state 0.
     */
    private class HelpfulClickListener implements View.OnClickListener {

        private String mID;
        private int mHelpfulCount;
        private boolean mHelpfulUser;
        private View mRowView;
        private Review review;

        HelpfulClickListener(View rowView, String strID, int iHelpfulCount, boolean bHelpfulUser, Review review) {
            mRowView = rowView;
            mID = strID;
            mHelpfulCount = iHelpfulCount;
            mHelpfulUser = bHelpfulUser;
            this.review = review;
        }

        @Override
        public void onClick(View view) {
            // The count view is looked up inside the clicked button's own view tree, while the
            // later redraw goes through the stored row view.
            TextView tvHelpful = (TextView) view.findViewById(R.id.review_row_helpful_count);

            int iState;
            if (mHelpfulUser)
            {
                iState = 0;
                mHelpfulCount--;
                mHelpfulUser = false;

                tvHelpful.setCompoundDrawablesWithIntrinsicBounds(
                        context.getResources().getDrawable(R.drawable.helpful_icon),null,null,null);

            }
            else
            {
                iState = 1;
                mHelpfulCount++;
                mHelpfulUser = true;

                tvHelpful.setCompoundDrawablesWithIntrinsicBounds(
                        context.getResources().getDrawable(GogoUIUtils.getAttrId(R.attr.helpful_ic,context)),null,null,null);
            }

            // Writes the new values back into the Review so that a later rebind of the row shows
            // them rather than the values captured when the listener was made.
            review.setHelpfulVotes(mHelpfulCount);
            review.setMarkedByUser(mHelpfulUser);

            // The request is sent with item type "Recommendation" and state 1 to mark or 0 to
            // unmark; the row has already been updated and is redrawn without waiting for the
            // reply.
            ZalrezaAPI.getInstance().markAsHelpful(context,
                    new AQuery(context), mID, "Recommendation", iState,
                    new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object,
                                             AjaxStatus status) {
                            System.out.println("Return: " + object);
                            super.callback(url, object, status);
                        }
                    });

            ((TopicReviewsActivity) context).markHelpfulFeedback();

            // The context is cast to TopicReviewsActivity on the line above, so this adapter must
            // be created with that activity as its context.
            displayMarkAsHelpful(mRowView, mHelpfulCount, mHelpfulUser);
        }
    }

    /**
     * Asks for confirmation before reporting a review; the dialog text includes the author's name
     * and its possessive form for the current locale.
     */
    private class FlagReviewClickListener implements View.OnClickListener {

        private String mID;
        private String mDisplayName;

        FlagReviewClickListener(String strID, String displayName) {
            mID = strID;
            mDisplayName = displayName;
        }

        @Override
        public void onClick(View view) {

            // Users who are not logged in see the log-in prompt instead of the dialog.
            if (GogoUtils.isLoggedIn())
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.flag_review))
                        .setMessage(context.getString(R.string.flag_review_description, mDisplayName, StringUtils.possessive(mDisplayName, context.getString(R.string.locale))));

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ZalrezaAPI.getInstance().flagReview(context, mID,
                                new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject object,
                                                         AjaxStatus status) {
                                        // A toast confirms the flag only for an HTTP 200 reply;
                                        // other statuses pass on to the base callback without
                                        // feedback.
                                        if (status.getCode() == 200) {
                                            Toast toast = Toast.makeText(context, context.getString(R.string.review_flagged), Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                        super.callback(url, object, status);
                                    }
                                });
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                AccountHelper.logInUpsell(context);
            }

        }

    }

    /**
     * Opens the tribe details screen with two parallel lists in the same order, one of icon URLs
     * and one of full names, plus whether the tribes belong to the user or to the review.
     */
    private class TribesClickListener implements View.OnClickListener {

        private List<Tribe> mTribes;
        private boolean isUserTribe;

        TribesClickListener(List<Tribe> tribes, boolean isUserTribe) {
            mTribes = tribes;
            this.isUserTribe = isUserTribe;
        }

        @Override
        public void onClick(View v) {
            ArrayList<String> icons = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();

            for (Tribe tribe : mTribes)
            {
                icons.add(tribe.getIcon_url());
                names.add(tribe.getFull_name());
            }


            Intent i = new Intent(context, TribesDetailsDialogActivitiy.class);
            i.putStringArrayListExtra("icons", icons);
            i.putStringArrayListExtra("names", names);
            i.putExtra("is_user_tribe", isUserTribe);

            context.startActivity(i);
        }
    }

}
