/*
 * Stand-in for the Facebook SDK's FacebookException (Facebook sign-in, a service not served from
 * a registry).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException() {
		super();
	}

	public FacebookException(String message) {
		super(message);
	}
}
