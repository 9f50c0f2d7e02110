/*
 * Shows a user's profile: the signed-in user's own profile when the fragment has no arguments, or
 * another user's, identified by the "userId" argument. getAndParseUserInfo loads the data into
 * userData, either from the application's cached user info or from the API. renderUserData then
 * fills the views, wires the count tiles to open list screens and fades the content in. The
 * fragment is retained across configuration changes, so userData survives rotation and is
 * re-rendered without a network call. A receiver registered in onAttach forces a reload, and the
 * follow menu actions update the menu and broadcast the new state.
 */
package com.zalreza.gogodroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.invitefriends.InviteFriendsHelper;
import com.zalreza.gogodroid.invitefriends.InviteFriendsMasMachoFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.MixPanelHelper;
import com.nineoldandroids.animation.ObjectAnimator;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.LinearLayout;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

public class UserFragment extends Fragment {

    public static final String FRAGMENT_TAG = "USER";

    /**
     * Injected in onViewCreated rather than onCreate, because these views exist only after the
     * layout is inflated.
     */
    @InjectView(R.id.profile_image)
    ImageView profileImageView;
    @InjectView(R.id.profile_username)
    TextView userNameView;
    @InjectView(R.id.profile_user_location)
    TextView tvLocation;
    @InjectView(R.id.profile_loader)
    ImageView ivLoader;
    @InjectView(R.id.profile_main_content)
    LinearLayout llMainContent;

    @InjectView(R.id.profile_following_count_wrapper)
    RelativeLayout rlFollowingWrapper;
    @InjectView(R.id.profile_followers_count_wrapper)
    RelativeLayout rlFollowersWrapper;
    @InjectView(R.id.profile_photos_wrapper)
    LinearLayout llPhotosWrapper;
    @InjectView(R.id.profile_guides_wrapper)
    LinearLayout llGuidesWrapper;

    @InjectView(R.id.profile_following_count)
    TextView tvFollowingCount;
    @InjectView(R.id.profile_followers_count)
    TextView tvFollowersCount;
    @InjectView(R.id.profile_points_count)
    TextView tvPointsCount;
    @InjectView(R.id.profile_reviews_count)
    TextView tvReviewsCount;
    @InjectView(R.id.profile_photos_count)
    TextView tvPhotosCount;
    @InjectView(R.id.profile_guides_count)
    TextView tvGuidesCount;

    /**
     * Set in onCreateOptionsMenu; showFollow and showFollowing need it non-null and holding both
     * follow items.
     */
    private Menu menu;

    View inflatedView = null;

    AQuery aq = null;
    /**
     * Profile JSON currently shown; the retained instance keeps it across rotation, so a non-null
     * value lets getAndParseUserInfo re-render without loading.
     */
    JSONObject userData = null;
    /**
     * Set only when arguments are present; null means the signed-in user's own profile, which
     * renderUserData uses to skip the follow-status query.
     */
    String userId = null;

