/*
 * Holds the check-in and check-out dates for a hotel booking, each set to midnight of its day.
 * Setters and restoreDates store the calendars they are given, after setting them to midnight.
 * updateUI keeps check-out after check-in when check-in changes, then redraws both labels. The
 * dates are read as Bundle values for saved state, as seconds for requests, and as query text for
 * the booking URL.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class BookNowCalendar {
    public static final String TAG = "BookNowCalendar";

	private GregorianCalendar checkinDate;
	
	private GregorianCalendar checkoutDate;
	
	/**
	 * Number of days added to check-in when check-out must be moved; static, so every instance
	 * shares it.
	 */
	protected static int checkoutInterval = 1; 

    /**
	 * @return the checkoutInterval
	 */
	public static int getCheckoutInterval() {
		return checkoutInterval;
	}

	/**
	 * @param checkoutInterval the checkoutInterval to set
	 */
	public static void setCheckoutInterval(int checkoutInterval) {
		BookNowCalendar.checkoutInterval = checkoutInterval;
	}


	/**
	 * @return Current Check in date 
	 */
	public GregorianCalendar getCheckinDate(){
		return checkinDate;
	}
	
	/**
	 * Sets the date for the check in date, normalized to midnight.
	 */
	public void setCheckinDate(GregorianCalendar in){
		// normalizeDate changes the caller's calendar in place, and that same object is then
		// stored.
		normalizeDate(in);
		this.checkinDate = in;
	}
	
	public void setCheckoutDate(GregorianCalendar out){
		normalizeDate(out);
		this.checkoutDate = out;
	}
	
	/**
	 * @return Current Check out date
	 */
	public GregorianCalendar getCheckoutDate(){
		return checkoutDate;
	}
	
	/**
	 * Moves the check out date to the check in date plus the interval
	 * when it is missing or not after the check in date.
	 */
	public void setCheckOutDatePlusInterval(){
		// Requires a non-null check-in. A check-out that is missing, on the check-in date or
		// before it becomes check-in plus checkoutInterval; with the default interval, check-in on
		// day D and check-out on day D gives check-out on day D+1.
		if (checkoutDate == null || checkinDate.compareTo(checkoutDate) >= 0 ) {
			// Cloning keeps check-out from being the same object as check-in, so adding days does
			// not move check-in too.
			checkoutDate = (GregorianCalendar)checkinDate.clone();
			normalizeDate(checkoutDate);
			checkoutDate.add(Calendar.DATE, checkoutInterval);
		}
	}

	
	/**
	 * Defaults to check-in at midnight today and check-out at midnight tomorrow when the interval
	 * is 1.
	 */
	public BookNowCalendar(){
		checkinDate = new GregorianCalendar();

		normalizeDate(checkinDate);
		
		setCheckOutDatePlusInterval();
	}
	
	/**
	 * Keeps both dates in a screen's saved state, for restoreDates when the screen is recreated.
	 */
	public void saveDates(Bundle state){
		// Both dates must be non-null; they are stored as milliseconds under "checkin" and
		// "checkout".
		state.putLong("checkin", checkinDate.getTimeInMillis());
		state.putLong("checkout", checkoutDate.getTimeInMillis());
	}
	
	/**
	 * A missing key reads as 0, which would give the epoch day.
	 */
	public void restoreDates(Bundle state){
		GregorianCalendar savedDate = new GregorianCalendar();
		savedDate.setTimeInMillis(state.getLong("checkin"));
		setCheckinDate(savedDate);
		savedDate = new GregorianCalendar();
		savedDate.setTimeInMillis(state.getLong("checkout"));
		setCheckoutDate(savedDate);
	}
	
	// Fills the textviews with the check in and check out dates
	public void setCalendarText(TextView checkin, TextView checkout){
		// Uses the locale's short date format for both labels.
		checkin.setText( DateFormat.getDateInstance(DateFormat.SHORT).format(checkinDate.getTime()) );
		checkout.setText( DateFormat.getDateInstance(DateFormat.SHORT).format(checkoutDate.getTime()) );
	}
	
	public long getCheckinTimestamp(){
		// Converts milliseconds to whole seconds, for example 86,400,000 ms becomes 86,400.
		return checkinDate.getTimeInMillis() / 1000l;
	}
	public long getCheckoutTimestamp(){
		return checkoutDate.getTimeInMillis() / 1000l;
	}
	
	public GregorianCalendar selectedDate(Boolean isCheckinButton)
	{
		// Returns the stored calendar itself, not a copy, for the button that was pressed.
		GregorianCalendar selectedDate = isCheckinButton ? checkinDate : checkoutDate;
		
		if (!isCheckinButton && checkinDate != null) 
		{
			GregorianCalendar startDate = (GregorianCalendar) checkinDate.clone();
			startDate.add(Calendar.DATE, 1);
			selectedDate = checkoutDate;
		}
		
		return selectedDate;
    }

	public void updateUI(boolean isCheckinButton, TextView checkinTextView, TextView checkoutTextView, GregorianCalendar calendar)
	{
        // A new check-in may push check-out forward; a new check-out is stored as given, even if
        // it is not after check-in.
        if (isCheckinButton)
        {
        	setCheckinDate(calendar);
        	setCheckOutDatePlusInterval();
        }
        else
        {
        	setCheckoutDate(calendar);
        }
        
        setCalendarText(checkinTextView, checkoutTextView);
	}
	
	public String getBookingUrl(String hotelId, UserModel currentUser)
	{
        // Dates go into the URL as year-month-day text.
        SimpleDateFormat sdf   = new SimpleDateFormat( "yyyy-MM-dd");
        String checkinString = sdf.format(checkinDate.getTime());
        String checkoutString = sdf.format(checkoutDate.getTime());
	    
        String baseUrl = "https://secure.booking.com/book.html?aid=YOUR_AFFILIATE_ID;hostname=m.booking.com;stid=YOUR_STID;";

        try
		{
			// Parameters are joined with semicolons, the separator the base address already uses.
			String url2 = String.format("hotel_id=%s;label=android;checkin=%s;checkout=%s;stage=1;", hotelId, checkinString, checkoutString);
			
			// With a user, the email, confirmed email and names are added URL-encoded as UTF-8,
			// and the city only when it is non-empty.
			if (currentUser != null) {
				url2 += 			
				String.format(
						"email=%s;" +
						"email_confirm=%s;" +
						"firstname=%s;" + 
						"lastname=%s" , 
						URLEncoder.encode(currentUser.email,"UTF-8"),
						URLEncoder.encode(currentUser.email,"UTF-8"),
						URLEncoder.encode(currentUser.firstName, "UTF-8"),
						URLEncoder.encode(currentUser.lastName, "UTF-8"));
				
				if (currentUser.city.length() > 0) {
					url2 += (";city=" + URLEncoder.encode(currentUser.city, "UTF-8"));
				}
			}
			
			baseUrl += url2;
		} 
        catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return baseUrl;
	}
	
	/**
	 * Zeroes the time of day and keeps the date, so two dates compare equal when they fall on the
	 * same day.
	 */
	private void normalizeDate(GregorianCalendar date) {
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}
}
