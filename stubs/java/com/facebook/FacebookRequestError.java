/*
 * Stand-in for the Facebook SDK 3.x FacebookRequestError (Facebook sign-in, a service not served
 * from a registry): why a Graph request failed.
 */
package com.facebook;

public final class FacebookRequestError {

	private final String mErrorMessage;

	FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: errorMessage: " + mErrorMessage + "}";
	}
}
