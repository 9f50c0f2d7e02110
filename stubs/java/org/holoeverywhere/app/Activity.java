// Stand-in for HoloEverywhere's org.holoeverywhere.app.Activity: an AppCompatActivity (so code
// shared with the newer screens can treat it as one) that is a RoboGuice context and hands out
// the HoloEverywhere LayoutInflater as its layout inflater service.
package org.holoeverywhere.app;

import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.google.inject.Key;

import roboguice.util.RoboContext;

public class Activity extends AppCompatActivity implements RoboContext {

	protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

	private LayoutInflater mInflater;

	@Override
	public Map<Key<?>, Object> getScopedObjectMap() {
		return scopedObjects;
	}

	@Override
	public Object getSystemService(String name) {
		if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
			if (mInflater == null) {
				mInflater = LayoutInflater.from((android.view.LayoutInflater) super.getSystemService(name));
			}
			return mInflater;
		}
		return super.getSystemService(name);
	}

	@Override
	public LayoutInflater getLayoutInflater() {
		return (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}
