// Stand-in for HoloEverywhere's org.holoeverywhere.ArrayAdapter: a thin subclass of
// android.widget.ArrayAdapter with the constructors the app calls.
package org.holoeverywhere;

import java.util.List;

import android.content.Context;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

	public ArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	public ArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}
}
