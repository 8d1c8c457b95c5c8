/*
 * Log tag used by this package's direct android.util.Log calls.
 */
package com.gartatix.common;

public class LocalConstants {
    public static final String TAG = "JesusFilm Common";

}
