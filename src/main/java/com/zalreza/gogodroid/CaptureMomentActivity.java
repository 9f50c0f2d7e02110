/*
 * Screen that only shows the capture_moment layout and has no state of its own.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;

import com.zalreza.utilities.GogoFragmentActivity;

public class CaptureMomentActivity extends GogoFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.capture_moment);
	}
}
