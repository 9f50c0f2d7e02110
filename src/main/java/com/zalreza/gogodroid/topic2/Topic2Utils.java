/*
 * Static helpers that fill the views of a place's topic page from the server's JSON summary, and
 * keep that summary up to date after the current user rates the place. displayUserReviewPanel,
 * displayReviewSummaryPanel, displayHoursPanel and displayReviews each look up their views under a
 * given root and bind JSON or Review values to them. displayReviews calls displayTribes,
 * displayLikeStuff and createMenuOnClickListener for every row it inflates. loadReviews turns a
 * JSON page into Review objects and checks them against an id map that the caller keeps across
 * calls. After a rating, launchReview opens the review editor, and updateReview with
 * updateStarChartInfo rewrites the list and the count, average and star-bucket keys inside the
 * shared summary object that the display methods read.
 */
package com.zalreza.gogodroid.topic2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.domain.Review;
import com.zalreza.gogodroid.domain.User;
import com.zalreza.gogodroid.feed.FeedAdapter;
import com.zalreza.gogodroid.friendslist.FriendsListActivity;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.gogodroid.writereview.WriteReview2Activity;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.BarAnimation;
import com.zalreza.utilities.ui.RoundedImageView;
import com.zalreza.utilities.ui.StringResourceArrayList;
import com.zalreza.utilities.ui.TextViewPlus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder for static helpers only; the private constructor keeps it from being instantiated.
 */
public final class Topic2Utils {
    /**
     * Log tag used when a review entry or the user info cannot be put into or read from JSON.
     */
    private static final String TAG = "Topic2Utils";

    private Topic2Utils() {
    };

    /*
     * Check if this is a region, city, country, etc.
     * 
     * @param placeType
     * 
     * @return boolean
     */
    public static boolean isRegion(String placeType) {
        // Matches the place type exactly and case-sensitively against the fixed set of area types
        // below. Null and any other string, such as "Restaurant" or "city", give false.
        boolean isRegion = false;
        if (placeType != null) {
            switch (placeType) {
                case "Country":
                case "Region":
                case "City":
                case "Neighborhood":
                case "SubNationalRegion":
                case "ProvinceArea1":
                case "ProvinceArea2":
                case "ProvinceArea3":
                case "Continent":
                case "State":
                case "SubcontinentRegion":
                    isRegion = true;
                    break;
                default:
                    isRegion = false;
                    // Not a region
            }
        }

        return isRegion;
    }

    /**
     * Result of getTopicTypeInfo. strType holds the label text, such as the cuisine or hotel class
     * heading, and strSubType holds the value shown with it. strSubType stays null for an
     * attraction that has no categories.
     */
    public static class TopicTypeInfo {
        public String strType = null;
        public String strSubType = null;
    }

    /**
     * JSON keys that getTopicTypeInfo reads from the topic object. NAME is read from each element
     * of the cuisine and category arrays.
     */
    public static String CUISINES = "cuisines";

    public static String HOTEL_CLASS = "hotel_class";

    public static String CATEGORIES = "categories";

    public static String NAME = "name";

    /**
     * Works in two steps: the topic type string is mapped to a case number, then that case fills
     * strSubType and picks the label resource. The label is resolved after the try block. A
     * JSONException partway through a list therefore still returns the label chosen so far, along
     * with whatever names were joined before the failure. Types other than the four handled ones
     * keep the generic place type label and show the raw type string as the value.
     */
    public static TopicTypeInfo getTopicTypeInfo(Context cx, JSONObject topic, String strTopicType) {
        TopicTypeInfo ttInfo = new TopicTypeInfo();

        // Default label, kept by regions and by unrecognised types.
        int resourceId = R.string.place_type;
        try {
            // Case numbers: 0 restaurant, 1 hotel, 2 attraction, 3 region, -1 anything else.
            // Matching is exact, so "hotel" falls to -1.
            int choice = -1;
            switch (strTopicType) {
                case "Region":
                    choice = 3;
                    break;
                case "Restaurant":
                    choice = 0;
                    break;
                case "Hotel":
                    choice = 1;
                    break;
                case "Attraction":
                    choice = 2;
                    break;
                default:
                    choice = -1;
                    break;
            }
            switch (choice) {
                case 0: // Restaurant
                {
                    // The generic restaurant text and the place type label stay in effect when the
                    // cuisines array is missing or empty.
                    ttInfo.strSubType = cx.getString(R.string.restaurant);
                    JSONArray cuisineList = GogoUtils.getJSONArray(topic, CUISINES);
                    if (cuisineList != null && cuisineList.length() > 0) {
                        resourceId = R.string.cuisine;
                        // Names are joined with ", " in array order, so cuisines named "Thai" and
                        // "Vegan" give "Thai, Vegan" under the cuisine label. iCount separates the
                        // first element, which replaces the generic text, from the later ones,
                        // which are appended.
                        int iCount = 0;
                        for (int i = 0; i < cuisineList.length(); i++) {
                            iCount++;
                            JSONObject jsonCuisine = cuisineList.getJSONObject(i);
                            if (iCount > 1) {
                                ttInfo.strSubType += ", " + GogoUtils.getJSONString(jsonCuisine, NAME);
                            } else {
                                ttInfo.strSubType = GogoUtils.getJSONString(jsonCuisine, NAME);
                            }
                        }
                    }
                    break;
                }
                case 1: // Hotel
                {
                    // The hotel class label is used only once the class parses as a number; on any
                    // fallback the place type label stays.
                    resourceId = R.string.place_type;
                    String strHotelClass = GogoUtils.getJSONString(topic, HOTEL_CLASS);
                    // hotel_class is a number such as "3.5", rounded half up, so 4.5 shows as 5
                    // stars. Null, the text "null" and other non-numeric text fall back to the
                    // generic hotel text.
                    if (strHotelClass != null && !strHotelClass.equals("null")) {
                        try {
                            // The star string receives the rounded class as an integer format
                            // argument.
                            ttInfo.strSubType = cx.getString(R.string.hotel_star, Math.round(Float.parseFloat(strHotelClass)));
                            resourceId = R.string.hotel_class;
                        } catch (NumberFormatException e) {
                            ttInfo.strSubType = cx.getString(R.string.hotel);
                        }
                    } else {
                        ttInfo.strSubType = cx.getString(R.string.hotel);
                    }
                    break;
                }
                case 2: // Attraction
                {
                    // Unlike restaurants, attractions get their label whether or not categories
                    // exist. Categories are joined the same way as cuisines.
                    JSONArray categoryList = GogoUtils.getJSONArray(topic, CATEGORIES);
                    resourceId = R.string.attraction_type;
                    if (categoryList != null && categoryList.length() > 0) {
                        int iCount = 0;
                        for (int i = 0; i < categoryList.length(); i++) {
                            iCount++;
                            JSONObject category = categoryList.getJSONObject(i);
                            if (iCount > 1) {
                                ttInfo.strSubType += ", " + GogoUtils.getJSONString(category, NAME);
                            } else {
                                ttInfo.strSubType = GogoUtils.getJSONString(category, NAME);
                            }
                        }
                    }
                    break;
                }
                case 3: // Region
                    // Regions keep the default place type label.
                    ttInfo.strSubType = cx.getString(R.string.region);
                    break;
                default:
                    // An unrecognised type shows the type string itself as the value.
                    ttInfo.strSubType = strTopicType;
                    break;
            }
        } catch (JSONException e) {

        }
        // Resolved here, outside the try block, so the label is set even when reading a list item
        // failed.
        ttInfo.strType = cx.getString(resourceId);

        return ttInfo;
    }

