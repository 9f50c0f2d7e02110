/*
 * Maps an expertise level string to an index from 0 to 5 (tourist, scout, explorer, connoisseur,
 * expert, guru), and from that index to title, description, small and large drawable resources.
 * getIndex works the index out from the string and caches it. Each resource getter calls getIndex
 * and switches on the result. An unknown string gives index -1, and the getters then return -1,
 * except the large drawable, which returns 0.
 */
package com.zalreza.gogodroid;

public class Expertise {
	private String exp; // internal representation
	/**
	 * -1 means both "not worked out yet" and "unknown level", so for an unknown string the
	 * comparison chain runs again on every call.
	 */
	private int index = -1; // index to various arrays

	public Expertise(String exp) {
		// exp must be non-null; lowercasing makes "Guru" and "guru" map to the same index.
		this.exp = exp.toLowerCase();
	}

	public int getTitleRes() {
		int res;
		switch (getIndex()) {
		case 0:
			res = R.string.expertise_tourist;
			break;
		case 1:
			res = R.string.expertise_scout;
			break;
		case 2:
			res = R.string.expertise_explorer;
			break;
		case 3:
			res = R.string.expertise_connoisseur;
			break;
		case 4:
			res = R.string.expertise_expert;
			break;
		case 5:
			res = R.string.expertise_guru;
			break;
		default:
			res = -1;
		}
		return res;
	}

	public int getIndex() {
		// For "tourist" only the cache is set, because ind already holds its starting value 0.
		int ind = 0;
		if (index != -1) { // already cached
			ind = index;
		} else if (exp.equals("tourist")) {
			setIndex(0);
		} else if (exp.equals("scout")) {
			setIndex(1);
			ind = 1;
		} else if (exp.equals("explorer")) {
			setIndex(2);
			ind = 2;
		} else if (exp.equals("connoisseur")) {
			setIndex(3);
			ind = 3;
		} else if (exp.equals("expert")) {
			setIndex(4);
			ind = 4;
		} else if (exp.equals("guru")) {
			setIndex(5);
			ind = 5;
		} else {
			setIndex(-1);
			ind = -1;
		}

		return ind;
	}

	public int getDescriptionRes() {
		int res;
		switch (getIndex()) {
		case 0:
			res = R.string.expertise_tourist_desc;
			break;
		case 1:
			res = R.string.expertise_scout_desc;
			break;
		case 2:
			res = R.string.expertise_explorer_desc;
			break;
		case 3:
			res = R.string.expertise_connoisseur_desc;
			break;
		case 4:
			res = R.string.expertise_expert_desc;
			break;
		case 5:
			res = R.string.expertise_guru_desc;
			break;
		default:
			res = -1;
		}
		return res;
	}

	public int getDrawableRes() {
		int res;
		switch (getIndex()) {
		case 0:
			res = R.drawable.expertise_tourist;
			break;
		case 1:
			res = R.drawable.expertise_scout;
			break;
		case 2:
			res = R.drawable.expertise_explorer;
			break;
		case 3:
			res = R.drawable.expertise_connoisseur;
			break;
		case 4:
			res = R.drawable.expertise_expert;
			break;
		case 5:
			res = R.drawable.expertise_guru;
			break;
		default:
			res = -1;
		}
		return res;
	}

	public int getDrawableLargeRes() {
		int res;
		switch (getIndex()) {
		case 0:
			res = R.drawable.expertise_tourist_large;
			break;
		case 1:
			res = R.drawable.expertise_scout_large;
			break;
		case 2:
			res = R.drawable.expertise_explorer_large;
			break;
		case 3:
			res = R.drawable.expertise_connoisseur_large;
			break;
		case 4:
			res = R.drawable.expertise_expert_large;
			break;
		case 5:
			res = R.drawable.expertise_guru_large;
			break;
		default:
			// This getter falls back to 0, where the other resource getters fall back to -1.
			res = 0;
		}
		return res;
	}

	public String getExpertise() {
		return exp;
	}

	private void setIndex(int idx) {
		index = idx;
	}
}
