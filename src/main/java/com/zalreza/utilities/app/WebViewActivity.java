/*
 * Hosts one WebViewFragment for the URL in its intent and sends the back key to the page history
 * before closing the screen.
 */
package com.zalreza.utilities.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A screen showing the web page named by the extra "web_url" (in a WebViewFragment). Back steps
 * back through the pages first.
 */
public class WebViewActivity extends GogoActivity {
	private static final String FRAGMENT_TAG = "WebViewActivity.web";

	public static Intent getWebViewIntentWithUrl(String url, Context context) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra(WebViewFragment.ARG_URL, url);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager brings back the tagged fragment with its saved
		// page state.
		if (savedInstanceState == null) {
			WebViewFragment fragment = new WebViewFragment();
			Bundle args = new Bundle();
			// Only the URL is passed on, so the fragment gets no Mixpanel name and reports no
			// screen view.
			args.putString(WebViewFragment.ARG_URL, getIntent().getStringExtra(WebViewFragment.ARG_URL));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment, FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	public void onBackPressed() {
		WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		// When the fragment moved back a page it uses up the key; otherwise the activity handles
		// it as usual.
		if (fragment != null && fragment.goBack()) {
			return;
		}
		super.onBackPressed();
	}
}
