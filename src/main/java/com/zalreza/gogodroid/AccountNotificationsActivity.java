/*
 * Shows eight push-notification switches, turns on the ones named in the user's saved mobile
 * preferences fetched from the server, and on Done sends the state of every switch back. Loading
 * and saving are separate asynchronous calls made through the same AQuery instance. The dialog
 * field is shared between the Done handler and the save callback, which closes it, asks the
 * application to refresh the user info and ends the activity. Discard ends the activity without
 * saving.
 */
package com.zalreza.gogodroid;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.GogoUIUtils;

import java.util.HashMap;

import org.holoeverywhere.widget.Switch;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountNotificationsActivity extends GogoFragmentActivity {
	
	Switch createSwitch = null;
	Switch followSwitch = null;
	Switch commentSwitch = null;
	Switch likeSwitch = null;
	Switch featureSwitch = null;
	Switch tripCollSwitch = null;
	Switch tripChangeSwitch = null;
	Switch locationChangeSwitch = null;
	
	/**
	 * One AQuery bound to this activity serves both the load request and the save request.
	 */
	AQuery aq = null;
	
	/**
	 * Set when Done is pressed and cleared in the save callback, so it is only non-null while a
	 * save is pending.
	 */
	ProgressDialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account_notifications);
		
		aq = new AQuery(this);
		
		createSwitch = (Switch) findViewById(R.id.account_notifications_creates_postcard);
		featureSwitch = (Switch) findViewById(R.id.account_notifications_gets_featured);
		commentSwitch = (Switch) findViewById(R.id.account_notifications_comments_postcard);
		followSwitch = (Switch) findViewById(R.id.account_notifications_follows_me);
		likeSwitch = (Switch) findViewById(R.id.account_notifications_likes_postcard);
		tripCollSwitch = (Switch) findViewById(R.id.account_notifications_collaborator);
		tripChangeSwitch = (Switch) findViewById(R.id.account_notifications_trip_changed);
		locationChangeSwitch = (Switch) findViewById(R.id.account_notifications_location_changed);
        
        // The response wraps the user under "result", and its "mobile_prefs" array lists only the
        // names of enabled preferences, so this step only ever turns a switch on. For example,
        // ["push_new_likes","push_trip_change"] checks likeSwitch and tripChangeSwitch and leaves
        // the other six as the layout set them.
        ZalrezaAPI.getInstance().getCurrentUserPrivateData(aq, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				JSONObject userInfo = GogoUtils.getJSONObject(object, "result");
				JSONArray mobilePrefs = null;
				// If the array cannot be read, the exception is printed and mobilePrefs stays
				// null, so no switch changes.
				try {
					mobilePrefs = userInfo.getJSONArray("mobile_prefs");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(mobilePrefs != null) {
					for(int i=0; i < mobilePrefs.length(); i++){
						// An entry that cannot be read as a string leaves parameter empty, which
						// matches no name and is skipped, just like an unknown name.
						String parameter = "";
						try {
							parameter = mobilePrefs.getString(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(parameter.equals("push_starts_following")){
							followSwitch.setChecked(true);
						}else if(parameter.equals("push_my_postcard_featured")){
							featureSwitch.setChecked(true);
						}else if(parameter.equals("push_new_likes")){
							likeSwitch.setChecked(true);
						}else if(parameter.equals("push_new_comments")){
							commentSwitch.setChecked(true);
						}else if(parameter.equals("push_friend_posted_a_postcard")){
							createSwitch.setChecked(true);
						}else if(parameter.equals("push_trip_collaborator")){
							tripCollSwitch.setChecked(true);
						} else if (parameter.equals("push_trip_change")){
							tripChangeSwitch.setChecked(true);
						} else if (parameter.equals("push_location")){
							locationChangeSwitch.setChecked(true);
						}	
					}
				}
			}        	
        });
        
		// Done and Discard are wired to the action bar, and both paths end in finish().
		GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {
			
			@Override
			public void onDone(View v) {
				// The dialog takes the loader layout, and FLAG_DIM_BEHIND is cleared so the screen
				// behind it is not darkened.
				dialog = ProgressDialog.show(AccountNotificationsActivity.this, 
						null, null);

				dialog.setContentView(R.layout.loader);

				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				
				// All eight switches are sent, not only the checked ones, as the strings "true" or
				// "false" under a mobile_prefs[name] key, using the same names the load step
				// reads. A switch that is off reaches the server as "false".
				HashMap<String, Object> params = new HashMap<String, Object>();

				params.put("mobile_prefs[push_friend_posted_a_postcard]",
						createSwitch.isChecked() ? "true" : "false");
				params.put("mobile_prefs[push_my_postcard_featured]",
						featureSwitch.isChecked() ? "true" : "false");
				params.put("mobile_prefs[push_starts_following]",
						followSwitch.isChecked() ? "true" : "false");
				params.put("mobile_prefs[push_new_likes]",
						likeSwitch.isChecked() ? "true" : "false");
				params.put("mobile_prefs[push_new_comments]",
						commentSwitch.isChecked() ? "true" : "false");
				params.put("mobile_prefs[push_trip_collaborator]", 
						tripCollSwitch.isChecked() ? "true" : "false");
				params.put("mobile_prefs[push_trip_change]", 
						tripChangeSwitch.isChecked() ? "true" : "false");
				params.put("mobile_prefs[push_location]", 
						locationChangeSwitch.isChecked() ? "true" : "false");
				
				// The callback never looks at status: on success or failure it closes the dialog,
				// asks the application to download the user info again and ends the activity.
				ZalrezaAPI.getInstance().updatePushNotificationPrefs(aq, params, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						
						dialog.dismiss();
						dialog = null;
						GogoDroidApplication app = GogoDroidApplication.getApp();
						app.downloadUserInfo(null);
						finish();

						super.callback(url, object, status);
					}
				});
			}
			
			@Override
			public void onDiscard(View v) {
				finish();
			}
		});
	}
}
