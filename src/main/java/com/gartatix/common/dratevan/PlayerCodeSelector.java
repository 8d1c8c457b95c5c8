/*
 * Picks one player code URI from a list by the device's active network. getPlayerCodes reads the
 * rendition URIs from a JSON object's playerCode array, keeping array order, and the select
 * overloads either take that list directly or parse it first. They then cap the network-based
 * index by maxPrecedence before looking it up.
 */
package com.gartatix.common.dratevan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerCodeSelector {
    public static List<String> getPlayerCodes(JSONObject obj) throws JSONException {
        String playerCode = TranslatorUtilities.getString(obj, "playerCode");
        List<String> playerCodes = new ArrayList<String>();
        // getString returns "" when playerCode is missing or JSON null, so that case yields an
        // empty list; any other value goes on to getJSONArray, which throws if it is not an array.
        if (!playerCode.equalsIgnoreCase("")) {
            JSONArray playerCodeArray = obj.getJSONArray("playerCode");
            for (int i = 0; i < playerCodeArray.length(); i++) {
                // The cast throws ClassCastException, not JSONException, when an element is not an
                // object.
                JSONObject playerCodeObj = (JSONObject) playerCodeArray.get(i);
                JSONObject rendition = playerCodeObj.getJSONObject("rendition");
                playerCodes.add(rendition.getString("uri"));
            }
        }

        return playerCodes;
    }

    public static String select(Context context, JSONObject obj, int maxPrecedence) throws JSONException {
        return select(context, getPlayerCodes(obj), maxPrecedence);
    }

    public static String select(Context context, List<String> playerCodes) {
        // 100 is above every precedence select can compute, so the network choice is never capped.
        return select(context, playerCodes, 100);
    }

    /**
     * The precedence is an index into playerCodes: 0 for no network, EDGE and other mobile
     * subtypes; 1 for EVDO/HSDPA/HSPA; 3 for Wi-Fi/WiMAX. It is capped by maxPrecedence. An index
     * past the end gives the last code: Wi-Fi with two codes gives the second. An empty list
     * gives "".
     */
    public static String select(Context context, List<String> playerCodes, int maxPrecedence) {
        int precedence = 0;

        // With an empty list precedence stays 0 and the connectivity service is never queried.
        if (playerCodes.size() > 0) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
                        // EDGE keeps the lowest precedence
                    } else if (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0
                            || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A
                            || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA
                            || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPA) {
                        precedence = 1;
                    }
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                    precedence = 3;
                }
            }
        }

        // For example, Wi-Fi gives 3 and a maxPrecedence of 1 lowers it to 1, selecting the second
        // code; a negative maxPrecedence leaves a negative index, and get then throws.
        precedence = Math.min(precedence, maxPrecedence);

        if (precedence < playerCodes.size()) {
            return playerCodes.get(precedence);
        } else {
            return playerCodes.isEmpty() ? "" : playerCodes.get(playerCodes.size() - 1);
        }
    }
}