    /**
     * Shows one of two panels built from the user's own review JSON. A rating of 0 shows the "rate
     * this place" prompt with an empty themed rating bar. Any other rating shows the existing
     * review with name, avatar, stars, description and champion crown. A null vRootView makes the
     * method do nothing; res and theme supply the strings, colors and drawables.
     */
    public static void displayUserReviewPanel(JSONObject jsonSummary, View vRootView, AQuery aq, GogoUIUtils.ThemeColors.ThemeColor theme,
            Resources res) {
        if (vRootView != null) {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            JSONObject jsonMyReview = jsonSummary;
            float fMyRating = (float) GogoUtils.getJSONDouble(jsonMyReview, "rating");
            LinearLayout llNoReviewWrapper = (LinearLayout) vRootView.findViewById(R.id.topic2_rate_no_reviews_wrapper);
            LinearLayout llExistingReviewWrapper = (LinearLayout) vRootView.findViewById(R.id.topic2_user_review_wrapper);
            RatingBar rbUserRateBar = (RatingBar) vRootView.findViewById(R.id.topic2_user_rate_bar);
            TextViewPlus tvRatePlaceHeading = (TextViewPlus) vRootView.findViewById(R.id.topic2_rate_reviews_text);

            TextView tvRateReviewsEditButton = (TextView) vRootView.findViewById(R.id.topic2_user_review_edit_button);
            RatingBar rbUserReviewBar = (RatingBar) vRootView.findViewById(R.id.topic2_user_review_bar);
            TextView tvReviewDescription = (TextView) vRootView.findViewById(R.id.topic2_user_review_description);
            TextView tvReviewUserName = (TextView) vRootView.findViewById(R.id.topic2_user_review_name);
            RoundedImageView ivReviewUserImage = (RoundedImageView) vRootView.findViewById(R.id.topic2_user_review_image);

            // Any review whose rating reads as 0 counts as no review, so the prompt panel is shown
            // instead of the review.
            if (fMyRating == 0 || jsonMyReview == null) {
                llNoReviewWrapper.setVisibility(View.VISIBLE);
                llExistingReviewWrapper.setVisibility(View.GONE);
                // The plain prompt is kept for logged-out users and for logged-in users whose
                // first name is unknown. Otherwise the first name is passed into the formatted
                // prompt.
                String strRateThisPlace = res.getString(R.string.rate_this_place);
                if (GogoUtils.isLoggedIn()) {
                    String strUserFirstName = app.getFirstName();
                    if (strUserFirstName != null) {
                        strRateThisPlace = res.getString(R.string.rate_this_place_with_name, strUserFirstName);
                    } else {
                        strRateThisPlace = res.getString(R.string.rate_this_place);
                    }
                }
                // The heading is set in every case, so a redraw after logging in or out updates
                // it.
                tvRatePlaceHeading.setText(strRateThisPlace);

                // Initialize the rating bar
                rbUserRateBar.setProgressDrawable(theme.getTopicUserRateRatingBar());

                // Set current rating
                rbUserRateBar.setRating(fMyRating);
            } else {
                llNoReviewWrapper.setVisibility(View.GONE);
                llExistingReviewWrapper.setVisibility(View.VISIBLE);

                // Name and picture come from the nested user_data object, while rating and
                // description come from the review object itself.
                JSONObject userData = GogoUtils.getJSONObject(jsonMyReview, "user_data");
                String strDescription = GogoUtils.getJSONString(jsonMyReview, "description");
                String strUserImageUrl = GogoUtils.getJSONString(userData, "picture_large");
                String strUserName = GogoUtils.getJSONString(userData, "display_name");

                // Set the user name
                tvReviewUserName.setText(strUserName);
                
                // The edit button background follows the theme's solid button style.
                tvRateReviewsEditButton.setBackgroundResource(theme.solidButton);

                // Initialize the rating bar
                rbUserReviewBar.setProgressDrawable(theme.getTopicUserReviewRatingBar());

                // Set current rating
                rbUserReviewBar.setRating(fMyRating);

                // Set the description
                if (StringUtils.isNullOrBlank(strDescription)) {
                    // A blank or missing description shows the tap-to-say-more hint in bluish
                    // grey; a real one is trimmed and shown in charcoal. Setting the color in both
                    // branches means a redraw never leaves the previous color behind.
                    String strDescriptionText = res.getString(R.string.tap_to_say_more);
                    int iDescriptionColor = res.getColor(R.color.bluish_grey);
                    tvReviewDescription.setText(strDescriptionText);
                    tvReviewDescription.setTextColor(iDescriptionColor);
                } else {
                    int iDescriptionColor = res.getColor(R.color.charcoal);
                    tvReviewDescription.setText(strDescription.trim());
                    tvReviewDescription.setTextColor(iDescriptionColor);
                }

                // Loads the avatar through AQuery, with default_avatar as the fallback image and a
                // fade-in for images fetched over the network.
                aq.id(ivReviewUserImage).image(strUserImageUrl, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
                JSONObject userTrophys = GogoUtils.getJSONObject(userData, "trophy");
                int iTrophy = GogoUtils.getJSONInt(userTrophys, "champion");
                // A champion level of 1, 2 or 3 puts a gold, silver or bronze crown at the right
                // end of the name. Any other value clears the drawable, so a crown from an earlier
                // binding does not remain.
                switch (iTrophy) {
                    case 1:
                        tvReviewUserName
                                .setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.crown_gold, 0);
                        break;

                    case 2:
                        tvReviewUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.crown_silver, 0);
                        break;

                    case 3:
                        tvReviewUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.crown_bronze, 0);
                        break;

                    default:
                        tvReviewUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        break;
                }
            }
        }
    }

    /**
     * Opens WriteReview2Activity with the user's review as JSON text, after setting the newly
     * chosen rating on it. fScore is the rating before this change, and 0 marks the launch as a
     * new review. When jsonMyReview is null, a minimal review is built: new rating, empty
     * description, no votes, not marked, empty tribes. The editor therefore always gets a review
     * object. Otherwise the rating of the passed object is overwritten in place, and the caller
     * sees that change too.
     */
    public static void launchReview(float fScore, float fNewReviewScore, Activity act, JSONObject jsonMyReview, JSONObject jsonSummary) {
        Intent writeReview = new Intent(act, WriteReview2Activity.class);
        if (fScore == 0) {
            writeReview.putExtra("isNewReview", true);
        }

        if (jsonMyReview == null) {
            jsonMyReview = new JSONObject();
            try {
                jsonMyReview.put("rating", fNewReviewScore);
                jsonMyReview.put("description", "");
                jsonMyReview.put("helpful_votes", 0);
                jsonMyReview.put("marked_by_user", false);

                JSONArray jsonTribes = new JSONArray();
                jsonMyReview.put("tribes", jsonTribes);
            } catch (Exception e) {

            }
        } else {
            try {
                jsonMyReview.put("rating", fNewReviewScore);
            } catch (Exception e) {

            }

        }

        // The place is passed as its JSON text, or as an empty string when the summary has no
        // place object.
        JSONObject jsonPlace = GogoUtils.getJSONObject(jsonSummary, "place");
        String strLocation = "";
        if (jsonPlace != null) {
            strLocation = jsonPlace.toString();
        }

        // Both extras are strings, so the editor has to parse them back into JSON.
        writeReview.putExtra("review", jsonMyReview.toString());
        writeReview.putExtra("locationinfo", strLocation);
        writeReview.putExtra("keepNewPostcard", true);
        act.startActivity(writeReview);
        // The fade transition is set right after startActivity, because overridePendingTransition
        // applies to the activity start that was just requested.
        act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Records a create event for a review started from the topic page.
        MixPanelHelper.sendCreateMobileEvent("review", "topic page");

    }

    /**
     * Fills the hours row and the open/closed label, and returns true only when the hours row is
     * made visible. Structured business_hours take priority over the plain hours text. The row is
     * hidden only when both are absent, and a blank or literal "null" hours text counts as absent.
     */
    public static boolean displayHoursPanel(JSONObject jsonPlace, View vRootView, Resources res) {
        boolean bHasHours = false;

        if (vRootView != null) {
            LinearLayout llHours = (LinearLayout) vRootView.findViewById(R.id.topic2_hours_wrapper);
            TextView tvHours = (TextView) vRootView.findViewById(R.id.topic2_hours);
            TextView tvOpenClosed = (TextView) vRootView.findViewById(R.id.topic2_open_closed);
            String strHours = GogoUtils.getJSONString(jsonPlace, "hours");
            String strOpenNow = GogoUtils.getJSONString(jsonPlace, "open_now");
            // Day keys come from TopicMoreInfoFragment.BusinessHours.DAYS, so the business_hours
            // object must use the same key names.
            String[] dayKeys = TopicMoreInfoFragment.BusinessHours.DAYS;

            JSONObject jsonBusinessHours = GogoUtils.getJSONObject(jsonPlace, "business_hours");
            if ((StringUtils.isNullOrBlank(strHours) || strHours.equals("null")) && jsonBusinessHours == null) {
                llHours.setVisibility(View.GONE);
            } else {
                if (jsonBusinessHours != null) {
                    llHours.setVisibility(View.VISIBLE);
                    bHasHours = true;
                    boolean bFoundToday = false;
                    // Only the first entry of each day's array is read. The entry flagged is_today
                    // sets the text; if several days carry the flag, the last one in DAYS order
                    // wins.
                    for (String strDay : dayKeys) {
                        JSONArray jsonHoursArray = GogoUtils.getJSONArray(jsonBusinessHours, strDay);
                        JSONObject jsonHoursDay = GogoUtils.getJSONObject(jsonHoursArray, 0);

                        String strFormattedOpenHours = "";
                        if (jsonHoursDay != null) {
                            boolean bIsToday = GogoUtils.getJSONBool(jsonHoursDay, "is_today",  false);
                            if(bIsToday) {
                                bFoundToday = true;
                                // A day closed all day shows the closed text. Otherwise the
                                // server's preformatted times are joined, so "9:00 AM" and "5:00
                                // PM" give "9:00 AM - 5:00 PM".
                                boolean bIsClosedAllDay = GogoUtils.getJSONBool(jsonHoursDay, "closed_all_day",  false);
                                if (bIsClosedAllDay) {
                                    strFormattedOpenHours = res.getString(R.string.closed_all_day);
                                    tvHours.setText(strFormattedOpenHours);
                              } else {
                                  String strFormattedOpenHour = GogoUtils.getJSONString(jsonHoursDay, "formatted_open_hour");
                                  String strFormattedCloseHour = GogoUtils.getJSONString(jsonHoursDay, "formatted_close_hour");
                                  strFormattedOpenHours = strFormattedOpenHour + " - " + strFormattedCloseHour;
                                  tvHours.setText(strFormattedOpenHours);
                                }
                            }
                        }
                    }
                    // When no day is flagged as today, including when no day has an entry, the
                    // place shows as closed all day, while bHasHours stays true.
                    if(!bFoundToday) {
                        String strClosedAllDay = res.getString(R.string.closed_all_day);
                        tvHours.setText(strClosedAllDay);
                  }
                } else {
                    // Without structured hours, the plain hours text is shown as it is.
                    llHours.setVisibility(View.VISIBLE);
                    tvHours.setText(strHours);
                    bHasHours = true;
                }
            }

            // The open/closed label appears only when open_now reads as a non-null string. Its
            // value is then read again as a boolean to pick the open or closed text and color.
            if (strOpenNow != null) {
                boolean bOpenNow =GogoUtils.getJSONBool(jsonPlace, "open_now");
                if (bOpenNow) {
                    String strOpenNowText = res.getString(R.string.open_now);
                    int iOpenNowColor = res.getColor(R.color.place_open);
                    tvOpenClosed.setText(strOpenNowText);
                    tvOpenClosed.setTextColor(iOpenNowColor);
                    tvOpenClosed.setVisibility(View.VISIBLE);
                } else {
                    String strClosedNowText = res.getString(R.string.closed_now);
                    int iClosedNowColor = res.getColor(R.color.place_closed);
                    tvOpenClosed.setText(strClosedNowText);
                    tvOpenClosed.setTextColor(iClosedNowColor);
                    tvOpenClosed.setVisibility(View.VISIBLE);
                }
            } else {
                tvOpenClosed.setVisibility(View.GONE);
            }
        }

        return bHasHours;
    }

    /**
     * Star bucket keys in the star_rating object, ordered so that index stars minus one gives the
     * key: 1 star is "one" and 5 stars is "five". Used by displayReviewSummaryPanel and
     * updateStarChartInfo.
     */
    private static String[] RATING_FIELDS = { "one", "two", "three", "four", "five" };

    /**
     * Shows the average score, the review text and five star-distribution bars from
     * jsonSummary.place. Each bar's width is its bucket count divided by review_count, times the
     * maximum bar length. The width is either animated over one second with BarAnimation or set
     * directly. A review_count of 0 or less hides the whole panel, so the bars are never sized
     * with a zero divisor.
     */
    public static void displayReviewSummaryPanel(boolean bAnimate, View vSummaryWrapper, JSONObject jsonSummary, Resources res,
            GogoUIUtils.ThemeColors.ThemeColor theme) {
        // Initialize all the views for the review summary panel
        TextViewPlus tvReviewSummaryScore = (TextViewPlus) vSummaryWrapper.findViewById(R.id.topic2_review_summary_score);
        TextView tvReviewSummaryMessage = (TextView) vSummaryWrapper.findViewById(R.id.topic2_review_summary_message);
        View vReviewSummaryBar5 = vSummaryWrapper.findViewById(R.id.topic2_review_summary_bar_5);
        View vReviewSummaryBar4 = vSummaryWrapper.findViewById(R.id.topic2_review_summary_bar_4);
        View vReviewSummaryBar3 = vSummaryWrapper.findViewById(R.id.topic2_review_summary_bar_3);
        View vReviewSummaryBar2 = vSummaryWrapper.findViewById(R.id.topic2_review_summary_bar_2);
        View vReviewSummaryBar1 = vSummaryWrapper.findViewById(R.id.topic2_review_summary_bar_1);

        JSONObject jsonPlace = GogoUtils.getJSONObject(jsonSummary, "place");
        // The average is shown as the preformatted string from the place object, which
        // updateReview also writes, and is not recomputed here.
        String strUserAvgRating = GogoUtils.getJSONString(jsonPlace, "user_avg_rating");
        int iReviewCount =GogoUtils.getJSONInt(jsonPlace, "review_count");
        String strReviewText = GogoUtils.getJSONString(jsonPlace, "review_text");
        JSONObject jsonStarData = GogoUtils.getJSONObject(jsonPlace, "star_rating");
        int iFive = GogoUtils.getJSONInt(jsonStarData, RATING_FIELDS[4]);
        int iFour = GogoUtils.getJSONInt(jsonStarData, RATING_FIELDS[3]);
        int iThree = GogoUtils.getJSONInt(jsonStarData, RATING_FIELDS[2]);
        int iTwo = GogoUtils.getJSONInt(jsonStarData, RATING_FIELDS[1]);
        int iOne = GogoUtils.getJSONInt(jsonStarData, RATING_FIELDS[0]);
        int iPlaceColor = res.getColor(theme.placeColor);

        // Set the text and color of the score and message
        tvReviewSummaryScore.setTextColor(iPlaceColor);
        tvReviewSummaryScore.setText(strUserAvgRating);
        tvReviewSummaryMessage.setText(strReviewText);
        // Bars get the theme background before the count check, so they are styled even when the
        // panel ends up hidden.
        vReviewSummaryBar5.setBackgroundResource(theme.topicSummaryBar);
        vReviewSummaryBar4.setBackgroundResource(theme.topicSummaryBar);
        vReviewSummaryBar3.setBackgroundResource(theme.topicSummaryBar);
        vReviewSummaryBar2.setBackgroundResource(theme.topicSummaryBar);
        vReviewSummaryBar1.setBackgroundResource(theme.topicSummaryBar);
        if (iReviewCount > 0) {
            vSummaryWrapper.setVisibility(View.VISIBLE);
            int iMaxWidth = res.getDimensionPixelSize(R.dimen.topic_review_summary_max_bar_length);
            // The fractions are taken in float so that integer division does not drop them to 0.
            // For example, 12 five-star reviews out of 40 with a 300 px maximum gives 0.3 and a 90
            // px bar. The int cast truncates any fraction of a pixel.
            float f5 = (float) iFive / iReviewCount;
            float f4 = (float) iFour / iReviewCount;
            float f3 = (float) iThree / iReviewCount;
            float f2 = (float) iTwo / iReviewCount;
            float f1 = (float) iOne / iReviewCount;
            if (bAnimate) {
                BarAnimation a5 = new BarAnimation(vReviewSummaryBar5, (int) (iMaxWidth * f5));
                a5.setDuration(1000);
                vReviewSummaryBar5.startAnimation(a5);
                BarAnimation a4 = new BarAnimation(vReviewSummaryBar4, (int) (iMaxWidth * f4));
                a4.setDuration(1000);
                vReviewSummaryBar4.startAnimation(a4);
                BarAnimation a3 = new BarAnimation(vReviewSummaryBar3, (int) (iMaxWidth * f3));
                a3.setDuration(1000);
                vReviewSummaryBar3.startAnimation(a3);
                BarAnimation a2 = new BarAnimation(vReviewSummaryBar2, (int) (iMaxWidth * f2));
                a2.setDuration(1000);
                vReviewSummaryBar2.startAnimation(a2);
                BarAnimation a1 = new BarAnimation(vReviewSummaryBar1, (int) (iMaxWidth * f1));
                a1.setDuration(1000);
                vReviewSummaryBar1.startAnimation(a1);
            } else {
                // Without animation, the widths are written straight into the layout params. The
                // requestLayout calls below make the new widths take effect in either path.
                vReviewSummaryBar5.getLayoutParams().width = (int) (iMaxWidth * f5);
                vReviewSummaryBar4.getLayoutParams().width = (int) (iMaxWidth * f4);
                vReviewSummaryBar3.getLayoutParams().width = (int) (iMaxWidth * f3);
                vReviewSummaryBar2.getLayoutParams().width = (int) (iMaxWidth * f2);
                vReviewSummaryBar1.getLayoutParams().width = (int) (iMaxWidth * f1);
            }
            vReviewSummaryBar5.requestLayout();
            vReviewSummaryBar4.requestLayout();
            vReviewSummaryBar3.requestLayout();
            vReviewSummaryBar2.requestLayout();
            vReviewSummaryBar1.requestLayout();
        } else {
            vSummaryWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Parses a JSON page of reviews into Review objects and appends them to reviews.
     * extendedReviewIds records ids across calls: an extended load clears it and records every id
     * it sees. Any load skips a review whose id is already recorded, so reviews from the extended
     * set are not added twice when a later page repeats them. An entry that is not a JSON object
     * is logged and skipped, and a null array adds nothing.
     */
    public static void loadReviews(JSONArray jsonReviews, boolean bExtended, List<Review> reviews,
            HashMap<String, Boolean> extendedReviewIds) {
        if (bExtended) {
            // Cleared first so that only this extended batch's ids are recorded.
            extendedReviewIds.clear();
        }
        if (jsonReviews != null) {
            for (int i = 0; i < jsonReviews.length(); i++) {
                JSONObject jsonReview = null;
                Review review = new Review();
                try {
                    jsonReview = jsonReviews.getJSONObject(i);
                    review = new Review(jsonReview);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }

                if (jsonReview != null) {
                    // Checked before the id is recorded, so within one extended batch only the
                    // first review with a given id is added.
                    boolean bPartOfExtendedReview = (extendedReviewIds.containsKey(review.getId()));
                    if (!bPartOfExtendedReview) {
                        reviews.add(review);
                    }
                    if (bExtended) {
                        extendedReviewIds.put(review.getId(), true);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the review list under reviews_holder from the Review list, skipping the current
     * user's own review. Each row is inflated and bound once, then cached in review.mView and
     * reattached on later calls without being bound again. The see-more button shows while the
     * summary's reviews_count exceeds the number of reviews held.
     */
    public static void displayReviews(View vRootView, JSONObject jsonSummary, final Activity act, final AQuery aq,
            List<Review> reviews, GogoUIUtils.ThemeColors.ThemeColor theme) {
        if (vRootView != null) {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            final Resources res = act.getResources();
            LinearLayout rlReviewWrapperHolder = (LinearLayout) vRootView.findViewById(R.id.reviews_holder);
            ImageView ivBottomProgress = (ImageView) vRootView.findViewById(R.id.topic2_reviews_progress_bottom);
            RelativeLayout rlSeeMoreWrapper = (RelativeLayout) vRootView.findViewById(R.id.topic2_see_more_reviews_wrapper);
            Button btnSeeMore = (Button) vRootView.findViewById(R.id.topic2_see_more_reviews_button);
            // The bottom progress image is hidden on every call, whatever the outcome.
            ivBottomProgress.setVisibility(View.GONE);

            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            // Remove all the child views before re-populating
            rlReviewWrapperHolder.removeAllViews();

            // The loop runs over the held list, so the count compared with reviews_count below
            // includes the skipped own review.
            int sizeOfList = reviews.size();
            if (sizeOfList > 0) {
                for (int i = 0; i < sizeOfList; i++) {
                    Review review = reviews.get(i);
                    // Every review needs a non-null user with a non-null id, since the id is
                    // compared with equals.
                    final String userId = review.getUser().getId();
                    // Skip display of user review
                    if (userId.equals(app.getUserId_2())) {
                        continue;
                    }

                    View rowView = null;
                    // A row is built only when the review has no cached view. Everything set in
                    // this branch, including the listeners, is kept with the row and reused on
                    // later calls.
                    if (review.mView == null) {
                        // Inflated without a parent; the row is attached to the holder after
                        // binding.
                        rowView = inflater.inflate(R.layout.topic_review_row, null);
                        String image = review.getUser().getPictureLargeUrl();
                        String name = review.getUser().getDisplayName();
                        float score = review.getRating();
                        String description = review.getDescription();
                        String postcardId = review.getId();
                        String strDate = review.getUpdatedAt();
                        int helpfulVotes = review.getHelpfulVotes();
                        boolean bIsMarkedUser = review.isMarkedByUser();
                        List<Tribe> tribeList = review.getTribeList();
                        List<Tribe> userTribeList = review.getUser().getTribeList();
                        JSONObject userData = review.getUserData();
                        RoundedImageView ivThumbnail = (RoundedImageView) rowView.findViewById(R.id.review_row_image);

                        aq.id(ivThumbnail).image(image, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
                        // Tapping the avatar opens that reviewer's profile; userId is final so the
                        // anonymous listener can capture it.
                        ivThumbnail.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent profileIntent = ProfileFragment.newProfileIntent(act, userId);
                                act.startActivity(profileIntent);
                            }
                        });

                        // The pro bar follows userData's is_pro flag, which defaults to false when
                        // absent.
                        boolean bIsPro = GogoUtils.getJSONBool(userData, "is_pro",  false);
                        View viewProBar = rowView.findViewById(R.id.review_row_pro_indicator);
                        if (bIsPro) {
                            viewProBar.setVisibility(View.VISIBLE);
                        } else {
                            viewProBar.setVisibility(View.GONE);
                        }

                        TextView tvNumPostCards = (TextView) rowView.findViewById(R.id.number_of_post_cards);
                        // The reviewer's counters are shown as plain numbers.
                        tvNumPostCards.setText(String.valueOf(review.getUser().getNumberOfPostcards()));
                        TextView tvNumReviews = (TextView) rowView.findViewById(R.id.number_of_reviews);
                        tvNumReviews.setText(String.valueOf(review.getUser().getNumberOfReviews()));
                        TextView tvNumLikes = (TextView) rowView.findViewById(R.id.number_of_likes);
                        tvNumLikes.setText(String.valueOf(review.getUser().getNumberOfFollowing()));

                        TextView nameView = (TextView) rowView.findViewById(R.id.review_row_username);
                        nameView.setText(name);

                        JSONObject userTrophys = GogoUtils.getJSONObject(userData, "trophy");
                        int iTrophy = GogoUtils.getJSONInt(userTrophys,  "champion");
                        // Crowns use the same champion levels as the user's own review panel.
                        switch (iTrophy) {
                            case 1:
                                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_gold, 0);
                                break;

                            case 2:
                                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_silver, 0);
                                break;

                            case 3:
                                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_bronze, 0);
                                break;

                            default:
                                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                break;
                        }

                        TextViewPlus tvExpertMessage = (TextViewPlus) rowView.findViewById(R.id.review_row_expertise_level);
                        String strExpertLevel = GogoUtils.getJSONString(userData, "expertise_level");
                        String strNumPlacesReviewed = GogoUtils.getJSONString(userData, "travel_unit");
                        String strFirstName = StringUtils.getFirstName(name);

                        // The expertise line needs both the level and the travel_unit value, and
                        // is hidden if either is blank. The chosen string resource takes the first
                        // name, the lower-cased level and that value. The result is parsed as HTML
                        // so that markup in the string is rendered.
                        if (StringUtils.isNullOrBlank(strExpertLevel) || StringUtils.isNullOrBlank(strNumPlacesReviewed)) {
                            tvExpertMessage.setVisibility(View.GONE);
                        } else {
                            int nExpertResId = FeedAdapter.getExpertiseResourceId(strExpertLevel);
                            String strExpertMessage = act.getString(nExpertResId, strFirstName, strExpertLevel.toLowerCase(),
                                    strNumPlacesReviewed);
                            Spanned spnborderedTitle = Html.fromHtml(strExpertMessage);
    
                            tvExpertMessage.setVisibility(View.VISIBLE);
                            tvExpertMessage.setText(spnborderedTitle);
                            int iPlaceColor = res.getColor(theme.placeColor);
                            tvExpertMessage.setTextColor(iPlaceColor);
                        }
                        TextView reviewText = (TextView) rowView.findViewById(R.id.review_row_text);
                        reviewText.setText(description);

                        // Rating bar
                        RatingBar scoreView = (RatingBar) rowView.findViewById(R.id.review_row_place_ratings);
                        // The review's rating bar uses the theme's review drawable.
                        scoreView.setProgressDrawable(theme.getTopicUserReviewRatingBar());

                        // Set the current score
                        scoreView.setRating(score);

                        // Calculate the timestamp
                        TextView timeView = (TextView) rowView.findViewById(R.id.review_row_timestamp);
                        // A review without an update time is labelled as now; otherwise the time
                        // is turned into relative text.
                        if (strDate == null) {
                            timeView.setText(R.string.now);
                        } else {
                            timeView.setText(GogoUtils.returnFuzzyTimeStamp(act, strDate));
                        }

                        // Handle displays for tribes
                        RelativeLayout rlTribeWrapper = (RelativeLayout) rowView.findViewById(R.id.review_row_tribes_wrapper);
                        // Tribes the review is recommended for take priority. Only when it has
                        // none are the reviewer's own tribes shown, labelled as membership; with
                        // neither, the tribe row is hidden. Both lists must be non-null because
                        // size() is called on them.
                        if (tribeList.size() > 0) {
                            rlTribeWrapper.setVisibility(View.VISIBLE);
                            displayTribes(rowView, tribeList, false, res, theme);
                            TopicTribesClickListener clickListener = new TopicTribesClickListener(tribeList, false, act);
                            rlTribeWrapper.setOnClickListener(clickListener);
                        } else if (userTribeList.size() > 0) {
                            rlTribeWrapper.setVisibility(View.VISIBLE);
                            displayTribes(rowView, userTribeList, true, res, theme);
                            TopicTribesClickListener clickListener = new TopicTribesClickListener(userTribeList, true, act);
                            rlTribeWrapper.setOnClickListener(clickListener);
                        } else {
                            rlTribeWrapper.setVisibility(View.GONE);
                        }
                        // The like button and like count are set from the review's vote count and
                        // whether the current user marked it. The helpful listener below is given
                        // the same values and the row.
                        displayLikeStuff(rowView, review, helpfulVotes, bIsMarkedUser, act, theme);

                        // Listener for adding to your helpful list
                        TextView tvHelpfulButton = (TextView) rowView.findViewById(R.id.review_row_like_button);
                        TopicHelpfulClickListener helpfulListener = new TopicHelpfulClickListener(rowView, postcardId, helpfulVotes,
                                bIsMarkedUser, review, act, theme);
                        tvHelpfulButton.setOnClickListener(helpfulListener);

                        // Reporting Overflow Menu
                        ImageView iv3Dots = (ImageView) rowView.findViewById(R.id.review_row_overflow_menu);
                        // The overflow menu is built per review, so its actions use this review's
                        // id and author.
                        iv3Dots.setOnClickListener(Topic2Utils.createMenuOnClickListener(review, act));

                        // Cached after binding, so the next call skips inflation and binding.
                        review.mView = rowView;
                    } else {
                        rowView = review.mView;
                        // A cached row may still be attached to a holder from an earlier root
                        // view. A View can have only one parent, and addView throws
                        // IllegalStateException otherwise, so the old parent is emptied first.
                        LinearLayout parent = (LinearLayout) rowView.getParent();
                        if (parent != null) {
                            parent.removeAllViews();
                        }

                    }
                    rlReviewWrapperHolder.addView(rowView);
                }
                // For example, a reviews_count of 25 with 10 reviews held shows see-more, while 10
                // or fewer hides it; a missing key counts as 0.
                int nTopicReviews = GogoUtils.getJSONInt(jsonSummary,  "reviews_count",  0);
                if (nTopicReviews > sizeOfList) {
                    btnSeeMore.setVisibility(View.VISIBLE);
                    rlSeeMoreWrapper.setVisibility(View.VISIBLE);
                } else {
                    btnSeeMore.setVisibility(View.GONE);
                    rlSeeMoreWrapper.setVisibility(View.GONE);
                    ivBottomProgress.setVisibility(View.GONE);
                }
            } else {
                btnSeeMore.setVisibility(View.GONE);
                rlSeeMoreWrapper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills a row's tribe caption. The label reads member-of for the reviewer's own tribes
     * (bIsUserTribe) and recommended-for otherwise. It is followed by at most the first four short
     * names joined with ", ", each in bold when it is also one of the current user's tribes. For
     * example, tribes A, B, C, D and E with the user in B give "A, B, C, D" with only B bold.
     */
    public static void displayTribes(View rowView, List<Tribe> tribeList, boolean bIsUserTribe, Resources res,
            GogoUIUtils.ThemeColors.ThemeColor theme) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        List<String> myTribeList = app.getUserTribes();
        TextView tvRecoOrMember = (TextView) rowView.findViewById(R.id.review_row_recommend_or_member);
        TextView tvTribeListText = (TextView) rowView.findViewById(R.id.review_row_tribelist);

        String strRecommended = "";
        if (bIsUserTribe) {
            strRecommended = res.getString(R.string.member_of);
        } else {
            strRecommended = res.getString(R.string.recommended_for);
        }
        tvRecoOrMember.setText(strRecommended);
        int iPlaceColor = res.getColor(theme.placeColor);

        int nSizeList = tribeList.size();
        SpannableStringBuilder tribeBuilder = new SpannableStringBuilder();
        boolean bFirstElement = true;
        for (int index = 0; index < nSizeList; index++) {
            if (index < 4) { // only 4 tribes will show
                Tribe tribe = tribeList.get(index);
                String strShortName = tribe.getShortName();
                // A separator goes before every name except the first.
                if (!bFirstElement) {
                    tribeBuilder.append(", ");
                }
                SpannableString span = new SpannableString(strShortName);
                if (myTribeList.contains(strShortName)) {
                    // The span covers the whole name; SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended
                    // after it from becoming bold.
                    span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tribeBuilder.append(span);
                bFirstElement = false;
            } else {
                break;
            }
        }
        tvTribeListText.setText(tribeBuilder);
        // The whole tribe list takes the theme's place color.
        tvTribeListText.setTextColor(iPlaceColor);

    }

    /**
     * Builds the overflow-menu listener for one review row. The menu items are created on every
     * tap, so the who-liked-this entry appears only while the review has helpful votes. The tapped
     * position is mapped back to its string resource, so each action stays correct whichever items
     * were added. For example, with 0 votes the only item is report, at position 0.
     */
    public static View.OnClickListener createMenuOnClickListener(final Review review, final Activity act) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final StringResourceArrayList items = new StringResourceArrayList(act.getResources());
                if (review.getHelpfulVotes() > 0) {
                    items.add(R.string.who_liked_this);
                }
                items.add(R.string.report_this_post);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, R.layout.feed_more_menu_item, items);
                final ListPopupWindow popup = new ListPopupWindow(act);
                popup.setAdapter(adapter);
                popup.setAnchorView(view);
                // The popup is 280 dp wide, converted to pixels for the device's density.
                popup.setWidth((int) GogoUIUtils.convertDpToPixel(280.0f, act));
                popup.setModal(true);
                popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        switch (items.getResourceId(position)) {
                            case R.string.who_liked_this:
                                Topic2Utils.openWhoLikedThis(review.getId(), act);
                                break;
                            case R.string.report_this_post:
                                Topic2Utils.reportingPostAction(review.getId(), review.getUser().getDisplayName(), act);
                                break;
                        }
                        // The popup is dismissed after any item is chosen.
                        popup.dismiss();

                    }
                });

                popup.show();
            }
        };
    }

    /**
     * Sets a row's like button and like count. A review the current user has marked shows the
     * liked text in white, on the theme's solid bordered button, with a white heart. Otherwise it
     * shows the like text in the place color, on the bordered button, with the theme's heart. With
     * votes, the count line uses the plural resource chosen for helpfulVotes and opens the
     * who-liked list when tapped. With no votes it is made INVISIBLE, so it keeps its space in the
     * row.
     */
    public static void displayLikeStuff(View rowView, final Review review, int helpfulVotes, boolean bIsMarkedUser,
            final Activity act, GogoUIUtils.ThemeColors.ThemeColor theme) {

        Resources res = act.getResources();

        // Set the button text and color initially based on whether you've
        // already marked it as helpful
        int iLikeButtonTextColor;
        int iLikeHeartIcon;
        int iLikeButtonBackground;
        String strLikeButtonText;
        if (bIsMarkedUser) {
            iLikeButtonTextColor = res.getColor(R.color.default_white);
            strLikeButtonText = res.getString(R.string.liked);
            iLikeButtonBackground = theme.solidBorderedButtonSelector;
            iLikeHeartIcon = R.drawable.topic_white_review_heart;
        } else {
            iLikeButtonTextColor = res.getColor(theme.placeColor);
            strLikeButtonText = res.getString(R.string.like);
            iLikeButtonBackground = theme.borderedButtonOnWhiteSelector;
            iLikeHeartIcon = theme.topicHeart;
        }

        TextView tvLikeButton = (TextView) rowView.findViewById(R.id.review_row_like_button);
        tvLikeButton.setText(strLikeButtonText);
        tvLikeButton.setTextColor(iLikeButtonTextColor);
        tvLikeButton.setBackgroundResource(iLikeButtonBackground);
        // The heart is drawn on the left side of the button text.
        tvLikeButton.setCompoundDrawablesWithIntrinsicBounds(iLikeHeartIcon, 0, 0, 0);
        // Like display
        TextView tvLikePeopleText = (TextView) rowView.findViewById(R.id.review_row_like_count);
        if (helpfulVotes > 0) {
            tvLikePeopleText.setVisibility(View.VISIBLE);
            String likeFormat = res.getQuantityString(R.plurals.likes, helpfulVotes);
            // The quantity string picked for the vote count is filled with that count using the
            // default locale.
            String likeText = String.format(likeFormat, helpfulVotes);
            tvLikePeopleText.setText(likeText);
            tvLikePeopleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWhoLikedThis(review.getId(), act);
                }
            });
        } else {
            tvLikePeopleText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Opens the friends list for this review id with the item type "Review".
     */
    public static void openWhoLikedThis(String postcardId, Activity act) {
        FriendsListActivity.startActivityWithItem(postcardId, "Review", act);
    }

    /**
     * Flags a review after the user confirms. Logged-out users get the login upsell instead of the
     * dialog. The message names the reviewer twice, as the display name and in its possessive
     * form. On yes, the flag request is sent, and a toast confirms only an HTTP 200 reply; other
     * replies show nothing. On no, the dialog is cancelled.
     */
    public static void reportingPostAction(final String mID, final String mDisplayName, final Activity act) {
        if (GogoUtils.isLoggedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(act.getString(R.string.flag_review))
                    .setMessage(act.getString(R.string.flag_review_description, mDisplayName, StringUtils.possessive(mDisplayName)))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User confirmed the review needs to be flagged
                            // Hit the API to flag the post card on the server
                            ZalrezaAPI.getInstance().flagReview(act, mID, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject object, AjaxStatus status) {
                                    // super.callback runs after the check in every case, so
                                    // AQuery's own callback handling still takes place.
                                    if (status.getCode() == 200) {
                                        Toast toast = Toast.makeText(act, act.getString(R.string.review_flagged), Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                    super.callback(url, object, status);
                                }
                            });
                        }

                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
        } else {
            AccountHelper.logInUpsell(act);
        }
    }

    /**
     * Applies the current user's saved review to the held list and the shared summary without a
     * reload. The postcard gets the user's info attached as "user". It then replaces the first
     * review in the list by the current user, or is inserted at the top when none exists, which
     * also adds one to the review count. The average is then recomputed from the old average and
     * count, and the star buckets move from the old rating to the new one. The counts and the
     * formatted average are written back into jsonSummary and its place object.
     */
    public static void updateReview(JSONObject postcard, List<Review> mReviewsList, JSONObject jsonSummary) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        JSONObject jsonUserInfo = app.userInfo;
        boolean reviewFound = false;
        float previousScore = 0;
        if (mReviewsList == null) {
            mReviewsList = new ArrayList<Review>();
        }
        try {
            // Attached before any Review is built from the postcard, so the new Review carries the
            // user's data.
            postcard.put("user", jsonUserInfo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        for (int i = 0; i < mReviewsList.size(); i++) {
            Review review = mReviewsList.get(i);
            User user = review.getUser();
            // Only the first review by the current user is replaced; previousScore keeps its old
            // rating for the average and the star chart.
            if (GogoUtils.isCurrentUser(user.getId())) {
                reviewFound = true;
                previousScore = review.getRating();
                mReviewsList.set(i, new Review(postcard));
                break;
            }
        }
        if (!reviewFound) {
            mReviewsList.add(0, new Review(postcard));
        }
        float newScore =(float) GogoUtils.getJSONDouble(postcard, "rating");
        int reviewCount = GogoUtils.getJSONInt(jsonSummary, "reviews_count",  0);
        // The summary's reviews_count serves both as the old count behind the average and, plus
        // one for a new review, as the new divisor.
        int newReviewCount = reviewCount;
        if (!reviewFound) {
            newReviewCount++;
        }

        JSONObject jsonPlace = GogoUtils.getJSONObject(jsonSummary, "place");
        float previousOverallScore = (float) GogoUtils.getJSONDouble(jsonPlace, "user_avg_rating");
        // For example, take an average of 4.0 over 10 reviews. Changing the user's rating from 2
        // to 5 gives 40 + 5 - 2 = 43 over 10, so "4.3". A new rating of 3 gives 40 + 3 = 43 over
        // 11, which is 3.909 and shows as "3.9".
        float oldtotalScore = previousOverallScore * (float) reviewCount;
        float totalScore = oldtotalScore + newScore - previousScore;
        float finalAverage = totalScore / (float) newReviewCount;
        // Formatted with a "." separator in every locale, so the rating reads back as a number.
        String strFinalAverage = String.format(java.util.Locale.US, "%.1f", finalAverage);
        // Update the star chart information
        if (previousScore != newScore) {

            // Only a changed rating moves buckets. Scores are truncated, so 3.5 counts as 3, and
            // the previous score of 0 of a new review removes from no bucket.
            updateStarChartInfo((int) previousScore, (int) newScore, jsonSummary);
        }
        // Both count keys are written, because displayReviews reads reviews_count on the summary
        // and displayReviewSummaryPanel reads review_count on the place.
        GogoUtils.putJSONInt(jsonSummary, "reviews_count",  newReviewCount);
        GogoUtils.putJSONInt(jsonPlace, "review_count", newReviewCount);
        GogoUtils.putJSONString(jsonPlace, "user_avg_rating", strFinalAverage);
    }

    /**
     * Moves one vote between the star buckets of jsonSummary.place.star_rating, changing that
     * object in place. Scores outside 1 to 5 touch no bucket, so 0 can be passed for "no earlier
     * rating". The old bucket is lowered only while above 0, so it never goes negative. For
     * example, going from 2 to 5 stars with buckets two=7 and five=12 leaves two=6 and five=13.
     */
    public static void updateStarChartInfo(int nPreviousScore, int nNewScore, JSONObject jsonSummary) {
        JSONObject jsonPlace = GogoUtils.getJSONObject(jsonSummary, "place");
        JSONObject jsonStarRating = GogoUtils.getJSONObject(jsonPlace, "star_rating");
        if (nPreviousScore >= 1 && nPreviousScore <= 5) {
          // The RATING_FIELDS index is the score minus one.
          int nCurrentScoreCount =GogoUtils.getJSONInt(jsonStarRating,  RATING_FIELDS[nPreviousScore - 1]);
          if (nCurrentScoreCount > 0) {
           GogoUtils.putJSONInt(jsonStarRating, RATING_FIELDS[nPreviousScore - 1], nCurrentScoreCount - 1);
          }
        }

        if (nNewScore >= 1 && nNewScore <= 5) {
          int nCurrentScore =GogoUtils.getJSONInt(jsonStarRating,  RATING_FIELDS[nNewScore - 1]);
           GogoUtils.putJSONInt(jsonStarRating, RATING_FIELDS[nNewScore - 1], nCurrentScore + 1);
        }
    }

}
