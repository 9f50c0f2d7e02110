/*
 * Handles the two buttons of the location screen and the answers they bring back. Allow requests
 * fine location when it is missing, or else goes straight to the location services check. The
 * permission answer, the settings screen answer and Not now all end in moveOn. moveOn chooses the
 * next screen from the tribe count and the skip_pressed argument, and then finishes the hosting
 * activity.
 */
package com.zalreza.gogodroid.permissions;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.tribes.JoinTribesActivity;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;

/**
 * Onboarding step asking for the location permission and, when it is granted, for location
 * services to be on. Either answer moves on like the welcome screen does: the tribe picker for
 * users with no tribes who did not skip, otherwise the home.
 */
public class LocationPermissionFragment extends GogoFragment {

    /**
     * Request codes that tell the permission answer apart from the settings screen answer in the
     * two result callbacks.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 103;
    private static final int REQUEST_LOCATION_SETTINGS = 104;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_permission, container, false);
        view.findViewById(R.id.location_permission_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionUtils.haveLocationPermission(getActivity())) {
                    // The fragment's own requestPermissions is used, so the answer arrives in this
                    // fragment's onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                } else {
                    askForLocationServices();
                }
            }
        });
        view.findViewById(R.id.location_permission_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixPanelHelper.sendMobileOnboarding("geo escape");
                moveOn();
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // The permission is checked again here instead of reading grantResults. On a grant,
            // the super properties are registered before the services check.
            if (PermissionUtils.haveLocationPermission(getActivity())) {
                GogoDroidApplication.getApp().registerMixpanelSuperProperties();
                askForLocationServices();
            } else {
                // A denial logs the same onboarding event as Not now and moves on in the same way.
                MixPanelHelper.sendMobileOnboarding("geo escape");
                moveOn();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings result code is not checked, so onboarding continues whatever the user did
        // there.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            moveOn();
        }
    }

    private void askForLocationServices() {
        // When location services are already on, the settings screen is skipped.
        if (PermissionUtils.locationServicesEnabled(getActivity())) {
            moveOn();
        } else {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS);
        }
    }

    private void moveOn() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        // Missing arguments count as skip not pressed.
        boolean bSkipPressed = getArguments() != null && getArguments().getBoolean("skip_pressed");
        // With zero tribes and no skip, the tribe picker opens. Otherwise the tribe screen is
        // marked as skipped, and the home opens only when wasFtueFromWelcomeOrBranch is true.
        if (app.getNumUserTribes() == 0 && !bSkipPressed) {
            startActivity(new Intent(getActivity(), JoinTribesActivity.class));
        } else {
            app.setBooleanPreference("skip_jointribes_screen", true);
            if (app.wasFtueFromWelcomeOrBranch()) {
                startActivity(new Intent(getActivity(), ZalrezaMenuActivity.class));
            }
        }
        // The activity finishes on every path, so going back does not return to this step.
        getActivity().finish();
    }

    @Override
    protected void onNewScreenView() {
        // Reports this onboarding step as a screen view each time it becomes visible.
        MixPanelHelper.sendScreenView("onboarding - location permission", null, false, null, null, null, 0, 0);
    }
}
