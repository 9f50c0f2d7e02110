/*
 * Hosts the tribe-selection grid during onboarding and gates the Done button on how many tribes
 * the user has joined. The grid fragment supplies the count through getMyTribesCount. A receiver
 * registered in onCreate and removed in onDestroy calls toggleDoneButton each time a tribe update
 * broadcast arrives. Done and the Skip menu item both mark the step finished and move on, while
 * Back and the home button return to the welcome screen.
 */
package com.zalreza.gogodroid.tribes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.ui.CustomFontButton;
import com.zalreza.utilities.ui.TextViewPlus;

public class JoinTribesActivity
        extends
        GogoActivity {
   /**
    * While fewer than this many tribes are joined, Done stays disabled and shows how many are
    * still needed.
    */
   private final static int MIN_TRIBES = 4;
    private SelectTribesGridviewFragment mSelectTribesFragment;

    private CustomFontButton mDoneButton;
    private TextViewPlus mSelectTribesText;
   private TribesUpdateReceiver mTribesUpdateReceiver =null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.join_tribes);


        mSelectTribesText = (TextViewPlus) findViewById(R.id.join_tribes_text);
        mDoneButton = (CustomFontButton) findViewById(R.id.join_tribes_done_button);
        FragmentManager fm = getSupportFragmentManager();

        // Rotation handling
        if (savedInstanceState == null) {
            // On a fresh start the grid fragment is created under a tag so it can be found again
            // after recreation; the button keeps its layout state until the first update
            // broadcast.
            mSelectTribesFragment = new SelectTribesGridviewFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.join_tibes_container,
                    mSelectTribesFragment,
                    "SelectTribesGridviewFragment");
            ft.commit();
        } else {
            // After recreation the fragment manager has already restored the fragment, so it is
            // fetched by tag and the Done button state is rebuilt from its count.
            mSelectTribesFragment = (SelectTribesGridviewFragment) fm
                    .findFragmentByTag("SelectTribesGridviewFragment");
            toggleDoneButton();
        }
         // Notify us on tribe join/leave
        IntentFilter intentFilter = new IntentFilter("com.zalreza.gogodroid.tribes.update");
        // Registration here must stay paired with the unregister call in onDestroy; unregistering
        // a receiver that was never registered throws.
        mTribesUpdateReceiver = new TribesUpdateReceiver();
        registerReceiver(mTribesUpdateReceiver, intentFilter);
        mDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MixPanelHelper.sendMobileOnboarding("tribes next");

                // The next screen is launched before the selections are saved; finish only
                // requests closing, so the fragment is still usable for saveResults.
                JoinTribesActivity.this.launchNextActivity();
                mSelectTribesFragment.saveResults();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a Skip item with id 7007 that is always shown in the action bar;
        // onOptionsItemSelected matches the same id.
        MenuItem menuSkip = menu.add(GogoGlobals.MENU_GROUP,
                7007,
                0,
                null);
        menuSkip.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuSkip.setTitle(R.string.skip);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

           case 7007: {
                MixPanelHelper.sendMobileOnboarding("tribes skip");
                // Skip takes the same path as Done but does not save the grid's selections.
                JoinTribesActivity.this.launchNextActivity();
            }
            break;
            case android.R.id.home:
                launchPreviousActivity();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back does not pop the stack normally; it starts a new welcome screen and closes this
        // one.
        launchPreviousActivity();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mTribesUpdateReceiver);
        mTribesUpdateReceiver = null;
        super.onDestroy();
    }

    private void launchPreviousActivity() {
        Intent i = new Intent(this, FirstTimeUserWelcomeActivity.class);
        startActivity(i);
        finish();

        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }


    /**
     * Marks the join-tribes step done; the menu opens only for onboarding from the welcome or
     * branch entry, and otherwise this screen simply closes.
     */
    private void launchNextActivity() {
        setFtueFinished();
        GogoDroidApplication app = GogoDroidApplication.getApp();
        if (app.wasFtueFromWelcomeOrBranch()) {
            Intent intentNext = new Intent(this, ZalrezaMenuActivity.class);
            startActivity(intentNext);
        }

        finish();
    }

    private void setFtueFinished() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setBooleanPreference("skip_jointribes_screen", true);
    }

    private final class TribesUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
           toggleDoneButton();
        }
    }

    /**
     * With zero tribes the prompt text shows and Done is hidden; otherwise Done shows and the
     * prompt is hidden. Example: with 1 joined, numLeft is 4 - 1 = 3, giving a plural "select
     * more" text on a disabled button; with 4 or more joined the button is enabled with the go
     * text.
     */
    private void toggleDoneButton() {
        int tribesJoined = mSelectTribesFragment.getMyTribesCount();
        if (tribesJoined == 0) {
            mSelectTribesText.setVisibility(View.VISIBLE);
            mDoneButton.setVisibility(View.GONE);
        } else {
            mDoneButton.setVisibility(View.VISIBLE);
            mSelectTribesText.setVisibility(View.GONE);
            if (tribesJoined >= MIN_TRIBES) {
                mDoneButton.setEnabled(true);
                mDoneButton.setText(R.string.great_lets_go);
            } else {
                int numLeft = MIN_TRIBES - tribesJoined;
                String tribesLeft = getResources().getQuantityString(R.plurals.select_more_tribes,
                        numLeft,
                        numLeft);
                mDoneButton.setText(tribesLeft);
                mDoneButton.setEnabled(false);
            }
        }
    }

}
