/*
 * Stand-in for the Facebook SDK 4.x FacebookCallback (Facebook sign-in, a service not served
 * from a registry): the outcome of a LoginManager sign-in.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
