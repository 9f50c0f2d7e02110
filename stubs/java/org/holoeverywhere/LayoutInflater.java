// Stand-in for HoloEverywhere's org.holoeverywhere.LayoutInflater: an android.view.LayoutInflater
// that keeps the factories of the inflater it copies and resolves bare tags the way the
// platform's own inflater does (android.widget., android.webkit., android.app.).
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LayoutInflater extends android.view.LayoutInflater {

	private static final String[] PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

	protected LayoutInflater(android.view.LayoutInflater original, Context newContext) {
		super(original, newContext);
	}

	public static LayoutInflater from(Context context) {
		android.view.LayoutInflater inflater = (android.view.LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return from(inflater);
	}

	public static LayoutInflater from(android.view.LayoutInflater inflater) {
		if (inflater instanceof LayoutInflater) {
			return (LayoutInflater) inflater;
		}
		return new LayoutInflater(inflater, inflater.getContext());
	}

	@Override
	public android.view.LayoutInflater cloneInContext(Context newContext) {
		return new LayoutInflater(this, newContext);
	}

	@Override
	protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
		for (String prefix : PREFIXES) {
			try {
				View view = createView(name, prefix, attrs);
				if (view != null) {
					return view;
				}
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return super.onCreateView(name, attrs);
	}

	public View inflate(int resource) {
		return inflate(resource, null);
	}
}
