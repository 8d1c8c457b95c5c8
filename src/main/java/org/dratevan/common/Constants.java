/*
 * Holds the tag string shared by this package's logging.
 */
package org.dratevan.common;

public class Constants {

    public static final String TAG = "Dratevan Common";
}
