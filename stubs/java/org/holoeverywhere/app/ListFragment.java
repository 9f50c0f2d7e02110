// Stand-in for HoloEverywhere's org.holoeverywhere.app.ListFragment: a support-v4 ListFragment
// whose view comes from onCreateView with the HoloEverywhere LayoutInflater and whose item clicks
// arrive with the HoloEverywhere ListView that the layout names as @android:id/list.
package org.holoeverywhere.app;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class ListFragment extends android.support.v4.app.ListFragment {

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(LayoutInflater.from(inflater), container, savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onListItemClick(android.widget.ListView l, View v, int position, long id) {
		onListItemClick((ListView) l, v, position, id);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}
}
