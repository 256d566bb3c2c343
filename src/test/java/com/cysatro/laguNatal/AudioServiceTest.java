/*
 * Drives AudioService and SoundboardService directly as Robolectric services, with no screen. Each
 * test creates a service and gives it a two-track playlist, an asset and then a URL. The test then
 * sends it start commands built from the service's own action getters. After each command the main
 * looper is idled so that posted work and broadcasts run. Every local broadcast of the five
 * actions listened for is kept in arrival order, and last reads the newest one. Media report 10000
 * ms and prepare at once, and idleFor moves the looper clock so the playing position advances.
 */
package com.cysatro.laguNatal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Every data source reports 10000 ms and needs no preparation time, so a play command is
        // playing once the looper is idle.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        final IntentFilter filter = new IntentFilter();
        // The receiver listens for each action under the broadcast prefix, so last can match on
        // the short name.
        for (final String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction("com.cysatro.laguNatal.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The list belongs to this test instance, and JUnit makes a new instance for each
                // test, so it starts empty in every test.
                AudioServiceTest.this.broadcasts.add(intent);
            }
        }, filter);
    }

    private static Playlist twoTracks(final String firstAsset) {
        // The four arrays run in parallel: index 0 is the given asset, and index 1 is "Hark", a
        // URL on the content server's port, so moving between the two switches from an asset to a
        // stream.
        return new Playlist.PlaylistBuilder("Audio454721/playlist_881290_495624_454721", null)
                .addTracks(new String[] { firstAsset, "http://localhost:8642/carol.wav" }, new String[] { "Silent Night", "Hark" }, new String[] { "", "" }, new String[] { "asset", "url" })
                .build();
    }

    private static <T extends AudioService> T start(final Class<T> serviceClass, final Playlist playlist) {
        // Only create is run, not a start command, so the playlist is in place before the first
        // send.
        final T service = Robolectric.buildService(serviceClass).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    /** Sends the intent a screen builds from the service's own action getters. */
    private void send(final AudioService service, final String action, final int trackIndex) {
        final Intent intent = new Intent(action, null, this.context, service.getClass());
        // A negative index sends no track extra, for commands such as pause, next and prev that
        // act on the current track.
        if (trackIndex >= 0) {
            intent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", trackIndex);
        }
        // Flags 0 and start id 1 are passed the same way to every command.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(final String action, final String extra) {
        String value = null;
        for (final Intent intent : this.broadcasts) {
            if (intent.getAction().equals("com.cysatro.laguNatal.broadcast." + action)) {
                // The extra is turned into a string with String.valueOf, so a missing extra gives
                // "null". With no extra named, the action name itself is returned, e.g.
                // last("ERROR", null) gives "ERROR" once an error was sent. The result is null if
                // no such broadcast arrived.
                value = extra != null ? String.valueOf(intent.getExtras().get("com.cysatro.laguNatal.extra." + extra)) : action;
            }
        }
        return value;
    }

    @Test
    public void playsPausesAndResumesATrack() {
        final AudioService service = start(AudioService.class, twoTracks("track1.wav"));
        this.send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", this.last("STATE_CHANGED", "STATE"));
        assertEquals("Silent Night", this.last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && !service.isStreaming());
        // Two seconds on the looper clock let the position move, so the resume check below
        // compares against a nonzero pause point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        this.send(service, service.getPauseAction(), -1);
        assertEquals("Paused", this.last("STATE_CHANGED", "STATE"));
        final int pausedAt = service.getPosition();
        this.send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Playing after a pause resumes where it stopped and does not restart the track.
        assertEquals(pausedAt, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        final AudioService service = start(AudioService.class, twoTracks("track1.wav"));
        this.send(service, service.getPlayAction(), 0);
        this.send(service, service.getNextAction(), -1);
        assertEquals("Hark", service.getCurrentItem().title);
        // The URL track is the one that streams.
        assertTrue(service.isPlaying() && service.isStreaming());
        this.send(service, service.getPrevAction(), -1);
        assertEquals("Silent Night", service.getCurrentItem().title);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void atATrackEndTheRepeatModeDecidesWhatPlays() {
        final AudioService service = start(AudioService.class, twoTracks("track1.wav"));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        this.send(service, service.getPlayAction(), 1);
        // With ONE_TRACK, the end of track 1 plays track 1 again.
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        // With ALL_TRACKS, the end of the last track (index 1) wraps round to index 0.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        this.send(service, service.getPlayAction(), 1);
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        // With OFF, the end of the last track stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedCopy() throws Exception {
        final java.io.File copy = java.io.File.createTempFile("carol", ".wav");
        final AudioCacheMap cache = new AudioCacheMap(null);
        // The URL is marked as downloaded with a temporary file as its copy, and the map is stored
        // under the cache file's name before the service starts.
        cache.setDownloaded("http://localhost:8642/carol.wav", true);
        cache.setPath("http://localhost:8642/carol.wav", copy.getAbsolutePath());
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            final AudioService service = start(AudioService.class, twoTracks("track1.wav"));
            this.send(service, service.getPlayAction(), 1);
            assertTrue(service.isPlaying() && !service.isStreaming());
        }
        finally {
            // The map is cleared even when an assertion fails, so that later tests do not see this
            // download.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void seekMovesThePositionAndReportsIt() {
        final AudioService service = start(AudioService.class, twoTracks("track1.wav"));
        this.send(service, service.getPlayAction(), 0);
        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, service.getPosition());
        // The seek is also reported in POSITION_CHANGED, under SEEK_POSITION.
        assertEquals("5000", this.last("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void aSourceThatCannotBeOpenedGivesAnError() {
        final AudioService service = start(AudioService.class, twoTracks("missing.wav"));
        this.send(service, service.getPlayAction(), 0);
        // An asset that cannot be opened sends ERROR and leaves the service stopped, with a
        // matching state broadcast.
        assertEquals("ERROR", this.last("ERROR", null));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", this.last("STATE_CHANGED", "STATE"));
    }

    @Test
    public void theSoundboardPlaysATrackAgainFromTheStartWhenPlayedTwice() {
        final Playlist playlist = twoTracks("track1.wav");
        // The playlist is marked MANUAL before the soundboard gets it.
        playlist.loadMode = Playlist.LoadMode.MANUAL;
        final SoundboardService service = start(SoundboardService.class, playlist);
        this.send(service, service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds on the looper clock put the position at 3000 ms or more, so the reset to 0
        // below is a real restart.
        assertTrue(service.getPosition() >= 3000);
        this.send(service, service.getPlayAction(), 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        this.send(service, service.getNextAction(), -1);
        assertEquals("Hark", service.getCurrentItem().title);
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        // On the soundboard, the end of a track stops playback instead of moving on.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
