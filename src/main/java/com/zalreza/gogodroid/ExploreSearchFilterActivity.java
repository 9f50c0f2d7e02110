/*
 * Shows a filter screen for an explore search and edits, in place, the ExploreSearchInternalData
 * passed in the launching intent, then hands it back as the activity result. onCreate reads the
 * extras, picks a theme and which sections to show from searchData.type, and restores every widget
 * from the search data; for hotels it also restores dates saved in shared preferences. Widget
 * listeners then write each change straight back into searchData. Date and tribe picking go out to
 * CalendarActivity and SelectTribesActivity through startActivityForResult and come back through
 * onActivityResult. The search menu item calls returnDataAndSearch, which saves hotel dates, packs
 * searchData and the tribes as JSON into the result intent, and finishes.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.zalreza.gogodroid.tribes.SelectTribesActivity;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.CustomRadioButton;
import com.zalreza.utilities.GogoActivity;
import com.zalreza.utilities.GogoUIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.RadioButton;
import org.holoeverywhere.widget.SeekBar;
import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Filter activity; it is also the shared checked-change listener for the hotel price and star
 * check boxes, which onCheckedChanged tells apart by identity.
 */
@SuppressWarnings("ALL")
public class ExploreSearchFilterActivity extends GogoActivity implements CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "ExploreSearchFilterActivity";
    /**
     * Request code that onActivityResult matches to tell a calendar result from a tribes result.
     */
    private static final int CALENDAR_REQUEST = 666;

    /**
     * Hotel dates saved by returnDataAndSearch are reused on the next open only if fewer than this
     * many whole hours have passed since they were saved.
     */
    public static final int HOURS_TO_REMEMBER = 12;
    /**
     * Request code for SelectTribesActivity, handled in the second case of onActivityResult.
     */
    public static final int TRIBES_ACTIVITY_RESULT = 1001;

    @InjectView(R.id.search_filter_date)
    View hotelDates;

    @InjectView(R.id.book_now_widget_checkin_textview)
    TextView checkinTv;

    @InjectView(R.id.book_now_widget_checkout_textview)
    TextView checkoutTv;

    @InjectView(R.id.search_filter_minimum_rating)
    RatingBar minimumUserRating;

    @InjectView(R.id.search_filter_distance_seekBar)
    SeekBar distanceBar;

    @InjectView(R.id.search_filter_05_miles)
    TextView miles05Tv;

    @InjectView(R.id.search_filter_1_mile)
    TextView miles1Tv;

    @InjectView(R.id.search_filter_5_miles)
    TextView miles5Tv;

    @InjectView(R.id.search_filter_20_miles)
    TextView miles20Tv;

    @InjectView(R.id.search_filter_cuisine_radiogroup)
    RadioGroup cuisineRadioGroup;

    @InjectView(R.id.search_filter_price_under_100)
    CheckBox hotelPriceUnder100;

    @InjectView(R.id.search_filter_price_100_150)
    CheckBox hotelPrice100To150;

    @InjectView(R.id.search_filter_price_150_250)
    CheckBox hotelPrice150To250;

    @InjectView(R.id.search_filter_price_250_400)
    CheckBox hotelPrice250To400;

    @InjectView(R.id.search_filter_price_above_400)
    CheckBox hotelPriceAbove400;

    @InjectView(R.id.search_filter_2_star_hotel)
    CheckBox TwoStarCheckBox;

    @InjectView(R.id.search_filter_3_star_hotel)
    CheckBox ThreeStarCheckBox;

    @InjectView(R.id.search_filter_4_star_hotel)
    CheckBox FourStarCheckBox;

    @InjectView(R.id.search_filter_5_star_hotel)
    CheckBox FiveStarCheckBox;

    @InjectView(R.id.book_now_widget_clear)
    Button hotelDatesClear;

    @InjectView(R.id.search_filter_rating_clear)
    Button ratingClear;

    @InjectView(R.id.search_filter_tribes_layout)
    View selectTribe;

    @InjectView(R.id.search_filter_price_range_header)
    View priceRangeHeader;

    @InjectView(R.id.search_filter_hotel_class_header)
    View hotelClassHeader;

    @InjectView(R.id.search_filter_rating_header)
    View ratingHeader;

    @InjectView(R.id.search_filter_cuisine_header)
    View cuisineHeader;

    @InjectView(R.id.book_now_widget_date_header)
    View dateHeader;

    @InjectView(R.id.search_filter_distance_header)
    View distanceHeader;

    @InjectView(R.id.search_filter_distance_wrapper)
    View distanceWrapper;

    /**
     * Created in onCreate before displayTaggedTribes first runs, which relies on it to load the
     * tribe icons.
     */
    public AQuery aq = null;

    /**
     * The one object every listener writes into; it is returned unchanged in identity as the
     * "searchData" result extra.
     */
    private ExploreSearchInternalData searchData = null;
    /**
     * Cuisine radio id checked in onCreate; setCuisines replaces it with the id of the button
     * whose data equals searchData.cuisineId, if there is one.
     */
    private int checkedId = 3000;
    BookNowCalendarDialogFragment newFragment = null;
    private SharedPreferences prefs = null;
    /**
     * Created only in the hotel branch of onCreate; the date widgets that reach
     * showDatePickerDialog are hidden for every other type.
     */
    private BookNowCalendar bookNowCalendar;

    /**
     * Remembered from showDatePickerDialog until the calendar result arrives, so the picked date
     * is applied to the right end of the stay.
     */
    private boolean isCheckinButton = false;

    /**
     * Current tribe selection: seeded from the "filter_tribe_list" extra, replaced on each tribes
     * result and serialized by obtainTribeList.
     */
    private List<Tribe> tribeList = new ArrayList<Tribe>();
    /**
     * Index i holds price bucket i+1; the order the boxes are added in onCreate defines the codes
     * stored in averagePrice.
     */
    ArrayList<CheckBox> hotelPrices = new ArrayList<CheckBox>();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //noinspection ConstantConditions
        final Bundle extras = getIntent().getExtras();

        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick up the category style.
        if (extras != null) {
            double searchType = extras.getDouble("type");
            setTheme(GogoUIUtils.getCategoryTheme(searchType));
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_filter);

        prefs = ((GogoDroidApplication) (getApplication())).mPrefs;

        aq = new AQuery(this);

        if (newFragment != null) {
            newFragment.dismiss();
            newFragment = null;
        }

        // Without extras there is no search data to edit, so the screen closes at once.
        if (extras == null) {
            finish();
            return;
        }

        // May be null; it is checked only after the tribe extra is read, so tribe icons can be
        // shown even on a run that then finishes.
        searchData = (ExploreSearchInternalData) extras.getSerializable("searchData");

        // Each parsed element is added as it is read, so a JSONException keeps the tribes parsed
        // before it; the error is only logged and the icons are still refreshed.
        if (extras.containsKey("filter_tribe_list")) {
            try {
                JSONArray tribeJsonArray = new JSONArray(extras.getString("filter_tribe_list"));
                for (int i = 0; i < tribeJsonArray.length(); i++) {
                    Tribe tribe = new Tribe(
                            tribeJsonArray.getJSONObject(i));
                    tribeList.add(tribe);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            displayTaggedTribes(tribeList);
        }
        if (searchData == null) {
            finish();
            return;
        }

        // Restaurant branch (screen id "Restaurant Filters"): dates, hotel class and price are
        // hidden and only cuisine is added.
        if (searchData.type == 5001.0) {

            mixPanelScreenId = "Restaurant Filters";

            hotelDates.setVisibility(View.GONE);
            findViewById(R.id.search_filter_hotel_class_wrapper).setVisibility(View.GONE);
            findViewById(R.id.search_filter_price_range_wrapper).setVisibility(View.GONE);
            findViewById(R.id.search_filter_price_range_header).setVisibility(View.GONE);

            setCuisines();

            // setCuisines must run first so checkedId holds the stored cuisine's id; checking
            // fires that button's listener, which writes the same cuisineId back.
            cuisineRadioGroup.check(checkedId);

        } else if (searchData.type == 5002.0) {
            // Hotel branch: everything but cuisine stays visible.
            mixPanelScreenId = "Hotel Filters";

            findViewById(R.id.search_filter_cuisine_wrapper).setVisibility(View.GONE);

            // Listeners are attached before the stored state is restored, so each setChecked(true)
            // below fires onCheckedChanged and rebuilds averagePrice from the boxes checked so
            // far. Example: stored "1,3" checks box 0, giving "1", then box 2, giving "1,3" again.
            hotelPriceUnder100.setOnCheckedChangeListener(this);
            hotelPrice100To150.setOnCheckedChangeListener(this);
            hotelPrice150To250.setOnCheckedChangeListener(this);
            hotelPrice250To400.setOnCheckedChangeListener(this);
            hotelPriceAbove400.setOnCheckedChangeListener(this);

            hotelPrices.add(hotelPriceUnder100);
            hotelPrices.add(hotelPrice100To150);
            hotelPrices.add(hotelPrice150To250);
            hotelPrices.add(hotelPrice250To400);
            hotelPrices.add(hotelPriceAbove400);

            if(searchData.averagePrice != null)
            {
                // averagePrice is a comma-separated list of 1-based bucket numbers; each entry
                // must parse as an int, and numbers outside 1..5 are skipped.
                List<String> averagePriceList = Arrays.asList(searchData.averagePrice.split(","));
                for(String averagePrice:averagePriceList)
                {
                    int intPrice = Integer.parseInt(averagePrice);
                    if(intPrice > 0 && intPrice <= hotelPrices.size())
                        hotelPrices.get(intPrice-1).setChecked(true);
                }
            }

            // Same ordering as the price boxes: restoring a star box fires onCheckedChanged, which
            // fills the matching slot of hotelClass.
            TwoStarCheckBox.setOnCheckedChangeListener(this);
            ThreeStarCheckBox.setOnCheckedChangeListener(this);
            FourStarCheckBox.setOnCheckedChangeListener(this);
            FiveStarCheckBox.setOnCheckedChangeListener(this);

            if(searchData.hotelClass != null)
            {
                // contains matches whole list elements, so only an element equal to "2" checks the
                // two-star box.
                if (searchData.hotelClass.contains("2"))
                    TwoStarCheckBox.setChecked(true);
                if (searchData.hotelClass.contains("3"))
                    ThreeStarCheckBox.setChecked(true);
                if (searchData.hotelClass.contains("4"))
                    FourStarCheckBox.setChecked(true);
                if (searchData.hotelClass.contains("5"))
                    FiveStarCheckBox.setChecked(true);
            }

            // Both values are Unix timestamps in seconds held as strings; they are multiplied by
            // 1000 below.
            String checkinTime = searchData.hotelCheckin;
            String checkoutTime = searchData.hotelCheckout;

            bookNowCalendar = new BookNowCalendar();

            DateTime previouseDate = null;
            DateTime now = null;
            // "dateSet" holds the wall-clock millis at which returnDataAndSearch last saved dates;
            // an empty string means nothing is saved.
            String dateSetString = prefs.getString("dateSet", "");
            if (!dateSetString.equals("")) {
                previouseDate = new DateTime(Long.parseLong(dateSetString));
                now = new DateTime();
            }

            // Default of 100 hours counts as expired, so with nothing saved the else branch runs
            // and clears "dateSet".
            long hoursApart = 100;
            if (previouseDate != null) {
                // hoursBetween truncates to whole hours: a gap of 11 h 59 min gives 11, which is
                // below 12, so the saved dates are reused.
                Hours h = Hours.hoursBetween(previouseDate, now);
                hoursApart = h.getHours();
            }

            // Dates stored less than HOURS_TO_REMEMBER hours ago replace the ones passed in
            if (previouseDate != null && hoursApart < HOURS_TO_REMEMBER) {

                // Saved preference dates override even non-null dates from the intent; an empty
                // preference becomes null so the check below skips the calendar.
                checkinTime = prefs.getString("hotelCheckin", "");
                checkoutTime = prefs.getString("hotelCheckout", "");

                if (checkinTime.equals("")) {
                    checkinTime = null;
                }

                if (checkoutTime.equals("")) {
                    checkoutTime = null;
                }

            } else {
                unsetDate();
            }

            // Both ends are needed; a lone checkin or checkout leaves the calendar and labels
            // untouched.
            if (checkinTime != null && checkoutTime != null) {

                Calendar cal = GregorianCalendar.getInstance();
                cal.setTimeInMillis(Long.parseLong(checkinTime) * 1000);
                bookNowCalendar.setCheckinDate((GregorianCalendar) cal);

                // keep the search data in sync with the calendar
                searchData.hotelCheckin = String.valueOf(bookNowCalendar.getCheckinTimestamp());

                Calendar cal2 = GregorianCalendar.getInstance();
                cal2.setTimeInMillis(Long.parseLong(checkoutTime) * 1000);
                bookNowCalendar.setCheckoutDate((GregorianCalendar) cal2);
                searchData.hotelCheckout = String.valueOf(bookNowCalendar.getCheckoutTimestamp());

                // Writes both dates into the two labels, and the clear button is shown because a
                // full date pair now exists.
                bookNowCalendar.setCalendarText(checkinTv, checkoutTv);

                hotelDatesClear.setVisibility(View.VISIBLE);
            }

            ((GogoDroidApplication) getApplicationContext()).mMixpanel.track("Mobile hotel filter view", null);

        } else {

            // Any other type (screen id "Attraction Filters") keeps only distance, rating and
            // tribes.
            mixPanelScreenId = "Attraction Filters";

            hotelDates.setVisibility(View.GONE);
            findViewById(R.id.search_filter_hotel_class_wrapper).setVisibility(View.GONE);
            findViewById(R.id.search_filter_price_range_wrapper).setVisibility(View.GONE);
            findViewById(R.id.search_filter_price_range_header).setVisibility(View.GONE);
            findViewById(R.id.search_filter_cuisine_wrapper).setVisibility(View.GONE);

        }

        // With a placeId the distance section is hidden, though the seek bar is still set up
        // below.
        if(searchData.placeId != null)
        {
        	distanceWrapper.setVisibility(View.GONE);
        }

        // Maps the stored distance string to a seek position 0..4; distance must be non-null, and
        // any unlisted value such as "auto" lands on 0.
        String distance = searchData.distance;
        if (distance.equals("20")) {
            distanceBar.setProgress(4);
        } else if (distance.equals("5")) {
            distanceBar.setProgress(3);
        } else if (distance.equals("1")) {
            distanceBar.setProgress(2);
        } else if (distance.equals("0.5")) {
            distanceBar.setProgress(1);
        } else {
            distanceBar.setProgress(0);
        }

        // Inverse of the mapping above, applied only to user moves; the setProgress call above
        // reports fromUser false and so leaves searchData.distance as it was.
        distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    if (progress == 0) {
                        searchData.distance = "auto";

                    } else if (progress == 1) {
                        searchData.distance = "0.5";

                    } else if (progress == 2) {
                        searchData.distance = "1";

                    } else if (progress == 3) {
                        searchData.distance = "5";

                    } else if (progress == 4) {
                        searchData.distance = "20";
                    }
                }

            }
        });

        // The stored rating string is parsed as a float, and the clear button appears whenever a
        // rating is set.
        String averageRating = searchData.averageRating;
        if (averageRating != null) {
            minimumUserRating.setRating(Float.parseFloat(averageRating));
            ratingClear.setVisibility(View.VISIBLE);
        }
        minimumUserRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // String.valueOf(3.5f) gives "3.5", which Float.parseFloat reads back on the next
                // open.
                if (fromUser) {
                    searchData.averageRating = String.valueOf(rating);
                    ratingClear.setVisibility(View.VISIBLE);
                }
            }
        });

        // The string preference "true" swaps only the labels to kilometres; the distance codes
        // written to searchData stay the same.
        GogoDroidApplication app = (GogoDroidApplication)getApplicationContext();
        if((app.getStringPreference("distance_in_km") != null) && (app.getStringPreference("distance_in_km").equals("true"))){
            miles05Tv.setText(R.string.search_filter_1_km);
        miles1Tv.setText(R.string.search_filter_1_5_km);
        miles5Tv.setText(R.string.search_filter_8_km);
        miles20Tv.setText(R.string.search_filter_32_km);
            
        }

        // Opens tribe selection in mode 3, passing the current selection only when it is
        // non-empty; the reply arrives under TRIBES_ACTIVITY_RESULT.
        selectTribe.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent selectTribes = new Intent(ExploreSearchFilterActivity.this, SelectTribesActivity.class);
                selectTribes.putExtra("mode", 3);

                if (tribeList.size() > 0)
                {
                    String tribeListString = obtainTribeList();
                    selectTribes.putExtra("tagged_tribe_list", tribeListString);
                }
                startActivityForResult(selectTribes, TRIBES_ACTIVITY_RESULT);
            }
        });

    }

    /**
     * Builds a JSON array string from each tribe's toJson, in list order: the same format onCreate
     * and onActivityResult parse back.
     */
    private String obtainTribeList() {
        JSONArray tribeJsonArray = new JSONArray();
        for (Tribe t : tribeList) {
            JSONObject tribeJson = t.toJson();
            tribeJsonArray.put(tribeJson);
        }
        return tribeJsonArray.toString();
    }
    
    /**
     * Walks the group's direct children; every RadioButton child is cast to CustomRadioButton,
     * whose data string becomes cuisineId when that button is checked. Unchecking writes nothing,
     * since checking the next button in the group overwrites the value anyway.
     */
    public void setCuisines()
    {
    	int count = cuisineRadioGroup.getChildCount();
    	for (int i=0; i < count; i++)
    	{
    	   Object o = cuisineRadioGroup.getChildAt(i);
    	   if (o instanceof RadioButton)
    	   {
    	       final CustomRadioButton btn = (CustomRadioButton) cuisineRadioGroup.getChildAt(i);
               if(btn != null)
               {
            	   btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            			{
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked)
                                {
                                    searchData.cuisineId = btn.getData();
                                }
                            }
                        });

                   // Records which button matches the stored cuisine so onCreate can check it
                   // after this returns.
                   if(searchData.cuisineId != null && searchData.cuisineId.equals(btn.getData())) {
                       checkedId = btn.getId();
                   }
               }
    	   }
    	} 
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.search_filter_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The search item returns the filters and finishes; super still runs and its value is
        // returned.
        if (item.getItemId() == R.id.search_filter_menu_search) {
            returnDataAndSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A hotel search with dates, price or class set is relabelled source "explore" and its dates
     * are saved for reuse; otherwise only a source of "explore_hotels" is relabelled, and source
     * must then be non-null.
     */
    public void returnDataAndSearch() {

        Intent returnIntent = new Intent();

        if(searchData.type == 5002.0 && ( (searchData.hotelCheckin != null) || (searchData.averagePrice != null) || (searchData.hotelClass != null)))
        {
            searchData.source = "explore";

            if (searchData.hotelCheckin != null) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("hotelCheckin", searchData.hotelCheckin);
                edit.putString("hotelCheckout", searchData.hotelCheckout);
                // Save time in millis, compared by onCreate against HOURS_TO_REMEMBER on the next
                // open.
                edit.putString("dateSet", Long.toString(new GregorianCalendar().getTimeInMillis()));
                edit.commit();
            }
        }
        else if(searchData.source.equals("explore_hotels"))
        {
            searchData.source = "explore";
        }

        // The tribe extra is added only when tribes are selected, so an empty selection leaves the
        // key out of the result.
        returnIntent.putExtra("searchData", searchData);
        if (tribeList.size() > 0)
        {
            String tribeJsonString = obtainTribeList();
            returnIntent.putExtra("filter_tribe_list", tribeJsonString);
        }
        setResult(RESULT_OK, returnIntent);

        finish();

    }

    /**
     * Handles only the boxes registered in the hotel branch: star boxes update hotelClass, and the
     * five price boxes rebuild averagePrice.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if(buttonView == TwoStarCheckBox || buttonView == ThreeStarCheckBox || buttonView == FourStarCheckBox || buttonView == FiveStarCheckBox )
        {
            // hotelClass is created lazily as four "0" slots; if the first event is an uncheck,
            // the slots stay "0". Slot i holds the star number or "0", so checking 3 and 5 gives
            // ["0","3","0","5"].
            if(searchData.hotelClass == null)
            {
                searchData.hotelClass = new ArrayList<String>(4);
                for(int i=0;i<4;i++)
                {
                    searchData.hotelClass.add("0");
                }
                if(!isChecked)
                    return;
            }
            if(buttonView == TwoStarCheckBox)
            {
                if(isChecked)
                    searchData.hotelClass.set(0,"2");
                else
                    searchData.hotelClass.set(0,"0");
            }
            if(buttonView == ThreeStarCheckBox)
            {
                if(isChecked)
                    searchData.hotelClass.set(1,"3");
                else
                    searchData.hotelClass.set(1,"0");
            }
            if(buttonView == FourStarCheckBox)
            {
                if(isChecked)
                    searchData.hotelClass.set(2,"4");
                else
                    searchData.hotelClass.set(2,"0");
            }
            if(buttonView == FiveStarCheckBox)
            {
                if(isChecked)
                    searchData.hotelClass.set(3,"5");
                else
                    searchData.hotelClass.set(3,"0");
            }
        }
        else{
            // Rebuilt from all boxes on every change: boxes 0 and 2 give "1,3," and the trailing
            // comma is trimmed to "1,3"; with none checked averagePrice stays null.
            searchData.averagePrice = null;
            StringBuilder sb = new StringBuilder();
            for(int i=0;i<hotelPrices.size();i++)
            {
                if(hotelPrices.get(i).isChecked())
                    sb.append(i+1).append(",");
            }
            if(sb.toString().length() > 0) {
                sb.setLength(sb.length() - 1);
                searchData.averagePrice = sb.toString();
            }
        }


    }

    /**
     * Picks checkin or checkout from the button's id and sends that end's current date in millis
     * to CalendarActivity; the answer is read under CALENDAR_REQUEST.
     */
    public void showDatePickerDialog(View button) {

        isCheckinButton = button.getId() == R.id.book_now_widget_checkin_button;

        GregorianCalendar selectedDate = bookNowCalendar.selectedDate(isCheckinButton);
        Intent intent = new Intent(ExploreSearchFilterActivity.this,
                CalendarActivity.class);
        intent.putExtra("selectedDate", selectedDate.getTimeInMillis());
        intent.putExtra("isCheckinButton", isCheckinButton);
        startActivityForResult(intent, CALENDAR_REQUEST);
    }

    /**
     * Clears both labels and the search dates and removes "dateSet", which alone stops onCreate
     * from reusing the saved dates.
     */
    public void clearHotelDatesClick(View v) {

        checkoutTv.setText(null);
        checkinTv.setText(null);
        searchData.hotelCheckout = null;
        searchData.hotelCheckin = null;
        unsetDate();

        hotelDatesClear.setVisibility(View.GONE);
    }

    /**
     * setRating(0) is a programmatic change, so the rating listener does not write a value back
     * after averageRating is cleared.
     */
    public void clearRatingsClick(View v) {

        searchData.averageRating = null;
        minimumUserRating.setRating(0);

        ratingClear.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (newFragment != null) {
            newFragment.dismiss();
            newFragment = null;
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * Removes only "dateSet"; the saved hotelCheckin and hotelCheckout stay, but onCreate treats a
     * missing "dateSet" as expired.
     */
    private void unsetDate() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("dateSet");
        edit.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,
                resultCode, data);

        switch (requestCode) {
            case CALENDAR_REQUEST:

                if (resultCode == RESULT_OK)
                {

                    // The picked date comes back in millis, with -1 if the extra is missing.
                    GregorianCalendar date = new GregorianCalendar();
                    date.setTimeInMillis(data.getLongExtra("selectedDate", -1));

                    // updateUI applies the date to whichever end isCheckinButton names; both
                    // timestamps are then copied back so searchData matches the calendar.
                    bookNowCalendar.updateUI(isCheckinButton, checkinTv, checkoutTv, date);

                    searchData.hotelCheckin = String.valueOf(bookNowCalendar.getCheckinTimestamp());
                    searchData.hotelCheckout = String.valueOf(bookNowCalendar.getCheckoutTimestamp());

                    hotelDatesClear.setVisibility(View.VISIBLE);
                }

                break;

            case TRIBES_ACTIVITY_RESULT:

                if (resultCode == RESULT_OK)
                {
                    // The reply's extras are read on RESULT_OK; as in onCreate, a JSON error keeps
                    // the tribes parsed before it.
                    List<Tribe> taggedTribeList = new ArrayList<Tribe>();
                    String reviewTribeListString = data.getExtras().getString("tagged_tribe_list");

                    try {
                        JSONArray reviewTribeJsonArray = new JSONArray(reviewTribeListString);

                        for (int i = 0; i < reviewTribeJsonArray.length(); i++) {
                            Tribe tribe = new Tribe(
                                    reviewTribeJsonArray.getJSONObject(i));
                            taggedTribeList.add(tribe);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    tribeList = taggedTribeList;

                    // The search data's tribe ids and short names are rebuilt from the new
                    // selection in the same order; both lists must already exist.
                    searchData.tribeIdList.clear();
                    searchData.tribeNameList.clear();
                    for(Tribe t : tribeList)
                    {
                        searchData.tribeIdList.add(t.getId());
                        searchData.tribeNameList.add(t.getShortName());
                    }

                    displayTaggedTribes(taggedTribeList);
                }



                break;
        }

    }

    /**
     * Hides the instructions and all four icon slots, then shows the instructions for an empty
     * list or up to four icons in list order; tribes past the fourth get no icon. Each icon is
     * loaded through AQuery with memory cache off, file cache on, the default image as fallback
     * and a fade-in for network loads.
     */
    private void displayTaggedTribes(List<Tribe> taggedTribeList) {
        TextView tvInstructions = (TextView)findViewById(R.id.search_filter_tag_instructions);
        ImageView ivIcon1 = (ImageView)findViewById(R.id.search_filter_tribe_1);
        ImageView ivIcon2 = (ImageView)findViewById(R.id.search_filter_tribe_2);
        ImageView ivIcon3 = (ImageView)findViewById(R.id.search_filter_tribe_3);
        ImageView ivIcon4 = (ImageView)findViewById(R.id.search_filter_tribe_4);
        tvInstructions.setVisibility(View.GONE);
        ivIcon1.setVisibility(View.GONE);
        ivIcon2.setVisibility(View.GONE);
        ivIcon3.setVisibility(View.GONE);
        ivIcon4.setVisibility(View.GONE);

        if (taggedTribeList.size() == 0)
            tvInstructions.setVisibility(View.VISIBLE);
        if (taggedTribeList.size() >= 1) {
            ivIcon1.setVisibility(View.VISIBLE);
            aq.id(ivIcon1);
            aq.image(taggedTribeList.get(0).getIcon_url(), false, true, 0, R.drawable.default_image, null, AQuery.FADE_IN_NETWORK);
        }
        if (taggedTribeList.size() >= 2) {
            ivIcon2.setVisibility(View.VISIBLE);
            aq.id(ivIcon2);
            aq.image(taggedTribeList.get(1).getIcon_url(), false, true, 0, R.drawable.default_image, null, AQuery.FADE_IN_NETWORK);
        }
        if (taggedTribeList.size() >= 3) {
            ivIcon3.setVisibility(View.VISIBLE);
            aq.id(ivIcon3);
            aq.image(taggedTribeList.get(2).getIcon_url(), false, true, 0, R.drawable.default_image, null, AQuery.FADE_IN_NETWORK);
        }
        if (taggedTribeList.size() >= 4) {
            ivIcon4.setVisibility(View.VISIBLE);
            aq.id(ivIcon4);
            aq.image(taggedTribeList.get(3).getIcon_url(), false, true, 0, R.drawable.default_image, null, AQuery.FADE_IN_NETWORK);
        }
    }

}
