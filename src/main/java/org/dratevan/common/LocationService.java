/*
 * Wraps the platform LocationManager in a lazily created singleton. The first call to start or
 * getInstance builds it, keeping the application context and picking a provider that favours
 * medium accuracy and low power. getLastLocation then reads that provider's last known fix, and
 * startListening and stopListening register or remove the update listener. Every location call
 * first checks the coarse location permission.
 */
package org.dratevan.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationService {
    static final Logger logger = LoggerFactory.getLogger(LocationService.class);

    private static LocationService instance = null;

    private Context applicationContext;

    public static class ClassNotInitialized extends Exception {

        public ClassNotInitialized(String message) {
            super(message);
        }
    }

    private class LocalLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }
    }

    /**
     * Only the first context passed in is used, because later calls to start or getInstance reuse
     * the existing instance.
     */
    private LocationService(Context context) {
        applicationContext = context.getApplicationContext();

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocalLocationListener();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        // Passing false lets a disabled provider be chosen, and the result is null when no
        // provider matches at all, so later calls check provider for null.
        provider = locationManager.getBestProvider(criteria, false);
    }

    private LocationManager locationManager;
    private LocalLocationListener locationListener;
    private String provider;

    private void stopListen() {
        logger.info("LocationService: stopListen");
        if (hasLocationPermissions())
            locationManager.removeUpdates(locationListener);
    }

    private void startListen() {
        logger.info("LocationService: startListen");
        if (provider != null) {
            if (hasLocationPermissions()) {
                try {
                    // Updates arrive at most once per 3600000 ms, which is one hour, and only
                    // after moving 50000 m, which is 50 km.
                    locationManager.requestLocationUpdates(provider, 3600000, 50000, locationListener);
                } catch (Exception e) {
                    // A failure here is logged and not passed on, so the caller carries on without
                    // updates.
                    logger.warn("Error requesting location updates", e);
                }
            }
        }
    }

    /**
     * Returns null when there is no provider, when the permission is missing, or when the provider
     * has no cached fix yet.
     */
    public Location getLocation() {
        if (provider != null) {
            if (hasLocationPermissions())
                return locationManager.getLastKnownLocation(provider);
        }
        return null;
    }

    public static void start(Context context) {
        if (instance == null) {
            instance = new LocationService(context);
        }
    }

    public static Location getLastLocation() throws ClassNotInitialized {
        if (instance != null) {
            return instance.getLocation();
        }
        else {
            throw new ClassNotInitialized("Singleton Instance is null in getLastLocation()");
        }
    }

    public static synchronized LocationService getInstance(Context context) {
        if (instance == null) {
            instance = new LocationService(context);
        }

        return instance;
    }

    /**
     * This must come after start or getInstance, because it calls instance directly with no null
     * check.
     */
    public static void startListening() {
        instance.startListen();
    }

    public static void stopListening() {
        if (instance != null)
            instance.stopListen();
    }

    /**
     * For SDK versions pre 6.0 this return true. For SDK versions 6.0 and up we check for the permission to
     * access the users location is granted
     *
     * @return True if we are granted the Location permission, false if it is not granted
     */
    public boolean hasLocationPermissions() {
        boolean result = true;
        // Before API 23 the permission was granted at install, so the check is skipped and true is
        // returned. From API 23 on, only ACCESS_COARSE_LOCATION is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = applicationContext.checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                android.os.Process.myPid(),
                android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED ? false : true;
        }
        return result;
    }
}
