/*
 * Stand-in for the Facebook SDK's FacebookOperationCanceledException (Facebook sign-in, a
 * service not served from a registry): the user backed out of a sign-in or a dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException() {
		super();
	}

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
