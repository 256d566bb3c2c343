/*
 * Drives the Audio462259 soundboard screen through its real rows and menus, with a content server
 * on port 8642. It checks the results on the SoundboardService instance that ServiceRunner holds.
 * Each action that may start or command a service is followed by ServiceRunner.run, so the service
 * has handled it before any assertion. Long presses pick a menu group by number. Several helpers
 * are shared with AudioScreenTest, so both suites drive screens the same way.
 */
package com.cysatro.laguNatal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The soundboard's jobs through the real screen, with SoundboardService and the download cache run
 * as Android would, against the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio462259Test {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ActivityController<Audio462259> controller;
    private Audio462259 screen;

    @Before
    public void startContentServer() throws Exception {
        // The fixed port matches the one AudioScreenTest's tests restart their server on.
        this.server = ContentServer.start(8642, new File("stubs/content"));
        // Every data source reports a 10000 ms duration with no preparation delay, so seeks to
        // 5000 fall inside a sound.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // setup() takes the activity through create, start and resume before any test touches it.
        this.controller = Robolectric.buildActivity(Audio462259.class).setup();
        this.screen = this.controller.get();
        // Runs whatever the screen started while being set up.
        ServiceRunner.run();
    }

    @After
    public void close() {
        // Takes the activity down in lifecycle order, stops every service ServiceRunner holds, and
        // drops the registered cache map for audio_cache.dat so the next test starts without it.
        this.controller.pause().stop().destroy();
        ServiceRunner.stopAll();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        this.server.stop(0);
    }

    private String[] array(final int id) {
        return this.context.getResources().getStringArray(id);
    }

    /**
     * Returns the row view at that adapter position, found through AudioScreenTest.
     */
    private View row(final int position) {
        return AudioScreenTest.row(this.screen, position);
    }

    private SoundboardService service() {
        return ServiceRunner.instance(SoundboardService.class);
    }

    /**
     * A tap only sends a command, so run the services before the caller checks the result.
     */
    private void tap(final int position) {
        this.row(position).performClick();
        ServiceRunner.run();
    }

    /**
     * Clicks the options-menu item through the activity shadow, then lets the services act on it.
     */
    private void menu(final int id) {
        shadowOf(this.screen).clickMenuItem(id);
        ServiceRunner.run();
    }

    private void longPress(final int position, final int group) {
        AudioScreenTest.longPress(this.screen, position, group);
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        AudioScreenTest.await(condition);
    }

    /**
     * Row 1 is compared by title to show the adapter binds the string array in order.
     */
    @Test
    public void showsTheListOfSounds() {
        final String[] titles = this.array(R.array.Audio462259_track_titles);
        assertEquals(titles.length, ((RecyclerView)this.screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView)this.row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingASoundPlaysItOnTheSoundboardService() {
        this.tap(0);
        assertTrue(this.service().isPlaying());
        assertEquals(1, this.service().playerType);
        assertEquals(this.array(R.array.Audio462259_track_titles)[0], this.service().getCurrentItem().title);
    }

    /**
     * The second tap on the same row plays the sound again, which brings the position back near 0
     * within the 1000 ms tolerance.
     */
    @Test
    public void tappingItAgainPlaysItFromTheStart() {
        this.tap(0);
        this.service().seekTo(5000);
        ServiceRunner.idle();
        // The sound plays on while the rows are redrawn, and each frame moves the clock.
        assertEquals(5000, this.service().getPosition(), 1000);
        this.tap(0);
        assertTrue(this.service().isPlaying());
        assertEquals(0, this.service().getPosition(), 1000);
    }

    /**
     * The mode is stored as the enum name under REPEAT_MODE. onPrepareOptionsMenu is called
     * directly so the check mark is set again from the current state.
     */
    @Test
    public void repeatFromTheOptionsMenuIsKept() {
        this.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service().getRepeatMode());
        assertEquals("ONE_TRACK", this.context.getSharedPreferences("com.cysatro.laguNatal.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        final Menu menu = shadowOf(this.screen).getOptionsMenu();
        this.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    /**
     * invokeCompletionListener stands for the end of a sound. ONE_TRACK stays on index 0, and
     * after switching to all, the next end moves to index 1.
     */
    @Test
    public void repeatOneAndRepeatAllGoOnAtTheEndOfASound() {
        this.menu(R.id.repeat_mode_single);
        this.tap(0);
        shadowOf(this.service().player).invokeCompletionListener();
        ServiceRunner.run();
        assertTrue(this.service().isPlaying());
        assertEquals(0, this.service().getPlaylist().getCurrentIndex());
        this.menu(R.id.repeat_mode_all);
        shadowOf(this.service().player).invokeCompletionListener();
        ServiceRunner.run();
        assertTrue(this.service().isPlaying());
        assertEquals(1, this.service().getPlaylist().getCurrentIndex());
    }

    /**
     * The stop menu item leaves the service stopped rather than just paused.
     */
    @Test
    public void stopEndsTheSound() {
        this.tap(0);
        this.menu(R.id.stop);
        assertTrue(this.service().isStopped());
    }

    /**
     * Rotating the display and recreating the activity must keep the sound playing, while a plain
     * pause stops it.
     */
    @Test
    public void leavingTheScreenStopsTheSoundButARotationDoesNot() {
        this.tap(0);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        this.controller.recreate();
        this.screen = this.controller.get();
        ServiceRunner.run();
        assertTrue(this.service().isPlaying());
        this.controller.pause();
        ServiceRunner.run();
        assertTrue(this.service().isStopped());
        // Puts the activity back in resumed state, the state close() starts its pause, stop and
        // destroy from.
        this.controller.resume();
    }

    /**
     * Mounted storage, the allowed WRITE_SETTINGS app op and the storage permission let groups 1,
     * 2 and 3 write the ringtone, notification and alarm settings.
     */
    @Test
    public void setsASoundAsRingtoneNotificationAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), this.context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(this.screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        this.longPress(0, 1);
        assertNotNull(Settings.System.getString(this.context.getContentResolver(), Settings.System.RINGTONE));
        this.longPress(0, 2);
        assertNotNull(Settings.System.getString(this.context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        this.longPress(0, 3);
        assertNotNull(Settings.System.getString(this.context.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void sharesASound() {
        // Group 4 starts a send intent whose text is listening_to filled with the title, a space
        // and the file URL.
        this.longPress(1, 4);
        final Intent share = shadowOf(this.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        final String[] files = this.array(R.array.Audio462259_track_files);
        assertEquals(this.context.getString(R.string.listening_to, this.array(R.array.Audio462259_track_titles)[1] + " " + files[1]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePlayingSoundOffersPauseRewindAndStop() throws Exception {
        AudioScreenTest.pausesRewindsAndStopsThePlayingRow(this.screen, SoundboardService.class);
    }

    @Test
    public void aCancelledDownloadLeavesItsRowUnmarked() throws Exception {
        // The helper may restart the server, so the field takes the returned one for close() to
        // stop.
        this.server = AudioScreenTest.cancelsADownloadAndTheRowFollows(this.screen, this.server);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedSoundOnTheSoundboardService() throws Exception {
        // Group 11 downloads and then plays. isStreaming being false shows the service plays the
        // downloaded copy.
        AudioScreenTest.onWifi();
        this.longPress(1, 11);
        await(() -> this.service().isPlaying());
        assertEquals(this.array(R.array.Audio462259_track_titles)[1], this.service().getCurrentItem().title);
        assertFalse(this.service().isStreaming());
    }

    @Test
    public void downloadsARemoteSoundShowsItCachedAndDeletesIt() throws Exception {
        AudioScreenTest.onWifi();
        final String url = this.array(R.array.Audio462259_track_files)[1];
        // Group 12 downloads. The wait covers both the cache entry and the row's state icon.
        this.longPress(1, 12);
        await(() -> AudioCacheMap.itemOf(url).downloaded && ((TintableImageView)this.row(1).findViewById(R.id.row_state)).getDrawable() != null);
        final File copy = new File(AudioCacheMap.itemOf(url).path);
        assertTrue(copy.exists());
        // Group 19 deletes the cached copy.
        this.longPress(1, 19);
        // The file goes first; the row is redrawn when the cache's broadcast arrives.
        await(() -> !copy.exists() && ((TintableImageView)this.row(1).findViewById(R.id.row_state)).getDrawable() == null);
    }
}
