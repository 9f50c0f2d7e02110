package com.zalreza.gogodroid.activities;

/**
 * The web page screen under the name the welcome screen starts (extra "web_url"); see
 * com.zalreza.utilities.app.WebViewActivity.
 */
public class WebViewActivity extends com.zalreza.utilities.app.WebViewActivity {
}
