// Stand-in for json-simple's JSONObject (the served jar lacks getString and getInt): a map that writes itself as JSON through gson.
package org.json.simple;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONObject extends HashMap {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /**
     * The value as text: a number or boolean gives its string form, a JSON null gives null.
     * @throws IllegalArgumentException when the key is absent
     */
    public String getString(String key) {
        Object value = value(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The value as an int, from a number or a numeric string.
     * @throws IllegalArgumentException when the key is absent
     * @throws NumberFormatException when the value is no number
     */
    public int getInt(String key) {
        Object value = value(key);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    private Object value(String key) {
        if (!containsKey(key)) {
            throw new IllegalArgumentException("JSONObject[\"" + key + "\"] not found");
        }
        return get(key);
    }

    public String toJSONString() {
        return GSON.toJson(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
