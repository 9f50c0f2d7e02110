package com.zalreza.utilities.ui;

import android.content.res.Resources;

import java.util.ArrayList;

/**
 * A list of strings added by resource id, which remembers the id of each entry so a chosen
 * position can be mapped back to its resource.
 */
public class StringResourceArrayList extends ArrayList<String> {
	private final Resources mResources;
	private final ArrayList<Integer> mResourceIds = new ArrayList<Integer>();

	public StringResourceArrayList(Resources resources) {
		mResources = resources;
	}

	public boolean add(int resId) {
		mResourceIds.add(resId);
		return super.add(mResources.getString(resId));
	}

	public int getResourceId(int position) {
		return mResourceIds.get(position);
	}
}
