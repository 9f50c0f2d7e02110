package com.zalreza.gogodroid.feed;

import android.content.Context;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;

/**
 * The postcard feed adapter (the root FeedAdapter) as the tabbed feed uses it, plus the reviewer
 * expertise line the place pages show.
 */
public class FeedAdapter extends com.zalreza.gogodroid.FeedAdapter {

	public FeedAdapter(Context context, AQuery aq, String userId, boolean isNetworkFeed) {
		super(context, aq, userId, isNetworkFeed);
	}

	/**
	 * The message "first name is a/an level with places reviewed in travel unit" (args: first
	 * name, level in lower case, the reviewer's travel unit); the article follows the level's first
	 * letter.
	 */
	public static int getExpertiseResourceId(String level) {
		boolean vowel = level.length() > 0 && "aeiou".indexOf(Character.toLowerCase(level.charAt(0))) >= 0;
		return vowel ? R.string.expertise_message_an : R.string.expertise_message_a;
	}
}
