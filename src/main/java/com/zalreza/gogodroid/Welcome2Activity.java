/*
 * Decides where a launch of the app goes and, when needed, shows a welcome screen with email,
 * Facebook and Google+ sign-up buttons and timed entry animations. onCreate either builds that
 * screen or hands off at once through zalreza(), which picks the next activity and finishes this
 * one. The Google+ sign-in runs through the fields plusClient, connectionResult and
 * connectionProgressDialog. A button click calls AccountHelper.connectWithGooglePlus,
 * onConnectionFailed starts a resolution, onActivityResult reconnects, onConnected requests the
 * "me" profile, and onPeopleLoaded passes that profile to AccountHelper. A network monitor swaps
 * the email and Facebook click handlers as connectivity changes.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.androidquery.AQuery;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.zalreza.gogodroid.activities.WebViewActivity;
import com.zalreza.gogodroid.tribes.JoinTribesActivity;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoFragmentFormerActivity;
import com.zalreza.utilities.MixPanelHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorInflater;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class Welcome2Activity extends GogoFragmentFormerActivity implements ViewSwitcher.ViewFactory,
		PlusClient.OnPeopleLoadedListener,GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener {

	final static private String TAG = "Welcome2Activity";

	@InjectView(R.id.welcome_logo_animation)
	ImageView ivLogoAnimation;
	@InjectView(R.id.welcome_logo)
	ImageView ivLogo;
	@InjectView(R.id.signup_email_button)
	ImageButton signupEmail;
	@InjectView(R.id.signup_facebook_button)
	ImageButton loginFacebook;
	@InjectView(R.id.signup_google_button)
	ImageButton loginGoogle;
	@InjectView(R.id.welcome_skip)
	TextViewPlus skipBtn;
	@InjectView(R.id.welcome_skip_wrapper)
	RelativeLayout skipWrapper;
	
	/**
	 * Created in initPlusClient. Whether it is showing decides if onConnectionFailed tries a
	 * resolution. It is dismissed on disconnect, on a refused resolution and in onDestroy.
	 */
	private ProgressDialog connectionProgressDialog = null;
	/**
	 * Built only when the welcome branch runs, so it stays null when onCreate hands off at once;
	 * onDestroy checks for that.
	 */
	private PlusClient plusClient = null;
	/**
	 * Holds the latest Google+ failure from onConnectionFailed. A button click hands it to
	 * AccountHelper.connectWithGooglePlus and stores what that call returns. It is cleared after a
	 * successful resolution.
	 */
	private ConnectionResult connectionResult = null;

	String code = null;

	SharedPreferences mPrefs = null;

	AQuery aq = null;

	/**
	 * Both listeners are kept as fields so that connectionEstablished can put them back after
	 * connectionLost has swapped them out.
	 */
	View.OnClickListener facebookOnClickListener = null;

	View.OnClickListener signupEmailClickListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final GogoDroidApplication app = (GogoDroidApplication) getApplicationContext();
		
		// A "web_url" extra forces the welcome screen even when the skip preference is set.
		final boolean webViewRedirect = getIntent().hasExtra("web_url");
		Session.openActiveSessionFromCache(this);

		// Example: with no valid token, skip_welcome_screen true and no web_url, the condition is
		// false. The else branch then calls zalreza(), which opens ZalrezaMenuActivity, because
		// the tribes screen also needs a valid token.
		if (!ZalrezaAPI.getInstance().isTokenOk()
				&& (!app.getBooleanPreference("skip_welcome_screen") || webViewRedirect)) {

			if (webViewRedirect) {
				Toast webViewRedirectToast = org.holoeverywhere.widget.Toast.makeText(this, getResources()
						.getString(R.string.account_required), Toast.LENGTH_LONG);
				webViewRedirectToast.show();
			} 

			mPrefs = getSharedPreferences("zalreza", MODE_PRIVATE);

			// ATTACH MAIN LAYOUT
			setContentView(R.layout.welcome_2);

			getSupportActionBar().hide();

			// ATTACH ANDROID QUERY
			aq = new AQuery(this);

			// Must run before any Google button click, because that listener passes plusClient and
			// connectionProgressDialog on as they are.
			initPlusClient(); // Initialize +API

			// SEND MIXPANEL MSG
			MixPanelHelper.sendMixpanelEvent("Mobile welcome", null);


			 // In this code signupEmail gets this listener only from connectionEstablished below,
			 // not by a direct call here.
			 signupEmailClickListener = new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					GogoDroidApplication app = GogoDroidApplication.getApp();
	
					// The application object records that a login is under way, plus its method
					// and origin, before control leaves this screen.
					app.mLoginInProgress = true;
					app.mLoginMethod = "email";
					app.mLoginFrom = "Welcome Screen";
	
					if (webViewRedirect) {
						AccountHelper.logInUpsell(Welcome2Activity.this, 1, getIntent()
								.getStringExtra("web_url"));
					} else {
						AccountHelper.logInUpsell(Welcome2Activity.this, 1);
					}
				}
			};

			facebookOnClickListener = new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					GogoDroidApplication app = GogoDroidApplication.getApp();
	
					app.mLoginInProgress = true;
					app.mLoginMethod = "facebook";
					app.mLoginFrom = "Welcome Screen";
	
					GogoUtils.authenticateWithFacebook(Welcome2Activity.this, aq, true, false,
							new GogoUtils.FacebookCallback() {
	
								@Override
								public void OnGeneralError() {
	
									// On an error the in-progress flag is cleared, and any active
									// Facebook session is closed with its cached token wiped, so a
									// retry does not reuse it.
									GogoDroidApplication.getApp().mLoginInProgress = false;
	
									Session session = Session.getActiveSession();
									if (session != null) {
										session.closeAndClearTokenInformation();
									}
								}
	
								@Override
								public void OnFacebookError() {
	
									GogoDroidApplication.getApp().mLoginInProgress = false;
	
									Session session = Session.getActiveSession();
									if (session != null) {
										session.closeAndClearTokenInformation();
									}
								}
	
								@Override
								public void OnFacebookAuthOk() {
	
									// A successful Facebook auth forwards through zalreza(), which
									// also finishes this activity.
									zalreza();
								}
	
								@Override
								public void OnCancel() {
	
									// A cancel only clears the flag and leaves any session
									// untouched.
									GogoDroidApplication.getApp().mLoginInProgress = false;
								}
							});
				}
			};

			loginFacebook.setOnClickListener(facebookOnClickListener);
		
			loginGoogle.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					GogoDroidApplication app = GogoDroidApplication.getApp();
					
					app.mLoginInProgress = true;
					app.mLoginMethod = "google plus";
					app.mLoginFrom = "Welcome Screen";
					
					// The call receives the last failure and returns the new one to keep.
					connectionResult = AccountHelper.connectWithGooglePlus(Welcome2Activity.this,plusClient,connectionResult,connectionProgressDialog);
				}
			});
			
			// Check network connectivity
			NetworkConnectivity.sharedNetworkConnectivity().addNetworkMonitorListener(
					new NetworkMonitorListener() {
	
						@Override
						public void connectionEstablished() {
							// The Google button is never swapped, so it keeps its listener whether
							// or not a connection is present.
							loginFacebook.setOnClickListener(facebookOnClickListener);
							signupEmail.setOnClickListener(signupEmailClickListener);
						}
	
						@Override
						public void connectionLost() {
	
							// One shared listener makes the email and Facebook buttons show the
							// network failure message until the connection comes back.
							View.OnClickListener noConnection = new View.OnClickListener() {
	
								@Override
								public void onClick(View v) {
	
									GogoUtils.showNetworkFailureMessage(Welcome2Activity.this, null);
								}
							};
	
							// Display an alert that there is no network connection
							signupEmail.setOnClickListener(noConnection);
							loginFacebook.setOnClickListener(noConnection);
						}
	
						@Override
						public void connectionCheckInProgress() {
	
						}
					});

			// ANIMATE BUTTONS 
			final RelativeLayout signup_layout = (RelativeLayout) this.findViewById(R.id.signup_bottom_layout);

			// The bottom sign-up layout fades in after a 200 ms delay.
			AnimatorSet gradientAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this,R.animator.fadein_animator);
			gradientAnimator.setStartDelay(200);
			gradientAnimator.setTarget(signup_layout);
			gradientAnimator.start();

			// The image view's drawable must be an AnimationDrawable, or this cast throws.
			AnimationDrawable logoAnimation = (AnimationDrawable) ivLogoAnimation.getDrawable();
			logoAnimation.start();

			// The logo fades from 0 to 1 alpha over 500 ms after a 1200 ms delay. Its start
			// callback launches the button animations, so they begin at about the 1200 ms mark.
			ObjectAnimator logoAnimator = ObjectAnimator.ofFloat(ivLogo, "alpha", 0.0f, 1.0f);
			logoAnimator.setDuration(500);
			logoAnimator.setStartDelay(1200);
			logoAnimator.start();
			logoAnimator.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animator) {

					animateButtons();

					AnimatorSet signinAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(
							Welcome2Activity.this, R.animator.fadein_animator);
					// The "sign up with" label fades in 500 ms after the logo fade begins.
					signinAnimator.setStartDelay(500);
					signinAnimator.setTarget(findViewById(R.id.welcome_sign_up_with));
					signinAnimator.start();
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
					
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					
				}

				@Override
				public void onAnimationCancel(Animator animator) {
					
				}
			
				
			});

			skipBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent i = new Intent(Welcome2Activity.this, ZalrezaMenuActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

					// Once this flag is stored, later launches without a token and without web_url
					// skip the welcome screen.
					app.setBooleanPreference("skip_welcome_screen", true);

					// SEND MIXPANEL MSG
					JSONObject properties = new JSONObject();
					
					app.mMixpanel.track("Skip login", properties);
				}

			});

		} else {

			zalreza();
			finish();
		}
	}

	/**
	 * Picks the next screen. A "web_url" extra leads to WebViewActivity with the same URL.
	 * Otherwise it opens JoinTribesActivity when the token is valid and the tribes screen was not
	 * skipped, and ZalrezaMenuActivity in every other case. It then finishes this activity with no
	 * transition animation.
	 */
	public void zalreza() {

		Intent i = null;

		if (getIntent().hasExtra("web_url")) {

			i = new Intent(this, WebViewActivity.class);
			i.putExtra("web_url", getIntent().getStringExtra("web_url"));

		} else {

			GogoDroidApplication app = (GogoDroidApplication) getApplicationContext();

			if (!app.getBooleanPreference("skip_jointribes_screen")
					&& ZalrezaAPI.getInstance().isTokenOk()) {
				// the tribes picker opens the home after it, as after a sign-in here
				app.mLoginFrom = "Welcome Screen";
				i = new Intent(this, JoinTribesActivity.class);
			} else {
				i = new Intent(this, ZalrezaMenuActivity.class);
			}
		}

		startActivity(i);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// An error from Facebook app activation is only logged, so the resume goes on.
			AppEventsLogger.activateApp(this, GogoUtils.getFacebookId(this));
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		// A valid token found on any resume forwards right away, so a sign-in completed in another
		// activity moves the user on when they return here.
		if (ZalrezaAPI.getInstance().isTokenOk()) {
			zalreza();
		}

		sendMixpanelScreenView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// plusClient and the dialog are null when onCreate took the hand-off branch.
		if (this.connectionProgressDialog != null) {
			this.connectionProgressDialog.dismiss();
		}
		
		if(plusClient != null && plusClient.isConnected()){
			plusClient.disconnect();
		}
	}

	@Override
	protected void onStart() {
		
		super.onStart();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK means the user resolved the Google+ error. The stale failure is dropped and
		// the client reconnects. Any other result hides the dialog. Every result is still passed
		// to the active Facebook session below.
		if (requestCode == GogoGlobals.GOOGLE_PLUS_REQUEST) {
			if (resultCode == RESULT_OK) {
				connectionResult = null;
				plusClient.connect();
			} else {
				connectionProgressDialog.dismiss();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

		Session session = Session.getActiveSession();
		if (session != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	public void sendMixpanelScreenView() {

		MixPanelHelper.sendScreenView("welcome", null, false, null, null, null, 0, 0);
	}

	@Override
	public View makeView() {

		// Supplies the views for ViewSwitcher.ViewFactory: a black, full-size ImageView that
		// centre-crops its image.
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0xff000000);
		i.setScaleType(ImageView.ScaleType.CENTER_CROP);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		return i;
	}

	private void animateButtons() {

		final FrameLayout fb_wrapper = (FrameLayout) this.findViewById(R.id.welcome_fb_wrapper);
		final FrameLayout google_wrapper = (FrameLayout) this.findViewById(R.id.welcome_google_wrapper);
		final FrameLayout email_wrapper = (FrameLayout) this.findViewById(R.id.welcome_email_wrapper);

		// Three copies of one circle animator run on the Facebook, Google and email wrappers,
		// staggered at 0, 200 and 400 ms.
		AnimatorSet set1 = (AnimatorSet) AnimatorInflater.loadAnimator(this,
				R.animator.welcome_circle_animator);
		AnimatorSet set2 = (AnimatorSet) AnimatorInflater.loadAnimator(this,
				R.animator.welcome_circle_animator);
		AnimatorSet set3 = (AnimatorSet) AnimatorInflater.loadAnimator(this,
				R.animator.welcome_circle_animator);

		set1.setTarget(fb_wrapper);
		set1.start();

		set2.setStartDelay(200);
		set2.setTarget(google_wrapper);
		set2.start();

		set3.setStartDelay(400);
		set3.setTarget(email_wrapper);
		set3.start();

		set3.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

				// The skip option fades in only after the last of the three, the email wrapper,
				// has finished.
				AnimatorSet alpha = (AnimatorSet) AnimatorInflater.loadAnimator(
						Welcome2Activity.this, R.animator.fadein_animator);
				alpha.setTarget(skipWrapper);
				alpha.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
	}

	public void initPlusClient(){	
	    // This activity serves as both connection callback and failure listener for the client.
	    plusClient = new PlusClient.Builder(this, this, this).setScopes("https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me")
	    		.setActions("http://schemas.google.com/AddActivity", "http://schemas.google.com/BuyActivity").build();
	    
        connectionProgressDialog = new ProgressDialog(this);
        connectionProgressDialog.setMessage("Signing in...");
		connectionProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
		// A resolution is tried only while the sign-in dialog is up. A failure at any other time
		// is just stored in connectionResult for the next click.
		if (connectionProgressDialog.isShowing()) {
		      // The sign-in dialog is showing, so try to resolve the
		      // connection error.
		      if (result.hasResolution()) {
		          try {
		              result.startResolutionForResult(this, GogoGlobals.GOOGLE_PLUS_REQUEST);
		          } catch (IntentSender.SendIntentException e) {
		              // If the resolution intent cannot be sent, the client simply tries to
		              // connect again.
		              plusClient.connect();
		          }
		      }
		  }

		System.out.println("FAIL: "+result);
		
		connectionResult = result;
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		System.out.println("CNC");
		// The profile arrives in onPeopleLoaded. The default account is then cleared, so a later
		// sign-in asks for an account again.
		plusClient.loadPeople(Welcome2Activity.this, "me");
        plusClient.clearDefaultAccount();
	}

	@Override
	public void onDisconnected() {
		System.out.println("DSC");
		connectionProgressDialog.dismiss();
	}
	
	@Override
	public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer,
			String nextPageToken) {

		// Only a SUCCESS status goes on. The first person in the buffer is taken as the user, and
		// the buffer is closed before the hand-off.
		if (status.getErrorCode() == ConnectionResult.SUCCESS) {
			Person p = personBuffer.get(0);
			personBuffer.close();
			AccountHelper.loginUserOnGooglePlusResponse(this, aq, p, plusClient, null);
		}
	}

}
