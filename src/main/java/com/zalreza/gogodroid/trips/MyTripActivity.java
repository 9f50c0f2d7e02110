/*
 * Shows one trip's places in a pinned-header list and reloads them from the server on every
 * resume, once a positive trip id is known. refresh() hides the content and shows a spinner. Its
 * callback either reveals the no-connection stub or passes the models to handleResponse, which
 * builds the owner and editor users, the list header, the adapter and the click handlers from the
 * first model. The trip id comes from the "id" intent extra and is kept across recreation through
 * the saved-state bundle. The owner and editors are read by the header code and passed to the edit
 * screen, which is started for a result so that a deleted trip also closes this screen.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.exploresearch.ExploreCategoriesListActivity;
import com.zalreza.gogodroid.ExploreSearchMapActivity;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.UserModel;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class MyTripActivity extends GogoFragmentActivity {
    /**
     * Set as the list's empty view each time an adapter is built.
     */
    @InjectView(R.id.trip_plan_empty_stub)
    private LinearLayout mTripPlanEmpty;

    @InjectView(R.id.trip_places_list_view)
    private PinnedHeaderListView mTripPlaces;
    @InjectView(R.id.trip_progress_bar)
    private ProgressBar mTripProgressBar;
    @InjectView(R.id.trip_plan_add_places_btn)
    private Button mAddPlaces;

    @InjectView(R.id.trip_places_list_view_wrapper)
    private LinearLayout mTripPlacesListViewWrapper;

    @InjectView(R.id.trip_plan_header)
    private LinearLayout mTripPlanHeader;

    @InjectView(R.id.trips_no_connection)
    protected ViewStub mNoConnection;

    @InjectView(R.id.trip_plan_add_places_wrapper)
    private FrameLayout mTripPlanAddPlacesWrapper;

    public enum ActivityResults {CLOSE}

    /**
     * Inflated once and added to the list as a header row; later responses rewrite this same view
     * in place.
     */
    private LinearLayout mTripPlanListViewHeader = null;

    /**
     * Zero means no trip is known, and onResume then skips loading.
     */
    private long mTripId = 0;
    /**
     * Rebuilt from each response; read when the header avatars are drawn and passed to the edit
     * screen.
     */
    private ArrayList<UserModel> editors = null;
    UserModel owner = null;

    /**
     * Editors beyond this count are not drawn as faces; they are summed up in a "+ n" label
     * instead.
     */
    private static final int MAX_EDITORS_DISPLAY = 3;

    private AQuery aq = null;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_plan);
        Intent i = getIntent();
        // A missing or non-positive extra leaves mTripId at 0, so nothing is ever loaded.
        long id = i.getLongExtra("id", 0);
        aq = new AQuery(this);

        if (id > 0)
            mTripId = id;
    }

    /**
     * MENU_GROUP and MAP_ITEM share a value, which is allowed because group ids and item ids are
     * separate spaces.
     */
    public static final int MENU_GROUP = 1000;
    public static final int MAP_ITEM = 1000;
    public static final int REFRESH_ITEM = 1001;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem item = menu.add(MENU_GROUP, REFRESH_ITEM, 0, null);
        item.setIcon(R.drawable.refresh_ic);
        item.setTitle(R.string.refresh);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(MENU_GROUP, MAP_ITEM, 0, null);
        item.setIcon(R.drawable.ab_map_icon);
        item.setTitle(R.string.map);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Before the first successful load there is no adapter, so a map tap then falls through to
        // the superclass handler.
        final ListAdapter adapter = mTripPlaces.getAdapter();

        if (item.getItemId() == MAP_ITEM && adapter != null) {
            final int nbrPlaces = adapter.getCount();
            final JSONArray data = new JSONArray();

            for (int i = 0; i < nbrPlaces; i++) {
                // Null entries are skipped, so only real place rows are sent to the map.
                final TripPlaceModel place = (TripPlaceModel) adapter.getItem(i);

                if (place == null) {
                    continue;
                }

                final double lat = place.getLat();
                final double lng = place.getLng();

                // A coordinate of exactly 0.0 counts as unlocated: a place at (0.0, 12.5) is left
                // off the map.
                if (lat == 0.0 || lng == 0.0) {
                    continue;
                }

                try {
                    final JSONObject placeData = new JSONObject();

                    placeData.put("id", Long.toString(place.getId()));
                    placeData.put("type", place.getType());
                    placeData.put("name", place.getName());
                    final JSONObject address = new JSONObject();
                    address.put("lat", place.getLat());
                    address.put("lng", place.getLng());
                    placeData.put("address", address);
                    // If a put fails, only that place is dropped and the loop goes on with the
                    // rest.
                    data.put(placeData);
                } catch (JSONException e) {
                }
            }

            final Intent mapIntent = new Intent(getApplicationContext(),
                    ExploreSearchMapActivity.class);

            // The map screen gets the places as a JSON string, along with the trip id and a flag
            // for removing places from the trip.
            mapIntent.putExtra("search", data.toString());
            mapIntent.putExtra("tripId", mTripId);
            mapIntent.putExtra("tripRemove", true);
            startActivity(mapIntent);

            handled = true;
        } else if (item.getItemId() == REFRESH_ITEM) {
            refresh();

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);

        }

        return handled;
    }

    public void onSaveInstanceState(Bundle stateToSave) {

        stateToSave.putLong("tripId", mTripId);
        super.onSaveInstanceState(stateToSave);
    }

    public void onRestoreInstanceState(Bundle stateToRestore) {

        // This runs after onCreate and before onResume, so the refresh in onResume sees the
        // restored id.
        mTripId = stateToRestore.getLong("tripId", 0);
        super.onRestoreInstanceState(stateToRestore);
    }

    protected void onResume() {

    	// Reloading on every resume makes changes made on the edit or add-places screens appear on
    	// return.
    	if ( mTripId > 0 )
    		refresh();
    	
        super.onResume();
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {


        // A deleted trip (6000 from the properties screen) closes this screen too rather than
        // reloading it.
        if ( ( requestCode == GogoGlobals.TRIP_PROPERTIES_REQUEST ) &&
                ( resultCode == GogoGlobals.TRIP_DELETED ) ) {
            finish();
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void refresh() {
        // hide errors, hide table, show progress bar
        mNoConnection.setVisibility(View.GONE);
        mTripPlacesListViewWrapper.setVisibility(View.GONE);
        mTripPlanAddPlacesWrapper.setVisibility(View.GONE);
        mTripProgressBar.setVisibility(View.VISIBLE);

        try {
            TripModel.getTripForCurrentUser(getApplicationContext(),
                    this.mTripId, false, new TripModel.Callback() {
                        @Override
                        public void callback(List<TripModel> models, AjaxStatus status) {
                            // Only this exact message is treated as offline. Any other status goes
                            // to handleResponse, which hides the spinner even when there are no
                            // models.
                            if (status.getMessage().equals("network error")) {
                                hideProgressBar();
                                mNoConnection.setVisibility(View.VISIBLE);
                            } else {
                                handleResponse(models);
                            }
                        }
                    });

        } catch (Exception e) {
            // If the request throws before any callback, the spinner is dropped and whatever
            // content was there before is shown again.
            hideProgressBar();
        }

    }

    private void handleResponse(final List<TripModel> models) {

        // Only the first model is used. With a null or empty list, the previous adapter and
        // handlers stay in place.
        if (models != null && models.size() > 0) {
            setTripPlaceListAdapter(models.get(0));
            setTripPlaceListEvents(models.get(0));

            // The listener is replaced on each response, so a tap always opens the edit screen
            // with the latest model.
            mTripPlanHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditScreen(models.get(0));
                }
            });
        }
        hideProgressBar();
    }

    private void hideProgressBar() {
        // show
        mTripPlacesListViewWrapper.setVisibility(View.VISIBLE);
        mTripPlanAddPlacesWrapper.setVisibility(View.VISIBLE);
        mTripProgressBar.setVisibility(View.GONE);
    }

    private void setTripPlaceListAdapter(TripModel model) {
        TripPlacesAdapter tripPlacesAdapter;

        try {
            // editors is rebuilt each time, but owner is only reassigned when the trip has an
            // owner, so an earlier owner otherwise remains.
            editors = new ArrayList<UserModel>();
            final JSONArray rawEditors = model.getEditors();
            final JSONObject rawOwner = model.getOwner();
            final int len = rawEditors != null ? rawEditors.length() : 0;

            if (rawOwner != null) {
                owner = UserModel.parseRawUser(rawOwner);

                // The localized owner tag is appended after a space, so a display name "Name"
                // becomes "Name" followed by the tag.
                owner.displayName += " " + getString(R.string.owner_tag);
            }

            if (rawEditors != null) {

                for (int i = 0; i < len; i++) {
                    editors.add(UserModel.parseRawUser(rawEditors
                            .getJSONObject(i)));
                }

            }
        } catch (JSONException e) {
            // A malformed editor stops the loop; editors parsed before it are kept.
            e.printStackTrace();
        }

        if (mTripPlaces != null) {

            List<TripPlaceModel> modelLists = model.getTripPlaceModels();

            // With no places, the fixed header outside the list is filled as well; otherwise only
            // the list's own header row is updated below.
            if (modelLists.size() == 0) {
                updateTripHeader(model, mTripPlanHeader);
            }
            mTripPlaces.setEmptyView(mTripPlanEmpty);

            tripPlacesAdapter = new TripPlacesAdapter(modelLists, this,
                    String.valueOf(mTripId), owner);

            // The header row is added only once, on the first load, while the list still has no
            // adapter. Later loads reuse the inflated view.
            if (mTripPlaces.getHeaderViewsCount() == 0) {

                LayoutInflater inflater = (LayoutInflater) MyTripActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mTripPlanListViewHeader = (LinearLayout) inflater.inflate(
                        R.layout.trip_plan_header, null);

                mTripPlaces.addHeaderView(updateTripHeader(model,
                        mTripPlanListViewHeader));
            } else {
                updateTripHeader(model, mTripPlanListViewHeader);
            }

            if (mTripPlaces.getAdapter() != null) {
                mTripPlaces.setAdapter(tripPlacesAdapter);
                tripPlacesAdapter.notifyDataSetChanged();
            } else {
                mTripPlaces.setAdapter(tripPlacesAdapter);

            }
        }
    }

    private void addEditorsToHeader(LinearLayout header) {
        final LayoutInflater inflater = (LayoutInflater) MyTripActivity.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout editorsWrapper = (LinearLayout) header
                .findViewById(R.id.trip_plan_editors_wrapper);

        // Keeps the two leading children and the last one, and removes the editor faces added by
        // an earlier pass between them. For example, 6 children (2 fixed, 3 faces, 1 trailing)
        // remove 3 views starting at index 2.
        editorsWrapper.removeViews(2, editorsWrapper.getChildCount() - 3);

        final RoundedImageView ownerAvatarView = (RoundedImageView) header
                .findViewById(R.id.trip_plan_owner);
        final TextView editorCount = (TextView) header
                .findViewById(R.id.trip_plan_editor_count);

        if (owner == null) {
            ownerAvatarView.setVisibility(View.GONE);
        } else {
            aq.id(ownerAvatarView).image(owner.thumbPicture, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
            ownerAvatarView.setVisibility(View.VISIBLE);
        }

        final int nbrEditors = editors.size();
        // For example, 5 editors show 3 faces and the label "+ 2"; 2 editors show 2 faces and hide
        // the label.
        final int maxDisplay = Math.min(nbrEditors, MAX_EDITORS_DISPLAY);

        for (int i = 0; i < maxDisplay; i++) {
            final FrameLayout editorFace = (FrameLayout) inflater.inflate(
                    R.layout.trip_plan_editor_face, null);
            // Index i + 2 puts each face after the two leading children and before the trailing
            // count label.
            editorsWrapper.addView(editorFace, i + 2);

            final RoundedImageView editorAvatar = (RoundedImageView) editorFace
                    .findViewById(R.id.avatar);
            aq.id(editorAvatar).image(editors.get(i).thumbPicture, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
            editorAvatar.setVisibility(View.VISIBLE);
        }

        if (nbrEditors > MAX_EDITORS_DISPLAY) {
            editorCount.setText(String.format("+ %d", nbrEditors
                    - MAX_EDITORS_DISPLAY));
            editorCount.setVisibility(View.VISIBLE);
        } else {
            editorCount.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the title, place, dates, picture and avatars, then returns the same header so it can
     * be passed straight to addHeaderView.
     */
    private View updateTripHeader(TripModel tripModel, LinearLayout tripHeader) {
        TextView tripTitle = (TextView) tripHeader
                .findViewById(R.id.trip_plan_name);

        tripTitle.setText(tripModel.getName());

        final TextView tripPlaces = (TextView) tripHeader
                .findViewById(R.id.trip_plan_location);
        tripPlaces.setText(tripModel.getPrimaryPlaceName());

        final TextView tripDateRange = (TextView) tripHeader
                .findViewById(R.id.trip_plan_date);
        if ( tripModel.getStartEndDate() != null ) {
            tripDateRange.setText(tripModel.getStartEndDate());
            tripDateRange.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the date's space in the layout.
            tripDateRange.setVisibility(View.INVISIBLE);
        }
        // id() also resets AQuery's options; image() on a fresh root-view AQuery fails without it.
        final AQuery aq = new AQuery(this).id(tripHeader.findViewById(R.id.trip_plan_picture));
        // A cached bitmap is shown at once. Otherwise the picture is fetched with memory caching
        // off and file caching on.
        final Bitmap thumbPicture = aq.getCachedImage(tripModel.getMediaThumbURL());

        if (thumbPicture == null) {
            aq.image(tripModel.getMediaThumbURL(), false, true);
        } else {
            aq.image(thumbPicture);
        }

        addEditorsToHeader(tripHeader);

        return tripHeader;
    }

    private void showEditScreen(final TripModel tripModel) {

        final Intent editTripIntent = new Intent(MyTripActivity.this,
                TripPropertiesActivity.class);

        // The editors go as parcelables, the owner only when present, and the trip as its raw JSON
        // string.
        editTripIntent.putParcelableArrayListExtra("editors", editors);

        if ( owner != null ) {
            editTripIntent.putExtra("owner", owner);
        }
        editTripIntent.putExtra("trip_properties", tripModel.getRawTripJSON().toString());

        // The request code is what lets onActivityResult recognise a deletion reported by this
        // screen.
        MyTripActivity.this.startActivityForResult(editTripIntent , GogoGlobals.TRIP_PROPERTIES_REQUEST);
    }

    private void setTripPlaceListEvents(final TripModel tripModel) {
        mTripPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Here a row id of -1 marks the header row, so only it opens the edit screen; taps
                // on places do nothing.
                if (id == -1) {
                    showEditScreen(tripModel);
                }
            }
        });

        mAddPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyTripActivity.this,
                        ExploreCategoriesListActivity.class);
                // The trip's primary place scopes the category search to the trip's area.
                intent.putExtra("locationType", tripModel.getPrimaryPlaceType());
                intent.putExtra("locationId", Long.toString(tripModel
                        .getPrimaryPlaceId()));

                intent.putExtra("locationName", tripModel.getPrimaryPlaceName());

                intent.putExtra("trip_id", String.valueOf(mTripId));

                intent.putExtra("lat", tripModel.getLatitude());
                intent.putExtra("lng", tripModel.getLongitude());

                List<TripPlaceModel> placeList = tripModel.getTripPlaceModels();
                JSONArray places = new JSONArray();
                // Sends the ids already in the trip as a JSON array of strings, for example
                // ["12","34"].
                for (TripPlaceModel p : placeList) {
                    places.put(String.valueOf(p.getId()));
                }
                intent.putExtra("trip_place_ids", places.toString());
                MyTripActivity.this.startActivity(intent);
            }
        });
    }
}
