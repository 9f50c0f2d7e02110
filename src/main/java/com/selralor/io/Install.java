/*
 * Loads an install URI in a hidden WebView with JavaScript enabled, and takes the result from the
 * URLs the page finishes on. When a finished URL, once decoded, contains PREFIX, the text after it
 * must parse as an integer. That text is stored as the installation id if none is stored yet, and
 * a campaign id request may follow. Any exception in that handling, or a connection error from the
 * listed codes, writes 0 to the start-install timestamp.
 */
package com.selralor.io;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;

class Install implements Runnable {
	private WebView mWebView;
	private URI mUri;
	private Helper mHelper;
	private final String PREFIX = "eclipsesdk:///";
	
	public Install (Helper helper, URI uri, WebView webView) {
		mHelper = helper;
		mUri = uri;
		mWebView = webView;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void run() {
		mWebView.setScrollBarStyle(8); 
		final WebSettings webSettings = mWebView.getSettings();
		webSettings.setSavePassword(false); 
		webSettings.setSaveFormData(false); 
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setSupportZoom(false); 
		webSettings.setDefaultTextEncodingName("utf-8");
		// GONE keeps the view out of the layout, so the page is never shown to the user.
		mWebView.setVisibility(View.GONE);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new MyWebViewClient());
		// loadUrl returns at once. Results arrive later through MyWebViewClient, so the time
		// logged below marks when the load started, not when it finished.
		mWebView.loadUrl(mUri.toString());
		
		Calendar calendar = Calendar.getInstance();
		Long utc  = calendar.getTimeInMillis();
		DebugLogger.debug(EIOAnalytics.debug, "Install.run()", "install at " + utc);
	}
	
	class MyWebViewClient extends WebViewClient {
		 
        @Override
        public void onPageFinished(WebView view, String url) {
        	DebugLogger.debug(EIOAnalytics.debug, "Install.MyWebViewClient.onPageFinished()", "url = " + url);
            try	{
	            String urlDecoded = URLDecoder.decode(url, "UTF-8");
	            
	            // check if url contains installation id
	            if (urlDecoded.contains(PREFIX)) {
	            	String message = urlDecoded.substring(PREFIX.length());
	            	// make sure the id is numeric, throws otherwise
	            	new BigInteger(message);
	            	// everything is ok store installation id
	                String id = message;
	                // A stored id is kept as it is, so a page that finishes on an id URL again
	                // changes nothing.
	                if (mHelper.getId() == null) {
	                	mHelper.setId(id);
	                	DebugLogger.debug(EIOAnalytics.debug, "Install.MyWebViewClient.onPageFinished()", "Installed succesfuly");
	                	
	                	if(mHelper.getRunGetCampaignIdAfterInstall()) {
	                		EIOAnalytics.getCampaignId(null);
	                	}
	                }
	            }
            }
            catch(Exception e)	{
            	// Catches the NumberFormatException from a non-numeric id, as well as anything
            	// thrown by the helper or the campaign request.
            	DebugLogger.debug(EIOAnalytics.debug, "Install.MyWebViewClient.onPageFinished()", e.getMessage());
            	// reset installation time
            	mHelper.setStartInstallTimestamp(0);
            }
        }  
        
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			// check if error is connection error
			
			ArrayList<Integer> connErrors = new ArrayList<Integer>();
			connErrors.add(-2);  	// ERROR_HOST_LOOKUP
			connErrors.add(-12);	// ERROR_BAD_URL
			connErrors.add(-6);		// ERROR_CONNECT
			connErrors.add(-9);		// ERROR_REDIRECT_LOOP - Too many redirects
			connErrors.add(-8);		// ERROR_TIMEOUT
			connErrors.add(-15);	// ERROR_TOO_MANY_REQUESTS
			
			// The int errorCode is boxed to Integer, so contains compares by value. Error codes
			// not in the list are only logged and leave the timestamp unchanged.
			if(connErrors.contains(errorCode)) {
				mHelper.setStartInstallTimestamp(0);
			}
			
			DebugLogger.debug(EIOAnalytics.debug, "Install.MyWebViewClient.onReceivedError()", 
					"errorCode=" + errorCode + ", failingUrl=" + failingUrl + ", description=" + description);
		}
  
    }
}
