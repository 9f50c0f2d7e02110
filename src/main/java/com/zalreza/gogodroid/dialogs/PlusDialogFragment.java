/*
 * Shows a small dialog with two tiles that act on the host's current place. Every value comes from
 * `parent`, a `PlusDialogActivity`, which must be set before the view is built. The been-here tile
 * hands option 0 to the host. The trip tile has three paths. With a positive trip id it adds the
 * place to that trip through `TripModel`. Without one it opens trip selection or trip creation. In
 * remove mode it removes the place through `ZalrezaAPI`. Success on the add or remove path toggles
 * the host's remove flag, sends a trip broadcast and updates the application's active-trip record.
 */
package com.zalreza.gogodroid.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.trips.MyTripsSelectActivity;
import com.zalreza.gogodroid.trips.TripModel;
import com.zalreza.gogodroid.trips.TripPropertiesActivity;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;

import org.json.JSONObject;

public class PlusDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = "PlusDialogFragment";

    /**
     * Must be assigned before the dialog is shown, because `onCreateView` calls it straight away
     * without a null check.
     */
    public PlusDialogActivity parent = null;

    /** The one-argument show of the older dialog, which TopicActivity calls. */
    public void show(FragmentManager manager) {
        show(manager, FRAGMENT_TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.topic_plus_dialog, container, false);

        FrameLayout beenHere = (FrameLayout) view.findViewById(R.id.topic_plus_dialog_been_here);
        FrameLayout addToTrip = (FrameLayout) view.findViewById(R.id.topic_plus_dialog_add_to_trip);

        TextView tvBeenHere = (TextView) view.findViewById(R.id.plus_dialog_been_here_text);
        TextView tvAddToTrip = (TextView) view.findViewById(R.id.plus_dialog_add_trip_text);

        // A tap outside the dialog dismisses it without calling the host.
        getDialog().setCanceledOnTouchOutside(true);

        // The label and top icon show the host's been-here state at the time the view is built.
        // Each tap dismisses the dialog, so the view never needs to refresh while it is open.
        if (parent.getUserBeenHere()) {
            tvBeenHere.setText(R.string.ive_been_here);
            tvBeenHere.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(),R.drawable.dialog_been_here_ic_selected), null, null);
        }
        else {
            tvBeenHere.setText(R.string.been_here);
            tvBeenHere.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(),R.drawable.dialog_been_here_ic), null, null);
        }

        beenHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is the only option value this dialog passes; the host decides what it means.
                parent.didSelectOption(0);
                dismiss();
            }
        });

        // Only the remove case changes the text; otherwise the layout's own label stays.
        if (parent.getTripRemove()) {
            tvAddToTrip.setText(getString(R.string.remove_from_trip_plan));
        }

        addToTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "tapped" event is logged for every add tap before any request is made. It is
                // therefore sent even when the add later fails or the user is routed to trip
                // selection.
                if (!parent.getTripRemove()) {
                    final String strPlaceId = parent.getPlaceId();
                    final String strPlaceType = parent.getPlaceType();
                    final int iReviewCount = parent.getReviewCount();
                    final int iPhotoCount = parent.getPhotoCount();
                    final String strAddedFrom = parent.getMixpanelSource();

                    JSONObject jsonProperties = new JSONObject();
                    GogoUtils.putJSONString(jsonProperties, "Item type", strPlaceType.toLowerCase());
                    GogoUtils.putJSONInt(jsonProperties, "Review count", iReviewCount);
                    GogoUtils.putJSONInt(jsonProperties, "Photo count", iPhotoCount);
                    GogoUtils.putJSONString(jsonProperties, "Item ID", strPlaceId);
                    GogoUtils.putJSONString(jsonProperties, "Added from", strAddedFrom);

                    MixPanelHelper.sendMixpanelEvent("Mobile add tapped", jsonProperties);
                }
                // The application context is captured so the toasts in the async callbacks below
                // use a context that outlives this fragment.
                final Context appContext = getActivity().getApplicationContext();
                // A direct add needs the host to know a trip. For example, `getTripId()` 42 adds
                // the place to trip 42, while 0 falls to the chooser branch. The place id must
                // parse as a long, or `Long.parseLong` throws.
                if (!parent.getTripRemove() && parent.getTripId() > 0) {
                    TripModel.addPlaceToTrip(getActivity(), parent.getTripId(),
                        Long.parseLong(parent.getPlaceId()), parent.getPlaceType(),
                        new TripModel.Callback() {
                            @Override
                            public void callback(AjaxStatus status) {
                                // A non-null error whose code is 404 shows the problem toast. A
                                // code of 500, or no error at all, takes the success path.
                                if(status.getError() != null && status.getCode() != 500)
                                    Toast.makeText(appContext, appContext.getString(R.string.add_place_problems), Toast.LENGTH_LONG).show();
                                else {
                                    Toast.makeText(appContext, appContext.getString(R.string.trip_place_success), Toast.LENGTH_LONG).show();
                                    // After this, `getTripRemove()` reports true, so the next
                                    // dialog built for this host offers removal.
                                    parent.setTripRemove(true);

                                    final String strPlaceId = parent.getPlaceId();
                                    final String strPlaceType = parent.getPlaceType();
                                    final long lTripId = parent.getTripId();
                                    final int iReviewCount = parent.getReviewCount();
                                    final int iPhotoCount = parent.getPhotoCount();
                                    final String strAddedFrom = parent.getMixpanelSource();

                                    // Action code 1 is sent on add; the remove path sends 2 with
                                    // the same place and trip arguments.
                                    GogoUtils.sendTripBroadcast(appContext, 1, strPlaceId, strPlaceType,
                                            lTripId);

                                    GogoDroidApplication app = GogoDroidApplication.getApp();
                                    app.addPlaceToActiveTrip(parent.getTripId(), Long.parseLong(strPlaceId));

                                    JSONObject jsonProperties = new JSONObject();
                                    GogoUtils.putJSONString(jsonProperties, "Item type", strPlaceType.toLowerCase());
                                    GogoUtils.putJSONInt(jsonProperties, "Review count", iReviewCount);
                                    GogoUtils.putJSONInt(jsonProperties, "Photo count", iPhotoCount);
                                    GogoUtils.putJSONString(jsonProperties, "Item ID", strPlaceId);
                                    GogoUtils.putJSONString(jsonProperties, "Added from", strAddedFrom);

                                    MixPanelHelper.sendMixpanelEvent("Mobile add success", jsonProperties);
                                    // The dialog closes only on success; after a failure toast it
                                    // stays open and the tile can be tapped again.
                                    dismiss();
                                }
                            }
                        }
                    );
                }
                else if (!parent.getTripRemove()) {
                    GogoDroidApplication app = GogoDroidApplication.getApp();
                    // `trips_count` defaults to 0 when missing from the cached user info, which
                    // routes the user to trip creation.
                    int iNumTrips = GogoUtils.getJSONInt(app.userInfo, "trips_count", 0);
                    if (iNumTrips > 0) {
                        // The user already has trips, so the place's type, id and travel unit go
                        // to the trip picker.
                        Intent intent = new Intent(getActivity(), MyTripsSelectActivity.class);
                        intent.putExtra("placeType", parent.getPlaceType());
                        intent.putExtra("placeId", parent.getPlaceId());
                        intent.putExtra("placeTravelUnit", parent.getPlaceTravelUnit());
                        startActivity(intent);
                        dismiss();
                    } else {
                        // The user has no trips. `selectMode` and `createTrip` are set so the trip
                        // properties screen receives the place along with both flags.
                        Intent intent = new Intent(getActivity(), TripPropertiesActivity.class);
                        intent.putExtra("placeType", parent.getPlaceType());
                        intent.putExtra("placeId", parent.getPlaceId());
                        intent.putExtra("selectMode", true);
                        intent.putExtra("createTrip", true);
                        intent.putExtra("placeTravelUnit", parent.getPlaceTravelUnit());
                        startActivity(intent);
                        dismiss();
                    }
                }
                else {
                    // Remove path. The trip id is sent as a string, and any error gives the
                    // generic server toast, with no status-code exception as on the add path.
                    ZalrezaAPI.getInstance().removePlaceFromTrip(getActivity(),
                            Long.toString(parent.getTripId()), parent.getPlaceId(),
                            new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject object, AjaxStatus status) {
                                    if(status.getError() != null) {
                                        Toast.makeText(appContext, appContext.getString(R.string.generic_server_problem), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(appContext, appContext.getString(R.string.place_remove_success_trip), Toast.LENGTH_LONG).show();
                                        // Toggles the host back so the next dialog offers adding
                                        // again.
                                        parent.setTripRemove(false);

                                        final String strPlaceId = parent.getPlaceId();
                                        final String strPlaceType = parent.getPlaceType();
                                        final long lTripId = parent.getTripId();

                                        GogoUtils.sendTripBroadcast( appContext, 2, strPlaceId, strPlaceType, lTripId );

                                        GogoDroidApplication app = GogoDroidApplication.getApp();
                                        app.removePlaceFromActiveTrip(parent.getTripId(), Long.parseLong(strPlaceId));
                                        dismiss();
                                    }
                                }
                            }
                    );
                }

            }
        });

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // `requestFeature` must run before the window's content is set, which is why the title bar
        // is removed here, before the view from `onCreateView` is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
