package com.zalreza.utilities.contacts;

import android.util.SparseIntArray;

import java.util.ArrayList;

/**
 * One address-book contact with its phone numbers and email addresses, each kept with its
 * contacts type, so the best one can be picked for an invite.
 */
public class GogoContact {
	public long Id;
	public String DisplayName;
	public String PhotoId;
	public boolean selected = false;

	private final ArrayList<String> mPhones = new ArrayList<String>();
	private final ArrayList<Integer> mPhoneTypes = new ArrayList<Integer>();
	private final ArrayList<String> mEmails = new ArrayList<String>();
	private final ArrayList<Integer> mEmailTypes = new ArrayList<Integer>();

	public GogoContact(long id, String name, String photoId) {
		Id = id;
		DisplayName = name;
		PhotoId = photoId;
	}

	public void addPhone(String phone, int type) {
		if (phone != null && !mPhones.contains(phone)) {
			mPhones.add(phone);
			mPhoneTypes.add(type);
		}
	}

	public void addEmail(String email, int type) {
		if (email != null && !mEmails.contains(email)) {
			mEmails.add(email);
			mEmailTypes.add(type);
		}
	}

	/**
	 * The number to invite. When everybody is invited, only the best-ranked number of this
	 * contact; otherwise every number, comma separated. Null when the contact has none.
	 */
	public String getInvitePhone(boolean inviteAll, SparseIntArray rankings) {
		if (mPhones.isEmpty()) {
			return null;
		}
		if (inviteAll) {
			return mPhones.get(bestIndex(mPhoneTypes, rankings));
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mPhones.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(mPhones.get(i));
		}
		return sb.toString();
	}

	/**
	 * The best-ranked email address of this contact, or null when it has none.
	 */
	public String getInviteEmail(SparseIntArray rankings) {
		if (mEmails.isEmpty()) {
			return null;
		}
		return mEmails.get(bestIndex(mEmailTypes, rankings));
	}

	/**
	 * Index of the entry whose type has the lowest rank; types without a rank come last, and
	 * ties keep the first entry.
	 */
	private static int bestIndex(ArrayList<Integer> types, SparseIntArray rankings) {
		int best = 0;
		int bestRank = Integer.MAX_VALUE;
		for (int i = 0; i < types.size(); i++) {
			int rank = rankings.get(types.get(i), Integer.MAX_VALUE);
			if (rank < bestRank) {
				bestRank = rank;
				best = i;
			}
		}
		return best;
	}
}
