/*
 * Authenticates with Facebook as soon as it is created, reports the outcome to its caller as a
 * result code, and then finishes. A general error closes the session, clears its token and returns
 * 557; a Facebook error does the same and returns 556. Success returns 555 and records the
 * connection through FbUpsellHelper. onActivityResult hands activity results to the active session
 * so that its login flow can finish.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.facebook.Session;
import com.zalreza.utilities.FbUpsellHelper;
import com.zalreza.utilities.GogoFragmentFormerActivity;

public class FacebookSurrogateActivity extends GogoFragmentFormerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GogoUtils.authenticateWithFacebook(this, new AQuery(this), true, false, new GogoUtils.FacebookCallback() {
            @Override
            public void OnGeneralError() {
                // Closing and clearing the token drops the failed login, so a later attempt starts
                // from a fresh session.
                Session session = Session.getActiveSession();
                if (session != null) {
                    session.closeAndClearTokenInformation();
                }

                FacebookSurrogateActivity.this.setResult(557);
                FacebookSurrogateActivity.this.finish();

            }

            @Override
            public void OnFacebookError() {
                Session session = Session.getActiveSession();
                if (session != null) {
                    session.closeAndClearTokenInformation();
                }
                FacebookSurrogateActivity.this.setResult(556);
                FacebookSurrogateActivity.this.finish();
            }

            @Override
            public void OnFacebookAuthOk() {
                FacebookSurrogateActivity.this.setResult(555);
                FbUpsellHelper.trackFacebookConnect(FacebookSurrogateActivity.this);
                FacebookSurrogateActivity.this.finish();
            }

            @Override
            public void OnCancel() {
                // No result is set, so the caller receives the default RESULT_CANCELED.
                FacebookSurrogateActivity.this.finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session must see the login activity's result, or the authentication callbacks above
        // would not fire.
        Session activeSession = Session.getActiveSession();
        if (activeSession != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        // A RESULT_CANCELED for request code 32665 ends this activity, because it has nothing to
        // show on its own.
        if (requestCode == 32665) {
            if (resultCode == RESULT_CANCELED)
            {   // user cancelled

                this.finish();
            }
        }
    }
}
