/*
 * Lets the user narrow an explore search and sends the edited criteria back to the activity that
 * opened it. onCreate reads the category and a serialized searchData object from the launching
 * intent. It shows only the filter sections that fit restaurants, hotels or other places and seeds
 * each widget from the incoming values. From then on the widget listeners write every change
 * straight into that one shared searchData object. Date picking and tribe selection run in other
 * activities through startActivityForResult and come back in onActivityResult, which updates both
 * the widgets and searchData. The search menu item ends the screen through returnDataAndSearch,
 * which returns searchData, and the tribes as JSON, with RESULT_OK.
 */
package com.zalreza.gogodroid.exploresearch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.BookNowCalendar;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.tribes.SelectTribesActivity;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.ui.CustomRadioButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the checked-change listener for the hotel star and price checkboxes;
 * onCheckedChanged tells the two groups apart by identity.
 */
public class ExploreSearchFilterActivity extends GogoActivity implements CompoundButton.OnCheckedChangeListener
{
	public static final String TAG = "EsFilterActivity";

	/**
	 * Request codes let onActivityResult tell a calendar result from a tribe-picker result.
	 */
	private static final int CALENDAR_REQUEST = 666;
	public static final int TRIBES_ACTIVITY_RESULT = 1001;

	public AQuery aq = null;

	private BookNowCalendar bookNowCalendar;
	private TextView checkinTv;
	private TextView checkoutTv;
	private Button hotelDatesClear;
	private Button ratingClear;
	private RatingBar minimumUserRating;
	private RadioGroup cuisineRadioGroup;
	private CheckBox FiveStarCheckBox;
	private CheckBox FourStarCheckBox;
	private CheckBox ThreeStarCheckBox;
	private CheckBox TwoStarCheckBox;

	private ExploreSearchInternalData searchData = null;
	/**
	 * Radio button to select when the screen opens: the all-cuisine button unless setCuisines
	 * finds a button whose data equals searchData.cuisineId.
	 */
	private int checkedId = R.id.search_filter_radio_all_cuisine;
	/**
	 * True when the next tap on the selected cuisine should clear it; see the toggle in
	 * setCuisines.
	 */
	private boolean alreadyChecked = false;
	/**
	 * Records which date button opened the calendar, so the returned date goes to the right field;
	 * it is saved across recreation because the result can arrive in a new instance.
	 */
	private boolean isCheckinButton = false;
	
	/**
	 * Tribes currently tagged as a filter; replaced as a whole by each tribe-picker result and
	 * passed between screens as a JSON array string.
	 */
	private List<Tribe> tribeList = new ArrayList<Tribe>();
	private int mOriginalCategory = 0;

