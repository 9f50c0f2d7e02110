/*
 * Routes an invite request either to the invite screen or, if READ_CONTACTS has not been granted,
 * to the contact-permission screen, passing the invite mode and channel on in both cases.
 */
package com.zalreza.gogodroid.invitefriends;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.zalreza.gogodroid.permissions.ContactPermissionFragment;

/**
 * @brief Starts inviting friends, asking for the contacts permission first if needed
 */

public final class InviteFriendsHelper {
    /**
     * Static helper only; instances cannot be created.
     */
    private InviteFriendsHelper() {
    }

    public static void inviteFriends(Context context, int iInviteMode, String strInviteChannel) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = ContactPermissionFragment.newIntent(context, iInviteMode, strInviteChannel);
            context.startActivity(intent);

        } else {
            Intent inviteIntent = InviteFriendsActivity.newIntent(context, iInviteMode, strInviteChannel);
            context.startActivity(inviteIntent);
        }
    }

}
