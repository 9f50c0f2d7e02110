/*
 * Wraps a LikersAdapter for one item's id and type in the endless base adapter used by the likers
 * list.
 */
package com.zalreza.gogodroid;

import android.content.Context;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoBaseEndlessAdapter;

class LikersEndlessAdapter extends GogoBaseEndlessAdapter {
	
	LikersEndlessAdapter(Context context, AQuery aq, String placeId, String placeType) {
		super(new LikersAdapter(context, aq, placeId, placeType));
	}
}
