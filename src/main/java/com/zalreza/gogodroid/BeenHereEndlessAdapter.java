/*
 * Endless list over a BeenHereAdapter built from the same context, query object, place id and
 * type.
 */
package com.zalreza.gogodroid;

import android.content.Context;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoBaseEndlessAdapter;

public class BeenHereEndlessAdapter extends GogoBaseEndlessAdapter {
	public BeenHereEndlessAdapter(Context c, AQuery aq, String placeId, String placeType) {
		super(new BeenHereAdapter(c, aq, placeId, placeType));
	}
}