    /**
     * Orientation at the last screen-view event; 0 means none was sent yet, which allows sending.
     */
    private int mMPOrientation = 0;
    /**
     * Set when onResume runs before data arrives, so the load callback sends the pending screen
     * view and clears the flag.
     */
    private boolean mMPWaitingForData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only non-view members are injected here since the layout is not inflated yet.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        setHasOptionsMenu(true);
        // Keeps userData and userId when the activity is recreated, which getAndParseUserInfo
        // relies on to skip reloading.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        inflatedView = inflater.inflate(R.layout.profile, null);
        return inflatedView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);

        aq = new AQuery(getActivity());

        // The loader image's drawable must be an AnimationDrawable or this cast throws; it spins
        // until renderUserData hides the loader.
        AnimationDrawable loaderAnimation = (AnimationDrawable) ivLoader.getDrawable();
        loaderAnimation.start();

        // A fresh creation forces a reload; a recreation after rotation passes false so the
        // retained userData is rendered as is.
        if (savedInstanceState == null) {
            getAndParseUserInfo(true);
        } else {
            getAndParseUserInfo(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: if the first resume comes before the load completes, the flag is set and the
        // load callback sends the view once.
        if (userData != null) {
            sendMixpanelScreenView();
        } else {
            mMPWaitingForData = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Register the reload receiver here
        if (getArguments() == null) {
            // User own profile!
            mReloadReceiver = new ReloadUserInfoReceiver();
            activity.registerReceiver(mReloadReceiver, IntentFilter.create("reload", "content://userInfo"));
        } else {
            // Different user, we still register the receiver because on detach we unregister it
            userId = getArguments().getString("userId");
            mReloadReceiver = new ReloadUserInfoReceiver();
            activity.registerReceiver(mReloadReceiver, IntentFilter.create("reload", "content://userInfo"));
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        if (mReloadReceiver != null) {
            // Unregistered before super.onDetach so getActivity() still returns the activity that
            // registered it.
            getActivity().unregisterReceiver(mReloadReceiver);
            mReloadReceiver = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained instance outlives its views, so the image's drawables are released and the
        // reference dropped rather than holding the old view tree.
        GogoUtils.unbindDrawables(profileImageView);
        profileImageView = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;

        // Own profile gets me_menu; another user's gets profile_menu with the follow items that
        // showFollow and showFollowing toggle.
        if (getArguments() == null) {
            inflater.inflate(R.menu.me_menu, menu);
        } else {
            inflater.inflate(R.menu.profile_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for the three handled items; anything else goes to the superclass.
        boolean bRes = true;

        if (item.getItemId() == R.id.me_menu_invite) {
            InviteFriendsHelper.inviteFriends(getActivity(), InviteFriendsMasMachoFragment.INVITE_MODE_OTHER, "settings invite");
        } else if (item.getItemId() == R.id.menu_follow) {
            // Show_follow_state
            if (GogoUtils.isLoggedIn()) {
                // Logged-out users get a sign-in prompt instead of a follow request.
                followUser(true);
            } else {
                String strMessage = getString(R.string.upsell_message_follow);
                AccountHelper.logInUpsellWithMessage(getActivity(), strMessage);
            }
        } else if (item.getItemId() == R.id.menu_following) {
            // Show following state
            followUser(false);
        } else {
            bRes = super.onOptionsItemSelected(item);
        }

        return bRes;
    }

    public void sendMixpanelScreenView() {
        boolean bSend = true;
        int i_OrientationNow = this.getResources().getConfiguration().orientation;
        // Sends on the first call or when the orientation is unchanged, so a resume caused by
        // rotation is skipped. Example: first call in portrait (1) sends and stores 1; after
        // rotating to landscape (2), 2 != 1 so nothing is sent and 2 is stored; the next landscape
        // resume sends again.
        if ((mMPOrientation == 0) || (i_OrientationNow == mMPOrientation)) {
            bSend = true;
        } else {
            bSend = false;
        }

        String strUserId = null;
        boolean b_OwnByMe = false;
        GogoDroidApplication app = GogoDroidApplication.getApp();
        // The own profile takes its id from the application's cached userInfo; another user's
        // comes from the argument.
        if (getArguments() == null) {
            b_OwnByMe = true;
            strUserId = GogoUtils.getJSONString(app.userInfo, "id");
        } else {
            strUserId = userId;
        }

        // Stored even when not sending, so the next comparison is against the current orientation.
        mMPOrientation = i_OrientationNow;
        if (bSend) {
            MixPanelHelper.sendScreenView("profile", null, b_OwnByMe, null, null, strUserId, 0, 0);
        }
    }

    protected void getAndParseUserInfo(boolean bForceUserInfoReload) {
        // Three cases: cached data without a forced reload renders with no fade; the own profile
        // uses the application's userInfo, downloading it when absent or forced; another user's
        // profile is fetched by userId.
        if (userData != null && !bForceUserInfoReload) {
            renderUserData(false);
        } else if (getArguments() == null) {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            userData = app.userInfo; // Local private userInfo.

            if ((userData == null) || bForceUserInfoReload) {
                app.downloadUserInfo(new AjaxCallback<JSONObject>() {

                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        // Only a 200 updates userData, re-read from app.userInfo rather than from
                        // json; getActivity() is checked because the fragment may be detached when
                        // the reply arrives.
                        if (status.getCode() == 200) {
                            GogoDroidApplication app = GogoDroidApplication.getApp();
                            userData = app.userInfo;
                            if (getActivity() != null) {
                                renderUserData(true);
                            }
                        }
                        // The pending screen view is sent whether or not the request succeeded.
                        if (mMPWaitingForData && getActivity() != null) {
                            sendMixpanelScreenView();
                            mMPWaitingForData = false;
                        }
                    }
                });
            } else {
                // Cached info exists and no reload was requested, so it renders straight away with
                // the fade.
                renderUserData(true);
            }
        } else {
            ZalrezaAPI.getInstance().getUserDetails(aq, userId, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    if (status.getCode() == 200) {
                        // Another user's profile is read from the response's "result" object.
                        userData = GogoUtils.getJSONObject(json, "result");
                        renderUserData(true);
                    }
                    if (mMPWaitingForData) {
                        sendMixpanelScreenView();
                        mMPWaitingForData = false;
                    }
                }
            });
        }
    }

    private void renderUserData(boolean animate) {
        GogoDroidApplication app = (GogoDroidApplication) getActivity().getApplicationContext();

        if (GogoUtils.isLoggedIn()) {
            // Check show follow follower status when we are browsing a different user
            if (userId != null
                    && !userId.equals(GogoUtils.getJSONString(app.userInfo, "id"))) {
                ZalrezaAPI.getInstance().getFollowStatus(aq, userId, new AjaxCallback<JSONObject>(){

                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        if (status.getCode() == 200) {
                            boolean result = false;
                            try {
                                // A missing or non-boolean result leaves result false, so the
                                // Follow item is shown.
                                result = object.getBoolean("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (result)
                                showFollowing();
                            else
                                showFollow();
                        }
                        super.callback(url, object, status);
                    }
                });
            }
        } else {
            // Logged-out viewers see Follow, which leads to the sign-in prompt when tapped.
            showFollow();
        }

        userNameView.setText(GogoUtils.getJSONString(userData, "display_name"));
        aq.id(profileImageView).image(GogoUtils.getJSONString(userData, "picture_large"), false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);

        String sLocation = GogoUtils.getJSONString(userData, "region");
        // A null or empty region hides the location line rather than showing blank text.
        if (sLocation == null || sLocation.isEmpty()) {
            tvLocation.setVisibility(View.GONE);
        } else {
            tvLocation.setVisibility(View.VISIBLE);
            tvLocation.setText(GogoUtils.getJSONString(userData, "region"));
        }
        tvFollowingCount.setText(GogoUtils.getJSONString(userData, "following_count"));
        tvFollowersCount.setText(GogoUtils.getJSONString(userData, "followers_count"));
        tvPointsCount.setText(GogoUtils.getJSONString(userData, "relevance_score"));
        tvReviewsCount.setText(GogoUtils.getJSONString(userData, "reviews_count"));
        tvPhotosCount.setText(GogoUtils.getJSONString(userData, "postcards_count"));
        tvGuidesCount.setText(GogoUtils.getJSONString(userData, "total_guides_count"));

        // wire up the following and follower wrapper clicks
        rlFollowingWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // assemble the intent to fire the friendsListActivity and bring the user here!
                Intent intent = new Intent(getActivity(), FriendsListActivity.class);
                // False opens the following list; the followers tile below passes true to the same
                // activity. Each listener reads userData at click time, so data from a later
                // reload is used.
                intent.putExtra("followers", false);
                intent.putExtra("userId", GogoUtils.getJSONString(userData, "id"));
                intent.putExtra("previous_screen", "profile");
                intent.putExtra("userName", GogoUtils.getJSONString(userData, "display_name"));

                startActivity(intent);
            }
        });

        rlFollowersWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FriendsListActivity.class);
                intent.putExtra("followers", true);
                intent.putExtra("userId", GogoUtils.getJSONString(userData, "id"));
                intent.putExtra("previous_screen", "profile");
                intent.putExtra("userName", GogoUtils.getJSONString(userData, "display_name"));

                startActivity(intent);
            }
        });

        llGuidesWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guides and photos open their own activities with the same id, name and
                // previous_screen extras.
                Intent intent = new Intent(getActivity(), GuidesActivity.class);
                intent.putExtra("userId", GogoUtils.getJSONString(userData, "id"));
                intent.putExtra("userName", GogoUtils.getJSONString(userData, "display_name"));
                intent.putExtra("previous_screen", "profile");

                startActivity(intent);
            }
        });

        llPhotosWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserFeedActivity.class);
                intent.putExtra("userId", GogoUtils.getJSONString(userData, "id"));
                intent.putExtra("previous_screen", "profile");
                intent.putExtra("userName", GogoUtils.getJSONString(userData, "display_name"));

                startActivity(intent);
            }
        });

        // The fade runs from transparent to opaque over 500 ms; the cached-data path sets full
        // opacity at once, so re-rendering after rotation does not fade again.
        if (animate) {
            ivLoader.setVisibility(View.GONE);
            // animate
            ObjectAnimator
                    .ofFloat(llMainContent, "alpha", 0f, 1f)
                    .setDuration(500)
                    .start();
        } else {
            ivLoader.setVisibility(View.GONE);
            llMainContent.setAlpha(1f);
        }
    }

    private void showFollow() {
        // Assumes onCreateOptionsMenu has run and the menu holds both follow items.
        menu.findItem(R.id.menu_follow).setVisible(true);
        menu.findItem(R.id.menu_following).setVisible(false);
    }

    private void showFollowing() {
        menu.findItem(R.id.menu_following).setVisible(true);
        menu.findItem(R.id.menu_follow).setVisible(false);
    }

    private void followUser(boolean isFollow) {
        // Without a connection a failure message is shown and no request is made.
        if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
            GogoUtils.showNetworkFailureMessage(getSupportActivity(), null);
        } else {
            // isFollow true requests a follow and false an unfollow, for the profile's userId.
            ZalrezaAPI.getInstance().toggleFollow(aq, userId, isFollow, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    if (status.getCode() == 200) {
                        // The response's result is taken as the new following state, whatever was
                        // requested; the menu is switched to match and the state is broadcast with
                        // the user id so other lists can update.
                        boolean bFollowing = GogoUtils.getJSONBool(object, "result");
                        if (bFollowing) {
                            showFollowing();
                            // Notify the find friends list of the new follow status
                            Intent intentFollow = new Intent("com.zalreza.gogodroid.findfriends.findfriendslistactivity.updatefollowstatus");
                            intentFollow.putExtra("userid", userId);
                            intentFollow.putExtra("state", bFollowing);
                            getSupportActivity().sendBroadcast(intentFollow);
                        } else {
                            showFollow();
                            Intent intentFollow = new Intent("com.zalreza.gogodroid.findfriends.findfriendslistactivity.updatefollowstatus");
                            intentFollow.putExtra("userid", userId);
                            intentFollow.putExtra("state", bFollowing);
                            getSupportActivity().sendBroadcast(intentFollow);
                        }
                    }
                    super.callback(url, object, status);
                }
            });
        }
    }

    /**
     * Created and registered in onAttach; unregistered and nulled in onDetach.
     */
    private ReloadUserInfoReceiver mReloadReceiver = null;
    private final class ReloadUserInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forces a reload so changed user info is fetched again and re-rendered with a fade.
            getAndParseUserInfo(true);
        }
    }
}
