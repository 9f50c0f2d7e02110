/*
 * Builds the account settings screen: it inflates the layout, wires each button and switch, and
 * keeps the Facebook link state and the distance and temperature unit switches in step with stored
 * preferences. onCreateView looks up every widget and then calls displayContent, which sets which
 * sections are visible and attaches all listeners. onResume refreshes the Facebook row, because
 * linking may change on other screens, and sends an analytics screen view. The fragment keeps the
 * last seen orientation in mMPOrientation so it can tell a rotation apart from a real return to
 * the screen.
 */
package com.zalreza.gogodroid;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.facebook.Session;
import com.zalreza.gogodroid.invitefriends.InviteFriendsActivity;
import com.zalreza.gogodroid.invitefriends.InviteFriendsMasMachoFragment;
import com.zalreza.gogodroid.findfriends.FindFriendsListActivity;
import com.zalreza.gogodroid.tribes.SelectTribesActivity;
import com.zalreza.utilities.FbUpsellHelper;
import com.zalreza.utilities.MixPanelHelper;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Switch;
import org.json.JSONObject;

/**
 * Settings fragment whose widget fields are only filled after onCreateView, so listeners and
 * display methods must not run before the view exists.
 */
public class AccountSettingsFragment extends Fragment {

	/**
	 * Public tag so the hosting activity can find this fragment by tag.
	 */
	public final static String				FRAGMENT_TAG = "ACCOUNTSETTINGS";

	private AQuery 							aq = null;
	private static final String 			TAG = "AccountSettingsFragment";
	/**
	 * Application singleton, fetched in onCreateView; it holds the cached Facebook name and
	 * permissions and the preference getters and setters used throughout.
	 */
	private GogoDroidApplication 			mApp = null;
	/**
	 * Orientation seen at the last screen-view check. Zero means none has been recorded yet, so
	 * the first resume always sends a view.
	 */
	private int	  							mMPOrientation = 0;
	
	TextView _heading_general 				= null;
	LinearLayout _general_layout			= null;
	TextView _heading_invitefriends			= null;
	LinearLayout _invitefriends_layout		= null;
	TextView _heading_sharing				= null;
	RelativeLayout _sharing_layout			= null;
	Button _sign_out_button					= null;
	Button _facebook_button					= null;
	TextView _fb_user_name					= null;
	Button _account_button					= null;
	Button _notifications_button			= null;
	Button _about_button					= null;
	Button _rate_button						= null;
	Button _global_upsell_button			= null;
	Button _feedback_button					= null;
	Button _change_password_button			= null;
	Button _my_tribes_button				= null;
	Switch _km_button						= null;							
	Button _invite_button					= null;

	Button _find_friends_button				= null;
	
	Switch _temperature_switch				= null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// A retained instance survives rotation, so mMPOrientation keeps its value and
		// sendMixpanelScreenView can tell that only the orientation changed.
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.d(TAG, "onCreateView");

		// The app and AQuery are set here, not in onCreate, and both must exist before
		// displayContent attaches listeners that use them.
		mApp = GogoDroidApplication.getApp();
		aq = new AQuery(this.getActivity());
		
		// master inflated view
		View v = inflater.inflate(R.layout.account, container, false);		

		_heading_general =  (TextView)v.findViewById(R.id.account_heading_general);
		_general_layout = (LinearLayout)v.findViewById(R.id.account_layout_general);		
		_heading_invitefriends =  (TextView)v.findViewById(R.id.account_heading_invite_friends);
		_invitefriends_layout = (LinearLayout)v.findViewById(R.id.account_layout_invite_friends);		
		_heading_sharing =  (TextView)v.findViewById(R.id.account_heading_sharing);
		_sharing_layout = (RelativeLayout)v.findViewById(R.id.account_layout_sharing);		
		_sign_out_button = (Button)v.findViewById(R.id.account_signout_button);
		_facebook_button = (Button)v.findViewById(R.id.account_connect_facebook);
		_fb_user_name = (TextView)v.findViewById(R.id.account_user_facebook_name);
		_account_button = (Button)v.findViewById(R.id.account_account_button);
		_notifications_button = (Button)v.findViewById(R.id.account_notifications_button);
		_about_button = (Button)v.findViewById(R.id.account_about_button);
		_rate_button = (Button)v.findViewById(R.id.account_rate_me_button);
		_global_upsell_button = (Button)v.findViewById(R.id.account_global_upsell_button);
		_feedback_button = (Button)v.findViewById(R.id.account_feedback_button);
		_change_password_button = (Button)v.findViewById(R.id.account_change_password_button);
		_my_tribes_button = (Button)v.findViewById(R.id.account_tribes_button);
		_invite_button = (Button)v.findViewById(R.id.account_invite_button);
		_km_button = (Switch)v.findViewById(R.id.account_km_switch);
		_find_friends_button = (Button)v.findViewById(R.id.account_find_friends_button);
		
