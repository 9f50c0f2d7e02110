package com.zalreza.utilities.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalreza.gogodroid.R;

import java.util.List;

/**
 * A fragment showing tabs of GogoTabFragments in a pager (R.id.tabbed_viewpager in its layout,
 * with a tab strip inside). Subclasses build the tabs in createTabbedAdapter, on the child
 * fragment manager; the arguments "initialTab" and "embedded" are read first, in onCreate.
 */
public abstract class GogoTabbedFragment extends GogoFragment {
	protected static final String ARG_INITIAL_TAB = "initialTab";
	protected static final String ARG_EMBEDDED = "embedded";

	protected int mInitialTab = 0;
	protected boolean mEmbeddedFragment = false;
	protected ViewPager mViewPager;
	protected TabFragmentPagerAdapter mTabbedAdapter;

	public static Bundle createFragmentBundle(int initialTab) {
		Bundle args = new Bundle();
		args.putInt(ARG_INITIAL_TAB, initialTab);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() == null) {
			setArguments(new Bundle());
		}
		parseInitialArgs();
	}

	/**
	 * Reads the arguments; subclasses read theirs after calling this.
	 */
	protected void parseInitialArgs() {
		Bundle args = getArguments();
		mInitialTab = args.getInt(ARG_INITIAL_TAB, 0);
		mEmbeddedFragment = args.getBoolean(ARG_EMBEDDED, false);
	}

	protected abstract TabFragmentPagerAdapter createTabbedAdapter(FragmentManager fm);

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mViewPager = (ViewPager) view.findViewById(R.id.tabbed_viewpager);
		updateTabs();
	}

	/**
	 * Puts the tabs into the pager, building them the first time, and opens the initial tab. With
	 * no tabs (a null adapter) the pager is hidden.
	 */
	protected void updateTabs() {
		if (mTabbedAdapter == null) {
			mTabbedAdapter = createTabbedAdapter(getChildFragmentManager());
		}
		if (mTabbedAdapter == null) {
			mViewPager.setVisibility(View.GONE);
			return;
		}
		mViewPager.setVisibility(View.VISIBLE);
		mViewPager.setOffscreenPageLimit(Math.max(1, mTabbedAdapter.getCount() - 1));
		mViewPager.setAdapter(mTabbedAdapter);
		if (mInitialTab >= 0 && mInitialTab < mTabbedAdapter.getCount()) {
			mViewPager.setCurrentItem(mInitialTab);
		}
	}

	/**
	 * Throws the tabs away and builds them again from the current fields.
	 */
	protected void recreateTabs() {
		mViewPager.setAdapter(null);
		FragmentManager fm = getChildFragmentManager();
		List<Fragment> old = fm.getFragments();
		if (!old.isEmpty()) {
			FragmentTransaction ft = fm.beginTransaction();
			for (Fragment f : old) {
				ft.remove(f);
			}
			ft.commitNowAllowingStateLoss();
		}
		mTabbedAdapter = null;
		updateTabs();
	}

	public int getCurrentTab() {
		return (mViewPager != null) ? mViewPager.getCurrentItem() : mInitialTab;
	}
}
