/*
 * Hands a new PassportGuideAdapter, built from the same arguments, to GogoBaseEndlessAdapter as
 * the adapter it wraps.
 */
package com.zalreza.gogodroid;

import android.content.Context;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoBaseEndlessAdapter;

class PassportGuideEndlessAdapter extends GogoBaseEndlessAdapter {

	
	PassportGuideEndlessAdapter(Context context, AQuery aq, String passportId, String userId, boolean isGuide) {
		
		super(new PassportGuideAdapter(context, aq, passportId, userId, isGuide));
		
		
	}
					
}
