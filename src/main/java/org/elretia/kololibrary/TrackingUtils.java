/*
 * Sends analytics events through the tracker held by the application, and builds events that carry
 * language, video or playlist fields. getTracker reaches the tracker by casting the application
 * context, and trackEvent builds the event and sends it for the given screen. Each
 * KoloEventBuilder setter adds its fields under an optional name prefix and leaves the builder
 * unchanged when given null, so calls can be chained.
 */
package org.elretia.kololibrary;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloPlaylist;

public class TrackingUtils {

    public static String CATEGORY_SELECTION = "selection";
    public static String CATEGORY_PLAYLISTS = "playlists";
    public static String CATEGORY_LIBRARY = "library";

    public static Tracker getTracker(Context context) {
        // The application must be a BaseApplication; any other application class makes this cast
        // throw.
        BaseApplication application = (BaseApplication) context.getApplicationContext();

        return application.getTracker();
    }
    
    public static void trackEvent(TrackableScreen trackableScreen, HitBuilders.EventBuilder eventBuilder) {
        getTracker(trackableScreen.getContext()).send(eventBuilder.build());
    }


    public static class KoloEventBuilder extends HitBuilders.EventBuilder {

        public KoloEventBuilder(String category, String action) {
            super(category, action);
        }

        /**
         * A null or empty prefix adds no prefix; otherwise it is joined with "_", so prefix "from"
         * gives the keys from_isocode, from_id and from_name. The cast holds because each set call
         * returns the builder it was called on.
         */
        public KoloEventBuilder setLanguage(String prefix, KoloLanguage language) {
            if (language != null) {
                if (prefix == null ||  prefix.isEmpty()) {
                    prefix = "";
                } else {
                    prefix += "_";
                }
                return (KoloEventBuilder) set(prefix + "isocode", language.isoCode)
                    .set(prefix + "id", String.valueOf(language.languageId))
                    .set(prefix + "name", language.name);
            }
            return this;
        }

        /**
         * With a null prefix, as ThreeGPUtils passes, the keys are simply id, name and
         * language_name.
         */
        public KoloEventBuilder setVideo(String prefix, KoloMedia video) {
            if (video != null) {
                if (prefix == null ||  prefix.isEmpty()) {
                    prefix = "";
                } else {
                    prefix += "_";
                }
                return (KoloEventBuilder) set(prefix + "id", video.id)
                        .set(prefix + "name", video.name)
                        .set(prefix + "language_name", video.languageName);
            }
            return this;
        }
        public KoloEventBuilder setPlaylist(String prefix, KoloPlaylist playlist) {
            if (playlist != null) {
                if (prefix == null ||  prefix.isEmpty()) {
                    prefix = "";
                } else {
                    prefix += "_";
                }
                // The number of playlist items is sent as a string under amount_of_items.
                return (KoloEventBuilder) set(prefix + "name", playlist.getName())
                        .set(prefix + "amount_of_items", String.valueOf(playlist.size()));
            }
            return this;
        }
    }

}
