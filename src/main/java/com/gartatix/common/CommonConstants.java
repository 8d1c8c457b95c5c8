/*
 * Holds the shared preferences file name, the language key inside it, and the asset scheme string.
 */
package com.gartatix.common;

public class CommonConstants {
	public static class Preferences {
        public static final String ALL = "jfm_common_preferences"; //file name
        public static final String APP_LANGUAGE = "app_language"; //language key
    }
	
	public static String SCHEME_ASSET = "asset";

}
