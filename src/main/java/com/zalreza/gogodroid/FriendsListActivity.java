/*
 * Lists one user's followers or following, as the intent extras choose, using the endless friends
 * adapter. The action bar title follows the "followers" extra, and for someone other than the
 * current user the empty state shows a name-based title with no description or invite button. An
 * analytics screen view is sent on each resume of an activity that was not recreated from saved
 * state.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.invitefriends.InviteFriendsHelper;
import com.zalreza.gogodroid.invitefriends.InviteFriendsMasMachoFragment;
import com.zalreza.utilities.GogoListActivity;
import com.zalreza.utilities.MixPanelHelper;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

public class FriendsListActivity extends GogoListActivity {

    protected AQuery aq = null;
    private boolean bRotated = false;
    private String userId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_list);

        bRotated = false;
        // Any saved state, as after a rotation, marks this instance as recreated, which stops the
        // analytics event for its whole life.
        if (savedInstanceState != null)
            bRotated = true;

        aq = new AQuery(this);
        Button inviteFriendButton = (Button) findViewById(R.id.empty_friends_invite_button);

        // Without extras no adapter is set and the title and empty state keep their defaults.
        if (getIntent().getExtras() != null) {
            userId = getIntent().getExtras().getString("userId");
            boolean followers = getIntent().getExtras().getBoolean("followers");

            if (followers)
                getSupportActionBar().setTitle(R.string.followers);
            else
                getSupportActionBar().setTitle(R.string.following);

            setListAdapter(new FriendsEndlessAdapter(this, aq, userId, followers));
            if (!GogoUtils.isCurrentUser(this, userId)) {
                String userName = getIntent().getExtras().getString("userName");
                TextView tvTitle = (TextView) findViewById(R.id.empty_friends_title);
                TextView tvDescription = (TextView) findViewById(R.id.empty_friends_description);
                tvDescription.setVisibility(View.GONE);
                inviteFriendButton.setVisibility(View.GONE);
                // Chooses the followers or the following wording and puts the user's name into it.
                tvTitle.setText(followers ? getString(R.string.empty_friends_followers, userName) : getString(R.string.empty_friends_following, userName));
            }
        }

        inviteFriendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The invite source label is taken from the intent extra again, with false as the
                // default when it is missing.
                InviteFriendsHelper.inviteFriends(FriendsListActivity.this, InviteFriendsMasMachoFragment.INVITE_MODE_OTHER,
                        getIntent().getBooleanExtra("followers", false) ? "followers invite" : "following invite");
            }
        });
    }

    protected void onResume() {
        super.onResume();
        sendMixpanelScreenView();
    }

    public void sendMixpanelScreenView() {
        // Sent on every resume of an instance that was not recreated, including returns from other
        // screens.
        if (!bRotated) {
            MixPanelHelper.sendScreenView("friends", null, false, null, null, userId, 0, 0);
        }
    }
}
