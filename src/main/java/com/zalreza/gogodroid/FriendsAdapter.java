/*
 * Adapts one user's followers or following list, fetched page by page, into rows with an avatar, a
 * name and follow or unfollow buttons. The paging base class calls load to fetch the next page
 * synchronously and then processLatestJSON to append that page and advance the page counter.
 * Follow changes made in a row, or reported through setFollowStatus, are kept in followStatus and
 * take precedence over the server's flag when rows are bound. Every row is tagged with the JSON
 * item it shows, so asynchronous callbacks change a recycled row only while it still shows the
 * same user.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoBaseAdapter;
import com.zalreza.utilities.RoundedImageView;

import java.util.HashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsAdapter extends GogoBaseAdapter {
    private Context context = null;
    // Items to show keep it JSONArray
    private JSONArray items = null;
    protected AQuery aq = null;
    protected String userId = null;
    protected boolean followers = false;
    protected JSONObject latestJSON = null;
    /**
     * Next page to request, starting at 1; raised only after a page has returned JSON.
     */
    public int page = 1;
    Resources res = null;
    /**
     * Maps a user id to the follow state last set by this adapter or by setFollowStatus; when
     * getView binds a row, an entry here overrides the item's "current_user_follow".
     */
    HashMap<String, Boolean> followStatus = new HashMap<String, Boolean>();

    /**
     * Records a follow change made on another screen, so the user's row shows it.
     */
    public void setFollowStatus(String userId, boolean state) {
        followStatus.put(userId, state);
        notifyDataSetChanged();
    }

    public FriendsAdapter(Context context, AQuery aq, String userId, boolean followers) {
        this.context = context;
        this.aq = aq;
        this.userId = userId;
        this.followers = followers;
        res = context.getResources();
    }

    /**
     * This method is called to load latest content This MUST make a synchronous
     * call. Returns true when the loaded page contained results.
     */
    @Override
    protected boolean load() {
        // The page is read through cb.getResult() right after the request is issued, so this
        // relies on the call having finished by then. It returns true only when the response has a
        // non-empty "result" array; a null response, a missing array or an empty page all return
        // false.
        boolean fullLoaded = false;

        AQuery aquery = new AQuery(context);

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.type(JSONObject.class);

        if (followers)
            ZalrezaAPI.getInstance().getFollowers(aquery, userId, page, cb);
        else
            ZalrezaAPI.getInstance().getFollowing(aquery, userId, page, cb);

        latestJSON = cb.getResult();

        if (latestJSON != null) {
            JSONArray result = GogoUtils.getJSONArray(latestJSON, "result");
            if (result == null)
                fullLoaded = false;
            else
                fullLoaded = (result.length() != 0);
        }

        return fullLoaded;
    }

    /**
     * At this point we will have latestJSON in case we have anything. We just
     * need to process the JSON and append it to the list of items.
     */
    @Override
    public void processLatestJSON() {
        System.out.println("Object: " + latestJSON);
        // A null response leaves items and page unchanged, so the same page is asked for again
        // next time.
        if (latestJSON != null) {
            JSONArray reviews = GogoUtils.getJSONArray(latestJSON, "result");

            // The first page becomes the list as it is; later pages are appended one object at a
            // time, and entries that cannot be read as objects are skipped.
            if (items == null)
                setItems(reviews);
            else if (reviews != null) {
                // Loop though each portion and append to this items
                for (int i = 0; i < reviews.length(); i++) {
                    JSONObject obj = null;
                    try {
                        obj = reviews.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (obj != null)
                        items.put(obj);
                }
            }
            page++;
        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Lets deal with convert view
        final View rowView;

        if (convertView != null) {
            System.out.println("ConvertView");
            rowView = convertView;
        } else
            rowView = inflater.inflate(R.layout.user_row, parent, false);

        final JSONObject item = getItem(position);
        // The tag is the identity of the item shown, which the follow and user-info callbacks
        // compare against before touching the row.
        rowView.setTag(R.id.user_row_image, item);

        final String userPictureUrl = GogoUtils.getJSONString(item, "picture_medium");
        final String userName = GogoUtils.getJSONString(item, "display_name");
        final String userId = GogoUtils.getJSONString(item, "id");

        boolean followedTmp = false;
        try {
            // A missing or non-boolean flag leaves the row as not followed.
            followedTmp = item.getBoolean("current_user_follow");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // A locally recorded change wins over the flag from the server, which this adapter never
        // updates in the item itself.
        if (followStatus.containsKey(userId)) {
            followedTmp = followStatus.get(userId);
        }

        final boolean followed = followedTmp;

        RoundedImageView userPictureView = (RoundedImageView) rowView.findViewById(R.id.user_row_image);
        aq.id(userPictureView).image(userPictureUrl, false, true, 0, R.drawable.default_avatar,
                null, AQuery.FADE_IN_NETWORK);

        userPictureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(context, UserActivity.class);
                profileIntent.putExtra("userId", userId);

                context.startActivity(profileIntent);


            }
        });


        TextView userNameView = (TextView) rowView.findViewById(R.id.user_row_username);

        userNameView.setText(userName);

        final Button followButton = (Button) rowView.findViewById(R.id.user_row_follow_button);
        final Button unFollowButton = (Button) rowView.findViewById(R.id.user_row_unfollow_button);

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (GogoUtils.isLoggedIn()) {
                    ZalrezaAPI.getInstance().toggleFollow(aq, userId, true, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            // The buttons change only after an HTTP 200 whose "result" confirms
                            // that the follow took effect; any other reply leaves the row
                            // unchanged.
                            if (status.getCode() == 200) {
                                final boolean bFollowing = GogoUtils.getJSONBool(object, "result");
                                if (bFollowing) {
                                    super.callback(url, object, status);
                                    // Two broadcasts go out: a generic "reload" for user info, and
                                    // a follow status update carrying the user id and the new
                                    // state.
                                    Intent userReload = new Intent("reload");
                                    userReload.setType("content://userInfo");
                                    context.sendBroadcast(userReload);

                                    Intent intentFollow = new Intent("com.zalreza.gogodroid.findfriends.findfriendslistactivity.updatefollowstatus");
                                    intentFollow.putExtra("userid", userId);
                                    intentFollow.putExtra("state", bFollowing);
                                    context.sendBroadcast(intentFollow);

                                    // Recorded before the visibility check, so a recycled row
                                    // showing this user later also binds as followed.
                                    followStatus.put(userId, true);
                                    if (rowView.getTag(R.id.user_row_image) == item) {
                                        followButton.setVisibility(View.GONE);
                                        unFollowButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    });

                } else {
                    final String strMessage = context.getString(R.string.upsell_message_follow);
                    AccountHelper.logInUpsellWithMessage(context, strMessage);
                }
            }
        });

        unFollowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ZalrezaAPI.getInstance().toggleFollow(aq, userId, false, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        if (status.getCode() == 200) {
                            final boolean bFollowing = GogoUtils.getJSONBool(object, "result");
                            // Here "result" must be false, which confirms the unfollow.
                            if (!bFollowing) {
                                super.callback(url, object, status);
                                Intent userReload = new Intent("reload");
                                userReload.setType("content://userInfo");
                                context.sendBroadcast(userReload);

                                Intent intentFollow = new Intent("com.zalreza.gogodroid.findfriends.findfriendslistactivity.updatefollowstatus");
                                intentFollow.putExtra("userid", userId);
                                intentFollow.putExtra("state", bFollowing);
                                context.sendBroadcast(intentFollow);

                                followStatus.put(userId, false);
                                if (rowView.getTag(R.id.user_row_image) == item) {
                                    followButton.setVisibility(View.VISIBLE);
                                    unFollowButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
            }
        });

        // When logged in, the buttons depend on whether this row is the current user, and that
        // check needs the application's user info, downloaded first if it is absent.
        if (GogoUtils.isLoggedIn()) {
            final GogoDroidApplication app = (GogoDroidApplication) context.getApplicationContext();
            final boolean isCurrentUser = GogoUtils.isCurrentUser(context, userId);

            if (app.userInfo == null) {
                app.downloadUserInfo(new AjaxCallback<JSONObject>() {

                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        // Whose row this is can only be told once the user info is in.
                        if (rowView.getTag(R.id.user_row_image) == item)
                            parseUserInfo(app, rowView, followed, GogoUtils.isCurrentUser(context, userId));
                        super.callback(url, object, status);
                    }
                });
            } else {
                parseUserInfo(app, rowView, followed, isCurrentUser);
            }
        } else {
            // Logged-out users always see the follow button; tapping it asks them to log in.
            followButton.setVisibility(View.VISIBLE);
            unFollowButton.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Hides both buttons on the current user's own row; otherwise shows exactly one of follow or
     * unfollow according to followed. The app argument is not read.
     */
    private void parseUserInfo(final GogoDroidApplication app, final View rowView,
                               boolean followed, boolean isCurrentUser) {
        final Button followButton = (Button) rowView.findViewById(R.id.user_row_follow_button);
        final Button unFollowButton = (Button) rowView.findViewById(R.id.user_row_unfollow_button);

        if (isCurrentUser) {
            followButton.setVisibility(View.GONE);
            unFollowButton.setVisibility(View.GONE);
        } else {
            if (followed) {
                followButton.setVisibility(View.GONE);
                unFollowButton.setVisibility(View.VISIBLE);
            } else {
                followButton.setVisibility(View.VISIBLE);
                unFollowButton.setVisibility(View.GONE);
            }
        }
    }

    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return (items != null ? items.length() : 0);
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject object = null;
        try {
            object = items.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;

    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }
}
