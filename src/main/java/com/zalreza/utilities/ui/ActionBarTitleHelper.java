package com.zalreza.utilities.ui;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Shows a title on the support action bar of a fragment's activity in one colour whose alpha
 * can be changed, so the title can fade in and out with the bar.
 */
public class ActionBarTitleHelper {
	private String mTitle;
	private final int mColor;
	private int mAlpha = 255;

	public ActionBarTitleHelper(String title, int color) {
		mTitle = title;
		mColor = color;
	}

	public void setAlpha(Fragment fragment, int alpha) {
		mAlpha = alpha;
		apply(fragment);
	}

	public void setTitleWithAlpha(Fragment fragment, String title, int alpha) {
		mTitle = title;
		mAlpha = alpha;
		apply(fragment);
	}

	private void apply(Fragment fragment) {
		if (fragment.getActivity() == null || mTitle == null) {
			return;
		}
		ActionBar ab = ((AppCompatActivity) fragment.getActivity()).getSupportActionBar();
		if (ab == null) {
			return;
		}
		int color = Color.argb(Math.max(0, Math.min(255, mAlpha)), Color.red(mColor), Color.green(mColor), Color.blue(mColor));
		SpannableString s = new SpannableString(mTitle);
		s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ab.setTitle(s);
	}
}
