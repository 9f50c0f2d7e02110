/*
 * Two independent location checks: whether either location permission is granted, and whether a
 * location provider is switched on. Neither method requests a permission or prompts the user.
 */
package com.zalreza.gogodroid.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /**
     * Coarse permission alone is enough to return true, so a true result does not mean precise
     * location is available.
     */
    public static boolean haveLocationPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when the GPS or the network location provider is switched on. */
    public static boolean locationServicesEnabled(Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
