/*
 * Lets the user invite friends from two tabs, Facebook and device contacts, reading its views only
 * after setContentView. On create it builds the tabs, attaches a ContactsAdapter, then sets the
 * Facebook tab's state. Offline, it shows only the no-network view. Online but not linked to
 * Facebook, it shows a connect button that authenticates and then loads the list. Already linked,
 * it loads the list at once. While the FacebookAdapter loads, an animated loader runs until
 * onDataReady stops and hides it. A Mixpanel screen view is sent on resume unless the activity was
 * recreated from saved state.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.facebook.Session;
import com.zalreza.utilities.GogoAdapterListener;
import com.zalreza.utilities.GogoFragmentFormerActivity;
import com.zalreza.utilities.MixPanelHelper;

import org.holoeverywhere.LayoutInflater;

import roboguice.inject.InjectView;

public class InviteFriendsActivity extends GogoFragmentFormerActivity
		implements GogoAdapterListener {

	@InjectView(android.R.id.tabhost)
	TabHost host;

	@InjectView(R.id.invite_friends_fb)
	ListView inviteFriendsFacebook;

	@InjectView(R.id.invite_friends_contacts)
	ListView inviteFriendsContacts;

	@InjectView(R.id.invite_friends_loader)
	ImageView ivLoader;

	@InjectView(R.id.invite_friends_fb_connect_wrapper)
	View noConnectionView;

	@InjectView(R.id.invite_friends_no_connection)
	View noNetworkView;

	@InjectView(R.id.invite_friends_fb_connect)
	Button facebookConnectButton;

	AQuery aq = null;
	/**
	 * True when the activity was rebuilt from saved state, as after rotation; it suppresses
	 * repeated screen-view events.
	 */
	private boolean bRotated = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_friends);

		bRotated = false;
		if (savedInstanceState != null)
			bRotated = true;

		aq = new AQuery(this);
		// setup() is needed before adding tabs when the TabHost is looked up by id rather than
		// hosted by a TabActivity.
		host.setup();

		// Each tab indicator needs its own inflated view, because a View can have only one parent.
		View fbTabView = LayoutInflater.from(
				host.getContext()).inflate(R.layout.invite_tab, null);
		View twTabView = LayoutInflater.from(
				host.getContext()).inflate(R.layout.invite_tab, null);
		View contactsTabView = LayoutInflater.from(
				host.getContext()).inflate(R.layout.invite_tab, null);

		setTabText(fbTabView, R.string.facebook);
		setTabText(twTabView, R.string.twitter);
		setTabText(contactsTabView, R.string.contacts);

		// The Facebook tab shows a wrapper view by id, while the contacts tab shows its ListView
		// directly.
		TabHost.TabSpec spec = host.newTabSpec("invite_fb").setIndicator(fbTabView)
				.setContent(R.id.invite_friends_fb_tab);
		host.addTab(spec);

		spec = host.newTabSpec("invite_contacts").setIndicator(contactsTabView)
				.setContent(R.id.invite_friends_contacts);
		host.addTab(spec);

		host.setCurrentTab(0);

		inviteFriendsContacts.setAdapter(new ContactsAdapter(this));

		// Three outcomes: offline hides both Facebook views and shows the no-network view; online
		// and unlinked shows the connect prompt; online and linked starts loading friends.
		if (NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
			noNetworkView.setVisibility(View.GONE);
			if (!GogoUtils.isFacebookConnected(this)) {
				inviteFriendsFacebook.setVisibility(View.GONE);
				noConnectionView.setVisibility(View.VISIBLE);

				facebookConnectButton
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Only a successful authorisation changes the screen; the error
								// and cancel callbacks are empty, so the connect prompt stays
								// visible.
								GogoUtils.authenticateWithFacebook(
										InviteFriendsActivity.this, aq,
										true,
										false,
										new GogoUtils.FacebookCallback() {

											@Override
											public void OnGeneralError() {
											}

											@Override
											public void OnFacebookError() {
											}

											@Override
											public void OnFacebookAuthOk() {
												inviteFriendsFacebook
														.setVisibility(View.VISIBLE);
												noConnectionView
														.setVisibility(View.GONE);

												AnimationDrawable loaderDrawable = ((AnimationDrawable) ivLoader
														.getDrawable());
												// setVisible(false, true) unschedules any running
												// animation, so the start() that follows is not
												// skipped as already running.
												loaderDrawable.setVisible(
														false, true);
												loaderDrawable.start();
												ivLoader.setVisibility(View.VISIBLE);

												inviteFriendsFacebook
														.setAdapter(new FacebookAdapter(
																InviteFriendsActivity.this));
											}

											@Override
											public void OnCancel() {
											}
										});

							}
						});
			} else {
				AnimationDrawable loaderDrawable = ((AnimationDrawable) ivLoader
						.getDrawable());
				// Same loader restart as in the authorisation callback, run immediately because
				// Facebook is already linked.
				loaderDrawable.setVisible(false, true);
				loaderDrawable.start();
				ivLoader.setVisibility(View.VISIBLE);

				inviteFriendsFacebook.setAdapter(new FacebookAdapter(this));
			}

		} else {
			inviteFriendsFacebook.setVisibility(View.GONE);
			noConnectionView.setVisibility(View.GONE);
			noNetworkView.setVisibility(View.VISIBLE);
		}
	}

	private void setTabText(View v, int textRes) {
		TextView tv = (TextView) v.findViewById(R.id.invite_tab_textview);
		tv.setText(textRes);
	}

	/**
	 * Facebook SDK login results come back through this method and must be handed to the active
	 * Session to complete; with no session only the superclass sees them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		sendMixpanelScreenView();
	}

	// Mixpanel tracking
	public void sendMixpanelScreenView() {
		// bRotated never resets, so a first instance sends one event per resume and a recreated
		// instance sends none at all.
		if (!bRotated)
			MixPanelHelper.sendScreenView("invite friends", null, false, null,
					null, null, 0, 0);
	}

	@Override
	public void onDataReady() {
		// Stops and hides the loader; the null checks let this run even when the loader view or
		// its drawable is missing.
		if (ivLoader != null) {
			AnimationDrawable loaderDrawable = ((AnimationDrawable) ivLoader
					.getDrawable());

			if (loaderDrawable != null)
				loaderDrawable.stop();
			ivLoader.setVisibility(View.GONE);
		}
	}

}
