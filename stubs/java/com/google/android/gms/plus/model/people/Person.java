/*
 * Stand-in for Google Play services' Plus Person (a sign-in service, not served from a
 * registry): the signed-in user's profile as PlusClient.loadPeople returns it.
 */
package com.google.android.gms.plus.model.people;

public interface Person {
	String getId();

	String getDisplayName();
}
