package com.zalreza.utilities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Base of the older fragment-hosting screens. Besides GogoActivity it can unload its content:
 * screens that set their layout on every start drop it again when they stop.
 */
public class GogoFragmentActivity extends GogoActivity {

	/**
	 * Lets go of the content view and its images, so the bitmaps of a stopped screen can be
	 * freed. The screen sets its layout again before it shows.
	 */
	public void unload() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		if (content != null) {
			unbindDrawables(content);
			content.removeAllViews();
		}
	}

	private static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
		}
	}
}
