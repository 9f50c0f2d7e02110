/*
 * Hosts the welcome fragment as the first onboarding screen and, on a fresh start, prepares a
 * shared tribes grid adapter in the background. The fragment is added only when there is no saved
 * state, because after recreation the fragment manager restores it. The adapter lives on the
 * application object; if it is still null, a background task builds it there after a short wait.
 * Back either broadcasts a logout and closes this screen or falls back to normal back handling,
 * depending on how onboarding was entered.
 */
package com.zalreza.gogodroid.tribes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.utilities.app.GogoActivity;

public class FirstTimeUserWelcomeActivity extends GogoActivity {

    public static final String TAG = "FirstTimeUserWelcomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            FirstTimeUserWelcomeFragment firstTimeUserWelcomeFragment = new FirstTimeUserWelcomeFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, firstTimeUserWelcomeFragment,
                    FirstTimeUserWelcomeFragment.FRAGMENT_TAG);
            ft.commit();

            GogoDroidApplication app = GogoDroidApplication.getApp();
            if(app.mTribesAdapter == null) {
                new PreloadStuff().execute();
            }

        }
    }

    private class PreloadStuff extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // The one-second sleep delays the adapter build; an interrupt only prints the
                // stack trace, and the build still runs afterwards.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            GogoDroidApplication app = GogoDroidApplication.getApp();
            app.mTribesAdapter = new SelectTribesGridviewAdapter(app);
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        if (app.wasFtueFromWelcomeOrBranch()) {
            Intent intentLogout = new Intent("gogobotmenuactivity.logout");
            sendBroadcast(intentLogout);
            finish();
        } else
            super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
