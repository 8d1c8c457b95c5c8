package org.elretia.kololibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gartatix.common.Util;
import com.gartatix.common.download.DownloadStatus;
import com.gartatix.common.dratevan.TranslatorUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeMap;

/**
 * Static helpers shared by the whole app: task execution, first-launch state, network state,
 * assets, the image caches, download paths and the audio Bible and media server lookups.
 */
public class GlobalResources {

    public static final String ACTION_NO_NETWORK = "org.elretia.kololibrary.NO_NETWORK";
    /** Bundled placeholder video that extractDemoVideo copies into the download folder. */
    public static final String DEMO_VIDEO_ASSET = "video/demo.mp4";

    private static final String PREFS_NAME = "kolo_africa_preferences";
    private static final String PREF_LAUNCHED = "initial_launch_done";
    private static final String PREF_LAUNCHED_VERSION = "initial_launch_version";

    private static volatile boolean offlineMode = false;

    public enum BuildType {
        DEBUG, TEST, RELEASE
    }

    public static <P, T extends AsyncTask<P,?,?>> void execute(T task) {
        Util.execute(task);
    }

    public static <P, T extends AsyncTask<P,?,?>> void execute(T task, P... params) {
        Util.execute(task, params);
    }

    /**
     * True once ever (afterUpdate false), or once for each new version code (afterUpdate true).
     */
    public static synchronized boolean initialLaunch(Context context, boolean afterUpdate) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (afterUpdate) {
            int versionCode = Util.getAppVersionNumber(context);
            if (prefs.getInt(PREF_LAUNCHED_VERSION, -1) == versionCode) {
                return false;
            }
            prefs.edit().putInt(PREF_LAUNCHED_VERSION, versionCode).commit();
            return true;
        }
        if (prefs.getBoolean(PREF_LAUNCHED, false)) {
            return false;
        }
        prefs.edit().putBoolean(PREF_LAUNCHED, true).commit();
        return true;
    }

    /**
     * Copies the bundled demo video into the download folder.
     */
    public static void extractDemoVideo(Context context) {
        try {
            InputStream in = context.getAssets().open(DEMO_VIDEO_ASSET);
            FileUtils.copyInputStreamToFile(in, new File(getDownloadPath(context) + new File(DEMO_VIDEO_ASSET).getName()));
        } catch (IOException e) {
            Log.w("Kolo", "extractDemoVideo: " + e);
        }
    }

    /**
     * Returns the text behind an http, https, content or file URI.
     */
    public static String downloadFile(Context context, Uri uri) throws Exception {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return RestClient.getRawData(context, null, uri.toString(), false);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    public static boolean offlineMode() {
        return offlineMode;
    }

    /**
     * Sets offline mode from the current network state; without a network it also sends the local
     * NO_NETWORK broadcast. Returns true when online.
     */
    public static boolean checkForNetworkConnectivity(Context context) {
        boolean online = Util.hasNetworkConnectivity((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        offlineMode = !online;
        if (!online) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_NO_NETWORK));
        }
        return online;
    }

    public static void checkDir(String path) {
        Util.CheckDir(new File(path));
    }

    /** Lower-case hex SHA-1 of the UTF-8 text. */
    public static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String loadTextAsset(Context context, String path) throws IOException {
        InputStream in = context.getAssets().open(path);
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * As loadTextAsset, but a missing or unreadable asset gives "" (emptyOnError) or null.
     */
    public static String loadTextAsset(Context context, String path, boolean emptyOnError) {
        try {
            return loadTextAsset(context, path);
        } catch (IOException e) {
            Log.w("Kolo", "loadTextAsset: " + e);
            return emptyOnError ? "" : null;
        }
    }

    public static boolean assetFileExists(Context context, String path) {
        try {
            context.getAssets().open(path).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static BuildType getBuildType() {
        if ("debug".equals(BuildConfig.BUILD_TYPE)) {
            return BuildType.DEBUG;
        }
        if ("test".equals(BuildConfig.BUILD_TYPE)) {
            return BuildType.TEST;
        }
        return BuildType.RELEASE;
    }

    /** 0 when there is no such resource. */
    public static int getResourceId(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    // Image caches: one file per URL, named by the URL's SHA-1. The default cache lives in the
    // files folder (configuration icons and splashes); the second one (the boolean true) lives in
    // the cache folder (thumbnails and cover art), which the system may clear.

    private static File getCachedImageFile(String url, boolean secondCache, Context context) {
        File dir = new File(secondCache ? context.getCacheDir() : context.getFilesDir(), "image_cache");
        Util.CheckDir(dir);
        return new File(dir, sha1(String.valueOf(url))); // media without a thumbnail pass null
    }

    public static boolean isImageCached(String url, Context context) {
        return isImageCached(url, false, context);
    }

    public static boolean isImageCached(String url, boolean secondCache, Context context) {
        return getCachedImageFile(url, secondCache, context).exists();
    }

    public static void cacheImage(String url, Context context) throws IOException, InterruptedException {
        cacheImage(url, false, context);
    }

    /** Fetches the image at url into the cache. */
    public static void cacheImage(String url, boolean secondCache, Context context) throws IOException, InterruptedException {
        File file = getCachedImageFile(url, secondCache, context);
        File part = new File(file.getPath() + ".part");
        FileUtils.copyURLToFile(new URL(url), part, 15000, 30000);
        if (!part.renameTo(file)) {
            throw new IOException("Unable to cache " + url);
        }
    }

    /** The cached image, or null when it is not cached or can't be decoded. */
    public static Bitmap getCachedImage(String url, Context context) throws IOException, InterruptedException {
        return getCachedImage(url, false, context);
    }

    public static Bitmap getCachedImage(String url, boolean secondCache, Context context) throws IOException, InterruptedException {
        File file = getCachedImageFile(url, secondCache, context);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void deleteCachedImage(String url, Context context) throws IOException, InterruptedException {
        deleteCachedImage(url, false, context);
    }

    public static void deleteCachedImage(String url, boolean secondCache, Context context) throws IOException, InterruptedException {
        getCachedImageFile(url, secondCache, context).delete();
    }

    /**
     * The folder downloads go to, ending with a separator.
     */
    public static String getDownloadPath(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, "downloads");
        Util.CheckDir(dir);
        return dir.getAbsolutePath() + File.separator;
    }

    /** The ref id of an audio Bible chapter: damId_bookId_chapter. */
    public static String getAudioRefId(String damId, String bookId, int chapter) {
        return damId + "_" + bookId + "_" + chapter;
    }

    /**
     * File name (in the download folder) of the chapter's completed download, or null.
     */
    public static String getAudioBibleChapterFilename(Context context, String damId, String bookId, int chapter) {
        DBContent.KoloMediaAndDownloadInfoAndFilename download =
                DBContent.getInstance().getDownloadByRefId(context, getAudioRefId(damId, bookId, chapter));
        if (download != null && download.downloadInfo != null
                && download.downloadInfo.status == DownloadStatus.STATUS_FULLY_DOWNLOADED) {
            return download.filename;
        }
        return null;
    }

    /**
     * Audio file roots by priority; an audio file is root + "/" + path from DBT audio/path.
     */
    public static TreeMap<Integer, String> getAudioRootURLs(Context context) {
        TreeMap<Integer, String> roots = new TreeMap<Integer, String>();
        roots.put(0, RestClient.serverUrl("http://media.example/audio", "audio"));
        return roots;
    }

    /**
     * The preferred DBT version code for a language, or null to let the volume list decide. No
     * language has one set.
     */
    public static String getDefaultVolume(String dbtLanguageCode) {
        return null;
    }

    public static String getCoverArtURL(Context context, String damId) {
        return RestClient.serverUrl("http://media.example/images/covers/", "images/covers/") + damId + ".jpg";
    }

    /** The DBT code of an ISO language code from language_table, or null. */
    public static String convertISOCodeToDBTCode(Context context, String isoCode) {
        DBContent.Language language = DBContent.getInstance().getLanguageByISO(context, isoCode);
        return language != null ? language.dbt_code : null;
    }

    /**
     * A media asset's details as the media API's getAssetDetails gives them.
     */
    public static class AssetDetails {
        public String name;
        public String refId;
        public String languageName;
        public String mobileCinematicHighUrl;
        public String sessionId;
        public DownloadUrls downloadUrls;
        public int elementCount;
    }

    /**
     * Looks up the details of the asset whose refId is the first parameter; the result is null
     * when the lookup fails.
     */
    public static class GetAssetDetailsTask extends AsyncTask<String, Void, AssetDetails> {
        private final Context context;

        public GetAssetDetailsTask(Context context) {
            this.context = context;
        }

        @Override
        protected AssetDetails doInBackground(String... params) {
            if (params == null || params.length == 0) {
                return null;
            }
            try {
                JSONObject response = RestClient.CallFunction(context, RestClient.ApiType.JF, null, -1, true,
                        "getAssetDetails", "refId", params[0]);
                JSONObject item = (JSONObject) response.get("assetDetails");
                JSONObject urls = (JSONObject) item.get("downloadUrls");
                AssetDetails details = new AssetDetails();
                details.name = (String) item.get("name");
                details.refId = (String) item.get("refId");
                details.languageName = (String) item.get("languageName");
                details.mobileCinematicHighUrl = (String) item.get("mobileCinematicHighUrl");
                details.elementCount = Util.toInteger(String.valueOf(item.get("elementCount")), 0);
                details.downloadUrls = urls != null
                        ? new DownloadUrls((String) urls.get("low"), (String) urls.get("3gp"))
                        : new DownloadUrls(null, null);
                if (details.downloadUrls.getDefaultDownloadUrl() != null) {
                    details.sessionId = TranslatorUtilities.getSessionId(details.downloadUrls.getDefaultDownloadUrl());
                }
                return details;
            } catch (Exception e) {
                Log.w("Kolo", "GetAssetDetailsTask: " + e);
                return null;
            }
        }

        /**
         * Follows the URL's redirects and returns where they end; the URL itself when it is not
         * redirected or can't be reached.
         */
        public static String resolveRedirect(String url) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.getResponseCode();
                return conn.getURL().toString();
            } catch (IOException e) {
                Log.w("Kolo", "resolveRedirect: " + e);
                return url;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
