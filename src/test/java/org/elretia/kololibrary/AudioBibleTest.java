/*
 * Drives the audio Bible screens end to end under Robolectric, with Host starting activities,
 * following the ones they launch and polling until a condition holds. setUp walks the first-run
 * path to KoloMainActivity. Most tests then push an AudioBibleFragment through open or push and
 * act on its views, on the media players recorded by the create listener and on the
 * AudioBibleService reached through a bind. The audio server comes from the kolo.server system
 * property. offline() repoints that property and removes the active network, and online() restores
 * both after each test.
 */
package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.gartatix.common.download.DownloadStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloPlaylist;
import org.elretia.koloworld.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio Bible: the player for a language, playing, browsing, downloading and adding to a
 * playlist, with the stand-in's DBT volumes (English: Matthew 1-3, John 1-2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioBibleTest.ShadowContentTabActivity.class)
public class AudioBibleTest {

    /** Robolectric's TabActivity hands out a new TabHost; a device's hands out the one in its content. */
    @Implements(TabActivity.class)
    public static class ShadowContentTabActivity extends ShadowTabActivity {
        /**
         * Robolectric injects the TabActivity being shadowed, so getTabHost can search its
         * inflated layout.
         */
        @RealObject
        private TabActivity activity;

        @Implementation
        @Override
        protected TabHost getTabHost() {
            // Returns the TabHost declared in the layout, so that setCurrentTab acts on the tabs
            // on screen; the result is null if the content has none.
            return (TabHost) activity.findViewById(android.R.id.tabhost);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved at construction so that online() can put it back after offline() has overwritten it.
     */
    private final String server = System.getProperty("kolo.server");
    /**
     * Every ShadowMediaPlayer created, in creation order; playing() looks only at the last one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The network that was active when the test began, restored by online().
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    private KoloMainActivity main;

    @Before
    public void setUp() {
        Host.knowAudio();
        // Registered before the launch, so that players made anywhere during the test are
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // the start, as a new user meets it: on the first run, the set-up, then the World region
        Host.launch();
        // On a first run the launch leads to the configuration chooser; otherwise it may lead
        // straight to the main screen.
        Activity next = Host.follow();
        if (next instanceof ConfigurationActivity) {
            ListView list = (ListView) next.findViewById(R.id.stockconfigslist);
            // Returns the child index of the visible row titled World, or null so that Host.until
            // keeps polling until the list has filled.
            int world = Host.until(() -> {
                for (int i = 0; i < list.getChildCount(); i++) {
                    Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                    if (item instanceof ConfigurationListItem && "World".equals(((ConfigurationListItem) item).getKoloConfiguration().Title)) {
                        return i;
                    }
                }
                return null;
            });
            list.performItemClick(list.getChildAt(world), world, list.getItemIdAtPosition(world));
            // Choosing World starts the next activity, which follow picks up.
            next = Host.follow();
        }
        Activity first = next;
        // If the activity followed is not the main screen, keeps following newly started
        // activities until a KoloMainActivity appears.
        main = (KoloMainActivity) (first instanceof KoloMainActivity ? first : Host.until(() -> {
            Activity started = Host.follow();
            return started instanceof KoloMainActivity ? started : null;
        }));
    }

    @After
    public void online() {
        // Undoes offline(): restores the server and the saved network, then has GlobalResources
        // check connectivity again so that the app sees itself online.
        System.setProperty("kolo.server", server);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        GlobalResources.checkForNetworkConnectivity(app);
    }

    @Test
    public void thePlayerForALanguageShowsItsVolume() {
        Host.until(() -> main.findViewById(R.id.language_button_2)).performClick();   // English
        ListView spokes = Host.until(() -> (ListView) main.findViewById(R.id.media_types_list));
        // Finds the visible, enabled spoke with hard-coded id 2 and returns its row view, because
        // the click must land on that view.
        View audioBible = Host.until(() -> {
            for (int i = 0; i < spokes.getChildCount(); i++) {
                Spoke spoke = (Spoke) spokes.getItemAtPosition(spokes.getFirstVisiblePosition() + i);
                if (spoke.getHardCodedID() == 2 && spoke.isEnabled()) {
                    return spokes.getChildAt(i);
                }
            }
            return null;
        });
        audioBible.performClick();

        Host.until(() -> text(R.id.button_browse).equals("Matthew 1"));
        Host.until(() -> text(R.id.copyrightMark).equals("Stand-in text: English New Testament audio"));
        ImageView cover = (ImageView) main.findViewById(R.id.bible_cover_art);
        // A bitmap width of 320 means the cover art has replaced whatever the view showed first.
        Host.until(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 320);
    }

    @Test
    public void playStreamsTheChapterWithProgressSeekAndPause() {
        open("ENGESVN2DA", "Matt", 1);
        main.findViewById(R.id.player_btn_play).performClick();
        // playing() is null until the newest player reaches STARTED, so this waits for playback to
        // begin.
        ShadowMediaPlayer player = Host.until(this::playing);
        // The chapter is streamed from the server's audio path for this volume, book and chapter.
        assertEquals(DataSource.toDataSource(server + "/audio/ENGESVN2DA/40_Matt_1_ENGESVN2DA.mp3"), player.getDataSource());

        AudioBibleService service = service();
        // The notification is expected under id 281 on the "Bible" channel, and the service must
        // be in the foreground with that same id.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(281);
        assertEquals("Bible", notification.getChannelId());
        assertEquals(281, shadowOf(service).getLastForegroundNotificationId());

        // Advancing Robolectric's clock moves the shadow player's position on by 5 s, so elapsed
        // shows 0:05, and a remaining time of -0:21 puts the chapter at about 26 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Host.until(() -> text(R.id.player_progress_time_elapsed).equals("0:05"));
        assertEquals("-0:21", text(R.id.player_progress_time_remaining));

        SeekBar seekBar = (SeekBar) main.findViewById(R.id.player_progress_slider);
        seekBar.setProgress(20000);
        // The seek is triggered by onStopTrackingTouch, as at the end of a drag; setProgress alone
        // only moves the bar.
        currentPlayer().onStopTrackingTouch(seekBar);
        // the stream plays on, so the position is taken within the second after the seek
        Host.until(() -> service.getCurrentPosition() >= 20000);
        assertTrue(service.getCurrentPosition() < 21000);

        // A second click on the same button pauses playback.
        main.findViewById(R.id.player_btn_play).performClick();
        Host.until(() -> !service.isPlaying());
    }

    @Test
    public void aPhoneCallPausesPlayback() {
        open("ENGESVN2DA", "Matt", 1);
        main.findViewById(R.id.player_btn_play).performClick();
        Host.until(this::playing);
        AudioBibleService service = service();
        // Takes the start intent sent to AudioBibleService from the recorded started services,
        // passing over any others.
        Intent start = Host.until(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && started.getComponent().getClassName().equals(AudioBibleService.class.getName()) ? started : null;
        });
        service.onStartCommand(start, 0, 1);   // as Android hands the started service its intent

        // Sets the shadow call state to ringing, then broadcasts the phone-state change so that
        // the service reads that state.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        Host.until(() -> !service.isPlaying());
    }

    @Test
    public void playbackGoingOnAfterItsLastClientUnbindsStillStopsOnTheStopBroadcast() {
        open("ENGESVN2DA", "Matt", 1);
        main.findViewById(R.id.player_btn_play).performClick();
        Host.until(this::playing);
        AudioBibleService service = service();
        Host.deliver(service);
        service.onUnbind(new Intent(app, AudioBibleService.class));   // as Android calls it once no client is bound
        // Playback must outlive the unbind; only the broadcast below stops it.
        assertTrue(service.isPlaying());

        app.sendBroadcast(new Intent("org.elretia.kololibrary.STOP_AUDIO"));
        Host.until(() -> !service.isPlaying());
    }

    @Test
    public void theNotificationBringsThePlayerBack() {
        open("ENGESVN2DA", "Matt", 1);
        main.findViewById(R.id.player_btn_play).performClick();
        Host.until(this::playing);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(281);

        // Opens the activity saved in the notification's content intent, which must come back on
        // the player showing its last chapter.
        main = (KoloMainActivity) Host.start(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(main.getCurrentFragment() instanceof AudioBibleFragment);
        Host.until(() -> text(R.id.button_browse).equals("Matthew 1"));
    }

    @Test
    public void previousAndNextCrossIntoTheNeighbouringBook() throws Exception {
        open("ENGESVN2DA", "Matt", 3);
        // Binds a separate client to read the service's book and chapter through the AIDL
        // interface.
        IBibleService service = IBibleService.Stub.asInterface(binder());

        // Matthew 3 is the last Matthew chapter in this volume, so next moves on to John 1 and
        // plays it; previous then returns to Matthew 3.
        main.findViewById(R.id.player_btn_next).performClick();
        Host.until(() -> text(R.id.button_browse).equals("John 1") && playing() != null);
        assertEquals("John", service.getBookId());
        assertEquals(1, service.getChapterNumber());

        main.findViewById(R.id.player_btn_prev).performClick();
        Host.until(() -> text(R.id.button_browse).equals("Matthew 3") && playing() != null);
        assertEquals(DataSource.toDataSource(server + "/audio/ENGESVN2DA/40_Matt_3_ENGESVN2DA.mp3"), playing().getDataSource());
    }

    @Test
    public void leavingThePlayerWhilePlayingNeitherCrashesNorKeepsItsCallback() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler receives exceptions that no thread handles itself, so a crash in a
        // background callback lands in the list instead of passing unseen; the old handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            open("ENGESVN2DA", "Matt", 1);
            main.findViewById(R.id.player_btn_play).performClick();
            Host.until(this::playing);
            // another screen over the player, which stays on the back stack and keeps playing
            main.pushFragment(new NavHost.NavInfo("About"), new AboutFragment(), false, false);
            Host.until(() -> main.findViewById(R.id.player_progress_slider) == null);
            // Lets 2.5 s of wall time pass with the player off screen, so that callbacks aimed at
            // its removed views get a chance to run.
            long end = System.currentTimeMillis() + 2500;
            Host.until(() -> System.currentTimeMillis() > end);
            assertTrue(uncaught.toString(), uncaught.isEmpty());
            assertTrue(service().isPlaying());

            // Going to the playlists section must stop playback and clear the service's
            // mBibleActivityCallback, which is read through reflection.
            main.navigate(R.id.nav_playlists);
            Host.until(() -> !service().isPlaying());
            Field callback = AudioBibleService.class.getDeclaredField("mBibleActivityCallback");
            callback.setAccessible(true);
            assertNull(callback.get(service()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void browseReturnsTheBookAndChapterThatThePlayerLoads() {
        open("ENGESVN2DA", "Matt", 1);
        main.findViewById(R.id.button_browse).performClick();
        // The browse button starts BrowseAudioBibleBooksAndChaptersActivity, which follow returns.
        BrowseAudioBibleBooksAndChaptersActivity browse = (BrowseAudioBibleBooksAndChaptersActivity) Host.follow();
        clickRow(browse, R.id.book_list, "John");
        clickRow(browse, R.id.chapter_list, "John 2");

        // Picking John 2 finishes the browser with RESULT_OK and chapter_number 2; that result is
        // then handed to main by hand.
        Intent result = shadowOf(browse).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(browse).getResultCode());
        assertEquals(2, result.getIntExtra("chapter_number", -1));
        shadowOf(main).receiveResult(browse.getIntent(), Activity.RESULT_OK, result);
        Host.until(() -> text(R.id.button_browse).equals("John 2"));
    }

    @Test
    public void downloadQueuesTheChapter() {
        open("ENGESVN2DA", "Matt", 1);
        View download = main.findViewById(R.id.btn_download);
        // Waits until the button is visible and tagged Boolean.FALSE, the state in which a click
        // queues a download.
        Host.until(() -> download.getVisibility() == View.VISIBLE && Boolean.FALSE.equals(download.getTag()));
        download.performClick();

        // Looks among the started services for the one with queue_download set to true.
        Intent queued = Host.until(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && started.getBooleanExtra("queue_download", false) ? started : null;
        });
        assertEquals(DownloadService.class.getName(), queued.getComponent().getClassName());
        assertEquals(server + "/audio/ENGESVN2DA/40_Matt_1_ENGESVN2DA.mp3", queued.getStringExtra("download_url"));
        assertEquals("ENGESVN2DA_Matt_1", queued.getStringExtra("ref_id"));
        // The ref_id joins the volume, the book and the chapter with underscores; the queued row
        // is named "Matthew 1".
        assertEquals("Matthew 1", DBContent.getInstance().getDownloadByRefId(app, "ENGESVN2DA_Matt_1").name);
    }

    @Test
    public void aDownloadedChapterPlaysFromItsFileOffline() throws Exception {
        // Matthew 2 as a finished download leaves it: its book information, its row and its file
        String url = server + "/audio/ENGESVN2DA/40_Matt_2_ENGESVN2DA.mp3";
        // Stores the volume's book information, as a finished download would.
        DownloadService.DownloadBookInfoTask.downloadBooks(app, "ENGESVN2DA_Matt_2");
        DBContent.getInstance().saveDownload(app, "Matthew 2", "English", "ENGESVN2DA_Matt_2", null, url, 1);
        File file = new File(GlobalResources.getDownloadPath(app) + "40_Matt_2_ENGESVN2DA.mp3");
        // Copies the chapter while still online, into the download path under its file name.
        FileUtils.copyURLToFile(new URL(url), file);
        DBContent.getInstance().setDownloadStatusByRefId(app, "ENGESVN2DA_Matt_2", DownloadStatus.STATUS_FULLY_DOWNLOADED);
        Host.knowAudio();
        // Goes offline only after the copy, so the player can only play the chapter from the local
        // file.
        offline();

        open("ENGESVN2DA", "Matt", 2);
        main.findViewById(R.id.player_btn_play).performClick();
        ShadowMediaPlayer player = Host.until(this::playing);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player.getDataSource());
    }

    @Test
    public void addToPlaylistAppendsTheChapter() throws Exception {
        File playlist = new File(KoloPlaylist.getUserPlaylistsDir(app), "mine.koloplaylist");
        // An empty playlist whose path is what the picker result returns.
        new KoloPlaylist("Mine", "Mine", playlist.getAbsolutePath()).save();
        open("ENGESVN2DA", "Matt", 1);
        main.findViewById(R.id.button_add_to_playlist).performClick();
        Intent picker = Host.until(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(PlaylistPickerActivity.class.getName()) ? started : null;
        });

        // Hands the fragment the picker's result naming the file; the chapter is expected to be
        // appended and saved there.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("playlist_filename", playlist.getAbsolutePath()));
        KoloMedia media = new KoloPlaylist(app, playlist.getAbsolutePath()).get(0);
        assertEquals("ENGESVN2DA_Matt_1", media.id);
        // The saved entry records media type 1 and the chapter's DBT book id.
        assertEquals(1, media.mediaType);
        assertEquals("Matt", media.dbt.bookId);
    }

    @Test
    public void theVolumeIsOnOverNtOverOtAndAShortDamIdStillLoads() {
        // the OT, ON and NT volumes (English's NT and OT: thePlayerForALanguageShowsItsVolume)
        Bundle language = new Bundle();
        language.putParcelable("language", DBContent.getInstance().getDratevanLanguageById(app, 21754));
        language.putString("language_dbt", "SWH");
        push(language);
        Host.until(() -> text(R.id.copyrightMark).equals("Stand-in text: Swahili Bible audio"));

        // offline, the dam_id given is loaded, even one shorter than seven characters
        offline();
        Bundle args = new Bundle();
        args.putParcelable("language", DBContent.getInstance().getDratevanLanguageById(app, 1106));
        // A six-character dam_id that must be loaded as given.
        args.putString("dam_id", "HAUBSK");
        push(args);
        ImageView cover = (ImageView) main.findViewById(R.id.bible_cover_art);
        // The placeholder's constant state, which the cover stops matching once GetCoverArtTask
        // sets its bitmap.
        Object layoutCover = main.getResources().getDrawable(R.drawable.media_no_cover_art).getConstantState();
        Host.until(() -> cover.getDrawable().getConstantState() != layoutCover);   // GetCoverArtTask's bitmap
    }

    @Test
    public void offlineChapterRowsMatchTheChapterReturned() {
        // Books without chapters, so offline the chapter rows have to be built from the book data.
        DownloadService.DownloadBookInfoTask.downloadBooks(app, "FRNTLSN2DA");   // books, no chapters
        offline();
        Intent intent = new Intent(app, BrowseAudioBibleBooksAndChaptersActivity.class)
                .putExtra("dam_id", "FRNTLSN2DA").putExtra("book_id", "Mark");
        BrowseAudioBibleBooksAndChaptersActivity browse = (BrowseAudioBibleBooksAndChaptersActivity) Host.start(intent);
        // Tab 1 holds the chapter list; the shadow's getTabHost above makes this switch reach the
        // tab on screen.
        browse.getTabHost().setCurrentTab(1);
        // The row label "Marc 1" must return chapter_number 1.
        clickRow(browse, R.id.chapter_list, "Marc 1");
        assertEquals(1, shadowOf(browse).getResultIntent().getIntExtra("chapter_number", -1));
    }

    @Test
    public void offlineABookIsOpenOnlyWithADownloadOfItsOwnVolume() {
        // English Matthew 2 is downloaded; French Matthew, the same book id in another volume, is not
        DownloadService.DownloadBookInfoTask.downloadBooks(app, "FRNTLSN2DA");
        DBContent.getInstance().saveDownload(app, "Matthew 2", "English", "ENGESVN2DA_Matt_2", null, server + "/audio/ENGESVN2DA/40_Matt_2_ENGESVN2DA.mp3", 1);
        DBContent.getInstance().setDownloadStatusByRefId(app, "ENGESVN2DA_Matt_2", DownloadStatus.STATUS_FULLY_DOWNLOADED);
        offline();
        Intent intent = new Intent(app, BrowseAudioBibleBooksAndChaptersActivity.class)
                .putExtra("dam_id", "FRNTLSN2DA").putExtra("book_id", "Mark");
        ListView books = Host.start(intent).findViewById(R.id.book_list);
        // Waits until both rows are listed; row 0 must be disabled, because the only download is
        // in the English volume.
        Host.until(() -> books.getCount() == 2);
        assertFalse(books.getAdapter().isEnabled(0));
    }

    /**
     * Pushes the player with language id 529 and the given volume, book and chapter. It then waits
     * until the browse button shows the stored book name with the chapter, for example "Matthew 1"
     * for Matt, 1.
     */
    private void open(String damId, String bookId, int chapter) {
        // as a playlist or download row opens it (MediaFragment)
        Bundle args = new Bundle();
        args.putParcelable("language", DBContent.getInstance().getDratevanLanguageById(app, 529));
        args.putString("dam_id", damId);
        args.putString("book_id", bookId);
        args.putInt("chapter_number", chapter);
        push(args);
        Host.until(() -> {
            // getBook can be null at first, so the wait covers that as well.
            Book book = DBContent.getInstance().getBook(app, damId, bookId);
            return book != null && text(R.id.button_browse).equals(book.name + " " + chapter);
        });
    }

    private void push(Bundle args) {
        AudioBibleFragment player = new AudioBibleFragment();
        player.setArguments(args);
        main.pushFragment(new NavHost.NavInfo("Audio Bible"), player, false, false);
        // Waits until the fragment has resumed and its browse button exists, so that callers can
        // click straight away.
        Host.until(() -> main.findViewById(R.id.button_browse) != null && player.isResumed());
    }

    private void offline() {
        // Repoints the server and clears the active network, so that anything needed later must
        // come from local data.
        System.setProperty("kolo.server", "http://127.0.0.1:9");
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GlobalResources.checkForNetworkConnectivity(app);
    }

    /**
     * Clicks the visible row whose R.id.text label equals text, waiting until that row appears.
     */
    private void clickRow(Activity activity, int listId, String text) {
        ListView list = activity.findViewById(listId);
        int position = Host.until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(text)) {
                    return i;
                }
            }
            return null;
        });
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private String text(int id) {
        TextView view = (TextView) main.findViewById(id);
        // A missing view reads as "", so waits on text keep polling instead of failing with a null
        // pointer.
        return view == null ? "" : view.getText().toString();
    }

    private AudioBibleFragment currentPlayer() {
        // The cast fails if the current fragment is not the player.
        return (AudioBibleFragment) main.getCurrentFragment();
    }

    private ShadowMediaPlayer playing() {
        // Only the newest player counts, so after next or previous the wait is for the new
        // chapter's player.
        ShadowMediaPlayer last = players.isEmpty() ? null : players.get(players.size() - 1);
        return last != null && last.getState() == ShadowMediaPlayer.State.STARTED ? last : null;
    }

    private IBinder binder() {
        // A one-element array lets the anonymous connection hand the binder to the waiting lambda.
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent(app, AudioBibleService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Waits until onServiceConnected has stored the binder; BIND_AUTO_CREATE creates the
        // service if it is not yet running.
        return Host.until(() -> bound[0]);
    }

    /** The service that serves the player's binds: its binder's enclosing instance. */
    private AudioBibleService service() {
        IBinder binder = binder();
        try {
            // Reads the binder's field of type AudioBibleService and fails with an AssertionError
            // if there is none.
            for (Field field : binder.getClass().getDeclaredFields()) {
                if (field.getType() == AudioBibleService.class) {
                    field.setAccessible(true);
                    return (AudioBibleService) field.get(binder);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no service");
    }
}
