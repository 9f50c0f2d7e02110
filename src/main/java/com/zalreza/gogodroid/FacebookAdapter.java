/*
 * Shows the Facebook friends of the signed-in user in a list, one row each with name, photo and an
 * invite button. The constructor casts the activity to GogoAdapterListener and, when a session is
 * open, starts an asynchronous friends request. The request callback notifies that listener, turns
 * each returned user into a FacebookFriend, keeps the list sorted by name and refreshes the view.
 * getView fills each row, and a tap on its invite button logs a Mixpanel event and then opens an
 * apprequests WebDialog addressed to that one friend.
 */
package com.zalreza.gogodroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.zalreza.utilities.GogoAdapterListener;
import com.zalreza.utilities.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAdapter extends BaseAdapter{

    Activity parentActivity = null;
    /**
     * Raw list holding only FacebookFriend entries, kept sorted by name, and read by position in
     * getCount, getItem and getView.
     */
    ArrayList friendsArray = new ArrayList();
    AQuery aq = null;
    GogoAdapterListener mAdapterListener = null;

    /**
     * Immutable name, id and picture URL for one friend, ordered by name so Collections.sort can
     * order the list.
     */
    private static class FacebookFriend implements Comparable<FacebookFriend>{
        private String mFriendName = null;
        private String mID = null;
        private String mPictureURL = null;

        public FacebookFriend (final String strName, final String strID, final String strPictureURL){
            mFriendName = strName;
            mID = strID;
            mPictureURL = strPictureURL;
        }

        public String getFriendName(){
            return mFriendName;
        }

        public String getFriendID(){
            return mID;
        }

        public String getFriendPictureURL (){
            return mPictureURL;
        }

        /**
         * Uses String.compareTo on the two names; returns -1 when this name, the argument or its
         * name is null, so such an entry counts as smaller.
         */
        @Override
        public int compareTo(FacebookFriend facebookFriend) {
            int iReturn = -1;

            if (mFriendName != null && facebookFriend != null
                    && facebookFriend.getFriendName() != null){
                iReturn = mFriendName.compareTo(facebookFriend.getFriendName());
            }
            return iReturn ;
        }
    }

    public FacebookAdapter(Activity activity){
        parentActivity = activity;
        // The activity must implement GogoAdapterListener, or this cast throws ClassCastException.
        mAdapterListener = (GogoAdapterListener)activity;
        aq = new AQuery(parentActivity);
         loadFacebookFriends();
    }

    /**
     * With no open session no request is sent, and the list stays empty with a count of 0.
     */
    private void loadFacebookFriends(){
        Session session = Session.getActiveSession();
        if(session != null && session.isOpened())
        {
            Bundle params = new Bundle();
            // Limits the response to the fields the callback reads: name, and a picture object
            // holding data.url.
            params.putString("fields", "name, picture") ;
            // make request to the /me/friends API
            Request req = Request.newMyFriendsRequest(session, new facebookFriendsCallback());
            req.setParameters(params);
            req.executeAsync();
        }
    }

    @Override
    public int getCount() {
        return friendsArray.size();
    }

    /**
     * A position outside 0 to count-1 gives null instead of throwing.
     */
    @Override
    public FacebookFriend getItem(int i) {
        FacebookFriend fbFriend = null;
        int numFriends = friendsArray.size();

        if (i >= 0 && i < numFriends){
            fbFriend = (FacebookFriend)friendsArray.get(i);
        }

        return fbFriend;
    }

    @Override
    public long getItemId(int i) {
        // A row's position doubles as its id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final FacebookFriend fbFriend = getItem(i);
        LayoutInflater inflater = (LayoutInflater)parentActivity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE) ;
        View rowView = null;

        if (fbFriend == null){
        }
        else{
            // A recycled row is reused as is; every field set below is reassigned, so no earlier
            // friend's content stays visible.
            if(convertView!=null){
                System.out.println("ConvertView");
                rowView= convertView;
            }
            else
                rowView = inflater.inflate(R.layout.user_row, viewGroup, false);
            TextView userName = (TextView)rowView.findViewById(R.id.user_row_username);
            userName.setText(fbFriend.getFriendName());
            RoundedImageView userPhoto = (RoundedImageView)rowView.findViewById(R.id.user_row_image);
            // aq.id picks the view that the next image call loads into. The call skips the memory
            // cache, uses the file cache, requests no target width, shows default_avatar as the
            // fallback and fades in images fetched from the network.
            aq.id(userPhoto);
            aq.image(fbFriend.getFriendPictureURL(), false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
            // user_row also carries follow and unfollow buttons; here they are hidden and only the
            // invite button is shown.
            rowView.findViewById(R.id.user_row_unfollow_button).setVisibility(View.GONE);
            rowView.findViewById(R.id.user_row_follow_button).setVisibility(View.GONE);
            Button inviteButton = (Button) rowView.findViewById(R.id.user_row_invite_button);
            inviteButton.setVisibility(View.VISIBLE);
            // Setup callback
            inviteButton.setOnClickListener(new android.view.View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The invite is tracked before the dialog opens, so it is counted even if the
                    // user then closes the dialog.
                    GogoDroidApplication app=(GogoDroidApplication)parentActivity.getApplicationContext();
                    JSONObject invites=new JSONObject();
                    try {
                        invites.put("Invite source","facebook");
                        invites.put("Number invited","1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    app.mMixpanel.track("Mobile send invites",invites);

                    Bundle params=new Bundle();
                    params.putString("message", parentActivity.getString(R.string.invite_facebook_body));
                    // "to" holds a single friend id, so each dialog invites exactly one person.
                    params.putString("to", fbFriend.getFriendID());
                    showInviteDialog(params);
                }
            });
        }

        return rowView;
    }





    /**
     * Ignores both the result values and any error, so nothing happens after the dialog closes.
     */
    private class facebookDialogListener implements WebDialog.OnCompleteListener{

        @Override
        public void onComplete(Bundle values, FacebookException error) {
        }
    }
    /**
     * Reads the active session when the button is tapped, not when the adapter was built.
     */
    private void showInviteDialog(Bundle parameters){
        WebDialog.Builder dialogBuilder = new WebDialog.Builder(parentActivity, Session.getActiveSession(), "apprequests",
                parameters);
        dialogBuilder.setOnCompleteListener(new facebookDialogListener());

        WebDialog dialog = dialogBuilder.build();
        dialog.show();
    }

    private class facebookFriendsCallback implements Request.GraphUserListCallback {
        @Override
        public void onCompleted(List<GraphUser> users, Response response) {
            FacebookRequestError error = response.getError();
            // The listener is called as soon as any response arrives, whether it failed or not,
            // and before friends are added.
            if(parentActivity != null){
                mAdapterListener.onDataReady();
            }


            if (error == null && users != null){
                for(GraphUser user : users){
                    String strName = user.getName();
                    String strID = user.getId();
                    // The picture field is a JSON object whose "data" object holds "url"; the
                    // GogoUtils helpers read each level in turn.
                    JSONObject userPicture = (JSONObject) user.getProperty("picture") ;
                    JSONObject picData = GogoUtils.getJSONObject(userPicture, "data");

                    String strPictureURL = GogoUtils.getJSONString(picData, "url");


                    FacebookFriend fbFriend = new FacebookFriend(strName, strID, strPictureURL);
                    friendsArray.add(fbFriend);
                    // Sorting and notifying run after each friend is added, so the list is ordered
                    // by name after every insertion.
                    Collections.sort(friendsArray);
                    notifyDataSetChanged();
                }
            }

        }
    }
}
