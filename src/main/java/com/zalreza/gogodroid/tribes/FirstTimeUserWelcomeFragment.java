/*
 * Shows the welcome screen and routes the Get Started tap to the next onboarding step. On create
 * it reads a skip flag from the host activity's intent and resets the application's nudge-open
 * count. The button listener then picks the location-permission screen, the join-tribes screen or
 * the main menu, and each path closes the host activity.
 */
package com.zalreza.gogodroid.tribes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.permissions.LocationPermissionActivity;
import com.zalreza.gogodroid.permissions.PermissionUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.ui.CustomFontButton;

public class FirstTimeUserWelcomeFragment extends GogoFragment {


    public static final String FRAGMENT_TAG = "FTU_WELCOME";
    private CustomFontButton btnGetStarted = null;

    private boolean bSkipPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance is not recreated on rotation, so bSkipPressed keeps the value read
        // from the intent the first time.
        setRetainInstance(true);
        setHasOptionsMenu(false);

        bSkipPressed = getActivity().getIntent().getBooleanExtra("skip_pressed", false);

        GogoDroidApplication.getApp().resetNudgeOpens();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ftue_welcome, container, false);
        btnGetStarted = (CustomFontButton)view.findViewById(R.id.pick_interests_button);
        btnGetStarted.setOnClickListener(getStartedClicked);

        return view;
    }

    private View.OnClickListener getStartedClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean bDoLocationStuff = true; // default will be show overlay. if we return with some answer then will change that below
            Activity activity = getActivity();

            MixPanelHelper.sendMobileOnboarding("welcome next");

            GogoDroidApplication app = GogoDroidApplication.getApp();

            if (bSkipPressed) {
                app.setBooleanPreference("skip_welcome_screen", true);
            }

            int numTribes = app.getNumUserTribes();

            // Location setup is needed unless the permission is granted and location services are
            // on; if either is missing, the user goes to the permission screen first.
            if (PermissionUtils.haveLocationPermission(getActivity()) && PermissionUtils.locationServicesEnabled(getActivity())) {
                bDoLocationStuff = false;
            }

            if (bDoLocationStuff) {
                Intent intentLocation = LocationPermissionActivity.newIntent(activity, bSkipPressed);
                startActivity(intentLocation);

                MixPanelHelper.sendMobileOnboarding("geo 1 permission pop");
            } else if (numTribes == 0 && bSkipPressed == false) {

                // This branch is reached only when location is ready: a user with no tribes who
                // did not skip is sent to pick tribes, while one or more tribes or a skip takes
                // the menu path.
                Intent nextIntent = new Intent(getActivity(), JoinTribesActivity.class);
                startActivity(nextIntent);
            } else {
                launchGogoMenuActivity();
            }

            // Closes the host activity in every branch, so Back from the next screen does not
            // return to the welcome screen.
            getActivity().finish();
        }


    };

    /**
     * Marks the join-tribes step done, then opens the main menu only when onboarding began from
     * the welcome or branch entry; otherwise the host just closes and the previous screen in the
     * task shows.
     */
    private void launchGogoMenuActivity() {
        setFtueFinished();
        GogoDroidApplication app = GogoDroidApplication.getApp();
        if (app.wasFtueFromWelcomeOrBranch()) {
            Intent intentNext = new Intent(getActivity(), ZalrezaMenuActivity.class);
            startActivity(intentNext);
        }

        getActivity().finish();
    }

    private void setFtueFinished() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setBooleanPreference("skip_jointribes_screen", true);
    }

    @Override
    protected void onNewScreenView() {
        MixPanelHelper.sendScreenView("onboarding - welcome", null, false, null, null, null, 0, 0);
    }
}
