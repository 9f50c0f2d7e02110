/*
 * Screen that picks one date for a check-in or check-out and returns it to the screen that started
 * it. The starting date from the extras is moved to today if it is earlier. Choices are limited to
 * today through one year from now. On Done, the pick is checked against the rule for its kind. If
 * the check passes, the pick goes back as epoch milliseconds under "selectedDate" with RESULT_OK.
 * Otherwise a toast explains the problem and the screen stays open.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.GogoUIUtils;
import com.squareup.timessquare.CalendarPickerView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.holoeverywhere.widget.Toast;

public class CalendarActivity extends GogoFragmentActivity {

    private static final String TAG = "CalendarActivity"; 
    private Date currentDate = new Date();
    /**
     * Defaults to the current moment and is replaced by the "checkin" extra only when picking a
     * check-out.
     */
    private Date checkinDate = new Date();
    private CalendarPickerView calendar = null;
    private boolean isCheckinButton = false;
    private Calendar nextYear = null;
    private DateFormat fullDateFormat = null;

    /**
     * Days a check-in must leave before the end of the range so that check-out still fits.
     */
    public static final int CHECKOUT_INTERVAL = 2;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	setTheme(R.style.Hotels);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);
        
        fullDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        
        calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
        
        Bundle extras = getIntent().getExtras();
        if( extras != null ) {
            // A missing "selectedDate" reads as 0, the epoch, which the clamp below then raises to
            // now.
            Long timestamp = extras.getLong("selectedDate");
            currentDate.setTime(timestamp);
            isCheckinButton = extras.getBoolean("isCheckinButton");
            
            if (!isCheckinButton) {
            	checkinDate.setTime(extras.getLong("checkin"));
            }
            
            TextView tv = (TextView)findViewById(R.id.choose_date);
            if (isCheckinButton) {
            	tv.setText(R.string.choose_checkin_date);
            } else {
            	tv.setText(R.string.choose_checkout_date);
            }
        }
        
        final Date now = new Date();
        // A starting date in the past starts the calendar at today.
        currentDate = currentDate.before(now) ? now : currentDate;
        // The picker opens on currentDate and allows dates from now up to one year later.
        calendar.init(currentDate, now, nextYear.getTime());
        
        GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {
			
			@Override
			public void onDone(View v) {
	        	final Intent resultIntent = new Intent();
	        	// A check-out is checked against check-in; a check-in is checked against the end
	        	// of the range.
	        	if (!isCheckinButton) {
		        	if (checkinDate != null) {
		        		final Date checkout = calendar.getSelectedDate();
		        		
		        		// A check out that is not after check in is rejected, so a check out on
		        		// the same day as check in does not pass.
		        		if (!checkout.after(checkinDate)) {
		        			Toast.makeText(getApplicationContext(), " Please select a date after the check-in date ", Toast.LENGTH_LONG).show();
		        			// Re-enables the Done button so another date can be picked and tried.
		        			v.setEnabled(true);
		        		} else {
		        			sendResult(resultIntent);
		        		}
		        		
		        	} else {
		        		sendResult(resultIntent);
		        	}
	        	} else {
	        		final Date checkin = calendar.getSelectedDate();
	        		
	        		GregorianCalendar minCheckout = new GregorianCalendar();
	        		minCheckout.setTimeInMillis(checkin.getTime());
	        		// For example, a check-in one day before the range end gives a minimum
	        		// check-out one day after it, so the pick is rejected.
	        		minCheckout.add(Calendar.DAY_OF_MONTH, CHECKOUT_INTERVAL);
	        		
	        		if (!minCheckout.getTime().before(nextYear.getTime())) {
	        			String errMsg = String.format("Checkout date must be between %1$s and %2$s", 
	        					fullDateFormat.format(now.getTime()),
	        					fullDateFormat.format(nextYear.getTime()));
	        			
	        			Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
	        			v.setEnabled(true); 
	        		} else {
	        			sendResult(resultIntent);
	        		}
	        	}
			}
			
			@Override
			public void onDiscard(View v) {
				// Cancelling returns an empty intent, and the caller keeps its dates.
				final Intent resultIntent = new Intent();
				setResult(RESULT_CANCELED, resultIntent);
				finish();
			}
		});
	}
	
	private void sendResult(Intent resultIntent) {
        // The chosen date goes back as epoch milliseconds.
        resultIntent.putExtra("selectedDate", calendar.getSelectedDate().getTime());
        
        setResult(RESULT_OK, resultIntent);
        finish();
	}
}
