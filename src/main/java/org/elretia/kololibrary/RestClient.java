package org.elretia.kololibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.gartatix.common.Util;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * GET calls to the media API (JF, JF_V2), the audio Bible API (DBT) and dynamic spokes, answered
 * as json-simple objects.
 */
public class RestClient {

    public enum ApiType {JF, JF_V2, DBT, DYNAMIC}

    private static final String DBT_KEY = "YOUR_DBT_API_KEY";

    /**
     * Called on the UI thread by CallFunctionAsync once m_result holds the answer (null on failure).
     */
    public abstract static class RestCallback implements Runnable {
        protected JSONObject m_result;
    }

    /**
     * realBase, unless the system property kolo.server is set: then kolo.server + "/" + path.
     */
    public static String serverUrl(String realBase, String path) {
        String server = System.getProperty("kolo.server");
        return server == null ? realBase : server + "/" + path;
    }

    private static String getBaseUrl(ApiType type) {
        switch (type) {
            case JF_V2:
                return serverUrl("https://api.dratevan.org/v2/", "jf2/");
            case DBT:
                return serverUrl("http://dbt.io/", "dbt/");
            default:
                return serverUrl("https://api.dratevan.org/", "jf/");
        }
    }

    /**
     * Calls the media API (JF).
     */
    public static JSONObject CallFunction(Context context, boolean useCache, String function, String... keyValuePairs) throws IOException, ParseException {
        return CallFunction(context, ApiType.JF, null, -1, useCache, function, keyValuePairs);
    }

    /**
     * GETs base + function with keyValuePairs (key, value, key, value...) as the query; DYNAMIC
     * calls the spoke's URL with its languageId. A top-level array answer comes back as
     * {"array": [...]}.
     */
    public static JSONObject CallFunction(Context context, ApiType type, Spoke spoke, int languageId, boolean useCache, String function, String... keyValuePairs) throws IOException, ParseException {
        StringBuilder url = new StringBuilder(type == ApiType.DYNAMIC ? spoke.getURL() : getBaseUrl(type));
        url.append(function);
        char separator = '?';
        if (type == ApiType.DYNAMIC) {
            url.append(separator).append("languageId=").append(languageId);
            separator = '&';
        }
        if (keyValuePairs != null) {
            for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
                url.append(separator).append(Util.urlEncode(keyValuePairs[i]))
                        .append('=').append(Util.urlEncode(String.valueOf(keyValuePairs[i + 1])));
                separator = '&';
            }
        }
        if (type == ApiType.JF || type == ApiType.JF_V2) {
            url.append(separator).append("apiKey=").append(Util.urlEncode(ApplicationResources.getInstance().getDratevanKey()));
        } else if (type == ApiType.DBT) {
            url.append(separator).append("v=2&key=").append(DBT_KEY);
        }
        return getJsonObject(new JSONObject(), getRawData(context, null, url.toString(), useCache));
    }

    /**
     * Runs CallFunction off the UI thread, then hands the result to callback on the UI thread.
     */
    public static void CallFunctionAsync(final Context context, final RestCallback callback, final ApiType type, final boolean useCache, final String function, final String[] keyValuePairs) {
        GlobalResources.execute(new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    return CallFunction(context, type, null, -1, useCache, function, keyValuePairs);
                } catch (Exception e) {
                    Log.w("Kolo", "CallFunctionAsync " + function + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                callback.m_result = result;
                callback.run();
            }
        });
    }

    /**
     * Parses text into target: an object's members are added, an array is put under "array".
     */
    @SuppressWarnings("unchecked")
    public static JSONObject getJsonObject(JSONObject target, String text) throws ParseException {
        Object parsed = new JSONParser().parse(text);
        if (parsed instanceof JSONObject) {
            target.putAll((JSONObject) parsed);
        } else {
            target.put("array", parsed);
        }
        return target;
    }

    /**
     * The body of a GET of url as UTF-8 text, with the given request headers (may be null).
     */
    public static String getRawData(Context context, Map<String, String> headers, String url, boolean useCache) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setUseCaches(useCache);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            InputStream in = conn.getInputStream();
            try {
                return IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
