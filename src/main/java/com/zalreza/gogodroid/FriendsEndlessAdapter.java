/*
 * Wraps a FriendsAdapter for the given user and list direction in the shared endless-paging
 * adapter.
 */
package com.zalreza.gogodroid;

import android.content.Context;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoBaseEndlessAdapter;

class FriendsEndlessAdapter extends GogoBaseEndlessAdapter {

    FriendsEndlessAdapter(Context context, AQuery aq, String userId, boolean followers) {
        super(new FriendsAdapter(context, aq, userId, followers));
    }
}
