/*
 * Shows a dialog with a place's business hours, menu link and website, built from the JSON place
 * string stored in the arguments under PLACE. hasMoreInfo lets a caller check beforehand whether
 * there is anything to show. onCreate parses the arguments into fields, and onCreateView hides
 * each section whose data is missing. BusinessHours turns the per-day hours object into rows,
 * merging consecutive days that have the same hours text into one range.
 */
package com.zalreza.gogodroid.topic2;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.ui.TextViewPlus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicMoreInfoFragment extends DialogFragment {

    public static final String PLACE = "placeInfo";
    public static final String BUSINESS_HOURS = "business_hours";
    public static final String OPEN_NOW = "open_now";
    private static final String MENU_URL = "mobile_menu_url";
    private static final String WEBSITE = "website";

    private String mTopicName;
    private JSONObject mHours;
    private boolean mOpenNow;
    private String mWebsite;
    private String mMenuUrl;
    private GogoUIUtils.ThemeColors.ThemeColor mTheme;

    /**
     * Returns true when at least one of website, menu URL or business hours has text; each of the
     * three keys is read as a string here.
     */
    public static boolean hasMoreInfo(JSONObject placeInfo) {
        String website = GogoUtils.getJSONString(placeInfo, WEBSITE);
        String menuUrl = GogoUtils.getJSONString(placeInfo, MENU_URL);
        String businessHours = GogoUtils.getJSONString(placeInfo, BUSINESS_HOURS);
        return !StringUtils.isNullOrBlank(website) ||
               !StringUtils.isNullOrBlank(menuUrl) ||
               !StringUtils.isNullOrBlank(businessHours);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, or a place string that doesn't parse, every field keeps its default,
        // so mHours is null and the hours section is hidden.
        if (null != args) {
            String placeInfo = args.getString(PLACE);
            JSONObject placeObj = GogoUtils.createJSONObject(placeInfo);
            if (null != placeObj) {
                mTopicName = GogoUtils.getJSONString(placeObj, "name");
                mTheme = GogoUIUtils.ThemeColors.get(GogoUtils.getJSONString(placeObj, "type"));
                mWebsite = GogoUtils.getJSONString(placeObj, WEBSITE);
                mMenuUrl = GogoUtils.getJSONString(placeObj, MENU_URL);
                mHours = GogoUtils.getJSONObject(placeObj, BUSINESS_HOURS);
                mOpenNow = GogoUtils.getJSONBool(placeObj, OPEN_NOW, false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.topic_more_info_fragment, container, false);

        // The hours section is removed when there is no hours object or it has no keys.
        if (null == mHours || 0 == mHours.length()) {
            View hoursLayout = rootView.findViewById(R.id.hours_layout);
            hoursLayout.setVisibility(View.GONE);
        }
        else {
            LinearLayout hoursLayout = (LinearLayout) rootView.findViewById(R.id.hours_container);
            BusinessHours hoursObj = new BusinessHours(getResources(), mHours);
            for (Pair<String, String> hourPair : hoursObj.hoursList) {
                // The row is inflated against the container for its layout params but not attached
                // to it, and is then added to the hours list.
                View hourRow = inflater.inflate(R.layout.hours_row, container, false);

                TextViewPlus days = (TextViewPlus) hourRow.findViewById(R.id.more_info_days);
                days.setText(hourPair.first);

                TextViewPlus hours = (TextViewPlus) hourRow.findViewById(R.id.more_info_hours);
                hours.setText(hourPair.second);

                // Only the row for today's group is colored, green-or-red style, by the open_now
                // flag.
                if (hoursObj.isToday(hourPair)) {
                    hours.setTextColor(getResources().getColor(mOpenNow ? R.color.place_open : R.color.place_closed));
                }

                hoursLayout.addView(hourRow);
            }
        }

        View menuLayout = rootView.findViewById(R.id.menu_layout);
        if (StringUtils.isNullOrBlank(mMenuUrl)) {
            menuLayout.setVisibility(View.GONE);
        } else {
            TextViewPlus menuText = (TextViewPlus) rootView.findViewById(R.id.view_menu);
            menuText.setText(getString(R.string.menu_name, mTopicName));
            // The theme was resolved from the place "type" in onCreate and supplies the
            // pressed-state background.
            menuLayout.setBackgroundResource(mTheme.semiTransparentSelector);
            menuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String strTitle = getString(R.string.menu);
                    // The menu and website both open in a web view activity, each with its own
                    // label and title.
                    Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(), mMenuUrl, "view menu", strTitle);
                    startActivity(intent);
                }
            });
        }

        View websiteLayout = rootView.findViewById(R.id.website_layout);
        if (StringUtils.isNullOrBlank(mWebsite)) {
            websiteLayout.setVisibility(View.GONE);
        } else {
            TextViewPlus websiteText = (TextViewPlus) rootView.findViewById(R.id.website_url);
            websiteText.setText(mWebsite);
            websiteLayout.setBackgroundResource(mTheme.semiTransparentSelector);
            websiteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String strTitle = getString(R.string.app_name);
                    Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(), mWebsite, "view website", strTitle);
                    startActivity(intent);
                }
            });
        }

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.more_info);
        return dialog;
    }

    /**
     * Builds rows of (day label, hours text) for a place's week, turning runs of consecutive days
     * with identical hours text into a single "first - last" range, and remembers which row holds
     * today.
     */
    public static class BusinessHours {
        /**
         * Days are read from Monday to Sunday, and index i also picks the display label from
         * days_array, so that array has to list the days in the same order.
         */
        public static final String[] DAYS = { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };
        public ArrayList<Pair<String, String>> hoursList = new ArrayList<Pair<String, String>>();
        private Pair<String, String> today;

        public BusinessHours (Resources res, JSONObject hours) {
            final String[] DAY_STRINGS = res.getStringArray(R.array.days_array);
            hoursList = new ArrayList<Pair<String, String>>();
            // lastDay is the first day of the pending group, lastDayEnd its last day once it spans
            // more than one day, and lastHours its text; a null lastDay means nothing is pending.
            String lastDay = null, lastDayEnd = null, lastHours = null;
            int todayIndex = -1;

            for (int i = 0; i < DAYS.length; i++) {
                JSONArray hoursInDay = GogoUtils.getJSONArray(hours, DAYS[i]);
                // A day without hours closes the pending group and starts none, so a group never
                // spans a gap.
                if (hoursInDay == null || hoursInDay.length() <= 0) {
                    if (null != lastDay) {
                        hoursList.add(new Pair<String, String>(lastDayEnd != null ? formatRange(lastDay, lastDayEnd) : lastDay, lastHours));
                        lastDay = null;
                        lastDayEnd = null;
                    }
                }
                else {
                    final String day = DAY_STRINGS[i];
                    String hoursText = "";
                    boolean bDayIsToday = false;
                    // Several intervals in one day are joined with newlines, and a closed_all_day
                    // entry replaces the text built so far with the closed string.
                    for (int j = 0; j < hoursInDay.length(); j++) {
                        JSONObject dayObj = GogoUtils.getJSONObject(hoursInDay, j);

                        boolean bIsToday = GogoUtils.getJSONBool(dayObj, "is_today", false);
                        if (bIsToday) {
                            bDayIsToday = true;
                        }

                        boolean bIsClosedAllDay = GogoUtils.getJSONBool(dayObj, "closed_all_day", false);
                        if (bIsClosedAllDay) {
                            hoursText = res.getString(R.string.closed_all_day);
                        } else {
                            String strOpenHour = GogoUtils.getJSONString(dayObj, "formatted_open_hour");
                            String strCloseHour = GogoUtils.getJSONString(dayObj, "formatted_close_hour");

                            if (j > 0) {
                                hoursText += "\n";
                            }
                            hoursText += formatRange(strOpenHour, strCloseHour);
                        }
                    }

                    // A day with the same text as the pending group extends it. For example,
                    // Monday to Friday at "9 - 5", Saturday different and Sunday empty gives
                    // "Monday - Friday" when Saturday arrives, then Saturday alone when Sunday's
                    // gap closes that group.
                    if (null != lastDay) {
                        if (hoursText.equals(lastHours)) {
                            lastDayEnd = day;
                        }
                        else {
                            hoursList.add(new Pair<String, String>(lastDayEnd != null ? formatRange(lastDay, lastDayEnd) : lastDay, lastHours));
                            lastDay = day;
                            lastDayEnd = null;
                            lastHours = hoursText;
                        }
                    } else {
                        lastDay = day;
                        lastHours = hoursText;
                    }
                    // Today's group is the pending one, which is added next at this index.
                    if (bDayIsToday) {
                        todayIndex = hoursList.size();
                    }
                }
            }
            // The last group may already have been added when the week ends on a day without hours
            if (null != lastDay) {
                hoursList.add(new Pair<String, String>(lastDayEnd != null ? formatRange(lastDay, lastDayEnd) : lastDay, lastHours));
            }
            // Pair equality compares both the day label and the hours text, so isToday matches the
            // row built from today's group.
            today = todayIndex > -1 ? hoursList.get(todayIndex) : null;
        }

        public boolean isToday (Pair<String, String> hourPair) {
            return null != today && hourPair.equals(today);
        }

        /**
         * Formats both day ranges and open–close hour ranges as "first - last".
         */
        private String formatRange (String firstDay, String lastDay) {
            return firstDay + " - " + lastDay;
        }
    }
}
