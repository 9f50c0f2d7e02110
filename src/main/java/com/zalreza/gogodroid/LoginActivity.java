/*
 * Email sign-in screen. The sign-in button passes the email and password fields to AccountHelper,
 * the forgot-password button opens its own screen, and the need-account button opens sign-up. When
 * the activity restarts and the API reports a valid token, it returns RESULT_OK and closes.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.androidquery.AQuery;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoActivity;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;

import roboguice.inject.InjectView;

public class LoginActivity extends GogoActivity {

	@InjectView(R.id.login_email_button)
	Button btnSignIn;

	@InjectView(R.id.login_email)
	EditText txtEmail;

	@InjectView(R.id.login_password)
	EditText txtPassword;

	@InjectView(R.id.login_email_forgot_button)
	Button btnForgotPassword;

	@InjectView(R.id.login_email_need_account)
	Button btnNeedAccount;

	protected ProgressDialog dialog = null;
	protected AQuery aq = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.login_email);

		this.aq = new AQuery(this);

		btnSignIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AccountHelper.loginWithEmail(LoginActivity.this, aq, txtEmail,
						txtPassword);
			}
		});

		// The resource goes through String.format with no arguments and is then parsed as HTML, so
		// markup in it is shown as styled text.
		btnForgotPassword.setText(Html.fromHtml(String
				.format(getString(R.string.forgot_password))));
		btnForgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent forgotPasswordView = new Intent(LoginActivity.this,
						ForgotPasswordActivity.class);
				startActivity(forgotPasswordView);
			}
		});

		btnNeedAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent signup = new Intent(LoginActivity.this,
						SignupActivity.class);
				// web_url is forwarded only when present, so sign-up receives the same extra this
				// screen was started with.
				if (getIntent().hasExtra("web_url")) {
					signup.putExtra("web_url", getIntent().getStringExtra(
							"web_url"));
				}
				startActivity(signup);
			}
		});
	}

	/** Back from a successful sign-up: the user is in, so this screen closes as a login does. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Any valid token at restart closes the screen, whatever made it valid; without one the
		// form stays open.
		if (ZalrezaAPI.getInstance().isTokenOk()) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
