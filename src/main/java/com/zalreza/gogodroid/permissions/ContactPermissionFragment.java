/*
 * Screen that asks the user to allow contact reading before inviting friends. A static builder
 * packs upsell, invite mode and channel into an intent for a generic single-fragment host, and
 * onCreate reads them back from the fragment arguments. The layout animates in once, on its first
 * pre-draw. Tapping the button either requests READ_CONTACTS or, if it is already granted, opens
 * the invite screen and finishes the host. A denial shows a dialog that can send the user to the
 * system app settings page; on return onActivityResult checks the permission again.
 */
package com.zalreza.gogodroid.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.invitefriends.InviteFriendsActivity;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.CustomFontButton;
import com.zalreza.utilities.ui.TextViewPlus;

public class ContactPermissionFragment extends GogoFragment {
    public static final String FRAGMENT_TAG = "CONTACT_PERMISSION";

    private static final String ARG_UPSELL = "upsell";
    private static final String ARG_INVITE_MODE = "invite_mode";
    private static final String ARG_INVITE_CHANNEL = "invite_channel";

    /**
     * These defaults apply only when there are no arguments; with arguments present, a missing
     * invite mode key yields 0 and a missing channel yields null instead.
     */
    private boolean mUpsell = false;
    private int mInviteMode = 2;
    private String mInviteChannel = "splashboard invite";

    /**
     * Root view kept so the pre-draw listener and startAnimations can find children after
     * onCreateView returns.
     */
    private View mView;

