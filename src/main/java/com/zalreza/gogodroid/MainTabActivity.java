/*
 * Runs the app's tabbed home screen. BearTabsAdapter keeps the action-bar tabs and a ViewPager in
 * step, and the tab set depends on whether the user was logged in when the screen was created.
 * From here the user can create a postcard or checkin, which leads to ExploreSearchActivity, and
 * open notifications, whose unread badge is refreshed on each resume. When Play Services is
 * available, a location client connects in onStart and takes foreground fixes in onConnected.
 * onLocationChanged stores each fix in the application, reports one fix to the server and starts
 * background reporting through a PendingIntent service. On creation the screen also reconciles the
 * server's Facebook state with the local session, may show a rating nudge, and listens for a
 * "kill" broadcast that finishes it.
 */
package com.zalreza.gogodroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.Session;
import com.zalreza.gogodroid.explore.DestinationsTabFragment;
import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import com.zalreza.gogodroid.nudge.NudgeDialogFragment;
import com.zalreza.gogodroid.signin.MeLoggedOutFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.ImageHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Serves as its own Play Services connection callback, failure listener and location listener, so
 * the LocationClient built in onCreate reports every event back to this instance.
 */
public class MainTabActivity extends GogoFragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "MainTabActivity";

    /**
     * RoboGuice injects these view fields from beartablayout, so they can only be used after
     * setContentView in onCreate.
     */
    @InjectView(R.id.beartab_pager)
    public ViewPager mViewPager;

    /**
     * Handed to BearTabsAdapter, which shows it when a tab is selected while offline and hides it
     * otherwise.
     */
    @InjectView(R.id.trips_no_connection)
    protected ViewStub noConnectionView;

    /**
     * Disabled by createPostcardButton after a tap and re-enabled in every onResume.
     */
    @InjectView(R.id.create_postcard_button)
    FrameLayout postcardButton;

    /**
     * Target of the current picture capture, or the shared stream. onSaveInstanceState saves it
     * and onCreate restores it, so it survives this activity being recreated while the camera or
     * chooser is in front.
     */
    public Uri photoUri = null;
    /**
     * Fixed in onCreate; onResume compares it with the live login state to decide whether to
     * rebuild the screen.
     */
    private boolean loggedOutMode = false;

    AQuery aq = null;
    private KillReceiver mKillReceiver = null;
    /**
     * Holds the last response with status 200 from refreshNotifications and is passed as text to
     * NotificationsActivity; non-200 replies leave it unchanged.
     */
    private JSONObject notificationsJSON = null;
    private RelativeLayout notificationsLayout = null;
    private TextView notificationsCount = null;

    private LocationClient mLocationClient = null;
    private LocationRequest mLocationRequest = null;
    private LocationRequest mLocationRequestBackground = null;
    private PendingIntent mLocationReportPendingIntent = null;
    /**
     * Set only inside a reply with status 200, so a failed one-off location report is retried on
     * the next fix.
     */
    private boolean mReportedOnce = false;


    /**
     * Matched in onActivityResult; other request codes, such as the 5000 used for
     * ExploreSearchActivity, are passed to super.
     */
    private static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picture result is acted on; a cancelled capture falls through and does
        // nothing.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Resolves the picked or captured image from the result data, falling back to the
                // photoUri reserved before the chooser started.
                Uri imagePath = ImageHelper.getImageUrl(this, data, photoUri);

                // With no data Uri, the image was written to the reserved photoUri, so a
                // media-scan broadcast is sent for that file to make it visible to other apps.
                if (data == null || data.getData() == null) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = photoUri;
                    mediaScanIntent.setData(contentUri);
                    this.sendBroadcast(mediaScanIntent);
                }

                // The chosen image starts a moment search; "momentSearch" is true and the image is
                // the intent data.
                Intent reqExploreSearch = new Intent(this, ExploreSearchActivity.class);
                reqExploreSearch.putExtra("source", "explore");
                reqExploreSearch.putExtra("momentSearch", true);
                reqExploreSearch.setData(imagePath);
                startActivityForResult(reqExploreSearch, 5000);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decided once per creation; onResume restarts the activity if login happens later.
        if (GogoUtils.isLoggedIn() == false) {
            this.loggedOutMode = true;
        }

        this.checkForCrashes();

        NetworkConnectivity.sharedNetworkConnectivity().configure(this);

        // photoUri must be restored before any result arrives, because onActivityResult falls back
        // to it.
        if (savedInstanceState != null) {
            super.onRestoreInstanceState(savedInstanceState);
            this.photoUri = (Uri)savedInstanceState.get("photoUri");
        }

        // setup listening for kill event
        mKillReceiver = new KillReceiver();
        // Matches broadcasts with action "kill" and that MIME type; onDestroy unregisters it, so
        // each registration is paired with one removal.
        this.registerReceiver(mKillReceiver, IntentFilter.create("kill", "content://diedie"));

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.beartablayout);

        /**
         * page change callback for syncing with action bar
         */
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });

        // Uses a custom logo view in place of a title and tab navigation mode, which
        // BearTabsAdapter fills in.
        final ActionBar actionBar = this.getSupportActionBar();
        final View gogoLogo = this.getLayoutInflater().inflate(R.layout.actionbar_logo, null);
        actionBar.setCustomView(gogoLogo);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);

        int iFeedTab = R.string.featured;

        // The "network" flag is the only difference between the friends feed and the featured
        // feed, which gets an empty Bundle; both use FeedFragment.
        Bundle cfg = new Bundle();
        cfg.putBoolean("network", true);
        // Constructing the adapter attaches it to mViewPager and makes it the pager's page-change
        // listener.
        final BearTabsAdapter mTabsAdapter =
                new BearTabsAdapter(this, mViewPager, noConnectionView);
        // Tab order is page order: 0 explore, 1 featured; then 2 friends and 3 profile when logged
        // in, or 2 the logged-out profile. onTabSelected relies on index 2 being the logged-out
        // profile.
        mTabsAdapter.addTab("explore", R.string.title_explore, R.drawable.tab_explore_selector, DestinationsTabFragment.class, null);
        mTabsAdapter.addTab("featured feed", iFeedTab, R.drawable.tab_featured_selector, FeedFragment.class, new Bundle());

        if (GogoUtils.isLoggedIn()) {
            mTabsAdapter.addTab("network feed", R.string.friends, R.drawable.tab_friends_selector, FeedFragment.class, cfg);
            mTabsAdapter.addTab("profile", R.string.me, R.drawable.tab_me_selector, UserFragment.class, null);
        } else {
            mTabsAdapter.addTab("profile", R.string.me, R.drawable.tab_me_selector, MeLoggedOutFragment.class, null);
        }

        mTabsAdapter.notifyDataSetChanged();

        /**
         * Send the screen view event for the initially shown tab.
         */
        mTabsAdapter.sendMixpanelEvent(0);


        NetworkConnectivity.sharedNetworkConnectivity().configure(this);

        final GogoDroidApplication app = (GogoDroidApplication)this.getApplicationContext();

        aq = new AQuery(this);
        // When the user info download finishes, FacebookCleanup reconciles the local Facebook
        // session with the server's record.
        app.downloadUserInfo(new FacebookCleanup(this, aq));

        // Cleared again in onDestroy, so it marks that this screen exists.
        app.mAppIsActive = true;

        // When Play Services is missing, none of the location objects are built; mLocationClient
        // stays null and onStart and onStop skip it.
        int resultcode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultcode == ConnectionResult.SUCCESS) {
            //
            // Foreground request specs
            //
            mLocationRequest = LocationRequest.create();
            // Foreground fixes: high accuracy at the shorter interval and displacement from
            // GogoGlobals, delivered to onLocationChanged.
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(GogoGlobals.LOCATION_UPDATE_INTERVAL);
            mLocationRequest.setFastestInterval(GogoGlobals.LOCATION_UPDATE_FASTEST);
            mLocationRequest.setSmallestDisplacement(GogoGlobals.LOCATION_DISPLACEMENT);

            //
            // Background request specs
            //
            mLocationRequestBackground = LocationRequest.create();
            // Background fixes: balanced power at the larger interval and displacement, delivered
            // later to LocationReportIntentService.
            mLocationRequestBackground.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            mLocationRequestBackground.setInterval(GogoGlobals.LOCATION_UPDATE_INTERVAL_BIG);
            mLocationRequestBackground.setFastestInterval(GogoGlobals.LOCATION_UPDATE_FASTEST);
            mLocationRequestBackground.setSmallestDisplacement(GogoGlobals.LOCATION_DISPLACEMENT_BIG);

            //
            // Background intent
            //
            Intent intent = new Intent(this, LocationReportIntentService.class);
            // Request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent on every
            // onCreate, updating its extras instead of creating a second one. Mutable, so that the
            // location service can add each fix to it.
            mLocationReportPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            //
            // Location client
            //
            mLocationClient = new LocationClient(this, this, this);
        }


        Intent intent = getIntent();
        String action = intent.getAction();
        // Handles an image shared into the app with ACTION_SEND by going straight to a moment
        // search with that stream as data.
        if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey(android.content.Intent.EXTRA_STREAM)) {
                Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                // Kept in photoUri so it is saved across recreation like a captured picture.
                photoUri = uri;

                Intent reqExploreSearch = new Intent(this, ExploreSearchActivity.class);
                reqExploreSearch.putExtra("source", "explore");
                reqExploreSearch.putExtra("momentSearch", true);
                reqExploreSearch.setData(uri);

                startActivityForResult(reqExploreSearch, 5000);
            }
        }

        // Runs on every creation, so each creation counts as one app open for the rating nudge.
        this.nudgeRating();
    }

    @Override
    protected void onResume() {
        // A user who logs in while this screen was built logged out gets it relaunched with the
        // same intent, so onCreate adds the friends and profile tabs. The rest of onResume still
        // runs on the finishing instance.
        if (this.loggedOutMode && GogoUtils.isLoggedIn()) {
            startActivity(this.getIntent());
            finish();
        }

        ZalrezaAPI.getInstance().updateDeviceMetaData(this.getApplicationContext());

        // Notifications are requested only when the screen was built logged in.
        if (!this.loggedOutMode) {
            refreshNotifications();
        }


        FeedFragment frag = null;
        BearTabsAdapter adapt = null;

        // When the visible page is a FeedFragment, its list adapter is refreshed. getItem returns
        // the stored fragment instance, not a new one, so this reaches the list on screen.
        if (mViewPager.getAdapter() instanceof BearTabsAdapter) {
            adapt = (BearTabsAdapter)mViewPager.getAdapter();
        }
        if (null != adapt && adapt.getItem(mViewPager.getCurrentItem()) instanceof FeedFragment) {
            frag = (FeedFragment)adapt.getItem(mViewPager.getCurrentItem());
        }
        if (null != frag) {
            FeedEndlessAdapter adapter = frag.getAdapter();
            if ( null != adapter ) {
                frag.getAdapter().notifyDataSetChanged();
            }
        }


        //
        // Re-enable the postcard button, which is disabled when tapped
        //
        postcardButton.setEnabled(true);

        //
        // Continue with rest of the callback
        //
        super.onResume();
    }


    @Override
    protected void onStart() {
        // Connect the client.
        if (null != mLocationClient) {
            // Connection is asynchronous; onConnected or onConnectionFailed follows.
            mLocationClient.connect();
        }

        // Continue with callback implementation
        super.onStart();
    }


    @Override
    protected void onStop() {
        // Removes only the foreground listener requests before disconnecting; the check skips a
        // client that never connected.
        if (null != mLocationClient && mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
            mLocationClient.disconnect();
        }
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Stops the network monitor and removes the kill receiver registered in onCreate.
        NetworkConnectivity.sharedNetworkConnectivity().stopNetworkMonitor();
        unregisterReceiver(mKillReceiver);
        mKillReceiver = null;

        GogoDroidApplication gapp = GogoDroidApplication.getApp();
        gapp.mAppIsActive = false;
        super.onDestroy();
    }


    @Override
    public void onConnected(Bundle dataBundle) {
        // Seeds the application's location with the last known fix, which can be null if none
        // exists, then starts foreground updates.
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.mCurrentLocation = mLocationClient.getLastLocation();

        // Register for foreground location fixes
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }


    @Override
    public void onDisconnected() {
    }


    @Override
    public void onLocationChanged(Location loc) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        // Every fix, foreground or not, updates the shared application location first.
        app.mCurrentLocation = loc;

        //
        // One location update per application run
        //
        if (GogoUtils.isNotificationSet("push_location") && !(mReportedOnce)) {
            // Reports this fix only when the user enabled "push_location" and no earlier report
            // got a 200 reply. Fixes that arrive before the first reply can each send a report.
            ZalrezaAPI.getInstance().reportLocation(aq, loc, false, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    if (status.getCode() == 200) {
                        mReportedOnce = true;
                    }
                }
            });
        }

        //
        // Periodic reports
        //
        if (null == app.userInfo) {
            app.downloadUserInfo(null);
        } else if (GogoUtils.isNotificationSet("push_location") && !app.mLocReportingOn) {
            if (mLocationClient.isConnected()) {
                // Background fixes go to the PendingIntent built in onCreate, not to this
                // listener.
                mLocationClient.requestLocationUpdates(mLocationRequestBackground, mLocationReportPendingIntent);
                app.mLocReportingOn = true;
            }
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    private void checkForCrashes() {
        // Registers crash reporting on every creation, before any other setup that could crash.
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", new CrashManagerListener() {
            @Override
            public Boolean onCrashesFound() {
                return true;
            }
        });

        PackageManager pm = getPackageManager();
        try {
            // The looked-up package info is not used; a missing package is only logged.
            pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware menu key so no options menu opens from it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the home item; up navigation is disabled on this root screen.
        if (item.getItemId() == android.R.id.home) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the unread badge once tapped. This expects a successful refresh to have set
     * notificationsJSON already.
     */
    public void notificationsClickHandler(View view) {
        if (null != this.notificationsCount) {
            this.notificationsCount.setVisibility(View.INVISIBLE);
        }

        Intent inot = new Intent(this, NotificationsActivity.class);
        inot.putExtra("notifications", this.notificationsJSON.toString());
        startActivity(inot);
    }

    public void plusBtnClick(View v) {
        // Retained across configuration changes and given this activity as its parent.
        MainBearDialogFragment mbdf = new MainBearDialogFragment();
        mbdf.parent = this;
        mbdf.setRetainInstance(true);
        mbdf.show(getSupportFragmentManager());
    }

    /**
     * Index 0 is a postcard and any other index is tracked as a checkin, but only 1 starts a
     * search. Logged-out users get the login upsell instead, with no tracking.
     */
    public void didSelectBearOption(int index) {

        if (GogoUtils.isLoggedIn()) {
            GogoDroidApplication app = (GogoDroidApplication) this.getApplicationContext();
            JSONObject properties = new JSONObject();
            try {
                properties.put("Mobile create type", index == 0 ? "postcard" : "checkin");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            app.mMixpanel.track("Mobile create", properties);

            if (index == 0) {
                // Postcards need external storage for the captured picture; without it only a
                // toast is shown.
                if (!ImageHelper.isSDPresent()) {
                    Toast toast = Toast.makeText(this, this.getString(R.string.yo_no_sd_card), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // The Uri is reserved before the chooser starts, so onActivityResult can find
                    // a camera picture that comes back without data.
                    this.photoUri = ImageHelper.reserveUriForPicture(this);

                    Intent intent = ImageHelper.userChoosesPicture(this, this.photoUri);
                    startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
            else if (index == 1) { // Is checkin
                // A checkin opens the moment search with no image data.
                Intent reqExploreSearch = new Intent(this, ExploreSearchActivity.class);
                reqExploreSearch.putExtra("source", "explore");
                reqExploreSearch.putExtra("momentSearch", true);

                startActivityForResult(reqExploreSearch, 5000);
            }
        } else {
            AccountHelper.logInUpsell(this);
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in onCreate; a null photoUri is saved as null.
        outState.putParcelable("photoUri", this.photoUri);
        super.onSaveInstanceState(outState);
    }


    private void refreshNotifications() {
        // Runs asynchronously; NotificationsHandler updates the action-bar badge when the reply
        // arrives.
        ZalrezaAPI.getInstance().getNotifications(this, new NotificationsHandler());
    }


    private void nudgeRating() {
        final GogoDroidApplication app = (GogoDroidApplication)this.getApplicationContext();

        final String strNudgeAppVersion = app.getNudgeAppVersion();
        // With no stored version (first run), the rated and dismissed flags and the open count are
        // reset.
        if (null == strNudgeAppVersion) {
            app.setNudgeRated(false);
            app.setNudgeDismissed(false);
            app.resetNudgeOpens();
        }

        // User updated
        final String strCurrentAppVersion = GogoUtils.getSoftwareVersion(this);
        // A new app version clears rated and dismissed but keeps the open count. For example,
        // stored version 1.2 and current 1.3 clears both flags and stores 1.3.
        if (null == strNudgeAppVersion || !strCurrentAppVersion.equals(strNudgeAppVersion)) {
            app.setNudgeRated(false);
            app.setNudgeDismissed(false);
            app.setNudgeAppVersion(strCurrentAppVersion);
        }

        // This open is counted before the decision, so the first nudge can come on the third open
        // at the earliest.
        app.incrementNudgeOpens();


        final boolean bRated = app.isNudgeRated();
        final boolean bDismissed = app.isNudgeDismissed();
        final int iNumOpens = app.getNudgeOpens();
        final int iDaysSinceNudge = app.getDaysSinceLastNudge();

        boolean bNudge = false;

        // Rated or dismissed always suppresses the nudge. Otherwise it needs more than 2 opens and
        // more than 30 days since the last nudge: 3 opens after 31 days shows it, while 2 opens or
        // 30 days does not.
        if (bRated) {
            bNudge = false;
        } else if (bDismissed) {
            bNudge = false;
        } else if (iNumOpens > 2 && iDaysSinceNudge > 30) {
            bNudge = true;
        }


        if (bNudge) {
            NudgeDialogFragment ndf = new NudgeDialogFragment();
            ndf.show(getSupportFragmentManager(), "nudge");
        }
    }


    /**
     * Entry i of mTabs is both action-bar tab i and pager page i. Page swipes select the matching
     * tab and log a screen view, and tab taps move the pager.
     */
    public static class BearTabsAdapter extends FragmentPagerAdapter
            implements ViewPager.OnPageChangeListener, ActionBar.TabListener {

        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            /**
             * Not final: addTab sets it, and instantiateItem replaces it with the fragment the
             * pager actually shows.
             */
            private Fragment frag;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
                frag = null;
            }
        }

        /**
         * Supplies an empty view with zero minimum size as a tab's content.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        private final GogoFragmentActivity mContext;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        private final ViewPager mViewPager;
        private final ViewStub mNoConnection;

        /**
         * Attaching as the pager's adapter and page-change listener replaces any listener set on
         * the pager earlier.
         */
        public BearTabsAdapter(GogoFragmentActivity activity, ViewPager pager, ViewStub noConnectionView) {
            super(activity.getSupportFragmentManager());
            mContext = activity;

            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);

            mNoConnection = noConnectionView;
        }

        public void addTab(String tag, int stringId, int drawableId,Class<?> clss, Bundle args) {
            // The action-bar tab is added before its TabInfo, so both lists grow in the same order
            // and their indices match.
            ActionBar.Tab tab = mContext.getSupportActionBar().newTab();

            tab.setText(stringId);
            tab.setTabListener( this );
            mContext.getSupportActionBar().addTab(tab);

            TabInfo info = new TabInfo(tag, clss, args);
            // Each tab's fragment is created once, here, and kept in TabInfo. instantiateItem
            // replaces it with the instance the pager actually uses, so getItem lets callers such as
            // onResume reach the fragment actually on screen rather than a new copy.
            info.frag = Fragment.instantiate(mContext, info.clss.getName(), info.args);

            mTabs.add(info);
            notifyDataSetChanged();
        }

        public void sendMixpanelEvent(int position) {
            TabInfo info = mTabs.get(position);

            GogoDroidApplication app = (GogoDroidApplication)mContext.getApplicationContext();
            JSONObject properties = new JSONObject();

            try {
                // The tab tag is the logged screen type, and profile tabs also record "Owned by
                // me".
                properties.put("Screen type", info.tag);
                if (info.tag.equals("profile")) {
                    properties.put("Owned by me", true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            app.mMixpanel.track("Mobile screen view", properties);
        }

        @Override public int getCount() {return mTabs.size();}

        /**
         * Left empty, so fragments the pager created are never detached when their page scrolls
         * out of range.
         */
        @Override public void destroyItem(View collection, int position, Object o) { }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter first looks for an existing fragment for this page in the
            // fragment manager, for example one restored after recreation, and calls getItem only
            // if none is found.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            mTabs.get(position).frag = f;
            return f;
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);

            // Returns the stored instance rather than building a new fragment on each call.
            return info.frag;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Selecting the navigation item leads to onTabSelected; there the current item already
            // equals the position, so the pager is not moved again.
            mContext.getSupportActionBar().setSelectedNavigationItem(position);
            sendMixpanelEvent(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // While offline, only the no-connection view is shown and the pager is not moved, so
            // the highlighted tab and the visible page can differ.
            if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected() ) {
                // Making a ViewStub visible inflates it; later visibility calls apply to the
                // inflated view.
                mNoConnection.setVisibility(View.VISIBLE);
            } else {
                mNoConnection.setVisibility(View.GONE);
                // The position comes from the action bar's selected index, which matches the pager
                // page because tabs and pages share order.
                int position = mContext.getSupportActionBar().getSelectedNavigationIndex();

                if(mViewPager.getCurrentItem() != position) {
                    mViewPager.setCurrentItem(position);
                }

                LinearLayout createWidget = (LinearLayout) mContext.findViewById(R.id.create_widget);
                // Login is checked live here; when logged out, tab 2 is the logged-out profile,
                // where the create widget is hidden.
                if (!GogoUtils.isLoggedIn() && tab.getPosition() == 2) {
                    createWidget.setVisibility(View.GONE);
                } else {
                    createWidget.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }
    } // end of class BearTabsAdapter


    public void createPostcardButton(View v) {
        this.didSelectBearOption(0);
        // Logged-out taps show the upsell and disable the button, and logged-in taps with storage
        // start the chooser and disable it. Logged-in taps without storage leave it enabled after
        // the toast. onResume re-enables it.
        if (!GogoUtils.isLoggedIn() || ImageHelper.isSDPresent()) {
            v.setEnabled(false);
        }
    }

    public void createCheckinButton(View v) {
        this.didSelectBearOption(1);
    }

    private final class KillReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes only this activity when a matching "kill" broadcast arrives while it is
            // registered.
            finish();
        }
    }


    private class NotificationsHandler extends AjaxCallback<JSONObject> {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            // The badge views belong to the action-bar custom view and are looked up on each
            // reply.
            notificationsLayout = (RelativeLayout)findViewById(R.id.actionbar_logo_notifications_wrapper);
            notificationsCount = (TextView)findViewById(R.id.actionbar_logo_notifications_count);

            // Both views are hidden first, so a non-200 reply leaves the badge hidden.
            notificationsLayout.setVisibility(View.INVISIBLE);
            notificationsCount.setVisibility(View.INVISIBLE);

            if (status.getCode() == 200) {
                notificationsJSON = json;

                JSONObject jsonResult = GogoUtils.getJSONObject(json, "result");
                JSONArray jsonNotifications = GogoUtils.getJSONArray(jsonResult, "notifications");
                String count = GogoUtils.getJSONString(jsonResult, "unread_count");

                // The bell wrapper shows whenever any notifications exist, even if all are read.
                if (jsonNotifications.length() > 0) {
                    notificationsLayout.setVisibility(View.VISIBLE);
                }

                // Unread count is compared as text: "3" shows a badge reading 3, and "0" keeps it
                // hidden.
                if (!count.equals("0")) {
                    notificationsCount.setVisibility(View.VISIBLE);
                    notificationsCount.setText(count);
                }
            }
        }
    }


    /*
     * Silent callback for new permissions
     */
    protected class facebookSilentCallback implements GogoUtils.FacebookCallback {
        @Override
        public void OnFacebookAuthOk() {
            GogoUtils.loadFacebookPermissions(MainTabActivity.this);
        }

        @Override
        public void OnFacebookError() { }

        @Override
        public void OnGeneralError() { }

        @Override
        public void OnCancel() { }
    }

    /*
     * Facebook cleanup cases
     */
    private class FacebookCleanup extends AjaxCallback<JSONObject> {
        Activity mActivity = null;
        AQuery mAQ = null;

        public FacebookCleanup(Activity act,AQuery aq_) {
            mActivity = act;
            mAQ= aq_;
        }

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status){
            // Runs after downloadUserInfo completes and reads app.userInfo rather than the reply
            // passed in; with no user info it does nothing.
            final GogoDroidApplication app = (GogoDroidApplication)mActivity.getApplicationContext();

            if (null == app.userInfo) {
                return;
            }

            // The server flag defaults to false, and the server's token is read only when the flag
            // is true.
            final boolean bGBThinksFBIsConnected = GogoUtils.getJSONBool(app.userInfo, "is_facebook_connected", false);
            String strGBFBToken = null;

            if (bGBThinksFBIsConnected) {
                strGBFBToken = GogoUtils.getJSONString(app.userInfo, "fb_oauth_token");
            }

            final String strFBToken = GogoUtils.getFacebookToken();

            // Server says not connected: the local session is closed and cleared and the cached
            // permissions are dropped.
            if (!bGBThinksFBIsConnected) {
                // Zalreza says we aren't connected, clean up
                Session session = Session.getActiveSession();
                if (null != session) {
                    session.closeAndClearTokenInformation();
                }

                app.mFBPermissions = null;

            } else if (null != strFBToken && null != strGBFBToken && !strFBToken.equals(strGBFBToken)) {
                // Zalreza is still talking to Facebook, but we have a mismatch in tokens, clean up and authenticate
                Session session = Session.getActiveSession();
                if (null != session) {
                    session.closeAndClearTokenInformation();
                }

                GogoUtils.authenticateWithFacebookEx(mActivity, mAQ, strGBFBToken, new facebookSilentCallback());
           } else if (null != strFBToken && null != strGBFBToken && strFBToken.equals(strGBFBToken)) {
                // Zalreza tokens match, so just get the missing permisions
                GogoUtils.loadFacebookUserName(mActivity);
                GogoUtils.loadFacebookPermissions(mActivity);
            } else if (null == strFBToken && null != strGBFBToken) {
                // Zalreza has a token but there is no local Facebook token, authenticate with it
                GogoUtils.authenticateWithFacebookEx(mActivity, mAQ, strGBFBToken, new facebookSilentCallback());
            }
        }
    }

} // end of class MainTabActivity
