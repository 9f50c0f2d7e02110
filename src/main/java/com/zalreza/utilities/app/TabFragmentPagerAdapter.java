package com.zalreza.utilities.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of GogoTabFragments, titled by the fragments' own titles. getItem returns the fragment
 * that the pager really shows: when the fragment manager brings back an earlier instance of a
 * page, that instance replaces the one that was added.
 */
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
	private final ArrayList<GogoTabFragment> mFragments = new ArrayList<GogoTabFragment>();

	public TabFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addTabFragment(GogoTabFragment fragment) {
		mFragments.add(fragment);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mFragments.get(position).getTitle();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object fragment = super.instantiateItem(container, position);
		if (fragment instanceof GogoTabFragment && fragment != mFragments.get(position)) {
			mFragments.set(position, (GogoTabFragment) fragment);
		}
		return fragment;
	}
}
