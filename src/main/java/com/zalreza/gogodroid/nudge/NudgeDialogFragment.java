package com.zalreza.gogodroid.nudge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.app.CloseParentDialogFragment;

/**
 * NudgeDialogFragment - Presents a yes/no review dialog to the user.  Pressing yes sends them
 * to the play store for a rating.  Pressing no presents an optional feedback dialog.
 */
@SuppressWarnings("EmptyMethod")
public class NudgeDialogFragment extends CloseParentDialogFragment {

// Methods inherited from DialogFragment

    /**
     * Called to create a dialog; we just need to build and return it
     */
    @Override @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The nudge is recorded as dismissed, dated and seen when the dialog is built, before the
        // user answers, so backing out still counts as a nudge. This runs again whenever the
        // dialog is re-created, which moves the nudge date each time.
        GogoDroidApplication gogoDroidApplication = GogoDroidApplication.getApp();

        // TODO - NEED to find a better place for this...
        // Since then seeing of the review dialog counts as a "Nudge" we dismiss ASAP....
        gogoDroidApplication.setNudgeDismissed(true);
        gogoDroidApplication.setLastNudgeDateToNow();
        gogoDroidApplication.setNudgeSeenThisSession(true);


        // Use the Builder class to configure and return the dialog.
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style
                        .ReviewDialogTheme))
                .setTitle(R.string.nudge_title)
                .setMessage(R.string.nudge_prompt)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // Passes this fragment's mFinishActivity on, so the follow-up dialog closes
                    // the same way this one would.
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        // The user said yes to our prompt for a review.
                        RatingDialogFrag rf = new RatingDialogFrag();
                        rf.setFinishActivity(mFinishActivity);
                        // This dialog is dismissed by the button press, so the follow-up goes
                        // through the activity's fragment manager, tagged with its class name.
                        // getActivity() must still be attached here.
                        rf.show(getActivity().getSupportFragmentManager(), RatingDialogFrag
                                .class.getSimpleName());
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        // The user said no; create a dialog that lets them provide feedback.
                        FeedbackDialogFrag fbf = new FeedbackDialogFrag();
                        fbf.setFinishActivity(mFinishActivity);
                        fbf.show(getActivity().getSupportFragmentManager(), FeedbackDialogFrag
                                .class.getSimpleName());
                    }
                })
                .create();
    }

    /**
     * Only a cancel (back or a touch outside) finishes the activity here. A button press dismisses
     * without cancelling, which leaves the activity open for the follow-up dialog.
     */
    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        finishActivity();
    }

    /**
     * FeedbackDialogFrag - DialogFragment to get User feedback if they said No to rating the
     * app.
     */
    public static class FeedbackDialogFrag extends CloseParentDialogFragment {
        /**
         * The public no-argument constructor lets the framework re-create this fragment after a
         * configuration change or process restart.
         */
        public FeedbackDialogFrag() {
            super();
        }

    // Methods inherited from DialogFragment

        /**
        * Called to create a dialog; we just need to build and return it
        */
        @Override @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class to configure and return the dialog.
            return new AlertDialog.Builder(new ContextThemeWrapper(
                    getActivity(), R.style.ReviewDialogTheme))
                    .setTitle(R.string.feedback_title)
                    .setMessage(R.string.feedback_prompt)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            // This intent will get started.
                            final Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
                            // This MIME type string decides which apps the chooser offers.
                            feedbackIntent.setType("text/plain");
                            feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                    "feedback@mail.example"});
                            // The subject carries the app version. The body is filled from
                            // feedback_email_body with the device brand, model and Android
                            // release, in that order.
                            feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string
                                    .zalreza_app_version, GogoUtils.getSoftwareVersion()));
                            feedbackIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string
                                            .feedback_email_body, Build.BRAND, Build.MODEL,
                                    Build.VERSION.RELEASE));
                            // A chooser is shown each time instead of a remembered default app.
                            // Its title is empty.
                            startActivity(Intent.createChooser(feedbackIntent, ""));
                        }
                    })
                    .setNegativeButton(R.string.not_now, null)
                    .create();
        }

        /**
         * Every close finishes the activity, whether Sure, Not now or back.
         */
        @Override public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            finishActivity();
        }
    }

    /**
     * RatingDialogFrag     DialogFragment to get User to rate our app
     */
    public static class RatingDialogFrag extends CloseParentDialogFragment {
        /**
         * The public no-argument constructor lets the framework re-create this fragment.
         */
        public RatingDialogFrag() {
            super();
        }

    // Methods inherited from DialogFragment

        /**
         * Called to create a dialog; we just need to build and return it
         */
        @Override @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class to configure and return the dialog.
            return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style
                    .ReviewDialogTheme))
                    .setTitle(R.string.rate_us_title)
                    .setMessage(R.string.rate_us_prompt)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            final String appId = GogoUtils.getAppId();
                            final Uri uri = Uri.parse("market://details?id=" + appId);
                            final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                            // Start the store in a new task.
                            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // With no store app to handle the URI, startActivity throws. A toast
                            // is shown instead and the flow continues.
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException anfe) {
                                Toast.makeText(getActivity(), getString(R.string
                                        .couldnt_find_google_play), Toast.LENGTH_LONG).show();
                            }
                            // The rating is recorded after the attempt whether or not the store
                            // opened, so a failed launch still counts as rated.
                            GogoDroidApplication gogoDroidApplication =
                                    GogoDroidApplication.getApp();
                            gogoDroidApplication.setNudgeRated(true);
                        }
                    })
                    .setNegativeButton(R.string.not_now, null)
                    .create();
        }

        @Override public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            finishActivity();
        }
    }
}
