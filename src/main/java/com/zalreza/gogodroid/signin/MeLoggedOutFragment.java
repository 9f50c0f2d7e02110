/*
 * Shows the signed-out "Me" screen with four sign-in entry points: email sign-in, an
 * already-have-an-account text link, Facebook and Google. Each one calls AccountHelper.logInUpsell
 * with the host activity and its own number from 1 to 4.
 */
package com.zalreza.gogodroid.signin;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.AccountHelper;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;

public class MeLoggedOutFragment extends Fragment {

    View inflatedView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.logged_out_me, null);

        inflatedView.findViewById(R.id.me_signin_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number passed is the only thing that differs between the four handlers.
                AccountHelper.logInUpsell(getSupportActivity(), 1);
            }
        });

        TextView loginText = (TextView) inflatedView.findViewById(R.id.dialog_sign_up_email_text);
        // Html.fromHtml lets markup in the string resource show as styled text.
        loginText.setText(Html.fromHtml(getString(R.string.already_have_an_account_me_logged_out)));
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountHelper.logInUpsell(getSupportActivity(), 2);
            }
        });

        inflatedView.findViewById(R.id.signup_facebook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountHelper.logInUpsell(getSupportActivity(), 3);
            }
        });

        inflatedView.findViewById(R.id.signup_google_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountHelper.logInUpsell(getSupportActivity(), 4);
            }
        });

        return inflatedView;
    }
}