	/**
	 * Price checkboxes in bucket order, so index i is bucket i + 1; filled only for hotels.
	 */
	ArrayList<CheckBox> hotelPrices = new ArrayList<>(5);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		// Extras are read before super.onCreate because the category theme must be set before any
		// view is created.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			mOriginalCategory = extras.getInt("type");
		// Fill activity for the right category
		setTheme(GogoUIUtils.getSearchCategoryTheme(mOriginalCategory));
		}
		super.onCreate(savedInstanceState);
		// Only the button flag is restored here; saved dates are restored later in the hotel
		// branch once bookNowCalendar exists.
		if (savedInstanceState != null) {
			isCheckinButton = savedInstanceState.getBoolean("isCheckinButton");
		}


		setContentView(R.layout.search_filter);



		if(extras == null)
			finish();
		else
		{
			// When false, the distance section is hidden further down.
			boolean bCurrentLocation = extras.getBoolean("current_location_flag", false);


			minimumUserRating = (RatingBar) findViewById(R.id.search_filter_minimum_rating);

			SeekBar distanceBar = (SeekBar) findViewById(R.id.search_filter_distance_seekBar);
			cuisineRadioGroup = (RadioGroup) findViewById(R.id.search_filter_cuisine_radiogroup);

			FiveStarCheckBox = (CheckBox) findViewById(R.id.search_filter_5_star_hotel);
			FourStarCheckBox = (CheckBox) findViewById(R.id.search_filter_4_star_hotel);
			ThreeStarCheckBox = (CheckBox) findViewById(R.id.search_filter_3_star_hotel);
			TwoStarCheckBox = (CheckBox) findViewById(R.id.search_filter_2_star_hotel);
			View hotelDates = findViewById(R.id.search_filter_date);
			checkinTv = (TextView) findViewById(R.id.book_now_widget_checkin_textview);
			checkoutTv = (TextView) findViewById(R.id.book_now_widget_checkout_textview);
			hotelDatesClear = (Button) findViewById(R.id.book_now_widget_clear);
			ratingClear = (Button) findViewById(R.id.search_filter_rating_clear);

			CheckBox hotelPriceUnder100 = (CheckBox) findViewById(R.id.search_filter_price_under_100);
			CheckBox hotelPrice100To150 = (CheckBox) findViewById(R.id.search_filter_price_100_150);
			CheckBox hotelPrice150To250 = (CheckBox) findViewById(R.id.search_filter_price_150_250);
			CheckBox hotelPrice250To400 = (CheckBox) findViewById(R.id.search_filter_price_250_400);
			CheckBox hotelPriceAbove400 = (CheckBox) findViewById(R.id.search_filter_price_above_400);

			View distanceWrapper = findViewById(R.id.search_filter_distance_wrapper);

			final TextView miles05Tv = (TextView) findViewById(R.id.search_filter_05_miles);
			final TextView miles1Tv = (TextView) findViewById(R.id.search_filter_1_mile);
			final TextView miles5Tv = (TextView) findViewById(R.id.search_filter_5_miles);
			final TextView miles20Tv = (TextView) findViewById(R.id.search_filter_20_miles);

			// View holding select tribe icon
			View selectTribe =  findViewById(R.id.search_filter_tribes_layout);

			aq = new AQuery(this);

			// Every listener below writes into this object, and returnDataAndSearch hands it back.
			searchData = (ExploreSearchInternalData) extras.getSerializable("searchData");

			// IF we have tribe data being passed in, show icons with up to first four
			if (extras.containsKey("filter_tribe_list")) {
				try {
					// The tribes arrive as a JSON array string; on a parse error the tribes read
					// so far are kept, and the icons are still refreshed.
					JSONArray tribeJsonArray = new JSONArray(extras.getString("filter_tribe_list"));
					for (int i = 0; i < tribeJsonArray.length(); i++) {
						Tribe tribe = new Tribe(tribeJsonArray.getJSONObject(i));
						tribeList.add(tribe);
					}
				} catch (JSONException e) {
					Log.e(TAG,e.toString());
				}

				displayTaggedTribes(tribeList);
			}


			if(searchData == null)
				finish();
			else
			{

				// 5001: restaurants, 5002: hotels
				if (searchData.type == 5001)
				{
					setMixPanelScreenId("Restaurant Filters");

					hotelDates.setVisibility(View.GONE);
					findViewById(R.id.search_filter_hotel_class_wrapper).setVisibility(View.GONE);
					findViewById(R.id.search_filter_price_range_wrapper).setVisibility(View.GONE);
					findViewById(R.id.search_filter_price_range_header).setVisibility(View.GONE);
					
					setCuisines();

					// check() fires the cuisine checked listener, which resets alreadyChecked to
					// false, so it is set to true afterwards; a single tap on the preselected
					// cuisine then clears it.
					cuisineRadioGroup.check(checkedId);
					alreadyChecked = true;

				}
				else if (searchData.type == 5002)
				{
					setMixPanelScreenId("Hotel Filters");

					findViewById(R.id.search_filter_cuisine_wrapper).setVisibility(View.GONE);

					// Listeners are attached before the stored values are applied, so each
					// setChecked below runs onCheckedChanged and rebuilds averagePrice from the
					// boxes.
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

					if (searchData.averagePrice != null) {
						// Set up entities passed in
						for (String item : Arrays.asList(searchData.averagePrice.split(","))) {
							int bucket = Integer.parseInt(item);
							if (bucket > 0 && bucket <= hotelPrices.size()) hotelPrices.get(bucket - 1).setChecked(true);
						}
					}

					// hotelClass is matched by element, so a list such as ["0","3","0","5"] checks
					// the 3 and 5 star boxes.
					TwoStarCheckBox.setOnCheckedChangeListener(this);
					ThreeStarCheckBox.setOnCheckedChangeListener(this);
					FourStarCheckBox.setOnCheckedChangeListener(this);
					FiveStarCheckBox.setOnCheckedChangeListener(this);

					if (searchData.hotelClass != null) {
						if (searchData.hotelClass.contains("2"))
							TwoStarCheckBox.setChecked(true);
						if (searchData.hotelClass.contains("3"))
							ThreeStarCheckBox.setChecked(true);
						if (searchData.hotelClass.contains("4"))
							FourStarCheckBox.setChecked(true);
						if (searchData.hotelClass.contains("5"))
							FiveStarCheckBox.setChecked(true);
					}

					// Dates stored for this location are in seconds, hence the multiplication by
					// 1000; a value of 86400 becomes 86400000 ms.
					Pair<String, String> datesPair = HotelsDatesManager.getDatesByLocation(searchData.locationName);

					String hotelCheckin = datesPair.first;
					String hotelCheckout = datesPair.second;

					bookNowCalendar = new BookNowCalendar();

					if (hotelCheckin != null && hotelCheckout != null)
					{
						Calendar cal = GregorianCalendar.getInstance();
						cal.setTimeInMillis(Long.parseLong(hotelCheckin) * 1000);
						bookNowCalendar.setCheckinDate((GregorianCalendar) cal);
						// The value stored in searchData is read back from bookNowCalendar rather
						// than copied from the stored string.
						searchData.hotelCheckin =  String.valueOf(bookNowCalendar.getCheckinTimestamp());

						cal = GregorianCalendar.getInstance();
						cal.setTimeInMillis(Long.parseLong(hotelCheckout) * 1000);
						bookNowCalendar.setCheckoutDate((GregorianCalendar) cal);
						searchData.hotelCheckout =  String.valueOf(bookNowCalendar.getCheckoutTimestamp());

						bookNowCalendar.setCalendarText(checkinTv, checkoutTv);
						hotelDatesClear.setVisibility(View.VISIBLE);
					}

					// Dates picked before the screen was recreated
					if (savedInstanceState != null && savedInstanceState.containsKey("checkin")) {
						bookNowCalendar.restoreDates(savedInstanceState);
						searchData.hotelCheckin = String.valueOf(bookNowCalendar.getCheckinTimestamp());
						searchData.hotelCheckout = String.valueOf(bookNowCalendar.getCheckoutTimestamp());
						bookNowCalendar.setCalendarText(checkinTv, checkoutTv);
						hotelDatesClear.setVisibility(View.VISIBLE);
					}

					GogoDroidApplication.getApp().mMixpanel.track("Mobile hotel filter view", null);
				} else {
					setMixPanelScreenId("Attraction Filters");

					hotelDates.setVisibility(View.GONE);
					findViewById(R.id.search_filter_hotel_class_wrapper).setVisibility(View.GONE);
					findViewById(R.id.search_filter_price_range_wrapper).setVisibility(View.GONE);
					findViewById(R.id.search_filter_price_range_header).setVisibility(View.GONE);

					findViewById(R.id.search_filter_cuisine_wrapper).setVisibility(View.GONE);
				}


				// The distance filter is offered only for searches around the current location.
				if(!bCurrentLocation)
					distanceWrapper.setVisibility(View.GONE);

				String distance = searchData.distance;

				// Maps the distance string to seek bar positions 0 to 4; any value not listed
				// falls back to position 0, the same as "auto".
				switch (distance) {
					case "auto":
						distanceBar.setProgress(0);
						break;

					case "0.5":
						distanceBar.setProgress(1);
						break;

					case "1":
						distanceBar.setProgress(2);
						break;

					case "5":
						distanceBar.setProgress(3);
						break;

					case "20":
						distanceBar.setProgress(4);
						break;
					default:
						distanceBar.setProgress(0);
						break;
				}

				distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{


					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{



					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{


					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// The fromUser check means the setProgress calls above do not rewrite
						// searchData.distance. The positions mirror the switch above.
						if (fromUser)
						{
							switch (progress)
							{

								case 0:
									searchData.distance = "auto";
									break;
								case 1:
									searchData.distance = "0.5";
									break;
								case 2:
									searchData.distance = "1";
									break;
								case 3:
									searchData.distance = "5";
									break;
								case 4:
									searchData.distance = "20";
									break;
							}
						}


					}
				});

				String averageRating = searchData.averageRating;

				if (averageRating != null)
				{
					// The clear button is shown only when a rating was passed in.
					minimumUserRating.setRating(Float.parseFloat(averageRating));
					ratingClear.setVisibility(View.VISIBLE);
				}


				minimumUserRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
				{

					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
					{
						// Only user changes are stored, so setRating(0) in clearRatingsClick
						// leaves averageRating null.
						if (fromUser)
						{
							searchData.averageRating = String.valueOf(rating);
							ratingClear.setVisibility(View.VISIBLE);

						}
					}
				});

				GogoDroidApplication app = GogoDroidApplication.getApp();
				// Only the tick labels change for kilometres; searchData.distance keeps the same
				// values in either unit.
				if (app.getStringPreference("distance_in_km") != null && app.getStringPreference("distance_in_km").equals("true"))
				{
					miles05Tv.setText(R.string.search_filter_1_km);
					miles1Tv.setText(R.string.search_filter_1_5_km);
					miles5Tv.setText(R.string.search_filter_8_km);
					miles20Tv.setText(R.string.search_filter_32_km);
				}

				selectTribe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent selectTribes = new Intent(ExploreSearchFilterActivity.this, SelectTribesActivity.class);

						selectTribes.putExtra("Mode", "Filter");
						// Pass on theme information
						selectTribes.putExtra("Theme Type", mOriginalCategory);

						// The current tribes are passed so the picker can start with them; the
						// extra is left out when none are tagged.
						if (tribeList.size() > 0) {
							String tribeListString = obtainTribeList();

							selectTribes.putExtra("tagged_tribe_list", tribeListString);
						}

						startActivityForResult(selectTribes, TRIBES_ACTIVITY_RESULT);
					}
				});


			}
		}


	}


	/**
	 * Serializes each tribe with toJson into a JSON array string, the same format that onCreate
	 * and onActivityResult parse.
	 */
	private String obtainTribeList() {
		JSONArray tribeJsonArray = new JSONArray();

		for (Tribe t: tribeList) {
			JSONObject tribeJson = t.toJson();
			tribeJsonArray.put(tribeJson);
		}

		return tribeJsonArray.toString();
	}



	/**
	 * A RadioGroup cannot uncheck by itself, so each cuisine button gets a checked listener and a
	 * click listener that together allow a second tap to clear. On a tap on an unchecked button,
	 * CompoundButton toggles before calling the click listener. The checked listener therefore
	 * stores cuisineId and sets alreadyChecked to false, and the click listener then sees the
	 * matching id and sets it to true. A second tap causes no check change, so the click listener
	 * finds alreadyChecked true and clears both the group and cuisineId.
	 */
	public void setCuisines()
	{
		int count = cuisineRadioGroup.getChildCount();


		for (int i = 0; i < count; i++)
		{
			View o = cuisineRadioGroup.getChildAt(i);

			if (o instanceof RadioButton)
			{
				final CustomRadioButton btn = (CustomRadioButton) cuisineRadioGroup.getChildAt(i);

				if (btn != null)
				{

					btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							if (isChecked)
							{
								searchData.cuisineId = btn.getData();
								alreadyChecked = false;

							}
						}
					});

					btn.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							if (searchData.cuisineId != null)
							{
								if (searchData.cuisineId.equals(btn.getData()))
								{
									if (alreadyChecked)
									{
										cuisineRadioGroup.clearCheck();
										searchData.cuisineId = null;
										alreadyChecked = false;
									}
									else
										alreadyChecked = true;
								}
							}
						}
					});


					// If no button's data matches, checkedId keeps the all-cuisine default.
					if (searchData.cuisineId != null)
					{
						if (searchData.cuisineId.equals(btn.getData()))
							checkedId = btn.getId();
					}

				}
			}

		}


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_filter_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Only the search item returns results; every item still goes on to the superclass.
		if (item.getItemId() == R.id.search_filter_menu_search)
		{
			returnDataAndSearch();
		}

		return super.onOptionsItemSelected(item);
	}

	public void returnDataAndSearch()
	{
		// A hotel search with any hotel-only filter gets source "explore", and its dates are
		// stored under the location name so onCreate finds them next time; otherwise only
		// "explore_hotels" is changed to "explore".
		if (searchData.type == 5002 && (searchData.hotelCheckin != null || searchData.averagePrice != null || searchData.hotelClass != null))
		{
			searchData.source = "explore";

			if (searchData.hotelCheckin != null)
			{
				// Store the hotel checkin and checkout dates for this location
				HotelsDatesManager.setHotelDates(searchData.getLocationName(), searchData.hotelCheckin, searchData.hotelCheckout);
			}
		} else
		{
			if(searchData.source.equals("explore_hotels")){
				searchData.source = "explore";
			}
		}

		// Find id and type are cleared on every return, whatever the category.
		searchData.setFindId(null);
		searchData.setFindType(null);
		Intent returnIntent = new Intent();
		returnIntent.putExtra("searchData", searchData);

		// Tribes are returned only when some are tagged, matching the extra that onCreate checks
		// for.
		if (tribeList.size() > 0) {
			String tribeJsonString = obtainTribeList();

			returnIntent.putExtra("filter_tribe_list", tribeJsonString);
		}


		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only star and price boxes register this listener, so any box other than a star box is
		// treated as a price box.
		if (buttonView == TwoStarCheckBox ||
				buttonView == ThreeStarCheckBox ||
				buttonView == FourStarCheckBox ||
				buttonView == FiveStarCheckBox)
		{
			// hotelClass is created lazily with four "0" slots; slot i holds the star value i + 2
			// or "0". Checking 3 and 5 gives ["0","3","0","5"]. When the first event is an
			// uncheck, the list stays all "0".
			if (searchData.hotelClass == null) {
				searchData.hotelClass = new ArrayList<>(4);
				for (int i = 0; i < 4; i++) {
					searchData.hotelClass.add("0");
				}

				if (!isChecked) {
					return;
				}
			}

			if (buttonView == TwoStarCheckBox) {
				if (isChecked)
					searchData.hotelClass.set(0, "2");
				else
					searchData.hotelClass.set(0, "0");
			}

			if (buttonView == ThreeStarCheckBox) {
				if (isChecked)
					searchData.hotelClass.set(1, "3");
				else
					searchData.hotelClass.set(1, "0");
			}

			if (buttonView == FourStarCheckBox) {
				if (isChecked)
					searchData.hotelClass.set(2, "4");
				else
					searchData.hotelClass.set(2, "0");
			}

			if (buttonView == FiveStarCheckBox) {
				if (isChecked)
					searchData.hotelClass.set(3, "5");
				else
					searchData.hotelClass.set(3, "0");
			}
		}
		else
		{
			// The price string is rebuilt from every box on each change instead of being edited.
			searchData.averagePrice = null;

			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < hotelPrices.size(); i++) {
				if (hotelPrices.get(i).isChecked()) {
					sb.append(i + 1);
					sb.append(",");
				}
			}

			if (sb.toString().length() > 0) {
				// Drops the trailing comma: with under-100 and 250-400 checked, "1,4," becomes
				// "1,4". When no box is checked, averagePrice stays null.
				sb.setLength(sb.length() - 1);

				searchData.averagePrice = sb.toString();
			}
		}
	}

	/**
	 * Needs bookNowCalendar, which is built only in the hotel branch. The current check-in is
	 * passed along with the selected date.
	 */
	public void showDatePickerDialog(View button)
	{
		isCheckinButton = button.getId() == R.id.book_now_widget_checkin_button;
		GregorianCalendar selectedDate = bookNowCalendar.selectedDate(isCheckinButton);
		Intent intent = new Intent(this, CalendarActivity.class);
		intent.putExtra("selectedDate", selectedDate.getTimeInMillis());
		intent.putExtra("isCheckinButton", isCheckinButton);
		intent.putExtra("checkin", bookNowCalendar.getCheckinDate().getTimeInMillis());

		startActivityForResult(intent, CALENDAR_REQUEST);
	}

	/**
	 * Resets the dates to the default pair instead of emptying them, so hotelCheckin stays set and
	 * the clear button stays visible.
	 */
	public void clearHotelDatesClick(View v)
	{
		Pair<String, String> datesPair = HotelsDatesManager.buildDefaultHotelDatesPair();

		String hotelCheckin = datesPair.first;
		String hotelCheckout = datesPair.second;

		if (hotelCheckin != null && hotelCheckout != null)
		{
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(hotelCheckin) * 1000);
			bookNowCalendar.setCheckinDate((GregorianCalendar) cal);
			searchData.hotelCheckin =  String.valueOf(bookNowCalendar.getCheckinTimestamp());

			cal = GregorianCalendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(hotelCheckout) * 1000);
			bookNowCalendar.setCheckoutDate((GregorianCalendar) cal);
			searchData.hotelCheckout =  String.valueOf(bookNowCalendar.getCheckoutTimestamp());

			bookNowCalendar.setCalendarText(checkinTv, checkoutTv);
			hotelDatesClear.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the rating bar; the fromUser guard in its listener keeps this from storing a rating
	 * of 0.
	 */
	public void clearRatingsClick(View v)
	{
		searchData.averageRating = null;
		minimumUserRating.setRating(0f);
		ratingClear.setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean("isCheckinButton", isCheckinButton);
		// Dates are saved only when a check-in is set, which is what the containsKey check in
		// onCreate relies on.
		if (bookNowCalendar != null && searchData != null && searchData.hotelCheckin != null) {
			bookNowCalendar.saveDates(outState);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results leave both the widgets and searchData unchanged.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode) {
				case CALENDAR_REQUEST:
					GregorianCalendar date = new GregorianCalendar();
					// A missing extra gives -1 ms, which is still passed to bookNowCalendar.
					date.setTimeInMillis(data.getLongExtra("selectedDate", -1));
					// isCheckinButton, restored if the activity was recreated, decides which of
					// the two dates the returned value replaces.
					bookNowCalendar.updateUI(isCheckinButton, checkinTv, checkoutTv, date);

					searchData.hotelCheckin = String.valueOf(bookNowCalendar.getCheckinTimestamp());
					searchData.hotelCheckout = String.valueOf(bookNowCalendar.getCheckoutTimestamp());

					hotelDatesClear.setVisibility(View.VISIBLE);
					break;
				case TRIBES_ACTIVITY_RESULT:
					List<Tribe> taggedTribeList = new ArrayList<Tribe>();
					// On a parse error the tribes read so far still replace tribeList.
					String reviewTribeListString = data.getExtras().getString("tagged_tribe_list");

					try {
						JSONArray reviewTribeJsonArray = new JSONArray(reviewTribeListString);
						for (int i = 0; i < reviewTribeJsonArray.length(); i++) {
							Tribe tribe = new Tribe(reviewTribeJsonArray.getJSONObject(i));
							taggedTribeList.add(tribe);
						}
					} catch (JSONException e) {
						Log.e(TAG,e.toString());
					}

					tribeList = taggedTribeList;

					// Store tagged tribes in the search data
					searchData.tribeIdList.clear();
					searchData.tribeNameList.clear();

					for (Tribe t: tribeList) {
						searchData.tribeIdList.add(t.getId());
						searchData.tribeNameList.add(t.getShortName());
					}

					displayTaggedTribes(taggedTribeList);
					break;
			}
		}
	}

	/**
	 * Hides the instructions and all four icons, then shows one icon per tribe up to four, or the
	 * instructions when the list is empty. Tribes past the fourth remain in the list but get no
	 * icon. Icons load through AQuery with a fade-in and no_postcard as the fallback image.
	 */
	private void displayTaggedTribes(List<Tribe> taggedTribeList) {
		TextView tvInstructions = (TextView) findViewById(R.id.search_filter_tag_instructions);
		ImageView ivIcon1 = (ImageView) findViewById(R.id.search_filter_tribe_1);
		ImageView ivIcon2 = (ImageView) findViewById(R.id.search_filter_tribe_2);
		ImageView ivIcon3 = (ImageView) findViewById(R.id.search_filter_tribe_3);
		ImageView ivIcon4 = (ImageView) findViewById(R.id.search_filter_tribe_4);

		tvInstructions.setVisibility(View.GONE);
		ivIcon1.setVisibility(View.GONE);
		ivIcon2.setVisibility(View.GONE);
		ivIcon3.setVisibility(View.GONE);
		ivIcon4.setVisibility(View.GONE);

		// Show one icon per tagged tribe, up to four
		int size = taggedTribeList.size();

		if (size == 0) tvInstructions.setVisibility(View.VISIBLE);
		if (size >= 1) {
			ivIcon1.setVisibility(View.VISIBLE);
			aq.id(ivIcon1);
			aq.image(taggedTribeList.get(0).getIcon(), false, true, 0, R.drawable.no_postcard, null, AQuery.FADE_IN);
		}
		if (size >= 2) {
			ivIcon2.setVisibility(View.VISIBLE);
			aq.id(ivIcon2);
			aq.image(taggedTribeList.get(1).getIcon(), false, true, 0, R.drawable.no_postcard, null, AQuery.FADE_IN);
		}
		if (size >= 3) {
			ivIcon3.setVisibility(View.VISIBLE);
			aq.id(ivIcon3);
			aq.image(taggedTribeList.get(2).getIcon(), false, true, 0, R.drawable.no_postcard, null, AQuery.FADE_IN);
		}
		if (size >= 4) {
			ivIcon4.setVisibility(View.VISIBLE);
			aq.id(ivIcon4);
			aq.image(taggedTribeList.get(3).getIcon(), false, true, 0, R.drawable.no_postcard, null, AQuery.FADE_IN);
		}
	}
}
