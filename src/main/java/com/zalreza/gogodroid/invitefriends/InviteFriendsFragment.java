/*
 * Shared base for the SMS and Email invite tabs: it shows a searchable contact list, tracks which
 * contacts are selected, and keeps the send button and the parent's Clear and Select All menu
 * items in step with that selection. onCreate reads the arguments, asks the subclass for its
 * adapter, builds the Branch link parameters and then calls the subclass's createBranchLink.
 * onCreateView wires the search box, the list and the button. The adapter reports loaded data
 * through mAdapterListener, which hides the loader, and each selection change calls updateUI.
 * While the list scrolls, the search bar is collapsed or re-expanded depending on how many rows
 * have moved since the last change.
 */
package com.zalreza.gogodroid.invitefriends;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.ExpandAnim;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.ui.GogoAdapterListener;
import com.zalreza.utilities.ui.TextWatcherAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * @brief InviteFriendsFragment - base for the SMS and Email tabs
 */
public abstract class InviteFriendsFragment extends GogoTabFragment {
    /**
     * Bundle key for the analytics source string; it is written by createBundle and read back in
     * onCreate.
     */
    static final public String MIXPANEL_SOURCE = "mixpanelSource";

    protected ContactsAdapter mContactsAdapter = null;
    /**
     * Default source, overwritten in onCreate by whatever the arguments hold under
     * MIXPANEL_SOURCE.
     */
    protected String mMixpanelSource = "onboarding";
    private ListviewScrollListener mScrollListener = null;
    private EditText etSearch = null;
    private View searchWrapper=null;
    private ListView lvContacts=null;
    private Button btnAddFriends=null;
    private ProgressBar pbLoader=null;


    /**
     * Full height of the search wrapper, recorded once by searchWrapperListener; the scroll logic
     * compares it with the current height to tell whether search is showing.
     */
    private int mSearchHeight=0;

    // hide search when list scrolls?
    private boolean mCollapseSearch=false;

    // set once the adapter has delivered its data
    private boolean mGotData=false;

    // used for Branch Metrics
    protected String mBranchMetricsChannel=null;
    /**
     * Derived from mBranchMetricsChannel in setupBranchMetrics; stays null for a channel that
     * matches no case there.
     */
    protected String mBranchMetricsStage=null;
    protected ArrayList<String> mBranchMetricsTags = null;
    /**
     * Link data for Branch, filled in setupBranchMetrics; subclasses add to it in createBranchLink
     * before requesting the link.
     */
    protected JSONObject mJSONBranchParams = null;

    // Bundle creation helper for sub-fragments
    Bundle createBundle(String title, String mixpanel, String branchChannel) {
        // Each tab's newInstance uses this, so the keys read in onCreate are always present in its
        // arguments, though their values may be null.
        Bundle bundle = createBundleWithTitle(title);
        bundle.putString(MIXPANEL_SOURCE, mixpanel);
        bundle.putString(InviteFriendsMasMachoFragment.INVITE_CHANNEL, branchChannel);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mMixpanelSource = args.getString(MIXPANEL_SOURCE);
            // A null channel here is replaced with "splashboard invite" in setupBranchMetrics.
            mBranchMetricsChannel = args.getString(InviteFriendsMasMachoFragment.INVITE_CHANNEL);
        }

        // The adapter is created before any view exists; onCreateView attaches it to the list, and
        // its listener may report data either before or after that.
        mContactsAdapter = createAdapter(getActivity(), mAdapterListener);

        // collapsing is enabled per configuration through a resource
        if (getResources().getInteger(R.integer.invite_friends_collapse_search)==1) {
            mCollapseSearch = true;
        }

