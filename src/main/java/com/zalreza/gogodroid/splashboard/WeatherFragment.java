/*
 * Shows the current weather and a five-day forecast from JSON passed in the hosting activity's
 * intent extras, and lets the user switch between Celsius and Fahrenheit. onCreate parses the
 * extras into mCurrentConditions and mForecast and picks the temperature in the saved unit. On its
 * first call, onCreateView builds the screen and starts updateTempText, which counts the shown
 * number up to the real value. The menu toggle flips mIsCelsius, saves it through
 * MeasureUnitsManager, rereads every temperature in the new unit and broadcasts the change. The
 * instance is retained, so these fields outlive view recreation.
 */
package com.zalreza.gogodroid.splashboard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.ui.TextViewPlus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFragment extends GogoFragment {
	public static final String FRAGMENT_TAG = "WEATHER";
	private JSONObject mCurrentConditions = null;
	private JSONArray mForecast = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; updateTempText is posted and
	 * reposted through it.
	 */
	private Handler mHandler = new Handler();
	private int temperature = 0;
	/**
	 * The value currently on screen; it trails temperature during the count-up and equals it
	 * afterwards.
	 */
	private int currTemp = 0;
	/**
	 * True only until the first onCreateView; later view creations show currTemp at once instead
	 * of animating.
	 */
	private boolean mAnimate = true;
	private boolean mIsCelsius = false;
	private View mRootView = null;
	private TextViewPlus tvTemperature = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GogoDroidApplication.getApp();
		mIsCelsius = MeasureUnitsManager.isTemperatureInCelsius();
		// Retaining the instance keeps the parsed JSON, mAnimate and currTemp across configuration
		// changes, so the count-up plays once.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		Bundle extras = getActivity().getIntent().getExtras();
		// Without extras, both JSON fields stay null and temperature and currTemp stay 0, so
		// onCreateView starts no animation.
		if (extras == null) {
			return;
		}
		String currentConditions = extras.getString("currentConditions");
		String forecast = extras.getString("forecast");
        try {
			mCurrentConditions = new JSONObject(currentConditions);
			mForecast = new JSONArray(forecast);
			// The current reading is read as a string under temp_c or temp_f, in the unit saved in
			// MeasureUnitsManager, then parsed to an int.
			temperature = Integer.parseInt(GogoUtils.getJSONString(mCurrentConditions, mIsCelsius ? "temp_c" : "temp_f"));
			// Starting 20 below lets updateTempText count up in 20 steps: for 72 it shows 53, 54,
			// … 72, taking about one second at 50 ms per step.
			currTemp = temperature - 20;
		} catch (JSONException e) {
			Log.e(FRAGMENT_TAG, e.toString());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.weather_fragment, container, false);
		ScrollView scrollview = (ScrollView)mRootView.findViewById(R.id.weather_scrollview);
		scrollview.setBackgroundColor(getResources().getColor(GogoUIUtils.getWeatherColor(GogoUtils.getJSONInt(mCurrentConditions, "weather_code"))));
		tvTemperature = (TextViewPlus)mRootView.findViewById(R.id.weather_temperature);
		// The text is not set here on the first run; the first run of updateTempText shows
		// currTemp + 1 immediately.
		if (mAnimate) {
			if (currTemp < temperature) {
				mHandler.post(updateTempText);
			}
			mAnimate = false;
		} else {
			String temp = getTempString(currTemp);
			tvTemperature.setText(temp);
		}
		TextView tvTempName = (TextView)mRootView.findViewById(R.id.weather_temp_name);
		tvTempName.setText(GogoUtils.getJSONString(mCurrentConditions, "weather_description"));
		tvTempName.setCompoundDrawablesWithIntrinsicBounds(GogoUIUtils.getWeatherIcon(getActivity(), GogoUtils.getJSONInt(mCurrentConditions, "weather_code")), null, null, null);
		setMinMaxTemps();
		return mRootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item 7012 is labelled with the unit to switch to: Fahrenheit while showing Celsius, and
		// the reverse. onOptionsItemSelected matches the same id.
		menu.add(GogoGlobals.MENU_GROUP, 7012, 0, mIsCelsius ? R.string.fahrenheit : R.string.celsius)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		if (item.getItemId() == 7012) {
			// The new unit is saved before mIsCelsius flips, so toggleTemp and the menu title
			// below read the flipped value. The broadcast tells other receivers that the setting
			// changed.
			MeasureUnitsManager.setTemperatureToCelsius(!mIsCelsius);
			mIsCelsius = !mIsCelsius ? true : false;
			toggleTemp();
			Intent intentWeatherSettings = new Intent("com.zalreza.gogodroid.account.weather");
			getActivity().sendBroadcast(intentWeatherSettings);
			item.setTitle(mIsCelsius ? R.string.fahrenheit : R.string.celsius);
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
	
	@Override
	protected void onNewScreenView() {
		String strRegionId = null;
		String strRegionName = null;
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			strRegionId = extras.getString("placeId");
			strRegionName = extras.getString("placeName");
		}

		// A place name that has no id is reported with "current location" as its region id.
		if (strRegionName != null && strRegionId == null) {
			strRegionId = "current location";
		}
		
		MixPanelHelper.sendScreenView("weather", null, false, strRegionId,
				strRegionName, null, 0, 0);
	}
	
	private String getTempString(int temp){
		return getString(mIsCelsius ? R.string.celsius_abbr : R.string.fahrenheit_abbr, temp);
	}
	
	/**
	 * Today's high and low come from forecast element 0. Rows day_1 to day_5 are then filled from
	 * elements 0 to 4, so today appears in both places.
	 */
	private void setMinMaxTemps(){
		JSONObject currentDay = GogoUtils.getJSONObject(mForecast, 0);
		TextView tvMaxTemp = (TextView)mRootView.findViewById(R.id.weather_max_temp);
		TextView tvMinTemp = (TextView)mRootView.findViewById(R.id.weather_min_temp);
		tvMaxTemp.setText(GogoUtils.getJSONString(currentDay, mIsCelsius ? "max_temp_c" : "max_temp_f"));
		tvMinTemp.setText(GogoUtils.getJSONString(currentDay, mIsCelsius ? "min_temp_c" : "min_temp_f"));
		displayForecast(mRootView.findViewById(R.id.weather_day_1), 0);
		displayForecast(mRootView.findViewById(R.id.weather_day_2), 1);
		displayForecast(mRootView.findViewById(R.id.weather_day_3), 2);
		displayForecast(mRootView.findViewById(R.id.weather_day_4), 3);
		displayForecast(mRootView.findViewById(R.id.weather_day_5), 4);
	}
	
	/**
	 * Setting currTemp to the full value means a later view recreation shows this reading without
	 * animating.
	 */
	private void toggleTemp(){
		temperature = Integer.parseInt(GogoUtils.getJSONString(mCurrentConditions, mIsCelsius ? "temp_c" : "temp_f"));
		currTemp = temperature;
		String temp = getTempString(currTemp);
		tvTemperature.setText(temp);
		setMinMaxTemps();
	}

	private void displayForecast(View view, int index) {
		JSONObject item = GogoUtils.getJSONObject(mForecast, index);
		int code = GogoUtils.getJSONInt(item, "weather_code");
		TextView tvTempName = (TextView)view.findViewById(R.id.weather_day_temp_name);
		TextView tvMaxTemp = (TextView)view.findViewById(R.id.weather_day_max_temp);
		TextView tvMinTemp = (TextView)view.findViewById(R.id.weather_day_min_temp);
		tvMaxTemp.setText(GogoUtils.getJSONString(item, mIsCelsius ? "max_temp_c" : "max_temp_f"));
		tvMinTemp.setText(GogoUtils.getJSONString(item, mIsCelsius ? "min_temp_c" : "min_temp_f"));
		tvTempName.setText(getDayOfTheWeek(GogoUtils.getJSONString(item, "date")));
		tvTempName.setCompoundDrawablesWithIntrinsicBounds(GogoUIUtils.getWeatherIcon(getActivity(), code), null, null, null);
	}
	
	/**
	 * Parses a yyyy-MM-dd string with the English locale and formats it as the full weekday name
	 * in the device's default locale; a null input gives null text.
	 */
	private String getDayOfTheWeek(String dateStr){
		if (dateStr == null) {
			return null;
		}
		
		SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");
		Date date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(dateStr);
		} catch (ParseException e) {
			Log.e(FRAGMENT_TAG, e.toString());
		}
		
		return weekdayFormat.format(date);
	}
	
	private Runnable updateTempText = new Runnable() {
        @Override
        public void run() {
        	// Stops updating and ends the repost chain once the fragment is no longer attached, so
        	// no text is set after detachment.
        	if (isAdded()) {
	        	currTemp++;
	        	String temp = getTempString(currTemp);
	        	tvTemperature.setText(temp);
	        	// Reposts every 50 ms until currTemp reaches temperature; the run that shows the
	        	// final value posts nothing more.
	        	if (currTemp < temperature){
	       			mHandler.postDelayed(updateTempText, 50);
	       		}
        	}
        }
    };	
}
