/*
 * Lets the user pick a check-in or check-out date between today and one year ahead, and returns it
 * to the caller as milliseconds under "selectedDate". The caller's extras choose the mode and, for
 * check-out, supply the check-in date. Done checks the pick for that mode before finishing with
 * RESULT_OK, and Discard finishes with RESULT_CANCELED.
 */
package com.zalreza.gogodroid.exploresearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.app.GogoActivity;
import com.squareup.timessquare.CalendarPickerView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarActivity extends GogoActivity {
    private static final String TAG = "CalendarActivity";
    private static final int CHECKOUT_INTERVAL = 2;

    private DateFormat fullDateFormat;
    private Calendar nextYear;
    private Date currentDate = new Date();
    private Date checkinDate = new Date();
    private CalendarPickerView calendar = null;
    private boolean isCheckinButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // uses it.
        setTheme(R.style.Hotels);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);

        fullDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        // Upper bound both of the selectable range and of the check-in test in onDone, fixed when
        // the screen is created.
        nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);

        calendar = (CalendarPickerView)findViewById(R.id.calendar_view);

        // Without extras the screen runs in check-out mode, with the check-in and the selected
        // date both left at the time the fields were created.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentDate.setTime(bundle.getLong("selectedDate"));
            isCheckinButton = bundle.getBoolean("isCheckinButton");

            if (!isCheckinButton)
                checkinDate.setTime(bundle.getLong("checkin"));

            TextView title = (TextView)findViewById(R.id.choose_date);

            if (isCheckinButton)
                title.setText(R.string.choose_checkin_date);
            else
                title.setText(R.string.choose_checkout_date);
        }

        final Date today = new Date();
        // A preselected date in the past is moved to today, because the picker range starts at
        // today.
        currentDate = currentDate.before(today) ? today : currentDate;
        calendar.init(today, nextYear.getTime()).withSelectedDate(currentDate);

        GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {

            @Override
            public void onDiscard(View view) {
                Intent i = new Intent();
                setResult(RESULT_CANCELED, i);
                finish();
            }

            @Override
            public void onDone(View view) {
                final Intent i = new Intent();

                if (!isCheckinButton) {
                    if (checkinDate != null) {
                        Date checkoutDate = calendar.getSelectedDate();
                        // A checkout that is not after the check-in is rejected, so a checkout
                        // on the same day is refused.
                        if (!checkoutDate.after(checkinDate)) {
                            Toast.makeText(getApplicationContext(), " Please select a date after the check-in date ", Toast.LENGTH_LONG).show();
                            // Turns the tapped view back on so the user can pick another date and
                            // press Done again.
                            view.setEnabled(true);
                        } else {
                            sendResult(i);
                        }
                    } else
                        sendResult(i);
                } else {
                    // A check-in is accepted only if the date two days later still falls before
                    // the range end. With the range ending on the 20th, a check-in on the 15th
                    // (checkout the 17th) passes, while one on the 19th (checkout the 21st) is
                    // refused.
                    Date checkin = calendar.getSelectedDate();
                    GregorianCalendar checkout = new GregorianCalendar();
                    checkout.setTimeInMillis(checkin.getTime());
                    checkout.add(GregorianCalendar.DAY_OF_MONTH, CHECKOUT_INTERVAL);

                    if (checkout.getTime().before(nextYear.getTime())) {
                        sendResult(i);
                    } else {
                        String errorMsg = String.format("Checkout date must be between %1$s and %2$s",
                                fullDateFormat.format(today.getTime()),
                                fullDateFormat.format(nextYear.getTime()));
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                        view.setEnabled(true);
                    }
                }
            }
        });
    }

    private void sendResult(Intent i) {
        // Uses the same key the caller passed in, so the result can be sent back in as the next
        // selectedDate.
        i.putExtra("selectedDate", calendar.getSelectedDate().getTime());
        setResult(RESULT_OK, i);
        finish();
    }

}
