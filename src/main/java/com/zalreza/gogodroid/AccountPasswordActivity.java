/*
 * Lets the user change their password: each of the three fields is checked when it loses focus,
 * and Done sends the current and new passwords only when none of them shows an error. The focus
 * handlers record problems by calling setError on their field, and isSubmittable reads those
 * errors back after moving focus through the fields. The server call runs asynchronously; its
 * callback closes the progress dialog and then either ends the activity on success or marks the
 * current password as wrong and shows a toast. Discard ends the activity without a request.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.GogoUIUtils;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class AccountPasswordActivity extends GogoFragmentActivity {

	@InjectView(R.id.account_password_current)
	EditText currentPasswordView;
	
	@InjectView(R.id.account_password_new)
	EditText newPasswordView;
	
	@InjectView(R.id.account_password_retype)
	EditText newRetypePasswordView;
	
	/**
	 * Lowest accepted length of the new password after trimming; the same value is filled into the
	 * min_length message.
	 */
	public static final int MIN_PASSWORD_LENGTH = 6;
	
	AQuery aq = null;
	
	ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account_password);
		
		// Get a reference to the AQuery
		aq = new AQuery(this);
		
		currentPasswordView.setOnFocusChangeListener(new CurrentPasswordFocusHandler());
		newPasswordView.setOnFocusChangeListener(new NewPasswordFocusHandler());
		newRetypePasswordView.setOnFocusChangeListener(new RetypePasswordFocusHandler());
		
        
        GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {
			
			@Override
			public void onDone(View v) {
				
				final View finalView = v;
				
				// The toast is built before the check so one message serves both a local
				// validation failure and a failed server response.
				final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.password_update_problems), 
						Toast.LENGTH_SHORT);
				
				if(isSubmittable()){
				
					// Stored in the field so the asynchronous callback can close it.
					dialog = ProgressDialog.show(AccountPasswordActivity.this, 
							getString(R.string.please_wait), getString(R.string.processing));
					
					// Both passwords are sent as typed, untrimmed, even though the required and
					// length checks look at trimmed text.
					ZalrezaAPI.getInstance().updateUserPassword(aq, 
							currentPasswordView.getText().toString(), 
							newPasswordView.getText().toString(), new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {
							
							dialog.dismiss();
							dialog = null;
							
							// Every error status, whatever its cause, is reported as an incorrect
							// current password.
							if(status.getError() == null){
								
								finish();
								
							} else {
								
								currentPasswordView.setError(getString(R.string.incorrect_current_password));
								
								toast.show();
								
								// Enables the Done view again through the captured finalView so
								// the user can retry.
								finalView.setEnabled(true);
								
							}
							
							super.callback(url, object, status);
						}
					});
				
				} else {
					
					toast.show();
					
				}
				
				// This runs right after the request is started, not when it answers, so the Done
				// view is enabled again while the request is still pending.
				v.setEnabled(true);
				
			}
			
			@Override
			public void onDiscard(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Moving focus through the fields, and back to the first, makes each field lose focus once and
	 * run its check.
	 */
	private boolean isSubmittable(){
		currentPasswordView.requestFocus();
		newPasswordView.requestFocus();
		newRetypePasswordView.requestFocus();
		currentPasswordView.requestFocus();
		return currentPasswordView.getError()==null && newPasswordView.getError()==null
				&& newRetypePasswordView.getError()==null;
	}
	
	private class CurrentPasswordFocusHandler implements View.OnFocusChangeListener {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
                
                // Only a field that has just lost focus and holds nothing but whitespace is
                // flagged; gaining focus does nothing.
                EditText currentPassword = (EditText) v;
                
               String password = currentPassword.getText().toString().trim();
                
                if (!hasFocus && password.equals("")) {
                    currentPassword.setError(getString(R.string.current_password_required));
               }
        }
	}
    
    private class NewPasswordFocusHandler implements View.OnFocusChangeListener {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
                
            	EditText currentPassword = (EditText) v;
                
                // Length counts the trimmed text: "  abc12  " trims to "abc12", 5 characters,
                // which is below 6, so the error is set, while "abc123" passes.
                String password = currentPassword.getText().toString().trim();
                
                if (!hasFocus && password.length() < MIN_PASSWORD_LENGTH) {
                	// The min_length format is filled with the new_password label and the number
                	// 6.
                	currentPassword.setError(String.format(getString(R.string.min_length), 
                			getString(R.string.new_password), MIN_PASSWORD_LENGTH));
               }
        }
	}
    
    private class RetypePasswordFocusHandler implements View.OnFocusChangeListener {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
                
                // The typed value is compared with newPasswordView read directly, so this check
                // depends on that field's current text at the moment this one loses focus.
                EditText currentPassword = (EditText) v;
                
                String password = currentPassword.getText().toString();
                
                // Compared as typed, since the new password is sent as typed: "secret1 " does not
                // match "secret1".
                if (!hasFocus && !(newPasswordView.getText().toString().equals(password))) {
                    currentPassword.setError(getString(R.string.password_mismatch));
               }
        }
	}
}
