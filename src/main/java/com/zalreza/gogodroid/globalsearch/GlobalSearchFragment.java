/*
 * Runs a search as the user types and lets them pick a result. Each text change goes through
 * search, which sends queries of two characters or more with the scope, the place id and, for
 * current-location searches, the device fix. The answer fills two parallel lists: mResults with
 * the raw JSON objects and mAdapter with their names. A tap hands the matching JSON object to
 * choose, which either returns a cuisine or category to the calling activity or opens the place's
 * page.
 */
package com.zalreza.gogodroid.globalsearch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.TextWatcherAdapter;

/**
 * Search as you type, in a place (or around the current location). A cuisine or a category found
 * is returned to the caller (extras cuisineId, or categoryId and categoryName); a place found
 * opens its page.
 */
public class GlobalSearchFragment extends GogoFragment {

    /**
     * Queries shorter than this clear the list instead of searching; e.g. "a" clears and "ab"
     * searches.
     */
    private static final int MIN_QUERY = 2;

    private AQuery mAQ;
    private ArrayAdapter<String> mAdapter;
    private final List<JSONObject> mResults = new ArrayList<JSONObject>();
    /**
     * The latest query sent, or null after a clear; callbacks compare against it to drop stale
     * answers.
     */
    private String mLastQuery = null;

    public static Intent getSearchIntent(Context context, int scope, boolean isCurrentLocation, String placeId,
            String query) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, GlobalSearchFragment.class)
                .setTitle(context.getString(R.string.search)).create();
        intent.putExtra("scope", scope);
        intent.putExtra("isCurrentLocation", isCurrentLocation);
        intent.putExtra("placeId", placeId);
        intent.putExtra("query", query);
        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.global_search, container, false);
        mAQ = new AQuery(getActivity());
        // The two-line row shows the adapter's name in text1. In text2 it shows the item's address
        // or, when there is none, its type, both read from mResults at the same position.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                JSONObject item = mResults.get(position);
                ((android.widget.TextView) row.findViewById(android.R.id.text2)).setText(
                        GogoUtils.getJSONString(item, "address", GogoUtils.getJSONString(item, "type", "")));
                return row;
            }
        };
        ListView list = (ListView) rootView.findViewById(R.id.global_search_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(mResults.get(position));
            }
        });

        EditText text = (EditText) rootView.findViewById(R.id.global_search_text);
        text.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
        // Setting the text fires the watcher, so a query handed in through the intent starts a
        // search at once.
        String query = getArguments().getString("query");
        if (query != null) {
            text.setText(query);
        }
        return rootView;
    }

    private void search(final String query) {
        if (query.length() < MIN_QUERY) {
            // Clearing mLastQuery also makes any answer still in flight fail the query check and
            // be ignored.
            mLastQuery = null;
            mResults.clear();
            mAdapter.clear();
            return;
        }
        mLastQuery = query;
        Bundle args = getArguments();
        // Coordinates stay 0 unless the search is around the current location and a fix exists.
        double lat = 0, lng = 0;
        Location location = GogoDroidApplication.getApp().mCurrentLocation;
        if (args.getBoolean("isCurrentLocation") && location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }
        ZalrezaAPI.getInstance().searchGlobal(mAQ, String.valueOf(args.getInt("scope")), query,
                args.getString("placeId"), lat, lng, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        // an answer to an older query is dropped
                        if (!query.equals(mLastQuery) || !isAdded() || status.getCode() != 200) {
                            return;
                        }
                        JSONArray results = ZalrezaAPI.getResults(json);
                        // Both lists are cleared and refilled together, so a row's position in the
                        // adapter is the index of its JSON object in mResults. A null results
                        // array leaves the list empty.
                        mResults.clear();
                        mAdapter.clear();
                        for (int i = 0; results != null && i < results.length(); i++) {
                            JSONObject item = results.optJSONObject(i);
                            mResults.add(item);
                            mAdapter.add(GogoUtils.getJSONString(item, "name"));
                        }
                    }
                });
    }

    private void choose(JSONObject item) {
        Activity activity = getActivity();
        String type = GogoUtils.getJSONString(item, "type", "");
        String id = GogoUtils.getJSONString(item, "id");
        Intent data = new Intent();
        // A cuisine returns only its id and a category also returns its name. Any other type, such
        // as a place, opens its page and leaves this screen running without a result.
        if (type.equals("Cuisine")) {
            data.putExtra("cuisineId", id);
        } else if (type.equals("Category")) {
            data.putExtra("categoryId", id);
            data.putExtra("categoryName", GogoUtils.getJSONString(item, "name"));
        } else {
            startActivity(Topic2Activity.newIntent(activity, id, type));
            return;
        }
        // The caller receives RESULT_OK with the extras set above, and this screen closes.
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    protected void onNewScreenView() {
        MixPanelHelper.sendScreenView("global search", null, false, null, null, getArguments().getString("placeId"),
                0, 0);
    }
}
