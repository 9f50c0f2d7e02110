/*
 * Tabbed host for the invite screen that holds an SMS tab and an Email tab, both subclasses of
 * InviteFriendsFragment. parseInitialArgs turns the invite mode into an analytics source and keeps
 * the Branch channel; createTabbedAdapter passes both to each tab. The Clear, Select All and
 * optional Skip menu items live here, but their visibility is set by the active tab through
 * updateShowClearMenuItem and updateSelectAllMenuItem. Menu selections are forwarded to the
 * current tab, and a page change tells the newly selected tab to refresh.
 */
package com.zalreza.gogodroid.invitefriends;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoTabbedFragment;
import com.zalreza.utilities.app.TabFragmentPagerAdapter;

public class InviteFriendsMasMachoFragment extends GogoTabbedFragment {
    // launch this fragment with one of these modes
    public static final String INVITE_MODE = "invite_mode";
    public static final String INVITE_CHANNEL = "invite_channel";

    /**
     * Mode values read from INVITE_MODE; setMixpanelSource maps them to analytics source strings.
     */
    public static final int INVITE_MODE_SPLASH      =2;
    public static final int INVITE_MODE_SETTINGS    =3;
    public static final int INVITE_MODE_BADGES      =4;
    public static final int INVITE_MODE_LEADERBOARDS=5;
    public static final int INVITE_MODE_OTHER       =6;

    // if modal, skip button appears
    public static final String IS_MODAL="isModal";

    private AQuery mAQ;

    /**
     * Replaced in parseInitialArgs, where a missing INVITE_MODE gives INVITE_MODE_OTHER rather
     * than this default.
     */
    private int mMode = INVITE_MODE_SPLASH;
    private MenuItem menuClear=null;
    private MenuItem menuSelectAll=null;
    private int mCurrentSendFriendIndex=0;
    private String[] mLastInvitees=null;
    private boolean mIsModal = false;

    private String mMixpanelSource = "onboarding";
    private String mBranchMetricsChannel=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
    }

    @Override
    protected void parseInitialArgs() {
        super.parseInitialArgs();

        Bundle args = getArguments();
        // getArguments must not be null here, since it is read without a check.
        mMode = args.getInt(INVITE_MODE, INVITE_MODE_OTHER);
        mBranchMetricsChannel=args.getString(INVITE_CHANNEL);
        mIsModal = args.getBoolean(IS_MODAL, false);

        setMixpanelSource();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tabbed_fragment_white, container, false);
        GogoActivity activity = (GogoActivity) getActivity();
        // Keeps the soft keyboard hidden when the window opens, so it does not cover the contact
        // list.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The ids 7007 to 7009 are matched again in onOptionsItemSelected. Clear and Select All
        // start hidden until a tab reports its selection count.
        menuClear  = menu.add(Menu.NONE, 7008, Menu.NONE, null);
        menuClear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuClear.setTitle(R.string.clear);
        menuClear.setVisible(false);

        menuSelectAll  = menu.add(Menu.NONE, 7009, Menu.NONE, null);
        menuSelectAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuSelectAll.setTitle(R.string.select_all);
        menuSelectAll.setVisible(false);

        if (mIsModal) {
            // Skip is added only for modal launches; pressing it finishes the hosting activity.
            MenuItem menuSkip = menu.add(GogoGlobals.MENU_GROUP, 7007, Menu.NONE, null);
            menuSkip.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuSkip.setTitle(R.string.skip);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled=true;

        // Assumes every page in the adapter is an InviteFriendsFragment, which createTabbedAdapter
        // ensures.
        InviteFriendsFragment currentFrag= (InviteFriendsFragment) mTabbedAdapter.getItem(getCurrentTab());

        if (item.getItemId()==7008) {
            currentFrag.clear();
        }
        else if (item.getItemId()==7009) {
            currentFrag.selectAll();
        }
        else if (item.getItemId()==7007) {
            if (mIsModal) {
                getActivity().finish();
            }
        }
        else {
            // Items other than the three ids added here go to the base class.
            bHandled = super.onOptionsItemSelected(item);
        }
        return bHandled;
    }

    @Override
    protected void onNewScreenView() {
        String strEvent = "invite friends";
        MixPanelHelper.sendScreenView(strEvent, null, false, null, null, null, 0, 0);
    }

    @Override
    protected TabFragmentPagerAdapter createTabbedAdapter(FragmentManager fm) {
        // The tab titles come from string resources. The SMS tab is added first, then the Email
        // tab, and both receive the same source and channel.
        String strInviteFriendsSms = getString(R.string.text);
        String strInviteFriendsEmail = getString(R.string.email);

        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(fm);
        adapter.addTabFragment(InviteFriendsSmsFragment.newInstance(strInviteFriendsSms, mMixpanelSource, mBranchMetricsChannel));
        adapter.addTabFragment(InviteFriendsEmailFragment.newInstance(strInviteFriendsEmail, mMixpanelSource, mBranchMetricsChannel));
        return adapter;
    }

    @Override
    protected void updateTabs() {
        super.updateTabs();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ((InviteFriendsFragment) mTabbedAdapter.getItem(position)).tabChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setMixpanelSource() {
        // For example, INVITE_MODE_BADGES gives "profile badges", while INVITE_MODE_SETTINGS and
        // INVITE_MODE_OTHER both fall through to "find friends".
        switch (mMode) {
            case INVITE_MODE_SPLASH:mMixpanelSource="splashboard tile";
                break;
            case INVITE_MODE_BADGES:mMixpanelSource="profile badges";
                break;
            case INVITE_MODE_LEADERBOARDS:mMixpanelSource="leaderboards";
                break;
            default:mMixpanelSource="find friends";
                break;
        }
    }

    //
    // called from embedded fragments, parents of menu items
    //
    void updateShowClearMenuItem(boolean visible) {
        if (menuClear!=null) {
            menuClear.setVisible(visible);
        }
    }

    void updateSelectAllMenuItem(boolean visible) {
        if (menuSelectAll!=null) {
            menuSelectAll.setVisible(visible);
        }
    }
}
