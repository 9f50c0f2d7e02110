package com.zalreza.gogodroid;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalreza.utilities.MixPanelHelper;

/**
 * The launcher: hands on to the welcome screen, which routes the user, with the extras it was
 * started with (such as web_url), and finishes. An open from a local notification is attributed
 * to the notification's label.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String strNotifLabel = getIntent().getStringExtra("mixpanel_notif_label");
		if (strNotifLabel != null) {
			JSONObject properties = new JSONObject();
			try {
				properties.put("Opened app from", "local notification");
				properties.put("Local notification", strNotifLabel);
			} catch (JSONException e) {
				Log.e("MainActivity", e.toString());
			}
			MixPanelHelper.sendMixpanelEvent("Mobile open app", properties);
		}

		Intent i = new Intent(this, Welcome2Activity.class);
		if (getIntent().getExtras() != null) {
			i.putExtras(getIntent().getExtras());
		}
		startActivity(i);
		finish();
		overridePendingTransition(0, 0);
	}
}
