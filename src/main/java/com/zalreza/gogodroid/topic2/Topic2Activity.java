/*
 * Opens a place's topic screen: the static builders put the place id and type, and optionally trip
 * data, into an Intent, and onCreate reads those extras back and hands them to a Topic2Fragment it
 * adds under the tag "TOPIC". A search preload extra that parses as JSON switches on a window
 * transition mode, in which the activity requests the transition window feature before
 * super.onCreate and installs slide and move transitions. In that mode a listener on the slide
 * notifies the fragment when the enter transition starts and ends. Up and Back ask the same
 * fragment whether a shared-element return can run, or fall back to a fade.
 */
package com.zalreza.gogodroid.topic2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.animation.OvershootInterpolator;

import com.androidquery.util.AQUtility;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.app.GogoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Topic2Activity extends GogoActivity {
    private static final String TAG = "Topic2Activity";

    /**
     * Keys for the Intent extras: the private ones are only written by newIntent and
     * newTripIntent, while the public ones let other callers add hotel, tribe, image and preload
     * extras directly.
     */
    private static final String PLACE_ID_EXTRA = "placeId";
    private static final String PLACE_TYPE_EXTRA = "placeType";
    public static final String HOTEL_PRICE_EXTRA = "hotelPrice";
    public static final String HOTEL_CHECKIN_EXTRA = "hotelCheckin";
    public static final String HOTEL_CHECKOUT_EXTRA = "hotelCheckout";
    public static final String HOTEL_BOOKING_URL = "hotelBookingUrl";
    public static final String TRIBE_FILTER = "tribe_filter";
    private static final String TRIP_ID_EXTRA = "tripId";
    private static final String TRIP_REMOVE_EXTRA = "tripRemove";
    public static final String IMAGE_URL_EXTRA = "transitionImageUrl";
    public static final String SEARCH_PRELOAD_EXTRA = "search_preload";

    /**
     * Set true only when the search preload extra parses as JSON; it gates the window feature
     * request, the transition setup in onCreate and the return-transition choice in
     * onOptionsItemSelected and onBackPressed.
     */
    private boolean bBitchinTransitionMode = false;

    /**
     * Writes only place id and type, so in onCreate the other string extras read as null, the trip
     * id as 0 and the remove flag as false.
     */
    public static Intent newIntent(Context context, String strPlaceID, String strPlaceType) {
        Intent intentTopic = new Intent(context, Topic2Activity.class);
        intentTopic.putExtra(PLACE_ID_EXTRA, strPlaceID);
        intentTopic.putExtra(PLACE_TYPE_EXTRA, strPlaceType);
        return intentTopic;
    }

    /**
     * Builds on newIntent and adds the trip id and remove flag, which onCreate passes to the
     * fragment through setTripInfo.
     */
    public static Intent newTripIntent (Context context, String strPlaceID, String strPlaceType, long tripId, boolean tripRemove) {
        Intent intentTopic = Topic2Activity.newIntent(context, strPlaceID, strPlaceType);
        intentTopic.putExtra(TRIP_ID_EXTRA, tripId);
        intentTopic.putExtra(TRIP_REMOVE_EXTRA, tripRemove);
        return intentTopic;
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Defaults for when the Intent has no extras bundle at all: null strings and no preload,
        // trip id 0 and remove false.
        String strPlaceId = null;
        String strPlaceType = null;
        String strHotelCheckin = null;
        String strHotelCheckout = null;
        String strHotelPrice = null;
        String strHotelBookingUrl = null;
        String strTribeFilter = null;
        String strTransitionImageUrl = null;
        JSONObject jsonSearchPreload = null;
        long lTripId = 0;
        boolean bTripRemove = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            strPlaceId = extras.getString(Topic2Activity.PLACE_ID_EXTRA);
            strPlaceType = extras.getString(Topic2Activity.PLACE_TYPE_EXTRA);
            strHotelPrice = extras.getString(HOTEL_PRICE_EXTRA);
            strHotelCheckin = extras.getString(HOTEL_CHECKIN_EXTRA);
            strHotelCheckout = extras.getString(HOTEL_CHECKOUT_EXTRA);
            strHotelBookingUrl = extras.getString(HOTEL_BOOKING_URL);
            strTribeFilter = extras.getString(TRIBE_FILTER);
            lTripId = extras.getLong(TRIP_ID_EXTRA, 0);
            bTripRemove = extras.getBoolean(TRIP_REMOVE_EXTRA, false);
            strTransitionImageUrl = extras.getString(Topic2Activity.IMAGE_URL_EXTRA);

            // A malformed preload string is only logged, which leaves jsonSearchPreload null and
            // the transition mode off, so the screen opens without the custom transitions.
            String strSearchPreload = extras.getString(SEARCH_PRELOAD_EXTRA);
            if (strSearchPreload != null) {
                try {
                    jsonSearchPreload = new JSONObject(strSearchPreload);
                    bBitchinTransitionMode = true;
                } catch(JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }

        // Super bitchin' transition mode!
        if (bBitchinTransitionMode) {
            // Window features have to be requested before content is added, which is why this and
            // the overlay request run before super.onCreate.
            supportRequestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        }

        // The theme is chosen from the place type and applied before super.onCreate, so the views
        // created afterwards use the category theme.
        setTheme(GogoUIUtils.getCategoryTheme(strPlaceType));

        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        AQUtility.setDebug(false);

        if (bBitchinTransitionMode) {
            // One Slide instance serves as the enter, exit, reenter and return transition; the
            // status bar and navigation bar backgrounds are excluded so they stay in place while
            // the content slides with a 500 ms overshoot.
            Transition slide = new Slide();
            slide.excludeTarget(android.R.id.statusBarBackground, true);
            slide.excludeTarget(android.R.id.navigationBarBackground, true);
            slide.setInterpolator(new OvershootInterpolator(1.0f));
            slide.setDuration(500);
            getWindow().setEnterTransition(slide);
            getWindow().setExitTransition(slide);
            getWindow().setReenterTransition(slide);
            getWindow().setReturnTransition(slide);

            // Shared elements use the platform move transition in all four directions.
            Transition move = TransitionInflater.from(this).inflateTransition(android.R.transition.move);
            getWindow().setSharedElementEnterTransition(move);
            getWindow().setSharedElementExitTransition(move);
            getWindow().setSharedElementReenterTransition(move);
            getWindow().setSharedElementReturnTransition(move);

            // The listener finds the fragment through the "TOPIC" tag that the transaction below
            // adds, and tells it when the slide starts and ends.
            slide.addListener(new Transition.TransitionListener(){

                @Override
                public void onTransitionStart(Transition transition) {
                    Topic2Fragment topic2Fragment = (Topic2Fragment) getSupportFragmentManager().findFragmentByTag("TOPIC");
                    topic2Fragment.transitionStarting();
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    // Removing the listener on the first end means only the first run of the
                    // shared slide reaches the fragment, even though the same object is reused for
                    // the exit, reenter and return transitions.
                    transition.removeListener(this);
                    Topic2Fragment topic2Fragment = (Topic2Fragment) getSupportFragmentManager().findFragmentByTag("TOPIC");
                    topic2Fragment.transitionEnding();
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });
        }

        // After a recreation the fragment manager already holds the "TOPIC" fragment, so one is
        // built and added only on a fresh start; adding it again would stack a second copy over
        // the first.
        if (savedInstanceState == null) {
            Topic2Fragment topicFragment = new Topic2Fragment();
            topicFragment.setPlaceInfo(strPlaceId, strPlaceType);
            topicFragment.setHotelInfo(strHotelCheckin, strHotelCheckout, strHotelPrice, strHotelBookingUrl);
            topicFragment.setTripInfo(lTripId, bTripRemove);
            topicFragment.setTransitionImageUrl(strTransitionImageUrl);
            topicFragment.setSearchPreload(jsonSearchPreload);
            topicFragment.setTribeFilter(strTribeFilter);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The tag "TOPIC" is the only way the transition listener, Up and Back handlers reach
            // this fragment.
            ft.add(android.R.id.content, topicFragment, "TOPIC");
            ft.commit();
        }
    }

    /**
     * Handles the Up button with the same return-transition choice as onBackPressed, then calls
     * supportFinishAfterTransition, which plays the return transition before finishing; all other
     * items go to the superclass.
     */
    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;

        if (item.getItemId() == android.R.id.home) {

            if (bBitchinTransitionMode) {
                Topic2Fragment topic2Fragment = (Topic2Fragment) getSupportFragmentManager().findFragmentByTag("TOPIC");
                // When the fragment allows a shared-element return it prepares the views for it;
                // otherwise the shared-element return is cleared and the whole window fades out.
                boolean bDoItTransition = topic2Fragment.doReturnTransition();
                if (bDoItTransition) {
                    topic2Fragment.setExitTransitionViews();
                } else {
                    Transition fade = new Fade();
                    getWindow().setSharedElementReturnTransition(null);
                    getWindow().setReturnTransition(fade);
                }
            }

            // This is called when the Home (Up) button is pressed
            // in the Action Bar.

            supportFinishAfterTransition();
            bHandled = true;
        } else {
            bHandled = super.onOptionsItemSelected(item);
        }

        return bHandled;
    }

    /**
     * Makes the same return-transition choice as the Up button before the default Back handling
     * finishes the activity.
     */
    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBackPressed() {

        if (bBitchinTransitionMode) {
            Topic2Fragment topic2Fragment = (Topic2Fragment) getSupportFragmentManager().findFragmentByTag("TOPIC");
            boolean bDoItTransition = topic2Fragment.doReturnTransition();
            if (bDoItTransition) {
                topic2Fragment.setExitTransitionViews();
            } else {
                Transition fade = new Fade();
                getWindow().setSharedElementReturnTransition(null);
                getWindow().setReturnTransition(fade);
            }
        }

        super.onBackPressed();
    }
}
