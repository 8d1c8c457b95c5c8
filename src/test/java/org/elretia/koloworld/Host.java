package org.elretia.koloworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.elretia.kololibrary.ConfigurationListItem;
import org.elretia.kololibrary.KoloMainActivity;
import org.elretia.kololibrary.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.StandInServer;

/**
 * The host's part that Android plays on a device, done for Robolectric: it starts the stand-in
 * server and points the app at it, hands bindService the app's own services, runs the main looper
 * and the app's background tasks, and follows the activities that the app starts. The start and
 * the jobs' tests share it.
 */
public final class Host {

    private Host() {
    }

    /** Starts the stand-in server once per run on a free port, and points the app's one server setting at it. */
    public static synchronized void startServer() {
        if (System.getProperty("kolo.server") == null) {
            try {
                System.setProperty("kolo.server", "http://127.0.0.1:" + StandInServer.start(0));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric runs every test in one process, where a device starts a new process for each
     * start of the app: drops what the app keeps in static fields (the language singleton, the
     * loaded configuration, the open database and the offline flag), and FileProvider's cached
     * roots, which name the previous test's data directory.
     */
    public static void newProcess() {
        try {
            for (String[] field : new String[][] {{"com.gartatix.common.language.LanguagePreferences", "instance"},
                    {"org.elretia.kololibrary.configuration.KoloConfiguration$ConfigurationHolder", "configuration"},
                    {"org.elretia.kololibrary.DBContent", "databaseHelper"}, {"org.elretia.kololibrary.DatabaseHelper", "mDbHelper"}}) {
                java.lang.reflect.Field staticField = Class.forName(field[0]).getDeclaredField(field[1]);
                staticField.setAccessible(true);
                staticField.set(null, null);
            }
            java.lang.reflect.Field offline = Class.forName("org.elretia.kololibrary.GlobalResources").getDeclaredField("offlineMode");
            offline.setAccessible(true);
            offline.setBoolean(null, false);
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the service as Android would on its first bind, and hands its own onBind's binder to every bindService for it. */
    public static <T extends Service> T serve(Application app, Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** Runs the main looper and waits for the app's background work until the condition holds. */
    public static void until(BooleanSupplier condition) {
        until(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** Runs the main looper and waits for the app's background work until the supplier gives a value. */
    public static <T> T until(Supplier<T> supplier) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app from its launcher, as a tap on its icon does. */
    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "org.elretia.kololibrary.LaunchActivity");
        return start(intent);
    }

    /** Waits for the next activity that the app starts, and brings it up. */
    public static Activity follow() {
        Application app = RuntimeEnvironment.getApplication();
        return start(until(() -> shadowOf(app).getNextStartedActivity()));
    }

    /** Waits until the Regions screen lists a region, and gives the first one's position. */
    public static int firstRegion(ListView list) {
        return until(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i) instanceof ConfigurationListItem) {
                    return i;
                }
            }
            return null;
        });
    }

    /** The main screen as a new user reaches it: the launcher, then the first region. */
    public static KoloMainActivity mainScreen() {
        launch();
        ListView list = follow().findViewById(R.id.stockconfigslist);
        int first = firstRegion(list);
        list.performItemClick(list.getChildAt(first), first, list.getItemIdAtPosition(first));
        follow();
        return (KoloMainActivity) follow();
    }

    /** Brings up the activity that the intent names, through its whole start. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> activityClass =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Prints the text that the screen shows and writes its screenshot to target/NAME.png. */
    public static List<String> show(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectText(root, texts);
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return texts;
    }

    private static void collectText(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), texts);
            }
        }
    }

    /** Runs the sync adapter's onPerformSync on a thread of its own, as Android's sync manager does; join it with until. */
    public static Thread sync() {
        Application app = RuntimeEnvironment.getApplication();
        android.accounts.Account[] accounts = android.accounts.AccountManager.get(app).getAccountsByType("kolo.gcm.account");
        String authority = "org.elretia.koloworld.gcm.provider";
        Thread thread = new Thread(() -> new org.elretia.kololibrary.gcm.GcmSyncAdapter(app, true).onPerformSync(
                accounts.length > 0 ? accounts[0] : null, new android.os.Bundle(), authority, null, new android.content.SyncResult()));
        thread.start();
        return thread;
    }

    /** Gives external storage 2 GiB free, as a device has; Robolectric's StatFs reports none unless told. */
    public static void giveFreeSpace() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** Hands the service's onStartCommand each intent that the app has started for it and it has not yet had, as Android does. */
    public static void deliver(Service service) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getClass().getName()) && DELIVERED.add(intent)) {
                service.onStartCommand(intent, 0, DELIVERED.size());
            }
        }
    }

    private static final Set<Intent> DELIVERED = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Tells Robolectric's MediaPlayer of the stand-in's audio Bible files and of the MP3s downloaded to the device, with their 128 kbit/s durations, as a device's decoder knows them. */
    public static void knowAudio() {
        String server = System.getProperty("kolo.server");
        try (java.io.InputStream in = new java.net.URL(server + "/dbt/audio/path").openStream()) {
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonArray()) {
                String url = server + "/audio/" + e.getAsJsonObject().get("path").getAsString();
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
                        new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) (c.getContentLengthLong() * 8 / 128), 0));
                c.disconnect();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        java.io.File[] files = new java.io.File(org.elretia.kololibrary.GlobalResources.getDownloadPath(RuntimeEnvironment.getApplication())).listFiles();
        for (java.io.File file : files) {
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(file.getAbsolutePath()),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) (file.length() * 8 / 128), 0));
        }
    }

    /** Hands the finished activity's result to the activity that started it for one, as Android does. */
    public static void result(Activity caller, Activity finished) {
        until(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
