/*
 * Static helpers that report whether a network is connected, render a Bundle as readable text, and
 * detect a Robolectric test run.
 */
package org.dratevan.common;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
    private static final Logger logger = LoggerFactory.getLogger(Util.class);

    public static boolean hasNetworkConnectivity(ConnectivityManager connectivityManager) {
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A null manager, or no active network, gives false rather than an exception.
            return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
        }

        return false;
    }

    /**
     * Generate a string representation from a Bundle
     */
    public static String toString(Bundle bundle) {
        // A null or empty bundle therefore yields the empty string.
        String result = "";
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object bundleObject = bundle.get(key);
                String bundleString = null;
                String bundleClassString = null;
                if (bundleObject != null) {
                    bundleString = bundleObject.toString();
                    if (bundleObject.getClass() != null)
                        bundleClassString = bundleObject.getClass().getName();
                }
                // A key "id" holding Integer 5 adds the line "id 5 (java.lang.Integer)", and a
                // null value adds "id null (null)".
                result += String.format("%s %s (%s)\n", key, bundleString, bundleClassString);
            }
        }
        return result;
    }

    /**
     * <p>
     * Is the application running with Robolectric for unit testing?
     * </p>
     *
     * @return true if the application is running with Robolectric
     */
    public static boolean isRobolectricUnitTest() {
        // This is an exact match on the build fingerprint, so any other fingerprint value returns
        // false.
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
