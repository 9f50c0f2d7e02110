/*
 * Edits an existing trip or creates a new one, with the intent's createTrip flag choosing the
 * mode; in edit mode the trip JSON, editors and owner come in as extras. The form holds a name, a
 * destination picked from city-search suggestions, optional start and end dates, and editor faces.
 * The Done action runs isValid and then sends either an update or a create request through
 * ZalrezaAPI. Several fields are shared across the async callbacks: selectedPlace is set by a
 * suggestion pick or the prefill and cleared by validation, the dates are set by the date dialog
 * listener, and editors is replaced when the editors screen returns. After a successful create in
 * select mode, a second request adds the given place to the new trip, and only that request's
 * callback finishes the activity.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.StringUtils;
import com.zalreza.gogodroid.TripsCalendarDialogFragment;
import com.zalreza.gogodroid.UserModel;
import com.zalreza.gogodroid.ZalrezaAPI;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.RoundedImageView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class TripPropertiesActivity extends GogoFragmentActivity {
    /**
     * Tag used when logging JSON parse errors from the city search.
     */
    public static final String LOGTAG = "TripPropertiesActivity";
    /**
     * Number of editor face slots that displayEditorsThumbs inflates; any editors past this count
     * are shown as a "+ n" label instead.
     */
    private static final int MAX_EDITORS_DISPLAY = 3;
    /**
     * Request code for the editors screen; onActivityResult takes the returned list only when this
     * code comes back.
     */
    public static final int EDITORS_ACTIVITY_RESULT = 22002;
    @InjectView(R.id.create_trip_name)
    EditText tripNameTextView;
    @InjectView(R.id.create_trip_location)
    AutoCompleteTextView locationTextView;
    @InjectView(R.id.create_trip_start_date_textview)
    TextView startDateTextView;
    @InjectView(R.id.create_trip_end_date_textview)
    TextView endDateTextView;
    @InjectView(R.id.create_trip_start_date_button)
    Button startDateButton;
    @InjectView(R.id.create_trip_end_date_button)
    Button endDateButton;
    @InjectView(R.id.create_trip_clear)
    Button createTripClear;
    @InjectView(R.id.create_trip_delete_trip_btn)
    Button deleteTripButton;
    /**
     * Trip JSON passed in edit mode; null means creation, and the title, the delete button, Done
     * and the isValid toast text all branch on it.
     */
    private JSONObject tripProperties = null;
    /**
     * Both dates stay null until a date is chosen; normalizeDate sends a null date as an empty
     * string.
     */
    protected GregorianCalendar startDate = null;
    protected GregorianCalendar endDate = null;
    /**
     * City-search names and their full result objects, filled in the same loop so that index i in
     * one list matches index i in the other.
     */
    protected List<String> suggest = new ArrayList<String>();
    protected List<JSONObject> items = new ArrayList<JSONObject>();

    protected ArrayAdapter<String> aAdapter = null;
    /**
     * Destination whose id and type are sent on Done; isValid clears it when the location text no
     * longer equals its long_name.
     */
    protected JSONObject selectedPlace = null;
    /**
     * Place id, place type and select mode are used only after a create, to add that place to the
     * new trip; the travel unit name is used to prefill the destination.
     */
    private String mPlaceId = null;
    private String mPlaceType = null;
    private boolean mSelectMode = false;
    private String mPlaceTravelUnit = null;
    private AQuery aq = null;
    /**
     * In create mode editors starts empty and the current user is the owner; in edit mode both
     * come from extras.
     */
    private ArrayList<UserModel> editors = null;
    private UserModel owner = null;
    private boolean createTrip = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_trip);
        // Restores what onSaveInstanceState wrote. The trip-properties block further down reads
        // the trip's own dates only on first creation, so these survive in edit mode too.
        if (null != savedInstanceState) {
            startDate = (GregorianCalendar) savedInstanceState.getSerializable("startDate");
            endDate = (GregorianCalendar) savedInstanceState.getSerializable("endDate");
            startDateTextView.setText(savedInstanceState.getString("startDateString"));
            endDateTextView.setText(savedInstanceState.getString("endDateString"));
            String place = savedInstanceState.getString("selectedPlace");
            try {
                selectedPlace = new JSONObject(place);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Every API request and image load in this screen goes through this AQuery instance.
        aq = new AQuery(this);
        final Intent intent = getIntent();
        // When createTrip is false, the trip_properties extra is parsed below and the screen opens
        // in edit mode.
        createTrip = intent.getBooleanExtra("createTrip", false);
        mPlaceId = intent.getStringExtra("placeId");
        mPlaceType = intent.getStringExtra("placeType");
        mSelectMode = intent.getBooleanExtra("selectMode", false);
        mPlaceTravelUnit = intent.getStringExtra("placeTravelUnit");
        GogoDroidApplication app = (GogoDroidApplication) getApplicationContext();
        // The current user, built from the application's stored user info, decides whether the
        // delete button shows and becomes the owner of a new trip.
        final UserModel currentUser = UserModel.parseRawUser(app.userInfo);

        if (!createTrip) {
            try {
                tripProperties = new JSONObject(intent.getStringExtra("trip_properties"));
                editors = intent.getParcelableArrayListExtra("editors");
                if (getIntent().hasExtra("owner")) {
                    owner = (UserModel) intent.getParcelableExtra("owner");
                    // Only the owner keeps the delete button; for any other editor it is hidden.
                    if (!owner.id.equals(currentUser.id)) {
                        findViewById(R.id.create_trip_delete_trip_btn).setVisibility(View.GONE);
                    }
                }
            } catch (JSONException ignored) {
                //ignored
            }
            // In edit mode the soft keyboard stays hidden when the screen opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            editors = new ArrayList<UserModel>();
            // Appends the localized owner tag to the owner's display name, so the owner is
            // labelled as such when this model is passed to the editors screen.
            owner = currentUser;
            owner.displayName += " " + getString(R.string.owner_tag);
        }

        // Done sends the form to the API; Discard finishes with RESULT_CANCELED and makes no
        // request.
        GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {
            @Override
            public void onDone(final View v) {
                // The Done view is disabled while a request runs so that a second tap cannot send
                // a duplicate. It is enabled again when validation fails or the response is an
                // error.
                v.setEnabled(false);
                if (!isValid()) {
                    v.setEnabled(true);
                    return;
                }
                // The editor list is flattened into one id string, which both the update and the
                // create request take.
                String editorIds = UserModel.getUserIdsAsString(editors);
                // tripProperties chooses between update and create.
                if (null != tripProperties) {
                    // The update sends the trip id from tripProperties along with the form values;
                    // a cleared date goes out as an empty string.
                    ZalrezaAPI.getInstance().updateTrip(aq, GogoUtils.getJSONString(tripProperties, "id"),
                            tripNameTextView.getText().toString(),
                            normalizeDate(startDate),
                            normalizeDate(endDate),
                            GogoUtils.getJSONString(selectedPlace, "id"), GogoUtils.getJSONString(selectedPlace, "type"), editorIds,
                            new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url,
                                                     JSONObject object, AjaxStatus status) {
                                    super.callback(url, object, status);
                                    // Any code below 200 or from 300 up is a failure, for example
                                    // 404 or 500. The failure path shows a toast and re-enables
                                    // Done without finishing.
                                    if (status.getCode() < HttpURLConnection.HTTP_OK
                                            || status.getCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.trip_edit_problems), Toast.LENGTH_LONG).show();
                                        v.setEnabled(true);
                                        return;
                                    }
                                    // Finishes with result 6001 once the update succeeds;
                                    // callers read 6001 as saved and 6000 as deleted.
                                    setResult(GogoGlobals.TRIP_UPDATED);
                                    finish();
                                    v.setEnabled(true);
                                }
                            });
                } else {
                    // The region id and name here are used only for the analytics event; the
                    // request below reads the same fields again.
                    final String strRegionId = GogoUtils.getJSONString(selectedPlace, "id");
                    final String strRegionName = GogoUtils.getJSONString(selectedPlace, "name");
                    // Analytics event
                    MixPanelHelper.sendTripCreatedEvent(strRegionId, strRegionName, startDate, endDate);

                    // The create request carries no trip id; the server's reply supplies the new
                    // one.
                    ZalrezaAPI.getInstance().createTrip(aq, GogoUtils.getTextFromWidget(tripNameTextView),
                            normalizeDate(startDate),
                            normalizeDate(endDate),
                            GogoUtils.getJSONString(selectedPlace, "id"),
                            GogoUtils.getJSONString(selectedPlace, "type"), editorIds,
                            new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url,
                                                     JSONObject object, AjaxStatus status) {
                                    super.callback(url, object, status);
                                    if (status.getCode() < HttpURLConnection.HTTP_OK
                                            || status.getCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.trip_create_problems), Toast.LENGTH_LONG).show();
                                        v.setEnabled(true);
                                        return;
                                    }

                                    // Tells any listening trip list to reload now that a trip
                                    // exists.
                                    Intent intentTripList = new Intent("com.zalreza.gogodroid.trips.updatetriplist");
                                    sendBroadcast(intentTripList);
                                    // The new trip id comes from the response's result.id; if
                                    // there is no result object, the id stays null when it is
                                    // passed on.
                                    String strTripId = null;
                                    JSONObject jsonResult = GogoUtils.getJSONObject(object, "result");
                                    if (null != jsonResult) {
                                        strTripId = GogoUtils.getJSONString(jsonResult, "id");
                                    }
                                    // In select mode the activity does not finish here;
                                    // AddPlaceAjaxCallback finishes it after the add-place request
                                    // returns.
                                    if (mSelectMode) {
                                        ZalrezaAPI.getInstance().addPlaceToTrip(TripPropertiesActivity.this, strTripId,
                                                mPlaceId, mPlaceType, new AddPlaceAjaxCallback());
                                    } else {
                                        setResult(GogoGlobals.TRIP_UPDATED);
                                        finish();
                                        v.setEnabled(true);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onDiscard(View v) {
                // Cancelling sends RESULT_CANCELED so the caller can tell a discard apart from
                // TRIP_UPDATED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Edit mode fills the form from the trip JSON and wires the delete button. Create mode
        // hides delete and may prefill the destination.
        if (null != tripProperties) {
            setTitle(R.string.update_trip);
            String name = GogoUtils.getJSONString(tripProperties, "name");
            // The location field shows the saved place's name; isValid compares the text against
            // this same name.
            String placeName = GogoUtils.getJSONString(GogoUtils.getJSONObject(tripProperties, "place"), "name");
            String tripStartDate = GogoUtils.getJSONString(tripProperties, "start_date");
            String tripEndDate = GogoUtils.getJSONString(tripProperties, "end_date");
            tripNameTextView.setText(name);
            locationTextView.setText(placeName);
            // start_date is parsed by Joda as an ISO-8601 string; the clear button is shown only
            // through this start-date branch.
            if (null == savedInstanceState && !StringUtils.isNullOrBlank(tripStartDate)) {
                DateTime dateTime = DateTime.parse(tripStartDate);
                if (null != dateTime) {
                    startDate = dateTime.toGregorianCalendar();
                    startDateTextView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateTime.toDate()));
                    createTripClear.setVisibility(View.VISIBLE);
                }
            }

            if (null == savedInstanceState && !StringUtils.isNullOrBlank(tripEndDate)) {
                DateTime dateTime = DateTime.parse(tripEndDate);
                if (null != dateTime) {
                    endDate = dateTime.toGregorianCalendar();
                    endDateTextView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateTime.toDate()));
                }
            }
            // Delete asks for confirmation, with the trip name in the message, and then deletes
            // the trip by its numeric id.
            deleteTripButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(TripPropertiesActivity.this)
                            .setTitle(R.string.delete_trip)
                            .setMessage(getString(R.string.sure_to_delete_trip, tripNameTextView.getText()))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    long id = GogoUtils.getJSONLong(tripProperties, "id");
                                    // With an id of zero or less, Yes only closes the dialog.
                                    if (id > 0) {
                                        TripModel.deleteTrip(getApplicationContext(), id, new TripModel.Callback() {
                                            @Override
                                            public void callback(AjaxStatus status) {
                                                String s = null;
                                                // Only exactly 200 counts as success here, while
                                                // update and create accept the whole 2xx range. On
                                                // success the trip list is told to reload and the
                                                // activity finishes with TRIP_DELETED. The toast
                                                // shows in both cases.
                                                if (status.getCode() == HttpURLConnection.HTTP_OK) {
                                                    s = getString(R.string.trip_delete_success);
                                                } else {
                                                    s = getString(R.string.trip_delete_error);
                                                }
                                                if (status.getCode() == HttpURLConnection.HTTP_OK) {
                                                    Intent intentTripList = new Intent("com.zalreza.gogodroid.trips.updatetriplist");
                                                    sendBroadcast(intentTripList);
                                                    setResult(GogoGlobals.TRIP_DELETED);
                                                    finish();
                                                }
                                                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            });
        } else {
            setTitle(R.string.create_trip);
            deleteTripButton.setVisibility(View.GONE);
            // A travel unit extra starts a search that fills in both the destination and the trip
            // name.
            if (null != mPlaceTravelUnit) {
                prefillDestination();
            }
        }
        // One listener class serves both date buttons; the text view it holds tells onDateSet
        // which date it is setting.
        startDateButton.setOnClickListener(new TripsDatesListener(new WeakReference<TextView>(
                startDateTextView)));
        endDateButton.setOnClickListener(new TripsDatesListener(new WeakReference<TextView>(
                endDateTextView)));

        // The watcher is attached only after the edit-mode setText calls above, so filling in the
        // saved place name does not start a city search.
        locationTextView.addTextChangedListener(locationTextWatcher);
        locationTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View textView, int pos,
                                    long arg3) {
                // items and suggest are filled together in the same order; pos is a position in
                // the filtered suggestions, so the picked name is looked up in suggest.
                selectedPlace = items
                        .get(suggest.indexOf(adapter.getItemAtPosition(pos)));
                // The trip name is filled from the picked place only when it is empty, so a name
                // the user typed is never overwritten.
                if (tripNameTextView.getText().toString().equals("")) {
                    tripNameTextView.setText(String.format(getString(R.string.trips_going_to), GogoUtils.getJSONString(selectedPlace, "long_name")));
                }
            }
        });
        // Draws the owner and editor faces for the list the screen starts with.
        displayEditorsThumbs();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each date is saved both as a calendar and as its displayed text, so a restore puts back
        // both the value sent to the API and what the user saw.
        outState.putSerializable("startDate", startDate);
        outState.putSerializable("endDate", endDate);
        outState.putString("startDateString",
                GogoUtils.getTextFromWidget(startDateTextView));
        outState.putString("endDateString",
                GogoUtils.getTextFromWidget(endDateTextView));
        outState.putString("selectedPlace",
                (null != selectedPlace) ? selectedPlace.toString() : "");
        super.onSaveInstanceState(outState);
    }

    // Public API
    public void clearDatesClick(View v) {
        // Clears the text and the values, so the next Done sends empty strings for both dates. The
        // clicked view is hidden, and onDateSet shows the clear button again.
        startDateTextView.setText(null);
        endDateTextView.setText(null);
        startDate = null;
        endDate = null;
        v.setVisibility(View.GONE);
    }

    /**
     * Builds year-month-day with no zero padding and adds 1 because Calendar months start at 0.
     * For example, YEAR 2021, MONTH 2 and DATE 5 give "2021-3-5".
     */
    private String normalizeDate(GregorianCalendar date) {
        return (null == date) ? "" : String.format("%d-%d-%d", date.get(GregorianCalendar.YEAR),
                date.get(GregorianCalendar.MONTH) + 1, date.get(GregorianCalendar.DATE));
    }

    /**
     * Sets field errors for an empty name or location and returns false with a toast. It also
     * returns false when the destination is neither the trip's saved place name nor a picked
     * suggestion.
     */
    private boolean isValid() {
        String tripName = tripNameTextView.getText().toString();
        String placeName = locationTextView.getText().toString();
        boolean missingTripName = tripName == null || tripName.equals("");
        if (missingTripName) {
            tripNameTextView.setError(getString(R.string.trip_name_required));
        }
        boolean missingPlaceName = placeName == null || placeName.equals("");
        if (missingPlaceName) {
            locationTextView.setError(getString(R.string.destination_required));
        }
        // A place that was picked and whose text was then edited no longer matches its long_name,
        // so it is dropped and is not sent on Done.
        boolean selectedPlaceDoesNotExist = selectedPlace == null
                || !placeName.equals(GogoUtils.getJSONString(selectedPlace, "long_name"));
        if (selectedPlaceDoesNotExist) {
            selectedPlace = null;
        }
        // In create mode the comparison is with null, so sameTripLocation is false and a picked
        // suggestion is required. In edit mode, an unchanged saved place name passes even when
        // selectedPlace is null.
        boolean sameTripLocation = placeName
                .equals((null == tripProperties) ? null : GogoUtils.getJSONString(
                        GogoUtils.getJSONObject(tripProperties, "place"), "name"));
        boolean valid = true;

        if (!missingTripName && !missingPlaceName) {
            // An invalid destination gets only a toast; the field error is kept for empty fields.
            if (!sameTripLocation && selectedPlaceDoesNotExist) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.invalid_trip_destination), Toast.LENGTH_LONG).show();
                valid = false;
            }
        } else {
            // The toast wording follows the mode: the create wording when there is no trip, the
            // edit wording otherwise.
            String s = (null == tripProperties) ? getString(R.string.trip_create_problems)
                    : getString(R.string.trip_edit_problems);
            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    TextWatcher locationTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs a city search on every edit, using the text as it stands after the change.
            String text = s.toString();
            // Each keystroke sends its own search, and whichever response arrives last sets the
            // suggestions.
            ZalrezaAPI.getInstance().searchForCity(aq, text, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject object,
                                     AjaxStatus status) {
                    // A null response leaves the previous suggestions in place.
                    if (null == object) {
                        return;
                    }

                    try {
                        // Both lists are cleared together. If parsing stops partway, the entries
                        // already added stay aligned, because each pass adds to both lists only
                        // after both reads succeed.
                        suggest.clear();
                        items.clear();
                        JSONArray arr = object
                                .getJSONArray("results");
                        for (int i = 0; i < arr.length(); i++) {

                            String SuggestKey = arr
                                    .getJSONObject(i).getString("long_name");
                            suggest.add(SuggestKey);
                            items.add(arr
                                    .getJSONObject(i));

                        }

                    } catch (JSONException e) {
                        Log.e(LOGTAG, e.toString());
                    }

                    // A new adapter over suggest is set on every response so the dropdown lists
                    // the latest names.
                    aAdapter = new ArrayAdapter<String>(
                            getApplicationContext(),
                            R.layout.city_search_small_rowlayout,
                            R.id.city_search_rowlayout_place_name, suggest);

                    locationTextView.setAdapter(aAdapter);
                    aAdapter.notifyDataSetChanged();
                }
            });

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void prefillDestination() {
        // Searches for the travel unit name and takes the first result as the destination, without
        // waiting for a user pick.
        ZalrezaAPI.getInstance().searchForCity(aq, mPlaceTravelUnit, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                JSONArray results = GogoUtils.getJSONArray(object, "results");
                // An empty or missing result array leaves the form unchanged.
                if (null != results && results.length() > 0) {
                    selectedPlace = GogoUtils.getJSONObject(results, 0);
                    String strPlaceName = GogoUtils.getJSONString(selectedPlace, "long_name");
                    // The watcher is removed around setText so this programmatic fill does not
                    // start another search and replace the suggestions.
                    locationTextView.removeTextChangedListener(locationTextWatcher);
                    locationTextView.setText(strPlaceName);
                    tripNameTextView.setText(String.format(getString(R.string.trips_going_to), strPlaceName));
                    locationTextView.addTextChangedListener(locationTextWatcher);
                }
            }
        });


    }

    /**
     * Rebuilds the face row from scratch; removeAllViews comes first so that calls made after the
     * editors screen returns do not add more slots.
     */
    private void displayEditorsThumbs() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) findViewById(R.id.create_trip_editors);
        LinearLayout llFaceHolder = (LinearLayout) findViewById(R.id.create_trip_face_holder);
        llFaceHolder.removeAllViews();
        ImageView ownerView = (ImageView) findViewById(R.id.create_trip_owner);
        TextView editorCount = (TextView) findViewById(R.id.create_trip_editor_count);

        if (null != owner && null != owner.thumbPicture && owner.thumbPicture.length() > 0) {
            // Loads with the file cache but not the memory cache, uses the default avatar as a
            // fallback, and fades in only for network loads.
            aq.id(ownerView).image(owner.thumbPicture, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
            ownerView.setVisibility(View.VISIBLE);
        } else {
            ownerView.setVisibility(View.GONE);
        }
        final int nbrEditors = editors.size();

        // Three slots are always inflated, but only the first min(3, editors) get an image and are
        // made visible. With 5 editors, three faces show and the count reads "+ 2".
        for (int i = 0; i < MAX_EDITORS_DISPLAY; i++) {
            FrameLayout editorView = (FrameLayout) inflater.inflate(R.layout.create_trip_editor_face, null);
            llFaceHolder.addView(editorView);
            RoundedImageView avatar = (RoundedImageView) editorView.findViewById(R.id.avatar);
            if (i < nbrEditors) {
                aq.id(avatar).image(editors.get(i).thumbPicture, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
                avatar.setVisibility(View.VISIBLE);
            }
        }
        // The label counts only the editors that have no slot; with 3 or fewer it is hidden.
        if (nbrEditors > MAX_EDITORS_DISPLAY) {
            editorCount.setText(String.format("+ %d", nbrEditors - MAX_EDITORS_DISPLAY));
            editorCount.setVisibility(View.VISIBLE);
        } else {
            editorCount.setVisibility(View.GONE);
        }
    }

    public void editorsCliked(View v) {
        // Opens the editors screen with the current list, the owner, and the name and place from
        // the form.
        Intent editorsActivity = new Intent(this, TripEditorsActivity.class);
        editorsActivity.putParcelableArrayListExtra("editors", editors);
        if (null != owner) {
            editorsActivity.putExtra("owner", owner);
        }
        // The keyboard-dismiss flag is sent only when the wrapper view was the one tapped.
        if (v.getId() == R.id.create_trip_editors_wrapper) {
            editorsActivity.putExtra("dismissKeyboard", true);
        }
        editorsActivity.putExtra("tripName", tripNameTextView.getText().toString());
        editorsActivity.putExtra("placeName", locationTextView.getText().toString());
        editorsActivity.putExtra("tripId", GogoUtils.getJSONString(tripProperties, "id"));
        startActivityForResult(editorsActivity, EDITORS_ACTIVITY_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the editors request replaces the list and redraws the faces;
        // cancelling keeps the old list.
        if (requestCode == EDITORS_ACTIVITY_RESULT && resultCode == RESULT_OK && null != editors) {
            editors = data.getParcelableArrayListExtra("editors");
            displayEditorsThumbs();
        }
    }

    // TripDates dialog handler
    private class TripsDatesListener implements DatePickerDialog.OnDateSetListener, View.OnClickListener {
        /**
         * Held as a weak reference so a pending dialog callback does not keep the text view alive.
         */
        private WeakReference<TextView> textView = null;

        public TripsDatesListener(WeakReference<TextView> v) {
            textView = v;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // The picker gives a zero-based month and Joda LocalDate expects 1 to 12, so 1 is
            // added.
            LocalDate localDate = new LocalDate(year, monthOfYear + 1, dayOfMonth);
            DateTime dateTime = localDate.toDateTimeAtStartOfDay();
            GregorianCalendar greg = dateTime.toGregorianCalendar();
            textView.get().setText(
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(greg.getTime()));
            // If any of the dates is not null, enable the clear button
            createTripClear.setVisibility(View.VISIBLE);
            // A reference comparison with the start view decides which field receives the picked
            // date.
            if (textView.get() == startDateTextView) {
                startDate = greg;
            } else {
                endDate = greg;
            }
            /* it is an error if startdate > enddate so reset enddate or startdate if it is not set */
            if (startDate == null) {
                // When only an end date has been picked, the start defaults to today at the start
                // of the day.
                LocalDate localDateStart = new LocalDate();
                DateTime dateTimeStart = localDateStart.toDateTimeAtStartOfDay();
                startDate = dateTimeStart.toGregorianCalendar();
                startDateTextView
                        .setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(startDate.getTime()));
            }
            // The end is set to the start plus two days when it is unset or earlier than the
            // start. For example, a start on day 10 with no end gives an end on day 12.
            if (endDate == null || startDate.getTimeInMillis() > endDate.getTimeInMillis()) {
                LocalDate localDateEnd = new LocalDate(startDate.getTimeInMillis());
                DateTime dateTimeEnd = localDateEnd.toDateTimeAtStartOfDay().plusDays(2);
                endDate = dateTimeEnd.toGregorianCalendar();
                endDateTextView
                        .setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(endDate.getTime()));
            }
        }

        @Override
        public void onClick(View v) {
            TripsCalendarDialogFragment frag = new TripsCalendarDialogFragment();
            // The dialog opens with the current range for the end button when both dates are set,
            // and with now and the start for the start button. In every other case it opens with
            // its defaults.
            if (startDate != null && endDate != null && v == endDateButton) {
                frag.setFragmentParams(this, startDate, endDate);
            } else if (startDate != null && v == startDateButton) {
                frag.setFragmentParams(this, new GregorianCalendar(), startDate);
            } else {
                frag.setFragmentParams(this);
            }
            frag.show(getSupportFragmentManager());
        }
    }

    /**
     * Handles the add-place request made after a create in select mode. It always finishes with
     * TRIP_UPDATED, and only an exact 200 broadcasts the place-list update.
     */
    private class AddPlaceAjaxCallback extends AjaxCallback<JSONObject> {
        @Override
        public void callback(String url, JSONObject responseObject, AjaxStatus status) {
            Resources res = getResources();
            if (status.getCode() == HttpURLConnection.HTTP_OK) {
                Intent intentTrip = new Intent("com.zalreza.gogodroid.trips.updateplacelist");
                // Action 1, together with the place id and type, is what listeners of the place
                // list receive.
                intentTrip.putExtra("action", 1);
                intentTrip.putExtra("placeid", mPlaceId);
                intentTrip.putExtra("placetype", mPlaceType);
                sendBroadcast(intentTrip);
                Toast.makeText(TripPropertiesActivity.this, res.getString(R.string.trip_place_success), Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(TripPropertiesActivity.this, res.getString(R.string.place_added_to_trip_error), Toast.LENGTH_LONG)
                        .show();
            }
            // Finishing happens after both outcomes, because the trip was already created before
            // this request.
            setResult(GogoGlobals.TRIP_UPDATED);
            finish();
        }
    }
}