        mScrollListener = new ListviewScrollListener();
        // Must run after the channel is read, because it picks the stage from the channel and ends
        // by calling the subclass's createBranchLink.
        setupBranchMetrics();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.invite_friends, container, false);

        etSearch = (EditText) rootView.findViewById(R.id.invite_friends_search_edittext);
        searchWrapper = rootView.findViewById(R.id.invite_friends_search_wrapper);
        lvContacts = (ListView) rootView.findViewById(R.id.invite_friends_contacts);
        pbLoader = (ProgressBar) rootView.findViewById(R.id.invite_friends_progress);
        btnAddFriends = (Button) rootView.findViewById(R.id.invite_friends_lets_go);

        etSearch.setOnEditorActionListener(actionListener);
        etSearch.addTextChangedListener(searchTextWatcher);

        lvContacts.setOnItemClickListener(mContactsItemClickListener);

        // The loader shows until the adapter has reported its data; if data arrived before the
        // views were built, this hides it straight away.
        setLoader();
        // Runs before the adapter is attached; when mContactsAdapter is null the button stays
        // enabled, and the click handler checks the adapter itself.
        updateAddFriendsButton();

        if (mContactsAdapter != null) {
            FragmentActivity activity = getActivity();
            mContactsAdapter.setActivity(activity);
            lvContacts.setAdapter(mContactsAdapter);
        }

        // Records the search bar's full height after its first layout so collapse and expand have
        // a target height.
        searchWrapper.addOnLayoutChangeListener(searchWrapperListener);
        lvContacts.setOnScrollListener(mScrollListener);
        btnAddFriends.setOnClickListener(mAddFriendsListener);

        return rootView;
    }

    //
    // called by parent for menu selections
    //

    void clear() {
        if (mContactsAdapter!=null) {
            mContactsAdapter.clear();
            updateUI();
        }
    }

    /**
     * Called by the parent's Select All menu item. The keyboard is hidden as well so the whole
     * list is visible.
     */
    void selectAll() {
        if (mContactsAdapter!=null) {
            mContactsAdapter.selectAll();
            updateUI();
            hideKeyBoard();
        }
    }

    //
    // called by parent when tab changes
    //

    void tabChanged() {
        if (btnAddFriends!=null) {
            hideKeyBoard();
            updateUI();
        }
    }

    //
    // private methods
    //

    private void updateUI() {
        updateAddFriendsButton();
        setClearMenuItem();
        setSelectAllMenuItem();
    }

    private void setupUIStuff() {
        // The adapter callback can fire while the fragment is not attached to an activity; this
        // check skips the refresh in that case.
        if (isAdded()) {
            setLoader();
            updateUI();
        }
    }

    private void setLoader() {
        if (!mGotData) {
            pbLoader.setVisibility(View.VISIBLE);
        }
        else {
            pbLoader.setVisibility(View.GONE);
        }
    }

    private void setupBranchMetrics() {
        // With no channel supplied, the splash channel is used, which gives the stage "splash".
        if (mBranchMetricsChannel==null) {
            mBranchMetricsChannel = "splashboard invite";
        }

        // Maps the channel to a stage, so "settings invite" gives "settings"; any other string
        // leaves mBranchMetricsStage null.
        switch (mBranchMetricsChannel) {
            case "splashboard invite": {
                mBranchMetricsStage = "splash";
                break;
            }
            case "settings invite": {
                mBranchMetricsStage = "settings";
                break;
            }
            case "ftue invite": {
                mBranchMetricsStage = "ftue";
                break;
            }
            case "followers invite": {
                mBranchMetricsStage = "followers";
                break;
            }
            case "following invite": {
                mBranchMetricsStage = "following";
                break;
            }
        }

       mBranchMetricsTags= new ArrayList<>();
        mBranchMetricsTags.add("Android");

        mJSONBranchParams = new JSONObject();
        GogoUtils.putJSONString(mJSONBranchParams, "inviting_channel", mBranchMetricsChannel);
        GogoUtils.putJSONString(mJSONBranchParams, "$desktop_url", "www.travelapp.example");

        // The inviter's id, names and picture are added only for a logged-in user with loaded
        // userInfo; otherwise the link carries only the channel and desktop URL.
        if (GogoUtils.isLoggedIn()) {
            GogoDroidApplication app=GogoDroidApplication.getApp();
            JSONObject userInfo=app.userInfo;
            if (userInfo!=null) {
                String strUserId=GogoUtils.getJSONString(userInfo, "id");
                String strUserName=GogoUtils.getJSONString(userInfo, "display_name");
                String strInviteImage = GogoUtils.getJSONString(userInfo, "inviting_user_picture");

                String strFullName=GogoUtils.getJSONString(userInfo, "full_name");
                // The first name is taken from the full name and sent alongside the display name.
                String strFirstName=StringUtils.getFirstName(strFullName);

                GogoUtils.putJSONString(mJSONBranchParams, "inviting_user_id", strUserId);
                GogoUtils.putJSONString(mJSONBranchParams, "inviting_user_name", strUserName);
                GogoUtils.putJSONString(mJSONBranchParams, "inviting_user_first_name", strFirstName);

                GogoUtils.putJSONString(mJSONBranchParams, "inviting_user_picture", strInviteImage);
            }
        }

        // Called last so that the subclass finds the tags, stage and parameters already filled in.
        createBranchLink();
    }

    private void expandSearch() {
        // If the current height already equals the full height, search is fully shown and no
        // animation starts.
        if (mSearchHeight!=searchWrapper.getHeight()) {
            ExpandAnim ea = new ExpandAnim(searchWrapper, mSearchHeight, 0);
            ea.setStartOffset(0);
            ea.setDuration(200);
            searchWrapper.startAnimation(ea);
        }
    }

    private void collapseSearch() {
        // Collapsing happens only when the resource flag enabled it in onCreate.
        if (mCollapseSearch) {
            ExpandAnim ea = new ExpandAnim(searchWrapper, 0, mSearchHeight);
            ea.setStartOffset(0);
            ea.setDuration(200);
            searchWrapper.startAnimation(ea);
        }
    }

    /**
     * Watches list scrolling to hide the keyboard and to collapse or expand search after a scroll
     * of at least two rows in one direction.
     */
    protected class ListviewScrollListener implements  AbsListView.OnScrollListener {
        /**
         * Top visible row from the latest onScroll call.
         */
        private int mLastScrollTop=0;
        /**
         * Anchor row from which movement is measured. It is reset whenever search changes state,
         * whenever scrolling stops, and on every non-scrolling onScroll call.
         */
        private int mLastScrollTopWhenChanged=0;
        private int mCurrentScrollState=0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mCurrentScrollState=scrollState;
            if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // used when we stop scrolling so we know where to start again
                mLastScrollTopWhenChanged=mLastScrollTop;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Only scrolling by the user acts on search. Layout passes and idle notifications just
            // move the anchor.
            if (mCurrentScrollState!=AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(),0);

                // For example, with the anchor at 10, a top row of 12 gives +2, and a top row of 8
                // gives -2.
                int iMoveSinceChange=firstVisibleItem-mLastScrollTopWhenChanged;
                boolean bSearchShowing=true;
                // Any height other than the recorded full height, including a mid-animation
                // height, counts as not showing.
                if (mSearchHeight!=searchWrapper.getHeight()) {
                    bSearchShowing=false;
                }

                // collapse search
                if (iMoveSinceChange>=2 && bSearchShowing) {
                    collapseSearch();
                    // Moving the anchor to the current row means a further two-row move is needed
                    // before the next change.
                    mLastScrollTopWhenChanged=firstVisibleItem;
                }

                // Scrolling back up by two or more rows re-expands a hidden search bar;
                // expandSearch does nothing if it is already at full height.
                if (iMoveSinceChange<=-2 && !bSearchShowing) {
                    expandSearch();
                    mLastScrollTopWhenChanged=firstVisibleItem;
                }
            }
            else {
                mLastScrollTopWhenChanged=firstVisibleItem;
            }
            mLastScrollTop=firstVisibleItem;
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    // remember the full search height after the first layout
    private View.OnLayoutChangeListener searchWrapperListener=new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            mSearchHeight=v.getHeight();
            searchWrapper.removeOnLayoutChangeListener(this);
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////
    private TextWatcher searchTextWatcher=new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            // Every edit re-runs the adapter's filter on the full search text.
            if (s!=null) {
                doFilter(s);
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(),0);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    private void doFilter(CharSequence s) {
        // Filtering is skipped if there is no adapter or it supplies no filter.
        if (mContactsAdapter!=null) {
            Filter filter = mContactsAdapter.getFilter();
            if (filter!=null) {
                filter.filter(s);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean bHandled = false;

            // Only the keyboard's Search action is consumed; it hides the keyboard, since
            // filtering already follows each edit. Other actions return false.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyBoard();
                bHandled = true;
            }

            return bHandled;
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////
    private GogoAdapterListener mAdapterListener = new GogoAdapterListener() {
        @Override
        public void onDataReady() {
            // The flag is set before setupUIStuff so that setLoader hides the progress bar.
            mGotData=true;
            setupUIStuff();
        }

        // API errors and end-of-data are ignored; the loader stays visible if data never arrives.
        @Override
        public void onAPIError() {

        }

        @Override
        public void noMoreData() {

        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////
    private AdapterView.OnItemClickListener mContactsItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mContactsAdapter!=null) {
                hideKeyBoard();
                // The adapter decides how a click changes the selection; updateUI then refreshes
                // the button and the menu items from the new count.
                mContactsAdapter.itemClicked(position);
                updateUI();
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////
    private void setClearMenuItem() {
        // Clear is shown only when at least one contact is selected; with no adapter it is hidden.
        boolean bShowClearButton = false;
        if (mContactsAdapter!=null) {
            int iNumSelected = mContactsAdapter.getNumSelected();
            if (iNumSelected > 0) {
                bShowClearButton = true;
            }
        }
        // This requires the tab to be hosted by InviteFriendsMasMachoFragment; any other parent
        // would make the cast fail.
        InviteFriendsMasMachoFragment tabbedFrag= (InviteFriendsMasMachoFragment) getParentFragment();
        tabbedFrag.updateShowClearMenuItem(bShowClearButton);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    private void setSelectAllMenuItem() {
        // Select All is shown only when nothing is selected, so it and Clear are never both
        // visible while an adapter exists.
        boolean bShowSelectAll = false;
        if (mContactsAdapter!=null) {
            int iNumSelected = mContactsAdapter.getNumSelected();
            if (iNumSelected == 0) {
                bShowSelectAll = true;
            }
        }
        InviteFriendsMasMachoFragment tabbedFrag= (InviteFriendsMasMachoFragment) getParentFragment();
        tabbedFrag.updateSelectAllMenuItem(bShowSelectAll);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    private void updateAddFriendsButton() {
        // Enabled when one or more contacts are selected, or when there is no adapter.
        boolean bEnabled = true;
        if (mContactsAdapter!=null) {
            int iNumSelected = mContactsAdapter.getNumSelected();
            if (iNumSelected == 0) {
                bEnabled = false;
            }
        }
        btnAddFriends.setEnabled(bEnabled);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    private View.OnClickListener mAddFriendsListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mContactsAdapter!=null) {
                int iNumSelected = mContactsAdapter.getNumSelected();
                // A second check guards against a press while nothing is selected. After sending,
                // updateUI reflects whatever selection the subclass left behind.
                if (iNumSelected>0) {
                    sendInvites();
                    updateUI();
                }
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////
    // abstract methods need to be completed by SMS and Email Fragments

    // Need to send SMS or emails
    abstract protected void sendInvites();

    // Need to create a Branch link
    abstract protected void createBranchLink();

    // Need to provide an Adapter
    abstract protected ContactsAdapter createAdapter(FragmentActivity activity, GogoAdapterListener adapterListener);

}
