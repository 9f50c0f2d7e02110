package com.zalreza.gogodroid;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.utilities.GogoFragmentActivity;

import org.json.JSONObject;

/**
 * Adds a place that the search did not find. The name and address start from the Google place
 * picked on the "did you mean" list (extra googlePlace) or from the search term; the coordinates
 * come from that place, else from the photo (extra photoLocation). Saving creates the place on the
 * backend and returns it as the JSON string extra "item".
 */
public class AddPlaceActivity extends GogoFragmentActivity {

	private AQuery aq;
	private double lat, lng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_place);
		aq = new AQuery(this);

		EditText nameView = (EditText) findViewById(R.id.add_place_name);
		EditText addressView = (EditText) findViewById(R.id.add_place_address);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Location photoLocation = extras.getParcelable("photoLocation");
			if (photoLocation != null) {
				lat = photoLocation.getLatitude();
				lng = photoLocation.getLongitude();
			}
			nameView.setText(extras.getString("searchTerm"));
			JSONObject googlePlace = GogoUtils.createJSONObject(extras.getString("googlePlace"));
			if (googlePlace != null) {
				nameView.setText(GogoUtils.getJSONString(googlePlace, "name"));
				String address = GogoUtils.getJSONString(googlePlace, "formatted_address");
				addressView.setText(address != null ? address : GogoUtils.getJSONString(googlePlace, "vicinity"));
				JSONObject location = GogoUtils.getJSONObject(GogoUtils.getJSONObject(googlePlace, "geometry"), "location");
				if (location != null) {
					lat = GogoUtils.getJSONDouble(location, "lat");
					lng = GogoUtils.getJSONDouble(location, "lng");
				}
			}
		}
	}

	/** The save button (android:onClick): creates the place and hands it back. */
	public void addPlaceClick(View v) {
		String name = ((EditText) findViewById(R.id.add_place_name)).getText().toString().trim();
		String address = ((EditText) findViewById(R.id.add_place_address)).getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(this, R.string.add_place_name_missing, Toast.LENGTH_SHORT).show();
			return;
		}
		int checkedType = ((RadioGroup) findViewById(R.id.add_place_type)).getCheckedRadioButtonId();
		String type = checkedType == R.id.add_place_type_hotel ? "Hotel"
				: checkedType == R.id.add_place_type_attraction ? "Attraction" : "Restaurant";

		v.setEnabled(false);
		ZalrezaAPI.getInstance().addPlace(aq, name, type, address, lat, lng, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				JSONObject place = status.getCode() == 200 ? ZalrezaAPI.getResult(json) : null;
				if (place == null) {
					findViewById(R.id.add_place_save).setEnabled(true);
					Toast.makeText(AddPlaceActivity.this, R.string.add_place_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent data = new Intent();
				data.putExtra("item", place.toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
