/*
 * Shows a leaderboard screen with global, local and network tabs. When no leaderboard type is
 * given, it shows an unlock panel that starts a review instead. Static factories pack the tab
 * index, a duration (1 for monthly, 0 for all-time) and user and region data into intents or
 * argument bundles, and parseInitialArgs reads the flags back. createTabbedAdapter then builds one
 * LeaderboardFragment per tab, all sharing that duration. The action bar title shows the duration
 * and the subtitle follows the selected tab, but only where shouldUpdateTitle allows. A
 * review-update broadcast or a successful sign-in calls reloadLeaderboard, which fetches the type
 * and period again and rebuilds the tabs.
 */
package com.zalreza.gogodroid.leaderboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.CallbackManager;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.LeaderboardManager;
import com.zalreza.gogodroid.models.leaderboard.SplashLeaderboardItem;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.TabFragmentPagerAdapter;
import com.zalreza.utilities.app.TranslucentTabbedFragment;
import com.zalreza.utilities.app.WebViewFragment;

import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

public class LeaderboardTabbedFragment extends TranslucentTabbedFragment {
    public static final String FRAGMENT_TAG = "TABBED_LEADERBOARD";

    /**
     * Period and type values come as strings into the intent factories and from the splash
     * leaderboard item; parseDuration and parseTab turn them into ints.
     */
    private static final String PERIOD_ALL_TIME = "all_time";
    private static final String PERIOD_MONTHLY = "monthly";
    private static final String TYPE_GLOBAL = "global";
    private static final String TYPE_LOCAL = "travel_unit";
    /**
     * This second spelling of the local type maps to the same tab as TYPE_LOCAL.
     */
    private static final String TYPE_LOCAL_POKE = "local";
    private static final String TYPE_NETWORK = "my_network";

    private static final String DURATION = "duration";
    private static final String FROM_MENU = "from_menu";
    private static final String FROM_POKE = "from_poke";
    /**
     * Sentinel kept as the initial tab: it makes createTabbedAdapter return null, and updateTabs
     * then shows the unlock panel in place of tabs.
     */
    public static final int NO_TABS = -1;
    public static final String POKE_TYPE_CONGRATS = "congratulate";
    /**
     * Receives activity results for every request code except the sign-in request, which
     * onActivityResult handles itself.
     */
    private CallbackManager mCallbackManager;
    /**
     * 0 shows the all-time title; any other value shows the current month's name.
     */
    private int mDuration;
    /**
     * Set for menu instances: the fragment is retained, global winners are checked instead of
     * regional ones, and it may set the title even when embedded.
     */
    private boolean mFromMenu;
    private boolean mFromPoke;
    /**
     * Non-null from onAttach until onDetach unregisters it.
     */
    private UpdateReviewReceiver mUpdateReviewReceiver;

    // Delegate helpers to create intents and fragments
    public static Intent newPokeIntent(Context context, String leaderboardType, String period, String strUserId, String strUserName, String strRegionId, String strRegionName) {
        // Same as the splash intent, but every tab is also built with the poke flag set.
        Intent intent = newSplashboardIntent(context, leaderboardType, period, strUserId, strUserName, strRegionId, strRegionName);

        intent.putExtra(FROM_POKE, true);

        return intent;
    }

    public static Intent newSplashboardIntent(Context context, String leaderboardType, String period, String strUserId, String strUserName, String strRegionId, String strRegionName) {
        // Example: type "my_network" with a null period gives tab 2 and duration 1 (monthly).
        int tab = parseTab(leaderboardType);
        int duration = parseDuration(period);

        Intent intent = newIntent(LeaderboardTabbedFragment.class, context, R.string.title_activity_leaderboard,
                R.style.Leaderboard, tab, strUserId, strUserName, strRegionId, strRegionName);
        intent.putExtra(DURATION, duration);

        return intent;
    }

    /**
     * Unlike the splash factory, tab and duration arrive already as ints and are stored unchanged,
     * under a different style.
     */
    public static Intent newProfileIntent(Context context, int leaderboardType, int period, String strUserId, String strUserName, String strRegionId, String strRegionName) {
        Intent intent = newIntent(LeaderboardTabbedFragment.class, context, R.string.title_activity_leaderboard,
                R.style.TabbedWhite, leaderboardType, strUserId, strUserName, strRegionId, strRegionName);
        intent.putExtra(DURATION, period);

        return intent;
    }

