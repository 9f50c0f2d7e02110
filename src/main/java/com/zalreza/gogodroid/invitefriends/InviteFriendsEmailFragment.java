/*
 * Email version of the invite screen. It supplies a ContactsAdapterEmail, requests a Branch short
 * link in the background, and sends the selected addresses through an ACTION_SEND chooser. The
 * link is stored here and pushed into the adapter when it arrives; until then, sendInvites uses
 * the plain email body.
 */
package com.zalreza.gogodroid.invitefriends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ui.GogoAdapterListener;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public class InviteFriendsEmailFragment extends InviteFriendsFragment {

    private static final String TAG = "InviteFriendsEmail";

    /**
     * Stays null until the Branch callback succeeds.
     */
    private String mBranchMetricsEmailLink = null;

    public static InviteFriendsEmailFragment newInstance(String title,
                                                    String mixpanel,
                                                    String branchChannel) {

        InviteFriendsEmailFragment frag = new InviteFriendsEmailFragment();
        Bundle args = frag.createBundle(title, mixpanel, branchChannel);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected ContactsAdapter createAdapter(FragmentActivity parent,
                                          GogoAdapterListener listener){
        // Passing false means contacts start unselected.
        return new ContactsAdapterEmail(parent, false, listener);
    }

    @Override
    protected void sendInvites() {

        // Get the number selected.
        int iNumSelected = mContactsAdapter.getNumSelected();
        String strEmailList = ((ContactsAdapterEmail)mContactsAdapter).getSelectedEmails();

        // With nothing selected, no event is sent and no chooser opens.
        if (iNumSelected != 0)
        {
            JSONObject properties = new JSONObject();
            GogoUtils.putJSONString(properties, "Invite source", "email");
            GogoUtils.putJSONInt(properties, "Number invited", iNumSelected);
            GogoUtils.putJSONString(properties, "Invited from", mMixpanelSource);

            // Use the helper function to match global pattern.
            MixPanelHelper.sendMixpanelEvent("Mobile send invites", properties);

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // The single string from getSelectedEmails is the only element of the BCC array.
            emailIntent.putExtra(android.content.Intent.EXTRA_BCC,
                    new String[]{strEmailList});

            // When the link has not yet arrived, or link creation failed, the body without a link
            // is used.
            if (mBranchMetricsEmailLink != null) {

                String strSubject = getString(R.string.invite_email_subject);
                String strBody = String.format(getString(R.string.invite_email_body_branch_metrics), mBranchMetricsEmailLink);

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strBody);
            } else {
                // Email has its own subject and body.
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        getString(R.string.invite_email_subject));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.invite_email_body));
            }

            // Opens a chooser with an empty title.
            startActivity(Intent.createChooser(emailIntent, ""));
        }
    }

    @Override
    protected void createBranchLink() {

        // Get Branch instance.
        Branch branch = Branch.getInstance();
        // Without a Branch instance no link is requested, so invites always use the fallback body.
        if ( branch != null ) {

            // Adds the source to the shared parameter object before the request.
            GogoUtils.putJSONString(mJSONBranchParams,"inviting_source", "email");
            // The request is asynchronous, so the result arrives later in onLinkCreate.
            branch.getShortUrl(mBranchMetricsTags,
                    "email", "invite", mBranchMetricsStage, mJSONBranchParams,
                    new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, BranchError error) {
                            // On error the failure is only logged and the link stays null.
                            if (error != null) {
                                Log.e(TAG, "Branch Email onLinkCreate error: " + error.getMessage());
                            } else {
                                mBranchMetricsEmailLink = url;
                                // If the adapter does not exist yet, only this fragment's field
                                // receives the link.
                                if (mContactsAdapter != null) {
                                    mContactsAdapter.setBranchMetricsLink(mBranchMetricsEmailLink);
                                }
                            }
                        }
                    });
        }
    }
}
