/*
 * Inflates a layout resource into a view with no parent, for the caller to attach.
 */
package com.zalreza.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflates a layout without a parent.
 */
public class ViewHelper {

	public static View inflateView(Context context, int layoutId) {
		// With a null root the result comes back unattached.
		return LayoutInflater.from(context).inflate(layoutId, null);
	}
}