    /**
     * The FROM_MENU flag makes onCreate retain the instance and query global rather than regional
     * winners.
     */
    public static LeaderboardTabbedFragment newMenuInstance(int leaderboardType, int period, String strUserId, String strUserName, String strRegionId, String strRegionName) {
        Bundle args = createFragmentBundle(leaderboardType, strUserId, strUserName, strRegionId, strRegionName);
        args.putInt(DURATION, period);
        args.putBoolean(FROM_MENU, true);

        LeaderboardTabbedFragment fragment = new LeaderboardTabbedFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static LeaderboardTabbedFragment newInstance(int leaderboardType, int period, String strUserId, String strUserName, String strRegionId, String strRegionName) {
        Bundle args = createFragmentBundle(leaderboardType, strUserId, strUserName, strRegionId, strRegionName);
        args.putInt(DURATION, period);

        LeaderboardTabbedFragment fragment = new LeaderboardTabbedFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A null period counts as monthly and gives 1; every other string, unknown ones included,
     * gives 0 (all-time).
     */
    private static int parseDuration(String period) {
        if (period == null)
            period = PERIOD_MONTHLY;

        return period.equals(PERIOD_MONTHLY) ? 1 : 0;
    }

    /**
     * "travel_unit" or "local" gives 1, "my_network" gives 2, and any other non-null string,
     * including "global", gives 0.
     */
    private static int parseTab(String leaderboardType) {
        // No leaderboard type means there are no tabs to show
        if (leaderboardType == null)
            return NO_TABS;

        if (leaderboardType.equals(TYPE_LOCAL) || leaderboardType.equals(TYPE_LOCAL_POKE))
            return 1;
        else if (leaderboardType.equals(TYPE_NETWORK))
            return 2;
        else
            return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any result can arrive, because onActivityResult passes non-sign-in
        // results to it.
        mCallbackManager = CallbackManager.Factory.create();

        if (mFromMenu)
            setRetainInstance(true);

        setHasOptionsMenu(true);


        // Winners are checked only for a logged-in user viewing their own board, meaning no user
        // id was passed or it matches the signed-in id. The key is "global" for menu instances and
        // the region id otherwise.
        if (GogoUtils.isLoggedIn()) {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            String myUserId = app.getUserId_2();
            if (mUserId == null || mUserId.equals(myUserId)) {
                AQuery aQuery = new AQuery(getActivity());

                if (LeaderboardCelebrationFragment.shouldCheckLeaderboard(mFromMenu ? TYPE_GLOBAL : mRegionId)) {
                    if (mFromMenu) {
                        ZalrezaAPI.getInstance().getGlobalLeaderboardWinners(
                                aQuery, new LeaderboardWinnersCallback());
                    } else {
                        ZalrezaAPI.getInstance().getRegionLeaderboardWinners(
                                aQuery, mRegionId, new LeaderboardWinnersCallback());
                    }
                }
            }
        }
    }

    @Override
    protected void parseInitialArgs() {
        super.parseInitialArgs();

        Bundle args = getArguments();
        // A missing DURATION reads as 0, so the board defaults to all-time.
        mDuration = args.getInt(DURATION);
        mFromPoke = args.getBoolean(FROM_POKE, false);
        mFromMenu = args.getBoolean(FROM_MENU, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without tabs the title is the plain activity title with no subtitle.
        if (mInitialTab == NO_TABS)
            setEmptyTitle();
        else
            setTitleForDuration();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        mUpdateReviewReceiver = new UpdateReviewReceiver();
        // Registered on the attaching context; onDetach unregisters it through getActivity.
        context.registerReceiver(mUpdateReviewReceiver,
                new IntentFilter("com.zalreza.gogodroid.update_review"));
    }

    @Override
    public void onDetach() {
        Activity activity = getActivity();
        // Clearing the field after unregistering makes a repeated detach a no-op, so the receiver
        // is never unregistered twice.
        if (activity != null && mUpdateReviewReceiver != null) {
            activity.unregisterReceiver(mUpdateReviewReceiver);
            mUpdateReviewReceiver = null;
        }
        super.onDetach();
    }

    @Override
    protected TabFragmentPagerAdapter createTabbedAdapter(FragmentManager fm) {
        // A null adapter is the signal updateTabs checks before inflating the unlock panel.
        if (mInitialTab == NO_TABS)
            return null;

        String strGlobalTitle = getString(R.string.global_tab_title);
        String strLocalTitle = getString(R.string.local_tab_title);
        String strNetworkTitle = getString(R.string.friends_tab_title);

        // Tab order must stay global, local, network: indices 0, 1, 2 match parseTab's results and
        // the subtitle switch.
        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(fm);
        adapter.addTabFragment(LeaderboardFragment.newInstance(
                strGlobalTitle, 0, mDuration, mUserId, mUserName, mRegionId, mRegionName, mFromPoke));
        adapter.addTabFragment(LeaderboardFragment.newInstance(
                strLocalTitle, 1, mDuration, mUserId, mUserName, mRegionId, mRegionName, mFromPoke));
        adapter.addTabFragment(LeaderboardFragment.newInstance(
                strNetworkTitle, 2, mDuration, mUserId, mUserName, mRegionId, mRegionName, mFromPoke));

        return adapter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 7010 is the one onOptionsItemSelected matches to open the about page.
        MenuItem info = menu.add(GogoGlobals.MENU_GROUP, 7010, 0, null);
        info.setIcon(R.drawable.ab_info_ic);
        info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        info.setTitle(R.string.about);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret;

        if (item.getItemId() == 7010) {
            // About
            MixPanelHelper.sendMixpanelAction("Mobile Leaderboard", "about", mRegionId, mRegionName);
            // The page opens in the app's web view screen rather than an external browser.
            String strWebPath = "http://leaderboards.example/mobile-app/about_leaderboards.html";
            String strMixpanel = "about";
            String strTitle = getString(R.string.about_leaderboards);

            Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(), strWebPath, strMixpanel, strTitle);
            startActivity(intent);

            ret = true;
        } else
            ret = super.onOptionsItemSelected(item);

        return ret;
    }


    @Override
    protected void updateTabs() {
        super.updateTabs();

        // Keeps the subtitle matched to the tab the user swipes to; only onPageSelected does work.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                updateSubTitleForSelectedTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }
        });

        // Check if there are tabs to be added
        if (mTabbedAdapter == null) {
            // The adapter is null only in the NO_TABS case, so this branch builds the unlock
            // panel.
            Activity activity = getActivity();
            setEmptyTitle();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false so that the layout params come from mNoTabsFrame;
            // it is then added explicitly further down.
            LinearLayout myView = (LinearLayout) inflater.inflate(
                    R.layout.transparent_leaderboard_no_tabs, mNoTabsFrame, false);

            // Set the title
            TextView tvTitle = (TextView) myView.findViewById(R.id.empty_leaderboard_title);
            String title = getString(R.string.unlock_leaderboard);
            // The string resource can hold HTML markup, so Html.fromHtml renders it instead of
            // showing the tags.
            tvTitle.setText(Html.fromHtml(title));

            // Prepare the button
            Button btnReview = (Button) myView.findViewById(R.id.empty_leaderboard_button);
            btnReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ReviewHelper.startReview(LeaderboardTabbedFragment.this, "leaderboards unlock");
                }
            });

            mNoTabsFrame.addView(myView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful sign-in reloads the board and then goes on into the review flow; a
        // cancelled sign-in does nothing. Other codes go to the superclass and then to the
        // Facebook callback manager.
        if (requestCode == GogoGlobals.GENERIC_SIGNIN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                reloadLeaderboard();
                ReviewHelper.startReview(this, "leaderboards unlock");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Expects tabs to exist: with NO_TABS the adapter is null. Each tab receives the new duration
     * so that all of them stay in step with the title.
     */
    void updateDuration(int duration) {
        mDuration = duration;
        setTitleForDuration();

        // Broadcast updating duration to all leaderboard fragments
        for (int i = 0; i < mTabbedAdapter.getCount(); i++)
            ((LeaderboardFragment) mTabbedAdapter.getItem(i)).updateDuration(mDuration);
    }

    private void reloadLeaderboard() {
        // A null user id means the viewer's own board, so it is filled with the signed-in user's
        // id and name before the tabs are rebuilt.
        if (mUserId == null) {
            // My leaderboard
            GogoDroidApplication app = GogoDroidApplication.getApp();
            mUserId = app.getUserId_2();
            mUserName = app.getFullName();
        }

        AQuery aq = new AQuery(getActivity());
        LeaderboardManager.fetchSplashboardLeaderboard(aq, mRegionId, new LeaderboardManager.FetchSplashboardLeaderboardCallback() {
            @Override
            public void onSuccess(SplashLeaderboardItem splashLeaderboardItem) {
                // The result is ignored if the fragment is no longer attached or no item came
                // back.
                if (getActivity() != null && splashLeaderboardItem != null) {
                    mInitialTab = parseTab(splashLeaderboardItem.getLeaderboardType());
                    mDuration = parseDuration(splashLeaderboardItem.getLeaderboardPeriod());

                    setTitleForDuration();
                    // Rebuilding with the new initial tab lets a board that was NO_TABS gain its
                    // tabs after the unlock.
                    recreateTabs();
                }
            }

            @Override
            public void onFail() {
                // do nothing
            }
        });
    }

    private void setEmptyTitle() {
        if (shouldUpdateTitle()) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setTitle(getString(R.string.title_activity_leaderboard));
            ab.setSubtitle(null);
        }
    }

    /**
     * For example, with mDuration 1 the month name of the current date, such as "March", is placed
     * into the duration title string. Locale.US keeps the name in English whatever the device
     * locale is.
     */
    private void setTitleForDuration() {
        if (shouldUpdateTitle()) {
            String strDuration;

            // Set the new title
            if (mDuration == 0) {
                strDuration = getString(R.string.all_time);
            } else {
                // Get the month name
                Locale locale = Locale.US;
                GregorianCalendar cal = new GregorianCalendar();
                GogoUtils.normalizeDate(cal);

                strDuration = cal.getDisplayName(GregorianCalendar.MONTH, GregorianCalendar.LONG, locale);
            }

            // Update the title after that
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setTitle(getString(R.string.title_leaderboard_duration, strDuration));

            // Now update the subtitle
            updateSubTitleForSelectedTab(mViewPager.getCurrentItem());
        }
    }

    private void updateSubTitleForSelectedTab(int tab) {
        if (shouldUpdateTitle()) {
            // Update subtitle accordingly
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // An unknown tab index leaves the subtitle empty.
            String subtitleText = "";

            switch (tab) {
                case 0:
                    subtitleText = getString(R.string.subtitle_global);
                    break;
                case 1:
                    // The local tab shows the region name, which may be null when no region was
                    // passed.
                    subtitleText = mRegionName;
                    break;
                case 2:
                    subtitleText = getString(R.string.subtitle_friends);
                    break;
            }

            ab.setSubtitle(subtitleText);
        }
    }

    private boolean shouldUpdateTitle() {
        // Standalone or menu-launched fragments own the action bar; embedded fragments that did
        // not come from the menu leave it untouched.
        return !mEmbeddedFragment || mFromMenu;
    }

    private class LeaderboardWinnersCallback extends AjaxCallback<JSONObject> {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            // Only HTTP 200 is handled; any other status shows nothing.
            if (status.getCode() == 200) {
                JSONObject winners = ZalrezaAPI.getResult(object);
                JSONObject userRankScore = GogoUtils.getJSONObject(winners, "user_rank_score");
                int rank = GogoUtils.getJSONInt(userRankScore, "rank");
                String score = GogoUtils.getJSONString(userRankScore, "score");

                // A positive rank opens the celebration screen. The blurred bitmap and the city
                // image are handed over through the application object, not through the intent.
                if (rank > 0 && getActivity() != null) {
                    GogoDroidApplication app = GogoDroidApplication.getApp();
                    app.mBlurredBitmap = mBlurredBitmap;
                    app.mCityguideImage = mCityguideImage;

                    Intent celebrationIntent = LeaderboardCelebrationFragment.newIntent(
                            getActivity(), mRegionName,
                            mFromMenu ? TYPE_GLOBAL : mRegionId,
                            rank, score, winners.toString());

                    startActivity(celebrationIntent);
                }
            }
        }
    }

    private class UpdateReviewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // Any broadcast with the review-update action refetches the leaderboard type and
            // period.
            reloadLeaderboard();
        }
    }
}
