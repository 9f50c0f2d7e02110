package com.zalreza.utilities.contacts;

import java.util.List;

/**
 * An adapter over contacts that GogoContactFilter can filter: it hands out the full list and
 * takes back the filtered one.
 */
public interface GogoContactAdapter {
	List<GogoContact> getOriginalList();

	void setFilteredList(List<GogoContact> filteredList);
}
