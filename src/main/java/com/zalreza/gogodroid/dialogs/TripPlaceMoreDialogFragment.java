/*
 * Shows a "more" menu for one trip place over MyTripActivity, with three actions: open the place's
 * topic screen, remove the place from the trip after a yes/no confirmation, or open an info screen
 * with recommendations. onCreateDialog builds the dialog from the trip_place_more_dialog layout,
 * and onStart then finds the three buttons in it and wires them, so onStart relies on that dialog
 * already existing. The caller must set tripPlace and tripId before the dialog starts, because
 * every click handler reads them. recommendations is optional.
 */
package com.zalreza.gogodroid.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.ZalrezaAPI;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.gogodroid.trips.MyTripActivity;
import com.zalreza.gogodroid.trips.RecommendationModel;
import com.zalreza.gogodroid.trips.TripItemInfoActivity;
import com.zalreza.gogodroid.trips.TripPlaceModel;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;
import org.json.JSONObject;

public class TripPlaceMoreDialogFragment extends DialogFragment {
	protected Dialog dialog = null;
	public TripPlaceModel tripPlace = null;
	/**
	 * Must hold a decimal long for the topic action, which parses it with Long.parseLong and
	 * throws NumberFormatException otherwise.
	 */
	public String tripId = "";
	private MyTripActivity currentActivity = null;
	/**
	 * When null at onStart, the more-info button is hidden.
	 */
	public ArrayList<RecommendationModel> recommendations = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host must be a MyTripActivity, or this cast throws ClassCastException; the removal
		// callback later calls its refresh().
		currentActivity = (MyTripActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		// Get the layout inflater
		LayoutInflater inflater = currentActivity.getLayoutInflater();

		builder.setTitle(R.string.trip_place_more);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(inflater.inflate(R.layout.trip_place_more_dialog, null));

		// Kept in a field so onStart can look up the buttons and each handler can dismiss it.
		dialog = builder.create();

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// By onStart the dialog's content view has been set, so these lookups find the inflated
		// buttons.
		Button topicLink = (Button) dialog
				.findViewById(R.id.trip_place_more_dialog_topic);
		Button removePlace = (Button) dialog
				.findViewById(R.id.trip_place_more_dialog_remove);
		Button moreInfo = (Button) dialog
				.findViewById(R.id.trip_place_more_dialog_more_info);
		topicLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity,
						Topic2Activity.class);
				// Here placeId goes out as a String and tripId as a long, while the more-info
				// intent sends placeId as a long and tripId as a String, so each receiver must
				// read the matching type.
				intent.putExtra("placeId", Long.toString(tripPlace.getId()));
				intent.putExtra("placeType", tripPlace.getType());
				intent.putExtra("tripRemove", true);
				intent.putExtra("tripId", Long.parseLong(tripId));
				startActivity(intent);
				dialog.dismiss();
			}

		});

		removePlace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(
						currentActivity);
				confirmDialog.setTitle(R.string.confirm_delete_trip_place_title);
				confirmDialog
						.setMessage(String
								.format(getString(R.string.confirm_delete_trip_place_message),
										tripPlace.getName()));
				confirmDialog.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Runs only when the user taps yes; the request is asynchronous
								// and its result arrives in the callback below.
								ZalrezaAPI
										.getInstance()
										.removeTripPlaceFromTripPlan(
												new AQuery(currentActivity),
												tripId,
												String.valueOf(tripPlace
														.getId()),
												new AjaxCallback<JSONObject>() {
													@Override
													public void callback(
															String url,
															JSONObject object,
															AjaxStatus status) {
														super.callback(url,
																object, status);
														// Only HTTP 200 counts as success; any other code,
														// such as a failed request, shows nothing and leaves
														// the list unchanged.
														if (status.getCode() == 200) {
															Toast.makeText(
																	currentActivity,
																	currentActivity
																			.getString(R.string.trip_place_successfully_deleted),
																	Toast.LENGTH_LONG)
																	.show();
															// Reloads the host's trip list so the removed place
															// disappears.
															currentActivity
																	.refresh();
														}
													}
												});
							}
						});
				confirmDialog.setNegativeButton(R.string.no, null);
				// show it
				confirmDialog.show();
				// The menu closes right after the confirmation opens, so the confirmation is tied
				// to the activity, not to this fragment.
				dialog.dismiss();
			}
		});
		
		// Checked once per onStart; setting recommendations after the dialog has started does not
		// show the button until the next start.
		if (recommendations != null) {
			moreInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itemInfoActivity = new Intent(currentActivity, TripItemInfoActivity.class);
					itemInfoActivity.putParcelableArrayListExtra("recommendations", recommendations);
					itemInfoActivity.putExtra("placeId", tripPlace.getId());
					itemInfoActivity.putExtra("placeName", tripPlace.getName());
					itemInfoActivity.putExtra("placeThumb", tripPlace.getThumbURL());
					itemInfoActivity.putExtra("placeType", tripPlace.getType());
					itemInfoActivity.putExtra("tripId", tripId);
					currentActivity.startActivity(itemInfoActivity);
					
					dialog.dismiss();
				}

			});
			moreInfo.setVisibility(View.VISIBLE);
		} else {
			moreInfo.setVisibility(View.GONE);
		}
	}
}
