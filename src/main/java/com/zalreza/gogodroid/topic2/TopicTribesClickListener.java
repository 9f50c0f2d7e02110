/*
 * Turns a click into a launch of the tribe details dialog screen. Each click copies the held
 * tribes' icons and full names into two new string lists and sends them, with the user-tribe flag,
 * as intent extras.
 */
package com.zalreza.gogodroid.topic2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.gogodroid.tribes.TribesDetailsDialogActivity;

import java.util.ArrayList;
import java.util.List;

class TopicTribesClickListener implements View.OnClickListener {
    private List<Tribe> mTribes;
    private Activity mActivity;
    private boolean isUserTribe;

    TopicTribesClickListener(List<Tribe> tribes, boolean isUserTribe, Activity activity) {
        mTribes = tribes;
        this.isUserTribe = isUserTribe;
        this.mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        ArrayList<String> icons = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (Tribe tribe : mTribes) {
            icons.add(tribe.getIcon());
            names.add(tribe.getFullName());
        }
        // The two lists are index-aligned, so entry n of "icons" and "names" describe the same
        // tribe; an empty tribe list sends two empty lists.
        Intent i = new Intent(mActivity, TribesDetailsDialogActivity.class);
        i.putStringArrayListExtra("icons", icons);
        i.putStringArrayListExtra("names", names);
        i.putExtra("is_user_tribe", isUserTribe);
        mActivity.startActivity(i);
    }
}
