/*
 * Hosts a UserFragment for the user id received in the "userId" intent extra. The fragment is
 * added only on first creation; after recreation the fragment manager restores the existing one,
 * which setRetainInstance keeps alive across configuration changes.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalreza.utilities.GogoFragmentActivity;

public class UserActivity extends GogoFragmentActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_fragment);
		String userId = getIntent().getExtras().getString("userId");
		
		// Skipped when restoring state, so a second UserFragment is not stacked on top of the one
		// the fragment manager brings back.
		if (savedInstanceState == null)
		{
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentById(R.id.user_fragment_content);
			
			if (fragment == null)
			{
				Bundle b = new Bundle();
				b.putString("userId", userId);

				UserFragment f = new UserFragment();
				f.setRetainInstance(true);
				f.setArguments(b);

				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.user_fragment_content, f);
				ft.commit();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
