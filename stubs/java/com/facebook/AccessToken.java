/*
 * Stand-in for the Facebook SDK's AccessToken (Facebook sign-in, a service not served from a
 * registry), serving both the 3.x calls (createFromExistingAccessToken) and the 4.x ones
 * (getCurrentAccessToken: the token of the open active Session, the one session both APIs
 * share). Tokens are made on the device; see FacebookAccount.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AccessToken {

	private final String mToken;
	private final Set<String> mPermissions;
	private final String mUserId;

	AccessToken(String token, Collection<String> permissions, String userId) {
		mToken = token;
		mPermissions = permissions == null ? null : Collections.unmodifiableSet(new LinkedHashSet<String>(permissions));
		mUserId = userId;
	}

	/** Null permissions mean "not known": the session opening with it keeps what it knew of them. */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime,
			AccessTokenSource accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, permissions, null);
	}

	public static AccessToken getCurrentAccessToken() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened() ? session.getTokenInfo() : null;
	}

	public String getToken() {
		return mToken;
	}

	public Set<String> getPermissions() {
		return mPermissions == null ? Collections.<String>emptySet() : mPermissions;
	}

	public String getUserId() {
		return mUserId;
	}

	boolean hasKnownPermissions() {
		return mPermissions != null;
	}

	@Override
	public String toString() {
		return "{AccessToken token:" + mToken + " permissions:" + mPermissions + "}";
	}
}
