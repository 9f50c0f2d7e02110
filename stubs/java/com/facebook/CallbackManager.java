/*
 * Stand-in for the Facebook SDK 4.x CallbackManager (Facebook sign-in, a service not served from
 * a registry). With the real SDK the sign-in screen's activity result goes through it to the
 * LoginManager callback. The stand-in's sign-in opens no screen (LoginManager answers its
 * callback directly), so no activity result is ever for it and onActivityResult answers false.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
