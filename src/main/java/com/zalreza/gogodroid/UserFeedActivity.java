/*
 * Shows a FeedFragment of postcards for the user id in the "userId" extra, in the same
 * user_fragment container as UserActivity. The fragment gets network=true, the user id and a feed
 * type that depends on whether that id is the signed-in user. The analytics screen id and the
 * fragment are set only on first creation, not when the activity is rebuilt from saved state.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalreza.utilities.GogoFragmentActivity;

public class UserFeedActivity extends GogoFragmentActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_fragment);
		
		if (savedInstanceState == null)
		{
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentById(R.id.user_fragment_content);
			
			String userId = getIntent().getExtras().getString("userId");
			mixPanelScreenId = "user postcards";

		
			if (fragment == null)
			{
				Bundle b = new Bundle();
				b.putBoolean("network", true);
				b.putString("userId", userId);

				// feed type 1 for the signed-in user's own feed, 2 for anyone else's
				if (GogoUtils.isCurrentUser(this, userId))
					b.putInt("feedType", 1);
				else
					b.putInt("feedType", 2);

				FeedFragment f = new FeedFragment();
				f.setArguments(b);
	
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.user_fragment_content, f);
				ft.commit();
			}
		}
	}
}
