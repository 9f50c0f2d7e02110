/*
 * The SMS tab of the invite screen. It supplies a phone-number contacts adapter, asks Branch for a
 * short invite link tagged "sms", and sends invites by opening an SMS app with the selected
 * numbers and a message containing the link. After sending, it logs an analytics event and removes
 * the invited contacts from the list.
 */
package com.zalreza.gogodroid.invitefriends;

import android.content.Intent;
import android.net.Uri;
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

/**
 * @brief InviteFriendsSmsFragment in InviteFriendsMasMachoFragment
 */
public class InviteFriendsSmsFragment extends InviteFriendsFragment {
    private static final String TAG = "InviteFriendsSms";
    /**
     * Fallback link used in the message until Branch returns a short URL, which then replaces it.
     */
    private String mBranchMetricsSMSLink = "get.travelapp.example/download";

    public static InviteFriendsSmsFragment newInstance(String title, String mixpanel, String branchChannel) {
        InviteFriendsSmsFragment fragment = new InviteFriendsSmsFragment();
        // createBundle stores the title, source and channel that the base onCreate reads back.
        Bundle args = fragment.createBundle(title, mixpanel, branchChannel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ContactsAdapter createAdapter(FragmentActivity activity, GogoAdapterListener adapterListener) {
        return new ContactsAdapterSMS(activity, false, adapterListener);
    }

    @Override
    protected void sendInvites() {
        ContactsAdapterSMS smsAdapter=(ContactsAdapterSMS) mContactsAdapter;
        String strPhoneList =smsAdapter.getSelectedInvitePhoneNumbers();
        // The count is read before removeSelected so the analytics event reports how many contacts
        // were invited.
        int iNumSelected=smsAdapter.getNumSelected();

        String strMessage;
        // This becomes null only if Branch reports success with a null URL; the message then uses
        // the body that has no link.
        if (mBranchMetricsSMSLink!=null) {
            strMessage=String.format(getString(R.string.invite_sms_body_branch_metrics), mBranchMetricsSMSLink);
        }
        else {
            strMessage=getString(R.string.invite_sms_body_fallback);
        }

        Uri smsUri;
        // All selected numbers go into one "sms:" URI, so a single message is addressed to every
        // recipient.
        smsUri =Uri.parse("sms:" + strPhoneList);

        Intent smsIntent = new Intent(Intent.ACTION_VIEW, smsUri);
        smsIntent.putExtra("sms_body", strMessage );
        // A chooser is shown so the user picks which app sends the message.
        startActivity(Intent.createChooser(smsIntent, ""));

        //send mixpanel event
        JSONObject properties = new JSONObject();
        GogoUtils.putJSONString(properties, "Invite source", "SMS");
        GogoUtils.putJSONInt(properties, "Number invited", iNumSelected);
        GogoUtils.putJSONString(properties, "Invited from", mMixpanelSource);
        MixPanelHelper.sendMixpanelEvent("Mobile send invites", properties);

        // Invited contacts are removed from the adapter so they cannot be selected again. The base
        // click handler then refreshes the button and menus.
        smsAdapter.removeSelected();
        smsAdapter.notifyDataSetChanged();
    }

    // get a branch.io link
    @Override
    protected void createBranchLink() {
        Branch branch=Branch.getInstance();
        if (branch != null) {
            // Added to the shared parameters built in setupBranchMetrics before the link request
            // is made.
            GogoUtils.putJSONString(mJSONBranchParams, "inviting_source", "sms");
            branch.getShortUrl(mBranchMetricsTags, "sms", "invite", mBranchMetricsStage, mJSONBranchParams,  new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    if (error==null) {
                        mBranchMetricsSMSLink=url;
                        if (mBranchMetricsSMSLink!=null && mBranchMetricsSMSLink.startsWith("http://")) {
                            mBranchMetricsSMSLink=mBranchMetricsSMSLink.substring("http://".length());
                        }
                        if (mContactsAdapter!=null) {
                            // The adapter gets the same link the message will use.
                            mContactsAdapter.setBranchMetricsLink(mBranchMetricsSMSLink);
                        }
                    }
                    else {
                        // On error the fallback link stays in use.
                        Log.e(TAG, "Branch SMS onLinkCreate error: "+error.getMessage());
                    }
                }
            });
        }
    }
}