    /**
     * Builds an intent for the shared fragment host with a no-action-bar theme and the three
     * values as extras; onCreate reads the same keys from getArguments().
     */
    public static Intent newIntent(Context context, int iInviteMode, String strInviteChannel,
                                   boolean bUpSell) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, ContactPermissionFragment
                .class)
                .setTheme(R.style.GogoDroid_NoActionBar).create();

        intent.putExtra(ARG_UPSELL, bUpSell);
        intent.putExtra(ARG_INVITE_MODE, iInviteMode);
        intent.putExtra(ARG_INVITE_CHANNEL, strInviteChannel);

        return intent;
    }

    /**
     * Convenience overload with upsell turned off.
     */
    public static Intent newIntent(Context context, int iInviteMode, String strInviteChannel) {
        return newIntent(context, iInviteMode, strInviteChannel, false);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the parsed arguments on the same fragment object across
        // configuration changes instead of recreating it.
        setRetainInstance(true);
        setHasOptionsMenu(false);

        Bundle args = getArguments();
        if(args != null) {
            mUpsell = args.getBoolean(ARG_UPSELL);
            mInviteMode = args.getInt(ARG_INVITE_MODE);
            mInviteChannel = args.getString(ARG_INVITE_CHANNEL);
        }

        // Upsell launches mark the "sms_upsell_modal" as shown on the application object whenever
        // onCreate runs.
        if(mUpsell) {
            GogoDroidApplication gogoDroidApplication = GogoDroidApplication.getApp();
            gogoDroidApplication.setModalShown("sms_upsell_modal");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        // Not attached here (false); the container attaches the returned view.
        mView = inflater.inflate(R.layout.contact_permission, container, false);

        View viewBtnLearnMore = mView.findViewById(R.id.learn_more_button);
        CustomFontButton btnLearnMore = (CustomFontButton)viewBtnLearnMore;
        // The cast assumes learn_more_button is a CustomFontButton; any other view type throws
        // ClassCastException.
        btnLearnMore.setOnClickListener(learnMoreClicked);

        // Animations wait for the first pre-draw so the views are measured and pivots derived from
        // their size are real.
        mView.getViewTreeObserver().addOnPreDrawListener(mLoadListener);

        return mView;
    }


    /**
     * Logs the screen view by name only; the remaining arguments are left null, false or zero.
     */
    @Override protected void onNewScreenView() {
        MixPanelHelper.sendScreenView("sms one time upsell",
                null,false, null, null, null, 0, 0);
    }


    private ViewTreeObserver.OnPreDrawListener mLoadListener = new
            ViewTreeObserver.OnPreDrawListener() {
        // The listener removes itself first so the animations start once, not on every later
        // frame.
        @Override public boolean onPreDraw() {

            // Remove the listener before proceeding
            mView.getViewTreeObserver().removeOnPreDrawListener(this);

            // Start the animations
            startAnimations();

            // Return true so that the flow continues
            return true;
        }
    };

    private View.OnClickListener learnMoreClicked = new View.OnClickListener() {
        public void onClick(View view) {
            // Logged before the permission check, so every tap is counted, granted or not.
            MixPanelHelper.sendMobileOnboarding("sms upsell learn more");

            final Activity activity = getActivity();
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // The fragment's own requestPermissions sends the answer to this fragment's
                // onRequestPermissionsResult under code 102.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        kRequestContactsPermission);
            } else {
                launchInviteActivity();

                // Finishing the host after launching means Back from the invite screen does not
                // return to this upsell.
                activity.finish();
            }
        }
    };

    private void startAnimations() {
        final ImageView user = (ImageView)mView.findViewById(R.id.user_photo);
        ImageView avatar1 = (ImageView)mView.findViewById(R.id.avatar1);
        ImageView avatar2 = (ImageView)mView.findViewById(R.id.avatar2);
        ImageView avatar3 = (ImageView)mView.findViewById(R.id.avatar3);

        // A tension of 3.0 makes each scale shoot past its end value before settling, stronger
        // than the default of 2.0.
        OvershootInterpolator easing = new OvershootInterpolator(3.0f);

        AnimationHelper.prepareScaleView(user, 0.6f, 1.0f, 300, 300, null)
                .setInterpolator(easing).start();

        // Angle 1
        avatar1.setPivotX(avatar1.getPivotX() * 2);
        // The default pivot is the view centre, so doubling X moves it to the right edge, and with
        // Y at 0 avatar1 grows from its top-right corner; for a width of 80, pivot X goes from 40
        // to 80.
        avatar1.setPivotY(0);

        AnimationHelper.prepareScaleView(avatar1, 0f, 1f, 600, 300, null)
                .setInterpolator(easing).start();

        // Angle 2
        avatar2.setPivotY(0);

        // Only Y is reset, so avatar2 grows from its top centre.
        AnimationHelper.prepareScaleView(avatar2, 0f, 1f, 800, 300, null)
                .setInterpolator(easing).start();

        // Angle 3
        avatar3.setPivotX(0);
        // Both pivots at 0 make avatar3 grow from its top-left corner.
        avatar3.setPivotY(0);

        // The three avatar calls differ only in their fourth argument, 600, 800 and 1000, against
        // 300 for the user photo.
        AnimationHelper.prepareScaleView(avatar3, 0f, 1f, 1000, 300, null)
                .setInterpolator(easing).start();

        TextViewPlus upsellText = (TextViewPlus)mView.findViewById(R.id.better_with_friends);
        CustomFontButton btnLearnMore = (CustomFontButton)mView.findViewById(R.id.learn_more_button);

        // Text and button follow with fades at 1300 and 1500.
        AnimationHelper.fadeInView(upsellText, 1300, 200, null);
        AnimationHelper.fadeInView(btnLearnMore, 1500, 200, null);
    }


    /**
     * 100 tags the return from the settings page and 102 the runtime prompt; keeping them distinct
     * stops each callback from acting on the other's result.
     */
    private static final int kRequestContacts = 100;
    private static final int kRequestContactsPermission = 102;

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached when the user comes back from app settings; the result code is ignored and the
        // permission is read again directly.
        if(requestCode == kRequestContacts) {
            final Activity activity = getActivity();
            if(ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                launchInviteActivity();

                activity.finish();
            } else {
                activity.finish(); // Straight up back out.  No more asking for this permission.
            }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        if (requestCode == kRequestContactsPermission) {
            final Activity activity = getActivity();

            // An empty result array, as when the prompt is interrupted, counts as a denial and
            // shows the dialog.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchInviteActivity();
                activity.finish();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.are_you_sure))
                        .setMessage(getString(R.string.contacts_permission_message))
                        .setPositiveButton(R.string.update_permissions,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        GogoDroidApplication app = GogoDroidApplication.getApp();
                                        String strPackageName = app.getPackageName();

                                        Intent intent =
                                                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + strPackageName));
                                        // Started for a result with code 100 so onActivityResult
                                        // can check the permission again once the user leaves
                                        // settings.
                                        startActivityForResult(intent, kRequestContacts);
                                    }
                                })
                        .setNegativeButton(R.string.not_now,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closes the dialog before the host activity finishes.
                                        dialog.cancel();
                                        activity.finish();
                                    }
                                }).show();
            }
        }
    }

    /**
     * Passes mode, channel and upsell unchanged to the invite screen; each caller finishes the
     * host right after.
     */
    private void launchInviteActivity() {
        Intent inviteIntent = InviteFriendsActivity.newIntent(getActivity(), mInviteMode,
                mInviteChannel, mUpsell);
        startActivity(inviteIntent);
    }
}
