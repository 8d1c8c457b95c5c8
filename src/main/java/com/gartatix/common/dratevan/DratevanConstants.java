/*
 * Holds the string values for Dratevan content types; TranslatorUtilities.isGroupType matches
 * three of them, ignoring case, to tell group types apart.
 */
package com.gartatix.common.dratevan;

public class DratevanConstants {
    public class Type {
        public static final String COLLECTION = "collection";
        public static final String FEATUREFILM = "featureFilm";
        public static final String SERIES = "series";
        public static final String SHORTFILM = "shortFilm";
        public static final String CLIP_HEADER = "TYPE_CLIP_HEADER";
        public static final String EPISODE = "EPISODE";
        public static final String SEGMENT = "SEGMENT";
    }
}
