// Stand-in for HoloEverywhere's org.holoeverywhere.app.Fragment: a support-v4 Fragment whose
// view, menu and attach callbacks arrive with the HoloEverywhere LayoutInflater, the
// ActionBarSherlock menu types and the HoloEverywhere Activity.
package org.holoeverywhere.app;

import org.holoeverywhere.LayoutInflater;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class Fragment extends android.support.v4.app.Fragment {

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(LayoutInflater.from(inflater), container, savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewCreated(view);
	}

	public void onViewCreated(View view) {
	}

	@Override
	public void onAttach(android.app.Activity activity) {
		if (activity instanceof Activity) {
			onAttach((Activity) activity);
		} else {
			super.onAttach(activity);
		}
	}

	public void onAttach(Activity activity) {
		super.onAttach((android.app.Activity) activity);
	}

	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		onCreateOptionsMenu(new Menu(menu), new MenuInflater(inflater));
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu.unwrap(), inflater.unwrap());
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItem(item));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item.unwrap());
	}

	public Activity getSupportActivity() {
		return (Activity) getActivity();
	}

	public ActionBar getSupportActionBar() {
		return ActionBar.wrap(((AppCompatActivity) getActivity()).getSupportActionBar());
	}

	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}

	public Object getSystemService(String name) {
		return getActivity().getSystemService(name);
	}
}
