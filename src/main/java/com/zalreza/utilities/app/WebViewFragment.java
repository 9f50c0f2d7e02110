package com.zalreza.utilities.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalreza.utilities.MixPanelHelper;

/**
 * Shows a web page inside the app; links open in the same view. Its screen view is reported
 * under the given Mixpanel name.
 */
public class WebViewFragment extends GogoFragment {
	static final String ARG_URL = "web_url";
	static final String ARG_MIXPANEL = "web_mixpanel";

	private WebView mWebView;

	/**
	 * An intent for a screen showing the page, titled with the given title.
	 */
	public static Intent getWebViewIntentWithUrl(Context context, String url, String mixpanelName, String title) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, WebViewFragment.class)
				.setTitle(title)
				.create();
		intent.putExtra(ARG_URL, url);
		intent.putExtra(ARG_MIXPANEL, mixpanelName);
		return intent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		} else {
			String url = (getArguments() != null) ? getArguments().getString(ARG_URL) : null;
			if (url != null) {
				mWebView.loadUrl(url);
			}
		}
		return mWebView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mWebView != null) {
			mWebView.saveState(outState);
		}
	}

	@Override
	protected void onNewScreenView() {
		String name = (getArguments() != null) ? getArguments().getString(ARG_MIXPANEL) : null;
		if (name != null) {
			MixPanelHelper.sendScreenView("web view", name, false, null, null, null, 0, 0);
		}
	}

	/**
	 * Goes back in the page history; false when there is none.
	 */
	public boolean goBack() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}
}
