/*
 * Stand-in for the Facebook SDK 3.x AccessTokenSource (Facebook sign-in, a service not served
 * from a registry): where an access token came from.
 */
package com.facebook;

public enum AccessTokenSource {
	NONE,
	FACEBOOK_APPLICATION_WEB,
	WEB_VIEW,
	CLIENT_TOKEN
}
