/*
 * Drives the playlist manager services one intent at a time on the test thread and checks the
 * local broadcasts they send back. Each test builds a manager with Robolectric and hands it a
 * LOAD, EXPAND, SAVE or CANCEL intent through handle, which runs onHandleIntent directly and then
 * drains the main looper, so the receiver registered in listen records each broadcast in order.
 * The static current playlist and status of Audio454717_PlaylistManager are set before a call and
 * read after it. The last three tests repeat their checks for each screen number in MANAGERS,
 * reaching each manager class and its static helpers by reflection.
 */
package com.cysatro.laguNatal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Key prefix of every extra name the tests put or read, whichever manager the intent is for.
     */
    private static final String EXTRA = "com.cysatro.laguNatal.PlaylistManager.extra.";
    /**
     * Action prefix of the Audio454717 manager alone; the all-manager tests ask each class for its
     * own through getActionPrefix.
     */
    private static final String PREFIX = "com.cysatro.laguNatal.Audio454717.PlaylistManager.";
    /** The screens whose playlist managers every manager test runs through. */
    private static final String[] MANAGERS = { "454717", "454721", "454725", "454808", "462256", "462259", "462261", "462410" };
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver saw during this test, oldest first; handle returns the last
     * entry, and a test that expects two broadcasts looks one further back.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Eight managers times five actions gives forty actions on one filter, so any manager's
        // answer is recorded whichever test runs it.
        for (final String manager : MANAGERS) {
            for (final String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction("com.cysatro.laguNatal.Audio" + manager + ".PlaylistManager.broadcast." + action);
            }
        }
        // Registered again before each test, adding to the list of the test instance it was
        // created in.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                PlaylistManagerTest.this.broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the intent as the manager's worker thread would. */
    private Intent handle(final IntentService manager, final Intent intent) throws Exception {
        // onHandleIntent is protected on IntentService, so it is looked up there and made
        // accessible; invoke still dispatches to the manager's override and runs it synchronously
        // on the test thread instead of the service's worker thread.
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers through the main looper, so the looper is drained before
        // the list is read; without this the answers would not be in the list yet.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException when the intent produced no broadcast at all.
        return this.broadcasts.get(this.broadcasts.size() - 1);
    }

    private static Audio454717_PlaylistManager manager() {
        // create() runs onCreate but never starts the service, so nothing is queued to its worker
        // thread; intents reach it only through handle or a direct onStartCommand.
        return Robolectric.buildService(Audio454717_PlaylistManager.class).create().get();
    }

    /** The playlist manager of the screen with the given number. */
    private static Class<? extends IntentService> managerType(final String name) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an IntentService.
        return Class.forName("com.cysatro.laguNatal.Audio" + name + "_PlaylistManager").asSubclass(IntentService.class);
    }

    /**
     * A saved file older than maxAge milliseconds is reported as stale: 86400000 is one day, while
     * 1 makes any file a few milliseconds old stale.
     */
    private Intent load(final long maxAge) {
        return new Intent(PREFIX + "action.LOAD", null, this.context, Audio454717_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio454717_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The intent a screen sends to expand its shell playlist, as Audio454717.expandPlaylist builds it. */
    private Intent expand() {
        // The expansion works on the manager's current playlist, so a shell holding only the
        // screen's id and activity class is made current before the intent naming the four
        // resource arrays is built.
        final Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(this.context);
        shell.id = "Audio454717/playlist_881290_495624_454717";
        shell.activityClassName = "com.cysatro.laguNatal.Audio454717";
        Audio454717_PlaylistManager.setCurrentPlaylist(shell.build());
        return new Intent(PREFIX + "action.EXPAND", null, this.context, Audio454717_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio454717_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio454717_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio454717_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio454717_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio454717_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandMakesTheExpandedListCurrentAndSavesIt() throws Exception {
        // The screen's track list holds a remote list entry, which the expansion fetches from this
        // server on port 8642 serving stubs/content.
        final HttpServer server = ContentServer.start(8642, new File("stubs/content"));
        try {
            final Intent saved = this.handle(manager(), this.expand());
            // With SAVE_AFTER_EXPANDING set, one intent yields two broadcasts, EXPANDED then
            // SAVED, so the expansion's answer is second to last.
            final Intent expanded = this.broadcasts.get(this.broadcasts.size() - 2);
            assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
            assertEquals("Audio454717/playlist_881290_495624_454717", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
            assertEquals(PlaylistStatus.SAVED, Audio454717_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
            final Playlist current = Audio454717_PlaylistManager.getCurrentPlaylist();
            assertEquals(5, current.size());
            assertEquals("com.cysatro.laguNatal.Audio454717", current.activityClassName);
        }
        finally {
            // A zero delay frees port 8642 at once for the next test that binds it.
            server.stop(0);
        }
    }

    @Test
    public void loadTellsFreshStaleAndMissingFilesApart() throws Exception {
        // Nothing has been saved under this name yet in this test, so the file is missing and the
        // status is NOT_FOUND rather than STALE.
        final Intent missing = this.handle(manager(), this.load(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        final Playlist playlist = new Playlist.PlaylistBuilder("Audio454717/playlist_881290_495624_454717", null)
                .addTracks(new String[] { "track1.wav" }, new String[] { "Silent Night" }, new String[] { "" }, new String[] { "asset" }).build();
        // Saved under the filename the load intent names, so the next load finds it well under a
        // day old.
        new Playlist.PlaylistLoader(playlist).save(this.context, "Audio454717_playlist.json");
        final Intent loaded = this.handle(manager(), this.load(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio454717_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // The file must be older than the next max age: after 5 ms of sleep its age is at least 5
        // ms, above the 1 ms limit, so the load reports STALE.
        Thread.sleep(5);
        final Intent stale = this.handle(manager(), this.load(1L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savingWithNoPlaylistIsAnError() throws Exception {
        // With the static current playlist cleared, SAVE has nothing to write.
        Audio454717_PlaylistManager.setCurrentPlaylist(null);
        // No component is set because handle calls the manager directly.
        final Intent error = this.handle(manager(), new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "Audio454717_playlist.json"));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringAnExpansionReportsCancelledExpanding() throws Exception {
        // requested trips once the expansion has started reading the list; cancelled trips once
        // the cancel has been delivered.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Same port as the content server, so the expansion's request for the screen's remote list
        // reaches this handler, whose context answers every path.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8642), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            // Only the header line is sent and flushed, then the response stays open until the
            // cancel, so the expansion is blocked mid-read when it is cancelled.
            out.write("#EXTM3U\n".getBytes());
            out.flush();
            requested.countDown();
            try {
                cancelled.await();
                out.write("http://localhost:8642/bells.wav\n".getBytes());
            }
            catch (InterruptedException e) {
                // the test is over
            }
            exchange.close();
        });
        server.start();
        try {
            final Audio454717_PlaylistManager manager = manager();
            new Thread(() -> {
                try {
                    requested.await();
                }
                catch (InterruptedException e) {
                    return;
                }
                // Called on the same instance from the helper thread while onHandleIntent is
                // blocked on the server, with startId 2 as a second start; the test expects this
                // cancel to reach the running expansion.
                manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
                cancelled.countDown();
            }).start();
            // Returns only after the server writes its last line and closes, by which time the
            // cancel has been delivered.
            final Intent error = this.handle(manager, this.expand());
            assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        }
        finally {
            // A second countdown is harmless and releases the handler thread if the test fails
            // before the cancel thread gets there.
            cancelled.countDown();
            server.stop(0);
        }
    }

    @Test
    public void everyManagerReportsAnUnreadableTrackListAsALoadingError() throws Exception {
        for (final String name : MANAGERS) {
            final Class<? extends IntentService> type = managerType(name);
            // getActionPrefix and createLoadIntent are static, so they are invoked with a null
            // receiver.
            final String prefix = (String)type.getDeclaredMethod("getActionPrefix").invoke(null);
            // A saved list whose track has no title: the file reads, its tracks don't.
            try (OutputStream out = this.context.openFileOutput("Audio" + name + "_broken.json", Context.MODE_PRIVATE)) {
                // The current timestamp rules out STALE, so ERROR_LOADING can come only from the
                // track, not from the file's age.
                out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"Audio" + name + "/list\",\"loadMode\":\"AUTOMATIC\","
                        + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[{\"url\":\"track1.wav\",\"description\":\"\",\"type\":\"ASSET\"}]}").getBytes());
            }
            final Intent load = (Intent)type.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, this.context, "Audio" + name + "_broken.json");
            final Intent notLoaded = this.handle(Robolectric.buildService(type).create().get(), load);
            // The screen number is the failure message, naming the manager that failed.
            assertEquals(name, prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
            assertEquals(name, "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void everyManagerReportsAnExpandAfterACancelOnceAsCancelled() throws Exception {
        for (final String name : MANAGERS) {
            final Class<? extends IntentService> type = managerType(name);
            final String prefix = (String)type.getDeclaredMethod("getActionPrefix").invoke(null);
            // Every static setter whose name starts with set and ends with Playlist gets a shell
            // playlist, so the expand finds a current playlist whatever the manager calls its
            // setter.
            for (final Method setter : type.getDeclaredMethods()) {
                if (setter.getName().startsWith("set") && setter.getName().endsWith("Playlist")) {
                    setter.invoke(null, new Playlist.PlaylistBuilder("Audio" + name + "/list", null).build());
                }
            }
            final IntentService manager = Robolectric.buildService(type).create().get();
            // The cancel arrives with startId 1 before any work, so the expand that follows is
            // cancelled from the start.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            final int before = this.broadcasts.size();
            // This expand intent carries only a filename and no resource arrays.
            final Intent cancelled = this.handle(manager, new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", "Audio" + name + "_expanded.json"));
            // Exactly one new broadcast: the cancel is reported once, with no EXPANDED or SAVED
            // after it.
            assertEquals(name, before + 1, this.broadcasts.size());
            assertEquals(name, prefix + "broadcast.ERROR", cancelled.getAction());
            assertEquals(name, "CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void everyManagerAnswersALoadUnderItsOwnPrefix() throws Exception {
        for (final String name : MANAGERS) {
            final Class<? extends IntentService> type = managerType(name);
            // The named file is never written, so each manager should answer NOT_FOUND.
            final Intent load = (Intent)type.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, this.context, "Audio" + name + "_missing.json");
            final String prefix = (String)type.getDeclaredMethod("getActionPrefix").invoke(null);
            // Each prefix is the package, then Audio with the screen number, then
            // .PlaylistManager.
            assertEquals("com.cysatro.laguNatal.Audio" + name + ".PlaylistManager.", prefix);
            final Intent answer = this.handle(Robolectric.buildService(type).create().get(), load);
            assertNotNull(answer);
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
            assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
        }
    }
}
