/*
 * Lets a user ask for a password reset by email. The button handler rejects an empty field,
 * otherwise sends the address through the shared API client and reports the outcome in a
 * one-button dialog. Only the success dialog closes the screen, and it does so when the dialog is
 * dismissed.
 */
package com.zalreza.gogodroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.zalreza.utilities.GogoActivity;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ForgotPasswordActivity extends GogoActivity {
    @InjectView(R.id.account_password_forgot_email)
    EditText emailTextView;

    @InjectView(R.id.account_password_reset)
    Button passwordResetButton;

    AQuery aq = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forgot_password);

        aq = new AQuery(ForgotPasswordActivity.this);

        passwordResetButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Only an exactly empty field is rejected here; any other text, including spaces,
                // is sent as typed.
                if (emailTextView.getText().toString().equals("")) {
                    showPasswordResetDialog(getString(R.string.error),
                            getString(R.string.email_not_valid), false);
                } else {
                    AQUtility.setDebug(false);
                    ZalrezaAPI.getInstance().forgotPasswordForEmail(aq,
                            emailTextView.getText().toString(),
                            new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject object,
                                                     AjaxStatus status) {
                                    // Any request error is reported as an unknown email, whatever
                                    // its cause.
                                    if (status.getError() == null) {
                                        showPasswordResetDialog(
                                                getString(R.string.reset_password),
                                                getString(R.string.please_check_inbox), true);
                                    } else {
                                        showPasswordResetDialog(getString(R.string.error),
                                                getString(R.string.email_not_found), false);
                                    }
                                }
                            });

                }
            }
        });
    }

    /**
     * Builds a dialog with one OK button that only dismisses it. When finishActivity is true,
     * dismissing the dialog in any way, including by the OK button, also finishes the activity.
     */
    private void showPasswordResetDialog(String title, String message, boolean finishActivity) {
        // Create an AlertDialog and display it
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);

        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();

        if (finishActivity) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }

        dialog.show();
    }

}
