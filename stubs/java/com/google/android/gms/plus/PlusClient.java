/*
 * Stand-in for Google Play services' PlusClient (Google+ sign-in, a service not served from a
 * registry). The signed-in user is the device's Google account, taken from Android's
 * AccountManager (accounts of type "com.google", which tests add through Robolectric): connect()
 * reports onConnected when there is one and SIGN_IN_REQUIRED, resolved by the system's
 * add-account screen, when there is none. The profile is made from the account: its name is the
 * e-mail, the part before "@" the display name, and the id a number derived from the name, the
 * same on every run. Callbacks arrive on the main looper.
 */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlusClient implements GooglePlayServicesClient {

	public static final String ACCOUNT_TYPE = "com.google";

	public interface OnPeopleLoadedListener {
		void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
	}

	public static class Builder {
		private final Context mContext;
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			mContext = context;
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		/** The stand-in grants every scope. */
		public Builder setScopes(String... scopes) {
			return this;
		}

		/** The stand-in writes no app activities, so the action types are not kept. */
		public Builder setActions(String... actions) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(mContext, mCallbacks, mFailedListener);
		}
	}

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Account mAccount;
	private boolean mConnecting;

	PlusClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	@Override
	public void connect() {
		if (mAccount != null || mConnecting) {
			return;
		}
		mConnecting = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mConnecting) {
					return;
				}
				mConnecting = false;
				Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
				if (accounts.length > 0) {
					mAccount = accounts[0];
					mCallbacks.onConnected(null);
				} else {
					Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT);
					addAccount.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
					PendingIntent resolution = PendingIntent.getActivity(mContext, 0, addAccount, PendingIntent.FLAG_IMMUTABLE);
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
				}
			}
		});
	}

	@Override
	public void disconnect() {
		mConnecting = false;
		mAccount = null;
	}

	@Override
	public boolean isConnected() {
		return mAccount != null;
	}

	public String getAccountName() {
		checkConnected();
		return mAccount.name;
	}

	/**
	 * Nothing to forget: every connect() takes the first Google account of the device afresh. The
	 * client stays connected, as with the real one.
	 */
	public void clearDefaultAccount() {
		checkConnected();
	}

	/** "me" is the signed-in user; the stand-in knows nobody else. */
	public void loadPeople(final OnPeopleLoadedListener listener, String... personIds) {
		checkConnected();
		final List<Person> people = new ArrayList<Person>();
		for (String personId : personIds) {
			if ("me".equals(personId)) {
				people.add(new AccountPerson(mAccount.name));
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SUCCESS, null), new PersonBuffer(people), null);
			}
		});
	}

	private void checkConnected() {
		if (mAccount == null) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}

	private static final class AccountPerson implements Person {
		private final String mAccountName;

		AccountPerson(String accountName) {
			mAccountName = accountName;
		}

		@Override
		public String getId() {
			UUID uuid = UUID.nameUUIDFromBytes(mAccountName.getBytes());
			return Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE);
		}

		@Override
		public String getDisplayName() {
			int at = mAccountName.indexOf('@');
			return at > 0 ? mAccountName.substring(0, at) : mAccountName;
		}
	}
}
