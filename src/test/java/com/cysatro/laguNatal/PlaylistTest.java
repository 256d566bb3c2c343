/*
 * Checks how Playlist builds a track list from a screen's resource arrays, saves it to a file and
 * loads it back, and expands a remote list entry into the tracks it names. Builders are filled in
 * two ways, from a context with resource ids or from plain string arrays; the expansion tests
 * serve the list over HTTP from a local server while addTracks runs, and one test cancels that
 * fetch from another thread.
 */
package com.cysatro.laguNatal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Built the way a screen builds its list: id and activity class first, then the files, titles,
     * descriptions and types arrays read through the context.
     */
    private Playlist buildAudio454721() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.context);
        builder.id = "Audio454721/playlist_881290_495624_454721";
        builder.activityClassName = "com.cysatro.laguNatal.Audio454721";
        return builder.addTracks(this.context, R.array.Audio454721_track_files, R.array.Audio454721_track_titles, R.array.Audio454721_track_descriptions, R.array.Audio454721_track_types).build();
    }

    @Test
    public void screenArraysBecomeThePlaylistInOrderWithTypesAndFolder() {
        final Playlist playlist = this.buildAudio454721();
        final String[] files = this.context.getResources().getStringArray(R.array.Audio454721_track_files);
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.getUrl(i));
        }
        // The folder comes out as the screen name, the same as the part of the id before the
        // slash.
        assertEquals("Audio454721", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isCacheable());
        // The third track is live, and a live track is not cacheable.
        assertTrue(playlist.getItem(2).trackType.isLive());
        assertFalse(playlist.getItem(2).isCacheable());
        // No track is current until one is chosen.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void isExpandableOnlyForAScreenWithARemoteList() {
        // Audio454717's arrays hold a remote list entry and Audio454721's do not.
        assertTrue(Playlist.isExpandable(this.context, R.array.Audio454717_track_types, R.array.Audio454717_track_files));
        assertFalse(Playlist.isExpandable(this.context, R.array.Audio454721_track_types, R.array.Audio454721_track_files));
    }

    @Test
    public void savedPlaylistLoadsBackWithAFreshTimestamp() throws Exception {
        final Playlist playlist = this.buildAudio454721();
        // Taken before saving, so the timestamp written on save must fall between this and the
        // time of the check.
        final long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(this.context, "Audio454721_playlist.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(this.context, "Audio454721_playlist.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        final Playlist loaded = loader.getPlaylist(this.context);
        // Both the tracks and their order must survive the round trip through the file.
        assertTrue(loaded.isSameAs(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals("Audio454721", loaded.folder);
        assertEquals(playlist.getItem(2).trackType, loaded.getItem(2).trackType);
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileIsFileNotFound() throws Exception {
        // A missing file surfaces as FileNotFoundException thrown from load, not through isFailed.
        new Playlist.PlaylistLoader().load(this.context, "missing_playlist.json");
    }

    @Test
    public void expandingARemoteListThroughTheContentServerYieldsItsTracks() throws Exception {
        final HttpServer server = ContentServer.start(8642, new File("stubs/content"));
        try {
            // addTracks fetches the remote list while it runs, so the server must be up before
            // this call.
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio454717/playlist_881290_495624_454717", null);
            final String[] files = this.context.getResources().getStringArray(R.array.Audio454717_track_files);
            final Playlist playlist = builder.addTracks(files, this.context.getResources().getStringArray(R.array.Audio454717_track_titles),
                    this.context.getResources().getStringArray(R.array.Audio454717_track_descriptions), this.context.getResources().getStringArray(R.array.Audio454717_track_types)).build();
            // The remote entry, last in the files array, is replaced by the two tracks the served
            // list names: with four entries, 4 - 1 + 2 = 5 tracks.
            assertEquals(files.length - 1 + 2, playlist.size());
            // The first listed track takes the index the remote entry had.
            assertEquals("http://localhost:8642/carol.wav", playlist.getUrl(files.length - 1));
            assertEquals("Deck the Halls", playlist.getItem(files.length).title);
            // A track fetched over HTTP is cacheable.
            assertTrue(playlist.getItem(files.length).isCacheable());
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void aCancelledExpansionReportsCancelled() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back when the list URL is built.
        final HttpServer server = HttpServer.create(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            out.write("#EXTM3U\n".getBytes());
            out.flush();
            requested.countDown();
            try {
                // Holds the response open after the header, so addTracks is still reading when it
                // is cancelled.
                finished.await();
            }
            catch (InterruptedException e) {
                // the test is over
            }
            exchange.close();
        });
        server.start();
        try {
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio454717/playlist", null);
            new Thread(() -> {
                try {
                    requested.await();
                }
                catch (InterruptedException e) {
                    return;
                }
                // Cancelled from the helper thread once the request has arrived, while addTracks
                // blocks on the test thread.
                builder.cancel();
                finished.countDown();
            }).start();
            final String url = "http://localhost:" + server.getAddress().getPort() + "/slow.m3u";
            // The type playlist marks the single entry as a remote list to expand.
            final Playlist playlist = builder.addTracks(new String[] { url }, new String[] { "List" }, new String[] { "" }, new String[] { "playlist" }).build();
            assertTrue(builder.isCancelled());
            // A cancelled builder builds no playlist.
            assertNull(playlist);
        }
        finally {
            // Releases the handler if the cancel thread never got to it.
            finished.countDown();
            server.stop(0);
        }
    }
}
