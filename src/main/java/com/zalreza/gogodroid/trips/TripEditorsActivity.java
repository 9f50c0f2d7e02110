/*
 * Shows one checkable list of the trip's current editors and the people the user follows, and
 * keeps the chosen set in mEditors. onCreate seeds both mEditors and the displayed mUsers from the
 * "editors" extra. A background task then fetches the first page of people the user follows and
 * appends each one who is not already an editor. A tap adds or removes that user in mEditors by id
 * and resets the check box, and Done returns mEditors. mUsers only grows, so an editor who is
 * unchecked stays in the list.
 */
package com.zalreza.gogodroid.trips;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.UserModel;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.app.GogoActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks a trip's editors among the current editors and the people the user follows. Done returns
 * RESULT_OK with the "editors" list; back keeps the old list.
 */
public class TripEditorsActivity extends GogoActivity {

    private static final int DONE_ITEM = 1;

    /**
     * mEditors is the selection that is returned; mUsers is what the list shows. At the start both
     * hold the same UserModel objects.
     */
    private final ArrayList<UserModel> mEditors = new ArrayList<UserModel>();
    private final ArrayList<UserModel> mUsers = new ArrayList<UserModel>();
    private EditorsAdapter mAdapter;
    private AQuery mAQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_editors);
        mAQ = new AQuery(this);
        Intent intent = getIntent();
        // Lets the caller keep the soft keyboard hidden when this screen opens.
        if (intent.getBooleanExtra("dismissKeyboard", false))
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ArrayList<UserModel> editors = intent.getParcelableArrayListExtra("editors");
        if (editors != null) {
            // Every editor passed in starts listed and checked; unchecking removes a user from
            // mEditors only, never from mUsers.
            mEditors.addAll(editors);
            mUsers.addAll(editors);
        }
        ((TextView) findViewById(R.id.trip_editors_trip_name)).setText(intent.getStringExtra("tripName"));
        ((TextView) findViewById(R.id.trip_editors_place_name)).setText(intent.getStringExtra("placeName"));
        UserModel owner = intent.getParcelableExtra("owner");
        TextView ownerName = (TextView) findViewById(R.id.trip_editors_owner);
        if (owner != null)
            ownerName.setText(owner.displayName);
        else
            ownerName.setVisibility(View.GONE);

        ListView list = (ListView) findViewById(R.id.trip_editors_list);
        mAdapter = new EditorsAdapter();
        list.setAdapter(mAdapter);
        // The current user's id arrives in doInBackground as userId[0].
        new FollowingTask().execute(GogoDroidApplication.getApp().getUserId_2());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(0, DONE_ITEM, 0, R.string.done);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == DONE_ITEM) {
            Intent result = new Intent();
            // The result carries mEditors itself, reflecting every tap made before Done.
            result.putParcelableArrayListExtra("editors", mEditors);
            setResult(RESULT_OK, result);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Users match by id, not by object, so a parsed follower equals an existing editor with the
     * same id; an editor with a null id never matches.
     */
    private boolean isEditor(UserModel user) {
        for (UserModel editor : mEditors) {
            if (editor.id != null && editor.id.equals(user.id))
                return true;
        }
        return false;
    }

    /** The people the user follows, first page, read off the UI thread. */
    private class FollowingTask extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... userId) {
            // type tells AQuery to parse the reply as a JSONObject, and the result is read from cb
            // as soon as getFollowing returns; doing this in doInBackground keeps any network wait
            // off the UI thread.
            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
            cb.type(JSONObject.class);
            // Only page 1 is requested, so people beyond the first page never appear.
            ZalrezaAPI.getInstance().getFollowing(mAQ, userId[0], 1, cb);
            return GogoUtils.getJSONArray(cb.getResult(), "result");
        }

        @Override
        protected void onPostExecute(JSONArray following) {
            // A null reply counts as zero users; the adapter is still notified.
            int count = following != null ? following.length() : 0;
            for (int i = 0; i < count; i++) {
                JSONObject jUser = following.optJSONObject(i);
                UserModel user = UserModel.parseRawUser(jUser);
                // Uses "picture_medium" when parseRawUser found no thumbnail.
                if (user.thumbPicture == null)
                    user.thumbPicture = GogoUtils.getJSONString(jUser, "picture_medium");
                // A followed user who is already an editor is skipped, so each person is listed
                // once: editor id 7, also followed, still gives one row.
                if (!isEditor(user))
                    mUsers.add(user);
            }
            // onPostExecute runs on the UI thread, which is where the adapter's backing list may
            // change.
            mAdapter.notifyDataSetChanged();
        }
    }

    private class EditorsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUsers.size();
        }

        @Override
        public UserModel getItem(int position) {
            return mUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id; the list has no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null)
                row = LayoutInflater.from(TripEditorsActivity.this).inflate(R.layout.trip_editor_row, parent, false);
            final UserModel user = getItem(position);
            ((TextView) row.findViewById(R.id.trip_editor_row_name)).setText(user.displayName);
            mAQ.id((ImageView) row.findViewById(R.id.trip_editor_row_image))
                    .image(user.thumbPicture, true, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
            final CheckBox check = (CheckBox) row.findViewById(R.id.trip_editor_row_check);
            // Recomputed on every bind because recycled rows carry the previous user's check
            // state.
            check.setChecked(isEditor(user));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEditor(user)) {
                        // The loop walks backwards so each removal does not shift an unvisited
                        // index, and it removes every entry with this id.
                        for (int i = mEditors.size() - 1; i >= 0; i--) {
                            if (mEditors.get(i).id.equals(user.id))
                                mEditors.remove(i);
                        }
                    } else {
                        mEditors.add(user);
                    }
                    // Re-reads membership rather than flipping the box, so the box always matches
                    // mEditors.
                    check.setChecked(isEditor(user));
                }
            });
            return row;
        }
    }
}
