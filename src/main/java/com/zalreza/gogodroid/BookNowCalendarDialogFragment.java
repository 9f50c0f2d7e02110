/*
 * Date picker dialog limited to dates from minDate to two years after currentDate, which is also
 * the date it opens on. A picked date goes to the listener as a new GregorianCalendar.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.DatePicker;

public class BookNowCalendarDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

	private OnDateSelectedListener listener;
	private GregorianCalendar minDate = (GregorianCalendar) Calendar.getInstance();
	private GregorianCalendar currentDate = (GregorianCalendar) Calendar.getInstance();
	
	/**
	 * Both dates default to the moment the fragment is created.
	 */
	public BookNowCalendarDialogFragment(){
		// Both dates default to today
	}
	
	public BookNowCalendarDialogFragment(GregorianCalendar min, GregorianCalendar current){
		minDate = min;
		currentDate = current;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// set the max date as current + 2 years
		GregorianCalendar maxDate = (GregorianCalendar)currentDate.clone();
		maxDate.add(Calendar.YEAR, 2);
		
		DatePickerDialog picker = new DatePickerDialog(
									getActivity(), 
									this, 
									currentDate.get(Calendar.YEAR), 
									currentDate.get(Calendar.MONTH),
									currentDate.get(Calendar.DAY_OF_MONTH)
				);
			
		// The limits are passed as epoch milliseconds.
		picker.getDatePicker().setMinDate(minDate.getTime().getTime());
		picker.getDatePicker().setMaxDate(maxDate.getTime().getTime());
		
	    return picker;
	}
	
	public static interface OnDateSelectedListener
	{
		public void onDateSelected(GregorianCalendar in);
	}
	
	public void setListener(OnDateSelectedListener listen)
	{
		listener = listen;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Calls the listener on every pick, so setListener must be called first; the month stays
		// zero-based, as both the picker and GregorianCalendar use it.
		listener.onDateSelected(new GregorianCalendar(year, monthOfYear, dayOfMonth));
	}
}
