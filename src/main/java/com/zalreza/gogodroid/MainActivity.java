package com.zalreza.gogodroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: hands on to the welcome screen, which routes the user, with the extras it was
 * started with (such as mixpanel_notif_label or web_url), and finishes.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = new Intent(this, Welcome2Activity.class);
		if (getIntent().getExtras() != null) {
			i.putExtras(getIntent().getExtras());
		}
		startActivity(i);
		finish();
		overridePendingTransition(0, 0);
	}
}
