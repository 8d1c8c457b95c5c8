/*
 * Forwards key/value pairs to Crashlytics custom keys, prefixing each key with "SystemPreference -
 * ", and skips the call when either the key or the value is null.
 */
package com.gartatix.common;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsUtils {

    public static void setCrashlyticsCustomKeyString(String key, String value) {

        if (key != null && value != null ) {
            Crashlytics.setString("SystemPreference - "+ key, value);

        }

    }

    /**
     * Takes a boxed Boolean so that a null value can be skipped rather than unboxed.
     */
    public static void setCrashlyticsCustomKeyBoolean(String key , Boolean value) {

        if (key != null && value != null ) {
            Crashlytics.setBool("SystemPreference - "+ key, value);

        }

    }


    public static void setCrashlyticsCustomKeyInt(String key , Integer value) {

        if (key != null && value != null ) {
            Crashlytics.setInt("SystemPreference - "+key, value);

        }
    }

}
