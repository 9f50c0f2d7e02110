/*
 * Stand-in for Google Play services' Plus PersonBuffer (a sign-in service, not served from a
 * registry): the people one PlusClient.loadPeople call returned; unusable after close().
 */
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public final class PersonBuffer {

	private List<Person> mPeople;

	public PersonBuffer(List<Person> people) {
		mPeople = new ArrayList<Person>(people);
	}

	public int getCount() {
		return mPeople == null ? 0 : mPeople.size();
	}

	public Person get(int position) {
		if (mPeople == null) {
			throw new IllegalStateException("PersonBuffer is closed");
		}
		return mPeople.get(position);
	}

	public void close() {
		mPeople = null;
	}
}
