/*
 * Hosts a single InviteFriendsMasMachoFragment and gives it the launch intent's extras as its
 * arguments. The newIntent overloads build those extras.
 */
package com.zalreza.gogodroid.invitefriends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalreza.utilities.app.GogoActivity;

public class InviteFriendsActivity
        extends GogoActivity {

    public static final String TAG = "InviteFriendsActivity";

    public static Intent newIntent(Context context,
                                   int mode,
                                   String gaCategory) {

        // The short form treats the screen as not modal.
        return newIntent(context, mode, gaCategory, false);
    }


    public static Intent newIntent(Context context,
                                   int mode,
                                   String gaCategory,
                                   boolean isModal) {
        Intent intent = new Intent(context, InviteFriendsActivity.class);
        // onCreate reads "isModal" under this exact key, and the whole extras bundle is passed on
        // to the fragment.
        intent.putExtra("invite_mode", mode);
        intent.putExtra("invite_channel", gaCategory);
        intent.putExtra("isModal", isModal);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setBackgroundDrawable(null);

        // The fragment is added only on first creation; on recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {

            Bundle extras = getIntent().getExtras();
            // Without extras the activity closes at once and no fragment is added.
            if (extras == null) {
                finish();
                return;
            }

            boolean isModal = extras.getBoolean("isModal", false);

            if (isModal)
            {
                // A modal launch hides the up arrow.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }

            String fragmentName = InviteFriendsMasMachoFragment.class.getName();
            Fragment frag = Fragment.instantiate(this, fragmentName, extras);


            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The class name doubles as the fragment's tag.
            ft.add(android.R.id.content, frag, fragmentName);
            ft.commit();
        }
    }
}
