/*
 * Email sign-up screen. The injected form fields and the terms text come from the signup_email
 * layout, and the button hands all four fields to AccountHelper.signUpWithEmail() with this
 * activity's AQuery. The action bar's home item returns to Welcome2Activity.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoActivity;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;

import roboguice.inject.InjectView;

public class SignupActivity extends GogoActivity {

    @InjectView(R.id.signup_firstname)
    EditText txtFirstName;

    @InjectView(R.id.signup_lastname)
    EditText txtLastName;

    @InjectView(R.id.signup_email)
    EditText txtEmail;

    @InjectView(R.id.signup_password)
    EditText txtPassword;

    @InjectView(R.id.signup_email_button)
    Button btnSignUp;

    @InjectView(R.id.signup_email_terms)
    TextView txtTerms;

	protected ProgressDialog dialog = null;

	protected AQuery aq = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_email);
		
		aq = new AQuery(this);
		
		// Turns off AQuery debug logging.
		AQUtility.setDebug(false);

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		// Makes links in the terms text respond to taps.
		txtTerms.setMovementMethod(LinkMovementMethod.getInstance());

        btnSignUp.setOnClickListener(new View.OnClickListener() {
	        
			@Override
			public void onClick(View v) {			
	
				AccountHelper.signUpWithEmail(SignupActivity.this, aq, txtEmail, txtPassword, txtFirstName, txtLastName);
				
			}
		});

		
	}	
	
	/**
	 * Home goes back to Welcome2Activity, passing on any "web_url" extra this screen received;
	 * every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	
	            Intent intent = new Intent(this, Welcome2Activity.class);

	        	if (getIntent().hasExtra("web_url")) {
	        		intent.putExtra("web_url", getIntent().getStringExtra("web_url"));	        		
	        	}
	        	
	            // CLEAR_TOP brings back an existing Welcome2Activity by closing the activities
	            // above it, rather than stacking another copy.
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	
	            startActivity(intent);
	            handled = true;
	            break;
	    }
	   
	    if (!handled) {
	        handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}	
	
}
