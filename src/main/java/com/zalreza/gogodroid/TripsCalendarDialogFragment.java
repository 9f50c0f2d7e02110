/*
 * Shows a date picker that opens on currentDate, does not go before minDate and ends five years
 * after currentDate. Both dates default to the moment the fragment is created, and
 * setFragmentParams must be called before the dialog is built, or the listener stays null.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class TripsCalendarDialogFragment extends DialogFragment {
    private GregorianCalendar minDate = (GregorianCalendar) Calendar.getInstance();
    private GregorianCalendar currentDate = (GregorianCalendar) Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener datePickerListener = null;

    /**
     * Sets only the listener, so the default min and current dates, both "now", stay in force.
     */
    public void setFragmentParams(DatePickerDialog.OnDateSetListener datePickerListener) {
        this.datePickerListener = datePickerListener;
    }

    public void setFragmentParams(DatePickerDialog.OnDateSetListener datePickerListener, GregorianCalendar minDate, GregorianCalendar currentDate) {
        this.minDate = minDate;
        this.currentDate = currentDate;
        this.datePickerListener = datePickerListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // allow picking up to five years after the current date
        GregorianCalendar maxDate = (GregorianCalendar) currentDate.clone();
        maxDate.add(Calendar.YEAR, 5);

        // Calendar.MONTH is zero-based, the same as DatePickerDialog expects, so it is passed on
        // as is.
        DatePickerDialog picker = new DatePickerDialog(getActivity(), datePickerListener, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));

        // The limits are given in epoch milliseconds, which getTime().getTime() returns.
        picker.getDatePicker().setMinDate(minDate.getTime().getTime());
        picker.getDatePicker().setMaxDate(maxDate.getTime().getTime());

        return picker;
    }
}
