/*
 * Builds the account settings screen, where most buttons open another screen, a web page, a mail
 * chooser or a store page, and the Facebook button either links or unlinks the account. The
 * Facebook row is redrawn by displayFacebookStuff on each resume and after failed or cancelled
 * logins. onActivityResult hands results to the active Facebook Session so a login started here
 * can complete. Sign-out sends a "kill" broadcast that every open instance of this screen receives
 * through its KillReceiver, registered in onCreate and unregistered in onDestroy. The km switch
 * reads and writes the "distance_in_km" string preference.
 */
package com.zalreza.gogodroid;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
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
import com.zalreza.utilities.GogoFragmentFormerActivity;

import org.holoeverywhere.widget.Switch;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class AccountSettingsActivity extends GogoFragmentFormerActivity {

	AQuery aq = null;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy; the field keeps the
	 * instance so the same object can be unregistered.
	 */
	private KillReceiver mKillReceiver = null;

	@InjectView(R.id.account_connect_facebook)
	Button facebookButton;

	@InjectView(R.id.account_user_facebook_name)
	TextView facebookUserName;

	@InjectView(R.id.account_about_button)
	Button aboutButton;

	@InjectView(R.id.account_feedback_button)
	Button feedbackButton;

	@InjectView(R.id.account_rate_me_button)
	Button rateButton;

	@InjectView(R.id.account_signout_button)
	Button signOutButton;

	@InjectView(R.id.account_account_button)
	Button accountsButton;

	@InjectView(R.id.account_global_upsell_button)
	Button globalUpSellButton;

	@InjectView(R.id.account_notifications_button)
	Button notificationsButton;

	@InjectView(R.id.account_tribes_button)
	Button tribesButton;

	@InjectView(R.id.account_change_password_button)
	Button changePasswordButton;

	@InjectView(R.id.account_km_switch)
	Switch kmSwitch;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account);

		final GogoDroidApplication app = (GogoDroidApplication) getApplicationContext();

		aq = new AQuery(this);
		// With this we make sure we can communicate between incarnations of
		// this screen
		mKillReceiver = new KillReceiver();
		registerReceiver(
				mKillReceiver,
				IntentFilter
						.create("kill", "content://diedie"));

		// The rate_me string holds a format placeholder that takes the installed version.
		rateButton.setText(String.format(getString(R.string.rate_me),
				GogoUtils.getSoftwareVersion(this)));
		rateButton.setBackgroundResource(R.drawable.gogodroid_background_selector);

		accountsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent accountUpdate = new Intent(AccountSettingsActivity.this,
						AccountUpdateActivity.class);
				startActivity(accountUpdate);
			}
		});
		notificationsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent accountNotifications = new Intent(
						AccountSettingsActivity.this,
						AccountNotificationsActivity.class);
				startActivity(accountNotifications);
			}
		});
		tribesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent tribesIntent = new Intent(AccountSettingsActivity.this,
						SelectTribesActivity.class);
				startActivity(tribesIntent);
			}
		});

		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent accountPassword = new Intent(
						AccountSettingsActivity.this,
						AccountPasswordActivity.class);
				startActivity(accountPassword);
			}
		});

		// Order matters: clear the cached name, log out and drop tokens, reset skip_welcome_screen
		// so the welcome flow shows again, finish this screen, tell other open instances to
		// finish, open the welcome screen, then close the Facebook session.
		signOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clear out the facebook userinfo
				app.mFBUserName = null;
				ZalrezaAPI.getInstance().logout(AccountSettingsActivity.this);
				ZalrezaAPI.getInstance().removeTokens(AccountSettingsActivity.this);
				app.setBooleanPreference("skip_welcome_screen", false);

				finish();

				// Every instance still registered with the "kill" filter finishes when this
				// arrives, so no older settings screen stays on the back stack.
				Intent killer = new Intent("kill");
				killer.setType("content://diedie");
				sendBroadcast(killer);

				Intent intent2 = new Intent(getApplicationContext(),
						Welcome2Activity.class);
				// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
				// Welcome2Activity in the task instead of stacking a new one on top.
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent2);
				Session session = Session.getActiveSession();
				if (session != null) {
					session.closeAndClearTokenInformation();
				}
			}
		});

		facebookButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// Disabled while a login is in progress; each login callback and the unlink branch
				// re-enable it, so repeated taps cannot start a second authentication.
				facebookButton.setEnabled(false);
				if (!GogoUtils.isFacebookConnected(AccountSettingsActivity.this)) {
					// login
					GogoUtils.authenticateWithFacebook(
							AccountSettingsActivity.this, aq, true, false,
							new GogoUtils.FacebookCallback() {
								@Override
								public void OnFacebookAuthOk() {
									// Relies on the authentication step having stored the user's
									// name in app.mFBUserName before this callback runs.
									String userName = app.mFBUserName;
									facebookUserName.setText(userName);
									facebookUserName.setVisibility(View.VISIBLE);
									facebookButton.setText(R.string.unlink);
									facebookButton.setEnabled(true);
									FbUpsellHelper.trackFacebookConnect(AccountSettingsActivity.this);
								}

								@Override
								public void OnCancel() {
									// Cancel, Facebook error and general error are handled alike:
									// clear the session's token information so the next attempt
									// starts fresh, redraw the row from current state, and
									// re-enable the button.
									Session session = Session
											.getActiveSession();
									if (session != null) {
										session.closeAndClearTokenInformation();
									}
									displayFacebookStuff();
									facebookButton.setEnabled(true);
								}

								@Override
								public void OnFacebookError() {
									Session session = Session
											.getActiveSession();
									if (session != null) {
										session.closeAndClearTokenInformation();
									}
									displayFacebookStuff();
									facebookButton.setEnabled(true);
								}

								public void OnGeneralError() {
									Session session = Session
											.getActiveSession();
									if (session != null) {
										session.closeAndClearTokenInformation();
									}
									displayFacebookStuff();
									facebookButton.setEnabled(true);
								}
							});
				} else {
					// logout
					Session session = Session.getActiveSession();

					if (session != null) {
						// close() ends the session without clearing cached token information,
						// unlike closeAndClearTokenInformation used on sign-out and failed logins.
						session.close();
					}
					// The callback overrides nothing, so the server's reply is not looked at and
					// the UI below updates without waiting for it.
					ZalrezaAPI.getInstance().unlinkProvider(aq, "facebook",
							new AjaxCallback<JSONObject>() {
							});
					GogoUtils.updateFBUserInfo(app, false, "");
					app.mFBPermissions = null;

					facebookButton.setEnabled(true);
					facebookButton.setText(R.string.connect);
					facebookUserName.setVisibility(View.GONE);
				}

			}
		});

		aboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent aboutIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.site.example/mapp/about"));
				startActivity(aboutIntent);
			}

		});

		feedbackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent feedbackIntent = new Intent(Intent.ACTION_SEND);

				// text/plain plus EXTRA_EMAIL lets mail apps prefill the recipient; the subject
				// carries the app version and the body the device brand, model and OS release.
				feedbackIntent.setType("text/plain");
				feedbackIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "mobilefeedback@mail.example" });
				feedbackIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getString(R.string.zalreza_app_version,
								GogoUtils.getSoftwareVersion(AccountSettingsActivity.this)));
				feedbackIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.feedback_email_body, Build.BRAND,
								Build.MODEL, Build.VERSION.RELEASE));

				// The chooser lets the user pick which app sends the mail; its title is empty.
				startActivity(Intent.createChooser(feedbackIntent, ""));
			}

		});

		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Context ctx = getApplicationContext();
				Uri uri = Uri.parse("market://details?id="
						+ ctx.getPackageName());

				// Open the store page of this app
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// ActivityNotFoundException is thrown when no installed app handles the market
				// scheme; a toast is shown instead of crashing.
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ctx,
							getString(R.string.couldnt_find_google_play),
							Toast.LENGTH_LONG).show();
				}
			}

		});

		
		globalUpSellButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				GogoUtils.sendUpsellMixPanelInfo("settings", "global city guide app", "tapped");
				
				// Stored before leaving for the store, so the upsell screen is skipped from then
				// on.
				GogoDroidApplication.getApp().setBooleanPreference("skip_upsell_screen", true);
				Context ctx = getApplicationContext();
				// Unlike the rate button, this link names a fixed package rather than this app's
				// own.
				Uri uri = Uri
						.parse("market://details?id=com.zalreza.gogodroid");

				// Open the store page of the global app
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ctx,
							getString(R.string.couldnt_find_google_play),
							Toast.LENGTH_LONG).show();
				}
			}

		});

		// Checked when the preference exists and is anything other than "false": "true" gives
		// checked, "false" or never set (null) gives unchecked.
		if (app.getStringPreference("distance_in_km") != null
				&& !app.getStringPreference("distance_in_km").equals(
						"false")) {
			kmSwitch.setChecked(true);
		} else {
			kmSwitch.setChecked(false);
		}
		// Attached after the initial setChecked, so setting the starting state does not write the
		// preference back.
		kmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					app.setStringPreference("distance_in_km", "true");
				} else {
					app.setStringPreference("distance_in_km", "false");
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume so returning from another screen shows the current link state and
		// name.
		displayFacebookStuff();
	}

	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would leak once the
		// activity is gone.
		unregisterReceiver(mKillReceiver);
		mKillReceiver = null;
	}

	private final class KillReceiver extends BroadcastReceiver {
		public KillReceiver() {
		}

		/**
		 * Any broadcast matching the filter finishes this instance; the intent's contents are not
		 * read.
		 */
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	/**
	 * Shows the linked layout (name visible, button reads unlink) or the unlinked one (name
	 * hidden, button reads connect); when no name is cached in memory it falls back to the
	 * "fbUserName" preference, which yields an empty label if that was never saved.
	 */
	public void displayFacebookStuff() {
		final GogoDroidApplication app = (GogoDroidApplication) getApplicationContext();
		if (GogoUtils.isFacebookConnected(this)) {

			String userName;

			// fall back to the stored name when none is loaded yet
			if (app.mFBUserName == null) {
				userName = app.mPrefs.getString("fbUserName", "");
			} else {
				userName = app.mFBUserName;
			}

			facebookUserName.setVisibility(View.VISIBLE);
			facebookButton.setText(R.string.unlink);
			facebookUserName.setText(userName);
		} else {
			facebookButton.setText(R.string.connect);
			facebookUserName.setVisibility(View.GONE);
		}
	}

	/**
	 * Has the public void method(View) shape that an android:onClick attribute in a layout
	 * requires.
	 */
	public void InviteButtonClick(View v) {
		Intent inviteView = InviteFriendsActivity.newIntent(this, InviteFriendsMasMachoFragment.INVITE_MODE_OTHER, "settings invite");
		startActivity(inviteView);
	}

	public void FindFriendsButtonClick(View v) {
		Intent intentFindFriends = new Intent(this, FindFriendsListActivity.class);
		startActivity(intentFindFriends);
	}

	/**
	 * The Facebook Session needs the result of the login activity it launched in order to finish
	 * authenticating.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Session session = Session.getActiveSession();
		if (session != null) {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}
	}
}
