package com.gartatix.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.util.TypedValue;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for parsing, formatting, JSON access, storage, networking and Parcel conversion.
 */
public class Util {
    private static final Logger logger = LoggerFactory.getLogger(Util.class);

    public static int toInteger(String str) {
        return toInteger(str, 0);
    }

    /**
     * Returns defaultValue for null, empty or unparsable text, including values outside int range
     * such as "3000000000".
     */
    public static int toInteger(String str, int defaultValue) {
        try {
            if (isValid(str)) {
                defaultValue = Integer.parseInt(str);
            }
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    public static long toLong(String str) {
        return toLong(str, 0);
    }

    public static long toLong(String str, long defaultValue) {
        try {
            if (isValid(str)) {
                defaultValue = Long.parseLong(str);
            }
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    public static boolean toBoolean(String str) {
        return toBoolean(str, false);
    }

    /**
     * Boolean.parseBoolean never throws, so any non-empty text other than "true" in any case gives
     * false, not defaultValue.
     */
    public static boolean toBoolean(String str, boolean defaultValue) {
        try {
            if (isValid(str)) {
                defaultValue = Boolean.parseBoolean(str);
            }
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    public static double toDouble(String str) {
        return toDouble(str, 0);
    }

    public static double toDouble(String str, double defaultValue) {
        try {
            if (isValid(str)) {
                defaultValue = Double.parseDouble(str);
            }
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    /**
     * Return the count followed by param "wordPlural", with an 's' appended
     * unless the count is 1.
     *
     * @param count the count, parsed as an integer
     * @return String
     */
    public static String pluralize(String count, String wordPlural) {
        // Empty or non-numeric count text becomes 0, which takes the plural form.
        return pluralize(toInteger(count), wordPlural);

    }

    /**
     * Only exactly 1 stays singular; 0 and negative counts get the 's'.
     */
    public static String pluralize(int count, String wordPlural) {
        String result = count + " " + wordPlural;
        if (count != 1)
            result += 's'; // ex. 2 heroes
        return result;
    }

    /**
     * Every Java platform must support UTF-8, so the empty-string return is not expected. Spaces
     * encode as '+'.
     */
    public static String urlEncode(String input) {
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("urlEncode", e);
        }
        return "";
    }

    /**
     * A malformed percent escape throws IllegalArgumentException, which is not caught here.
     */
    public static String urlDecode(String input) {
        try {
            return URLDecoder.decode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("urlDecode", e);
        }
        return "";
    }

    public static String getValueByName(String name, HashMap<String, String> session) {
        return session.get(name);
    }

    /**
     * Get the current package version name.
     *
     * @return The current version name or null if not found
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Unlike getAppVersionName, a missing package throws instead of returning a sentinel.
     */
    public static int getAppVersionNumber(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

        return packageInfo.versionCode;
    }

    /**
     * Null for a missing member, JSON null, an object or an array. Numbers and booleans come back
     * in their text form.
     */
    public static String jsonGetAsStringOrNull(JsonObject obj, String memberName) {
        String retst = null;
        if (obj.has(memberName)) {
            JsonElement jt = obj.get(memberName);
            if (!jt.isJsonNull()) {
                if (jt.isJsonPrimitive()) {
                    retst = obj.get(memberName).getAsString();
                }
            }
        }
        return retst;
    }

    /**
     * A present member must be a JSON object. Any other value, including JSON null, fails the cast
     * instead of returning null.
     */
    public static <T> T jsonGetAsObjectOrNull(JsonObject obj, String memberName, Type type, JsonDeserializationContext context) {
        if (obj.has(memberName)) {
            JsonElement jel = obj.getAsJsonObject(memberName);
            return context.deserialize(jel, type);
        }
        return null;
    }

    /**
     * Check if the string is <code>null</code> or empty.
     *
     * @param str the character sequence to check
     * @return <code>false</code> if the character sequence is <code>null</code> or empty,
     *         <code>true</code> otherwise.
     */
    public static <T extends CharSequence> boolean isValid(T str) {
        return (str != null && str.length() > 0);
    }

    /**
     * Check if the Collection is <code>null</code> or empty.
     *
     * @param col the Collection to check
     * @return <code>false</code> if the Collection is <code>null</code> or empty,
     *         <code>true</code> otherwise.
     */
    public static <T extends Collection<?>> boolean isValid(T col) {
        return (col != null && !col.isEmpty());
    }

    /**
     * Check if the <code>JsonElement</code> is <code>null</code> or JsonNull.
     *
     * @param je the <code>JsonElement</code> to check
     * @return <code>false</code> if the <code>JsonElement</code> is <code>null</code> or <code>JsonNull</code>
     */
    public static boolean isValid(JsonElement je) {
        return (je != null && !je.isJsonNull());
    }

    /**
     * Check / create new folder.
     *
     * @param fl the folder
     * @return <code>true</code> if the folder exists or was created
     */
    public static boolean CheckDir(File fl) {

        if (fl.exists()) {
            return true;
        }

        if (fl.mkdirs()) { // Directory created
            return true;
        }

        return false;
    }

    /**
     * Check / create new folder and create the given file inside it.
     *
     * @param folder   the folder path
     * @param fileName the file to create inside the folder
     * @return <code>true</code> if the folder exists or was created and the file step did not fail
     */
    public static boolean CheckDir(String folder, String fileName) {
        // mkdir creates only the last level, so the parent must already exist. An already existing
        // file still counts as success, because the createNewFile result is not checked. A null or
        // empty folder returns false.
        boolean checkFlag = false;

        try {
            if (folder != null && !folder.equals("")) {
                File fl = new File(folder);

                if (fl.exists() || fl.mkdir()) {
                    File nomedia = new File(folder + "/" + fileName);
                    nomedia.createNewFile();
                    checkFlag = true;
                }
            }
        } catch (IOException ignore) {
            logger.debug("Checkdir", ignore);
        }
        return checkFlag;
    }

    /**
     * Free space on the external storage, in bytes.
     */
    public static long getFreeDiskSpace(Context context) {
        File path = Environment.getExternalStorageDirectory();

        StatFs stat = new StatFs(path.getAbsolutePath());

        long blockSize = Deprecated.statFsGetBlocksSize(stat);
        long availableBlocks = Deprecated.statFsGetAvailableBlocks(stat);

        // Both factors are long, so a large volume does not overflow. For example, 1,000,000
        // blocks × 4096 bytes = 4,096,000,000, which is beyond int range.
        return availableBlocks * blockSize;
    }

    public static <P, T extends AsyncTask<P,?,?>> void execute(T task) {
        // Passes a null params array through to the task.
        execute(task, (P[]) null);
    }

    public static <P, T extends AsyncTask<P,?,?>> void execute(T task, P... params) {
        // From Honeycomb on, plain execute() runs tasks one at a time. The thread pool lets them
        // run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * A null manager or no active network gives false.
     */
    public static boolean hasNetworkConnectivity(ConnectivityManager cm) {
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * One "key value (class)" line per key. The bundle must be non-null.
     */
    public static String toString(Bundle bundle) {
        String retVal = "";
        for (String key : bundle.keySet()) {
            Object val = bundle.get(key);
            retVal += String.format("%s %s (%s)\n", key, String.valueOf(val), val != null ? val.getClass().getName() : "null");
        }
        return retVal;
    }

    /**
     * Uses the default locale's grouping; in a US locale, 1234567 becomes "1,234,567".
     */
    public static String toString(long value) {
        return NumberFormat.getInstance().format(value);
    }

    /**
     * The default instance keeps at most 3 fraction digits, so 1.23456 becomes "1.235".
     */
    public static String toString(double value) {
        return NumberFormat.getInstance().format(value);
    }

    public static String toString(String value) {
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * The value must be non-null; the String overload maps null to "".
     */
    public static <V> String toString(V value) {
        return value.toString();
    }

    /**
     * Compare two objects for equality, both must be non-null.
     *
     * @param first  Object to compare.
     * @param second Object to compare.
     * @return <code>true</code> if both are not <code>null</code> and meet the equals() test
     */
    public static <V, W> boolean equals(V first, W second) {
        // Two nulls compare as not equal here.
        return ((first != null) && (second != null) && (first.equals(second)));
    }

    @SuppressWarnings("unchecked")
    public static <T, X extends T> X uncheckedCast(T t) {
        // Not checked at runtime here. A wrong target type surfaces as ClassCastException where
        // the result is used.
        return (X) t;
    }

    /*
     * Marshall and Unmarshall used to change Parcelable objects into Strings.
     * The Parcel format is not stable, so don't persist these strings between runs.
     * ISO-8859-1 maps each byte to one char and back, so the bytes and their count survive.
     */
    public static <T extends Parcelable> String marshallFromParcelableTypedList(List<T> list) {
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(list);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return new String(bytes, Charset.forName("ISO-8859-1"));
    }

    public static <T> void unmarshallFromParcelableTypedList(String list, List<T> marshalTarget, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(list.getBytes(Charset.forName("ISO-8859-1")), 0, list.length());
        // unmarshall leaves the position at the end of the data, so it must be reset before
        // reading.
        parcel.setDataPosition(0);
        parcel.readTypedList(marshalTarget, creator);
    }

    public static String marshallFromParcelable(Parcelable parcelable) {
        Parcel p = Parcel.obtain();
        p.writeParcelable(parcelable, 0);
        return new String(p.marshall(), Charset.forName("ISO-8859-1"));
    }

    public static <T extends Parcelable> T unmarshallFromParcelable(String marshall, ClassLoader classLoader) {
        Parcel p = Parcel.obtain();
        p.unmarshall(marshall.getBytes(Charset.forName("ISO-8859-1")), 0, marshall.length());
        // Reset to the start, as in the list variant, before reading back.
        p.setDataPosition(0);
        return p.readParcelable(classLoader);
    }

    public static String unixTimeToFormattedDateString(long unixTime) {
        // unixTime is milliseconds since the epoch. Output follows the device locale and time
        // zone: short date, medium time.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        return dateFormat.format(new Date(unixTime));
    }

    public static String unixTimeToIso8601String(long unixTime) {
        Date theDate = new Date(unixTime);

        // Always format in UTC.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // Minute precision with seconds dropped; 0 gives "1970-01-01T00:00Z". Locale.US keeps the
        // digits ASCII.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        df.setTimeZone(utc);

        return df.format(theDate);
    }

    // Always false before API 11.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isTablet(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Configuration config = ctx.getApplicationContext().getResources().getConfiguration();
            return config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
        }
        return false;
    }

    // Returns 0 on devices before API 13.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int getScreenWidthInDp(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Configuration config = ctx.getResources().getConfiguration();
            return config.screenWidthDp;
        }
        return 0;
    }

    /**
     * Converts the provided DP value to the pixel value
     *
     * @param ctx
     * @param dp
     * @return
     */
    public static float convertDpToPx(Context ctx, int dp) {
        // For example, 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, ctx.getResources().getDisplayMetrics());
    }
}
