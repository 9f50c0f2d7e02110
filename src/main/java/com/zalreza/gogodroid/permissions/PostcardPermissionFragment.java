/*
 * Asks for external storage write access before postcard creation and reports the outcome to the
 * starter of the host activity through its result code. The button requests the permission or, if
 * it is already granted, returns RESULT_OK at once. A denial shows a dialog that either opens the
 * system app settings page, checked again in onActivityResult, or gives up with RESULT_CANCELED
 * and a "photo escape" event. Grants reached through the prompt or through settings also register
 * Mixpanel super properties on the application.
 */
package com.zalreza.gogodroid.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.ui.CustomFontButton;

public class PostcardPermissionFragment extends GogoFragment {
    public static final String FRAGMENT_TAG = "POSTCARD_PERMISSION";

    /**
     * Built as a field initializer so it already exists when onCreateView wires it to the button.
     */
    private View.OnClickListener letsGoListener = new View.OnClickListener() {
        public void onClick(View view) {
            final Activity activity = getActivity();

            if(ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult under code 101.
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        kRequestStoragePermission);
            } else {
                // The permission is already granted.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps this fragment object across configuration changes rather
        // than recreating it.
        setRetainInstance(true);
        setHasOptionsMenu(false);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.postcard_permission, container, false);

        View btnLetsGoView = view.findViewById(R.id.postcard_upsell_letsgo);
        CustomFontButton btnLetsGo = (CustomFontButton)btnLetsGoView;
        // The cast assumes postcard_upsell_letsgo is a CustomFontButton.
        btnLetsGo.setOnClickListener(letsGoListener);

        return view;
    }

    /**
     * 100 tags the return from the settings page and 101 the runtime prompt; they must stay
     * distinct so each callback handles only its own result.
     */
    private static final int kRequestStorage = 100;
    private static final int kRequestStoragePermission = 101;

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings page gives no grant data back, so the permission is checked again directly.
        if(requestCode == kRequestStorage) {
            final Activity activity = getActivity();

            if(ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                GogoDroidApplication gogoDroidApplication = GogoDroidApplication.getApp();
                gogoDroidApplication.registerMixpanelSuperProperties();

                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                // Still denied after settings: same event and cancel result as tapping Not now in
                // the dialog.
                MixPanelHelper.sendMobileOnboarding("photo escape");
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        if(requestCode == kRequestStoragePermission) {
            final Activity activity = getActivity();

            // An empty grant array, as from an interrupted prompt, falls through to the dialog.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GogoDroidApplication gogoDroidApplication = GogoDroidApplication.getApp();
                gogoDroidApplication.registerMixpanelSuperProperties();

                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.are_you_sure))
                        .setMessage(getString(R.string.postcard_permission_message))
                        .setPositiveButton(R.string.update_permissions,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        GogoDroidApplication app = GogoDroidApplication.getApp();
                                        String strPackageName = app.getPackageName();

                                        Intent intent =
                                                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + strPackageName));
                                        // Code 100 brings control back to onActivityResult after
                                        // the user leaves settings.
                                        startActivityForResult(intent, kRequestStorage);
                                    }
                                })
                        .setNegativeButton(R.string.not_now,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closes the dialog before the host finishes with
                                        // RESULT_CANCELED.
                                        dialog.cancel();

                                        MixPanelHelper.sendMobileOnboarding("photo escape");
                                        activity.setResult(Activity.RESULT_CANCELED);
                                        activity.finish();
                                    }
                                }).show();
            }
        }
    }

    @Override protected void onNewScreenView() {
        // Logs the screen view by name only; the other arguments stay null, false or zero.
        MixPanelHelper.sendScreenView("postcard creation upsell",
                null, false, null, null, null, 0, 0);
    }
}
