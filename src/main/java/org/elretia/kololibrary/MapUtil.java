package org.elretia.kololibrary;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A class with util methods for serialising and deserializing
 */
public class MapUtil {
    /**
     * This method creates a string representation of a map
     * @param map
     * @return, the string representation of a map
     */

    public static String mapToString(Map<String, Integer> map) {
        // Produces "key=value" pairs joined by "&", with keys and values URL-encoded so they
        // cannot break the separators. For example, {"a b"=3} gives "a+b=3".
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : map.keySet()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("&");
            }
            String value = map.get(key) != null ? map.get(key).toString() : null;

            try {
                stringBuilder.append((key != null ? URLEncoder.encode(key, "UTF-8") : ""));
                stringBuilder.append("=");
                stringBuilder.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * This method creates deserializes a string to a map
     * @param input
     * @return map
     */
    public static Map<String, Integer> stringToMap(String input) {
        Map<String, Integer> map = new HashMap<String, Integer>();

        // Reverses mapToString. For example, "a+b=3&c=x" gives {"a b"=3, "c"=999999}. A repeated
        // key keeps its last value.
        String[] nameValuePairs = input.isEmpty() ? new String[0] : input.split("&");
        for (String nameValuePair : nameValuePairs) {
            String[] nameValue = nameValuePair.split("=");
            try {
                String key = URLDecoder.decode(nameValue[0], "UTF-8");
                String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "";
                //Safety precaution in case the value not an Int
                Integer intValue = new Integer(999999);
                try {
                    intValue = new Integer(value);
                } catch (Exception ex) {}

                map.put(key, intValue);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return map;
    }

}
