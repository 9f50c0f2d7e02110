/*
 * Runs as an android.widget.Filter for a GogoContactAdapter. performFiltering builds the matching
 * subset from a copy of the adapter's full list, and publishResults hands that subset back through
 * setFilteredList. The adapter is the only shared state, and the filter keeps nothing of its own
 * between runs.
 */
package com.zalreza.utilities.contacts;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters an adapter's contacts by name: a contact is kept when its name, or one of the words in
 * it, starts with the typed text (case-insensitive). An empty text keeps everybody.
 */
public class GogoContactFilter extends Filter {
	private final GogoContactAdapter mAdapter;

	public GogoContactFilter(GogoContactAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		// The copy lets the loop walk a snapshot rather than the adapter's live list.
		List<GogoContact> original = new ArrayList<GogoContact>(mAdapter.getOriginalList());
		List<GogoContact> filtered = new ArrayList<GogoContact>();
		// Null text and whitespace-only text both end up empty here, so they take the keep-all
		// branch; for example " Jo " becomes "jo".
		String prefix = (constraint == null) ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());

		if (prefix.length() == 0) {
			filtered.addAll(original);
		} else {
			for (GogoContact contact : original) {
				if (matches(contact.DisplayName, prefix)) {
					filtered.add(contact);
				}
			}
		}

		FilterResults results = new FilterResults();
		results.values = filtered;
		results.count = filtered.size();
		return results;
	}

	private static boolean matches(String name, String prefix) {
		if (name == null) {
			return false;
		}
		String lower = name.toLowerCase(Locale.getDefault());
		if (lower.startsWith(prefix)) {
			return true;
		}
		// Splitting on whitespace also catches later words: for "mary jones" and prefix "jo", the
		// whole name fails but "jones" matches.
		for (String word : lower.split("\\s+")) {
			if (word.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		mAdapter.setFilteredList((List<GogoContact>) results.values);
	}
}
