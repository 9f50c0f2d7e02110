/*
 * Screen that takes the check-in and check-out dates for one hotel and starts its booking.
 * onCreate reads the hotel id from the booking URL extra. It takes the dates from optional extras
 * or from saved state, which is applied last. Both date buttons open CalendarActivity with the
 * current choice. onActivityResult stores the picked date through BookNowCalendar, which also
 * moves check-out when needed and redraws both labels. isCheckinButton carries which button was
 * pressed across the calendar round trip and across recreation.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.exploresearch.CalendarActivity;
import com.zalreza.utilities.GogoFragmentActivity;

import java.util.Date;
import java.util.GregorianCalendar;

import org.holoeverywhere.widget.Button;

import roboguice.inject.InjectView;

public class BookNowActivity extends GogoFragmentActivity 
{
    public static final String TAG = "BookNowActivity";
    /**
     * Request code that onActivityResult matches to tell the calendar's reply apart from other
     * results.
     */
    private static final int CALENDAR_REQUEST = 666;
    
    private AQuery aq = null;

	private String hotelId;

	@InjectView(R.id.book_now_button)
	private Button bookNowButton;
	
	@InjectView(R.id.book_now_widget_checkin_textview)
	private TextView checkinTextview;
	
	@InjectView(R.id.book_now_widget_checkout_textview)
	private TextView checkoutTextview;
	
    BookNowCalendarDialogFragment fragment = null;
    private boolean isCheckinButton = false;
    private Date checkinDate = null;
    private Date checkoutDate = null;
    private BookNowCalendar bookNowCalendar = new BookNowCalendar();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// The theme is set before super.onCreate so that the views built afterwards use it.
    	setTheme(R.style.Hotels);
    	
        super.onCreate(savedInstanceState);

        aq = new AQuery(this);
        
        // Requires a "bookingUrl" extra; hotelId is null when that URL has no hotel_id query
        // parameter.
        String bookUrl = getIntent().getExtras().get("bookingUrl").toString();
        Uri uri = Uri.parse(bookUrl);
        hotelId = uri.getQueryParameter("hotel_id");
        
        setContentView(R.layout.book_now);
        
        // Check it out if there's a date intent
        String hotelCheckin = getIntent().getStringExtra("hotelCheckin");
        String hotelCheckout = getIntent().getStringExtra("hotelCheckout");
        // Dates from the intent are used only when both are present; either extra alone is ignored
        // and the default dates stay.
        if (hotelCheckin != null && hotelCheckout != null) {
        	GregorianCalendar tmpDate = new GregorianCalendar();
        	// The extras hold seconds, so they are multiplied by 1000; for example "86400" becomes
        	// 86,400,000 ms, one day after the epoch. A non-numeric value makes Long.parseLong
        	// throw.
        	tmpDate.setTimeInMillis(Long.parseLong(hotelCheckin) * 1000l);
        	bookNowCalendar.setCheckinDate(tmpDate);
        	
        	tmpDate = new GregorianCalendar();
        	tmpDate.setTimeInMillis(Long.parseLong(hotelCheckout) * 1000l);
        	bookNowCalendar.setCheckoutDate(tmpDate);
        }
        
        // Saved state is applied after the extras, so after recreation the user's last picks
        // replace the intent's dates.
        if (savedInstanceState != null) {
        	isCheckinButton = savedInstanceState.getBoolean("isCheckinButton");
        	bookNowCalendar.restoreDates(savedInstanceState);
        }
        
        // Init
        bookNowCalendar.setCalendarText(checkinTextview, checkoutTextview);
    }
    
    /**
     * Sends the booking details with the chosen dates first, then starts the booking with the same
     * calendar and hotel id.
     */
    public void bookNowClick(View view) {
    	GogoUtils.sendBookNowMixPanelInfo(this, getIntent().getExtras(), bookNowCalendar.getCheckinDate(), bookNowCalendar.getCheckoutDate());
    	GogoUtils.startHotelBooking(this, aq, bookNowCalendar, hotelId);
    }
    
    public void showDatePickerDialog(View v) 
	{
    	// Any view other than the check-in button is treated as the check-out button.
    	isCheckinButton = (v.getId() == R.id.book_now_widget_checkin_button);
    	
    	GregorianCalendar selectedDate = bookNowCalendar.selectedDate(isCheckinButton);
    	
        Intent intent = new Intent(this, CalendarActivity.class);
        
        // The check in held by bookNowCalendar (picked here, from the extras or the default).
        if (!isCheckinButton) {
        	intent.putExtra("checkin", bookNowCalendar.getCheckinDate().getTimeInMillis());
        }
        
        // The date to show first: the current check-in or the current check-out, depending on the
        // button.
        intent.putExtra("selectedDate", selectedDate.getTimeInMillis());

        // CalendarActivity uses this flag to choose its title and which date rule to enforce
        // before returning.
        intent.putExtra("isCheckinButton", isCheckinButton);
        startActivityForResult(intent, CALENDAR_REQUEST);

	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Any open date dialog is dismissed before the state is saved, and the reference is
    	// dropped.
    	if (fragment != null) {
	    	fragment.dismiss();
	    	fragment = null;
    	}
    	
    	// Saved so that a reply arriving after recreation still updates the date that was being
    	// picked.
    	outState.putBoolean("isCheckinButton", isCheckinButton);
    	bookNowCalendar.saveDates(outState);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch(requestCode) {
        case CALENDAR_REQUEST:
          // A cancelled pick leaves both dates as they were.
          if (resultCode == RESULT_OK) {
        	GregorianCalendar calendar = new GregorianCalendar();
            // If the reply has no "selectedDate", -1 is used, which is one millisecond before the
            // epoch.
            calendar.setTimeInMillis(data.getLongExtra("selectedDate", -1));
            
            if (isCheckinButton) {
            	checkinDate = calendar.getTime();
            } else {
            	checkoutDate = calendar.getTime();
            }
            
          	// For a new check-in this may also push check-out forward, and both labels are
          	// redrawn.
          	bookNowCalendar.updateUI(isCheckinButton, checkinTextview, checkoutTextview, calendar);
          }
          break;
      }
    }

    
}
