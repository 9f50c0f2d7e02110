// Stand-in for HoloEverywhere's org.holoeverywhere.app.DatePickerDialog: a HoloEverywhere
// AlertDialog holding a HoloEverywhere DatePicker; its positive button reports the picked date.
package org.holoeverywhere.app;

import org.holoeverywhere.widget.DatePicker;

import android.content.Context;
import android.content.DialogInterface;

public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private final DatePicker mDatePicker;
	private final OnDateSetListener mListener;

	public DatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(context);
		mListener = listener;
		mDatePicker = new DatePicker(context);
		mDatePicker.init(year, monthOfYear, dayOfMonth, null);
		setView(mDatePicker);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), null);
	}

	public DatePicker getDatePicker() {
		return mDatePicker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && mListener != null) {
			mDatePicker.clearFocus();
			mListener.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
					mDatePicker.getDayOfMonth());
		}
	}
}
