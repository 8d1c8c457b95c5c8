package com.gartatix.common.dratevan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslatorUtilities {
    /**
     * type must be non-null. Matching ignores case, so "SERIES" also counts.
     */
    public static boolean isGroupType(String type) {
        return type.equalsIgnoreCase(DratevanConstants.Type.CLIP_HEADER) || type.equalsIgnoreCase(DratevanConstants.Type.SERIES) || type.equalsIgnoreCase(DratevanConstants.Type.COLLECTION);
    }

    /**
     * Take the supplied JSONObject and retrieve a String result on the user supplied
     * field name from the user supplied JSONObject.  If that field is not
     * in the JSONObject or the field is null, return a blank String instead.
     *
     * @param item      JSONObject where the value will be retrieved from
     * @param fieldName The name of the JSONObject field to retrieve
     * @return The value of the supplied field name within the supplied JSONObject or an
     * empty string if that field is missing or null.
     * @throws JSONException
     */
    public static String getString(JSONObject item, String fieldName) throws JSONException {
        // isNull is true for both a missing member and JSON null. Numbers and booleans are
        // returned as text, e.g. 5 becomes "5".
        if (item.isNull(fieldName)) {
            return "";
        } else {
            return item.getString(fieldName);
        }
    }

    /**
     * Return the uri of the last boxArtUrl of type "Mobile cinematic high", otherwise
     * an empty string.
     *
     * @param item
     * @return
     * @throws JSONException
     */
    public static String getBoxArtUrlHigh(JSONObject item) throws JSONException {
        // A later match overwrites an earlier one. A missing boxArtUrls array, or an entry without
        // url, throws.
        String boxArtUrl = "";

        JSONArray boxArtUrlArray = item.getJSONArray("boxArtUrls");
        for (int i = 0; i < boxArtUrlArray.length(); i++) {
            JSONObject boxArtUrlObj = boxArtUrlArray.getJSONObject(i);
            JSONObject url = boxArtUrlObj.getJSONObject("url");
            if (TranslatorUtilities.getString(url, "type").equalsIgnoreCase("Mobile cinematic high")) {
                boxArtUrl = TranslatorUtilities.getString(url, "uri");
            }
        }

        return boxArtUrl;
    }

    /**
     * Returns everything after the first "apiSessionId=", including later parameters:
     * "x?apiSessionId=ab&y=1" gives "ab&y=1".
     */
    public static String getSessionId(String url) {
        int sessionIndex = url.indexOf("apiSessionId=");
        if (sessionIndex < 0) {
            return "";
        }
        sessionIndex += "apiSessionId=".length();
        if (url.length() > sessionIndex) {
            return url.substring(sessionIndex);
        }
        return "";
    }
}
