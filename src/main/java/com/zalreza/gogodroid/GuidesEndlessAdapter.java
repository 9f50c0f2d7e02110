/*
 * Wraps a GuidesAdapter built from the given context, AQuery and user id in
 * GogoBaseEndlessAdapter, adding no behaviour of its own.
 */
package com.zalreza.gogodroid;

import android.content.Context;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoBaseEndlessAdapter;

class GuidesEndlessAdapter extends GogoBaseEndlessAdapter {

	GuidesEndlessAdapter(Context context, AQuery aq, String userId) {

		super(new GuidesAdapter(context, aq, userId));
	}

}