		_temperature_switch = (Switch)v.findViewById(R.id.account_temperature_switch);

		// This must run after every findViewById above, because displayContent dereferences each
		// widget field.
		displayContent();

		return v;

	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, not only at creation, so a link or unlink made elsewhere shows up
		// when the user comes back.
		displayFacebookStuff();		
		sendMixpanelScreenView();
	}
	
	public void sendMixpanelScreenView()
	{
		boolean bSend = true;		
		// For example, if the last check saw portrait (1) and this one sees landscape (2), the
		// view is skipped. Portrait again after portrait sends it, and the first call (stored 0)
		// always sends.
		int iNewOrientation = this.getResources().getConfiguration().orientation;
		// skip the screen view when only the orientation changed
		if( mMPOrientation != 0 )
		{
			if( iNewOrientation != mMPOrientation ) bSend = false;
		}
		// The new orientation is stored whether or not a view was sent, so the next resume
		// compares against the current state.
		mMPOrientation = iNewOrientation;		
		if( bSend ) MixPanelHelper.sendScreenView("settings", null, false, null, null, null, 0, 0);
	}
	
	private void displayContent() {	
		
		// Section visibility is set first, so logged-out users never see account-only sections
		// while the listeners are being attached.
		setLoggedInVisibilities();
		
		// The rate_me string must contain one format placeholder, which is filled with the
		// installed app version.
		_rate_button.setText(String.format(
												getString(R.string.rate_me), 
												GogoUtils.getSoftwareVersion(this.getActivity())
										  )
				);

		_account_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) 
			{				
				Intent accountUpdate = new Intent(AccountSettingsFragment.this.getActivity(),
		        		AccountUpdateActivity.class);
		        startActivity(accountUpdate);
			}
		});
		
		_notifications_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) 
			{				
				Intent accountNotifications = new Intent(AccountSettingsFragment.this.getActivity(),
		        		AccountNotificationsActivity.class);
		        startActivity(accountNotifications);
			}
		});

		_my_tribes_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) 
			{				
				Intent tribesIntent = new Intent(AccountSettingsFragment.this.getActivity(), SelectTribesActivity.class);
				startActivity(tribesIntent);
			}
		});
		
		_change_password_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) 
			{				
				Intent accountPassword = new Intent(AccountSettingsFragment.this.getActivity(),
		        		AccountPasswordActivity.class);
		        startActivity(accountPassword);
			}
		});
				
		// Sign-out clears the in-memory Facebook name and the API session and tokens, then resets
		// the welcome flag so the login screen appears on the next start. It broadcasts so the
		// menu activity closes, opens the welcome screen with CLEAR_TOP, and finally wipes any
		// Facebook session tokens.
		_sign_out_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) 
			{				
				// user has signed out.
				mApp.mFBUserName = null;
				ZalrezaAPI.getInstance().logout(AccountSettingsFragment.this.getActivity());
				ZalrezaAPI.getInstance().removeTokens(AccountSettingsFragment.this.getActivity());
				
				// Make sure the welcome screen is shown next time.
				mApp.setBooleanPreference("skip_welcome_screen", false);

				// Notify our menu activity to shut down.
				Intent intentLogout = new Intent("gogobotmenuactivity.logout");
				// Another activity must listen for this action string; changing it on one side
				// only leaves the menu running after sign-out.
				AccountSettingsFragment.this.getActivity().sendBroadcast(intentLogout);

				// Show the login/signup screen
				Intent intent = new Intent(AccountSettingsFragment.this.getActivity(), Welcome2Activity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				// close and clear facebook tokens
				Session session = Session.getActiveSession();
				if( session != null )
				{
					session.closeAndClearTokenInformation();
				}
			}
		});
		
		// The button is disabled at once so repeated taps cannot start two login or unlink flows.
		// Every callback path below re-enables it, and so does the unlink branch.
		_facebook_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) 
			{				
				// before doing anything disable button,
				// as this might take time to process
				_facebook_button.setEnabled(false);
				
				// user pressed login/logout button. if logged out, do login
				if (!GogoUtils.isFacebookConnected(AccountSettingsFragment.this.getActivity())) 
				{
					// user is logged out, get him logged in
					GogoUtils.authenticateWithFacebook(AccountSettingsFragment.this.getActivity(), aq, true, false, new GogoUtils.FacebookCallback() {
						
						// General errors, Facebook errors and cancel are handled the same way: the
						// active session is closed and its tokens cleared, then
						// displayFacebookStuff redraws the row from the real connected state
						// before the button is re-enabled.
						@Override
						public void OnGeneralError()
						{
							// stop login process 
							Session session = Session.getActiveSession();
							if( session != null )
							{
								session.closeAndClearTokenInformation();
							}
							
							// display facebook sctuff
							displayFacebookStuff();
							
							// re-enable button
							_facebook_button.setEnabled(true);
						}
						
						@Override
						public void OnFacebookError()
						{
							// stop login process 
							Session session = Session.getActiveSession();
							if( session != null )
							{
								session.closeAndClearTokenInformation();
							}
							
							// display facebook sctuff
							displayFacebookStuff();

							// re-enable button
							_facebook_button.setEnabled(true);
						}
						
						
						// On success the name is read from mApp.mFBUserName, so the login helper
						// has to set it before calling this method.
						@Override
						public void OnFacebookAuthOk() {
							// set user name and FBButton text to LOGOUT
							String name = mApp.mFBUserName;
							_fb_user_name.setText(name);
							_fb_user_name.setVisibility(View.VISIBLE);
							_facebook_button.setText(R.string.unlink);
							
							// re-enable button
							_facebook_button.setEnabled(true);
							
							// Counts a successful connect for the Facebook upsell logic.
							FbUpsellHelper.trackFacebookConnect(getActivity());
						}
						
						@Override
						public void OnCancel() 
						{
							// stop login process 
							Session session = Session.getActiveSession();
							if( session != null )
							{
								session.closeAndClearTokenInformation();
							}
							
							// update facebook stuff
							displayFacebookStuff();
							
							// re-enable button
							_facebook_button.setEnabled(true);
						}						
					});	
				} 
				else 
				{
					// user is logged in - get him logged out
					Session session = Session.getActiveSession();
					// When unlinking, the session is closed but its token data is not cleared
					// here. The server unlink is sent with an empty callback, so the UI changes at
					// once whatever the server replies.
					if( session != null )
					{
						session.close();
					}					
					
					// unlink facebook from the account
					ZalrezaAPI.getInstance().unlinkProvider(aq, "facebook", new AjaxCallback<JSONObject>() {
						// we don't need to do anything here...
						// let's assume that we will never get a failure
					});
					
					// update fb user info in android prefs
					GogoUtils.updateFBUserInfo(mApp, false, "");
					// Dropping the cached permissions means a later connect fetches them again.
					mApp.mFBPermissions = null;
					
					// re-enable button
					_facebook_button.setEnabled(true);
						
					// set user name and FBButton text to CONNECT
					_facebook_button.setText(R.string.connect);
					// Hiding the name and setting the text to connect matches what
					// displayFacebookStuff shows when Facebook is not connected.
					_fb_user_name.setVisibility(View.GONE);
				}
			}
		});		
		
		_about_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) 
			{				
				// Opens the about page in whatever app handles web links.
				Intent aboutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.travelguide.example/mapp/about"));
				startActivity(aboutIntent);
			}
		});
		
		_feedback_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) 
			{				
				// The plain-text send intent goes through a chooser so the user can pick any mail
				// or share app.
				Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
				feedbackIntent.setType("text/plain");
				feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "mobilefeedback@travelguide.example" });
				feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.zalreza_app_version, 
										GogoUtils.getSoftwareVersion(AccountSettingsFragment.this.getActivity())));
				// The feedback body template takes three arguments in this order: device brand,
				// device model and OS release.
				feedbackIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_email_body,
										Build.BRAND,
										Build.MODEL,
										Build.VERSION.RELEASE));
				startActivity(Intent.createChooser(feedbackIntent, ""));
			}
		});
		
		_rate_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) 
			{			
				// user wants to rate our app
				Context ctx=getActivity().getApplicationContext();
				// Builds a store link from this app's own package name. If no app handles the
				// market scheme, startActivity throws ActivityNotFoundException, which is caught
				// and shown as a toast.
				Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK is set because the store should open in its own task, separate from
				// this app's back stack.
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try 
				{
				    startActivity(goToMarket);
				} 
				catch (ActivityNotFoundException e) 
				{
					Toast.makeText(ctx,
							getString(R.string.couldnt_find_google_play),  
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		_global_upsell_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) 
			{				
				// The tap is recorded before the preference write and the store launch, so it is
				// counted even if no store app is installed.
				GogoUtils.sendUpsellMixPanelInfo("settings", "global city guide app", "tapped");

				// Do not show the upsell screen again on next app start.
				mApp.setBooleanPreference("skip_upsell_screen", true);

				// Open the store page of the global city guide app
				Context ctx=getActivity().getApplicationContext();
				// The package name is fixed here, unlike the rate button, which uses this app's
				// own package.
				Uri uri = Uri.parse("market://details?id=com.zalreza.gogodroid");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try 
				{
				    startActivity(goToMarket);
				} 
				catch (ActivityNotFoundException e) 
				{
					Toast.makeText(ctx,
							getString(R.string.couldnt_find_google_play),  
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Units are stored as strings. A missing value or "false" leaves the switch off, and any
		// other value, including "true", turns it on.
		if( (mApp.getStringPreference("distance_in_km") == null) ||
				(mApp.getStringPreference("distance_in_km").equals("false")) 
				)
		{
			_km_button.setChecked(false);
		}
		else
		{
			_km_button.setChecked(true);
		}
		
		// The listener is attached after the initial setChecked, so restoring the stored state
		// does not write the preference back.
		_km_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if( isChecked == true )
				{
					mApp.setStringPreference("distance_in_km", "true");
				}
				else
				{
					mApp.setStringPreference("distance_in_km", "false");
				}
			}
		});
		
		if(
				(mApp.getStringPreference("temperature_in_celsius") == null ) || 
				(mApp.getStringPreference("temperature_in_celsius").equals("false"))
		  )
		{
			_temperature_switch.setChecked(false);
		}
		else
		{
			_temperature_switch.setChecked(true);
		}
		
		// Like the distance switch, the listener is set after the initial state. Each toggle saves
		// the choice and broadcasts so the home page reloads the temperature in the new unit.
		_temperature_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if( isChecked == true )
				{
					mApp.setStringPreference("temperature_in_celsius", "true");
				}
				else
				{
					mApp.setStringPreference("temperature_in_celsius", "false");
				}				
				
				// We need to reload the home page and temperature.
				Intent intentWeatherSettings = new Intent("com.zalreza.gogodroid.account.weather");
				AccountSettingsFragment.this.getActivity().sendBroadcast(intentWeatherSettings);
			}
		});		
		
		_invite_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{			
		        // Opens the invite screen in the "other" mode and passes a source label used by
		        // that screen.
		        Intent inviteView = InviteFriendsActivity.newIntent(getActivity(), InviteFriendsMasMachoFragment.INVITE_MODE_OTHER, "settings invite");
		        startActivity(inviteView);
			}
		});
		
		_find_friends_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{				
				Intent intentFindFriends = new Intent(AccountSettingsFragment.this.getActivity(), FindFriendsListActivity.class);
				startActivity(intentFindFriends);
			}
		});		
		
	}
	
	/**
	 * Logged-in users get the general, invite, sharing and sign-out sections, and logged-out users
	 * lose them. The upsell button is only ever hidden here, in the logged-out branch.
	 */
	public void setLoggedInVisibilities()
	{
		if(GogoUtils.isLoggedIn() )
		{
			_heading_general.setVisibility(View.VISIBLE);
			_general_layout.setVisibility(View.VISIBLE);
			_heading_invitefriends.setVisibility(View.VISIBLE);
			_invitefriends_layout.setVisibility(View.VISIBLE);
			_heading_sharing.setVisibility(View.VISIBLE);
			_sharing_layout.setVisibility(View.VISIBLE);						
			_sign_out_button.setVisibility(View.VISIBLE);
		}
		else
		{
			// logged-out users only see the sections that need no account
			_heading_general.setVisibility(View.GONE);
			_general_layout.setVisibility(View.GONE);
			_heading_invitefriends.setVisibility(View.GONE);
			_invitefriends_layout.setVisibility(View.GONE);
			_heading_sharing.setVisibility(View.GONE);
			_sharing_layout.setVisibility(View.GONE);		
			_global_upsell_button.setVisibility(View.GONE);
			_sign_out_button.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Shows the unlink text and the Facebook name when connected, and otherwise the connect text
	 * with the name hidden.
	 */
	public void displayFacebookStuff()
	{
		boolean bIsFacebookConnected = GogoUtils.isFacebookConnected(getActivity());		
		if( bIsFacebookConnected )
		{
			String sFacebookUserName = null;
			// The in-memory name wins. If it is null, for example after a restart, the name saved
			// under fbUserName is used, falling back to an empty string.
			if( mApp.mFBUserName == null )
			{
				sFacebookUserName = mApp.mPrefs.getString("fbUserName", "");
			}
			else
			{
				sFacebookUserName = mApp.mFBUserName;
			}
			_fb_user_name.setVisibility(View.VISIBLE);
			_facebook_button.setText(R.string.unlink);
			_fb_user_name.setText(sFacebookUserName);
		}
		else
		{
			_facebook_button.setText(R.string.connect);
			_fb_user_name.setVisibility(View.GONE);
		}
	}
}
