/*
 * Static helpers: one takes the last path segment of a URL, one parses "key||value" string arrays
 * into a map, and one starts an activity with a scale-up animation from a view when the platform
 * allows it.
 */
package org.elretia.kololibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class Utils {

    @java.lang.Deprecated
    public static String getFilenameFromURL(String url) {
        String value = null;
        if (url != null) {
            value = url;
            if (value.contains("/")) {
                int filenameIndex = value.lastIndexOf("/");
                value = value.substring(filenameIndex + 1);
            }
        }
        return value;
    }

    public static Map<String, String> getKeyValuePairsFromStringArray(String[] keyPairString) {
        Map<String, String> returnValue = new HashMap<>();
        for (String line : keyPairString) {
            // Only lines that split into exactly two parts are kept: "a||b||c" and "a||" are both
            // dropped, the latter because split drops trailing empty strings. A repeated key keeps
            // the last value.
            String[] keyPair = line.split("\\|\\|");
            if (keyPair.length == 2) {
                returnValue.put(keyPair[0], keyPair[1]);
            }
        }
        return returnValue;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startActivityWithOptions(Context context, Intent intent, View view) {
        // The animation grows from the view's full bounds; without a view, or below Jelly Bean,
        // the activity starts with no options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && view != null) {
            context.startActivity(intent, ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0,
                    view.getWidth(), view.getHeight()).toBundle());
        } else {
            context.startActivity(intent);
        }
    }
}
