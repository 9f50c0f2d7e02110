/*
 * Handles a location-change intent from the location client. It either reports that location to
 * the server or, when the user has turned location push off, unregisters the location updates.
 * onHandleIntent runs on the IntentService worker thread and can block on mDone for up to 10
 * seconds while asynchronous work finishes; callbacks end the wait by notifying mDone. For a
 * logged-in user the user info is refreshed first, and LocationReportCallback then decides;
 * otherwise the same decision is made inline. Unregistering needs a connected LocationClient,
 * which onConnected uses and onDestroy disconnects.
 */
package com.zalreza.gogodroid;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.GogoUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import org.json.JSONObject;

public class LocationReportIntentService extends IntentService implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    private static final String TAG = "LocationReportIntentService";

    /**
     * Created only when updates must be removed; otherwise it stays null and onDestroy has nothing
     * to disconnect.
     */
    private LocationClient mLocationClient = null;
    /**
     * Monitor shared by the worker thread's timed wait and the callbacks' notify.
     */
    private final Object mDone = new Object();
    /**
     * Written by onDestroy and read by onConnected, which can run on another thread, hence
     * volatile.
     */
    private volatile boolean mDestroyed = false;

    public LocationReportIntentService() {
        super("LocationReport");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        Location currentLocation = null;
        // Shared app flag marking reporting as active; onConnected clears it once updates are
        // removed.
        app.mLocReportingOn = true;

        Bundle b = intent.getExtras();
        if (b != null) {
            // The location arrives under LocationClient.KEY_LOCATION_CHANGED; an intent without it
            // does nothing.
            currentLocation = (Location) b.get(LocationClient.KEY_LOCATION_CHANGED);
        }
        if (currentLocation != null) {
            if (GogoUtils.isLoggedIn()) {
                // The push_location check and the report run later in LocationReportCallback, once
                // the user info download completes.
                app.downloadUserInfo(new LocationReportCallback(currentLocation));

                try {
                    synchronized (mDone) {
                        // IntentService stops itself when onHandleIntent returns, so this wait
                        // keeps the service alive until a callback notifies or 10 seconds pass.
                        mDone.wait(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (GogoUtils.isNotificationSet("push_location")) {
                    // When okToSendLocationReport returns false, nothing is sent.
                    if (app.okToSendLocationReport()) {
                        boolean bBackground = true;
                        // The report is flagged as background unless the app is currently in use.
                        if (app.mAppInUse) {
                            bBackground = false;
                        }
                        AQuery androidQuery = new AQuery(this);
                        // Nothing waits on this request, and the empty callback ignores the
                        // response.
                        ZalrezaAPI.getInstance().reportLocation(androidQuery, currentLocation, bBackground, new AjaxCallback<JSONObject>(){
                            @Override
                            public void callback(String url, JSONObject json, AjaxStatus status) {
                            }
                        });
                    }
                } else {
                    // Location push is off: connect so the location updates can be removed,
                    // and wait for onConnected before onDestroy disconnects
                    mLocationClient = new LocationClient(this, this, this);
                    mLocationClient.connect();
                    try {
                        synchronized (mDone) {
                            mDone.wait(10000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Continues a logged-in report after the user info download. Each path either notifies mDone
     * or starts a connect whose onConnected notifies it.
     */
    private class LocationReportCallback extends AjaxCallback<JSONObject> {
        Location mCurrentLocation = null;

        public LocationReportCallback(Location currentLocation) {
            mCurrentLocation = currentLocation;
        }

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            if (GogoUtils.isNotificationSet("push_location")) {
                GogoDroidApplication app = GogoDroidApplication.getApp();
                if (app.okToSendLocationReport()) {
                    boolean bBackground = true;
                    if (app.mAppInUse) {
                        bBackground = false;
                    }
                    AQuery androidQuery = new AQuery(LocationReportIntentService.this);
                    ZalrezaAPI.getInstance().reportLocation(androidQuery, mCurrentLocation, bBackground, new AjaxCallback<JSONObject>(){
                        @Override
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                            synchronized (mDone) {
                                mDone.notify();
                            }
                        }
                    });
                } else {
                    synchronized (mDone) {
                        mDone.notify();
                    }
                }
            } else {
                // Location push is off: connect so that onConnected can remove the updates and end
                // the wait.
                mLocationClient = new LocationClient(LocationReportIntentService.this, LocationReportIntentService.this, LocationReportIntentService.this);
                mLocationClient.connect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Set before disconnecting, so that an onConnected arriving afterwards can see that the
        // service is gone.
        mDestroyed = true;
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // removeLocationUpdates matches PendingIntents by target, action, data and request code,
        // not by extras. A fresh intent for this service with request code 0 therefore identifies
        // updates registered the same way.
        Intent intent = new Intent(this, LocationReportIntentService.class);
        PendingIntent pendingintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        mLocationClient.removeLocationUpdates(pendingintent);
        // If the service was destroyed while connecting, its own disconnect already ran, so the
        // client is disconnected here as well.
        if (mDestroyed) {
            mLocationClient.disconnect();
        }
        final GogoDroidApplication app = GogoDroidApplication.getApp();
        // Clears the flag set to true in onHandleIntent now that updates are removed.
        app.mLocReportingOn = false;
        synchronized (mDone) {
            mDone.notify();
        }
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * On failure nothing notifies mDone, so the worker's wait ends only by its 10-second timeout.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
