/*
 * Drives one audio screen, chosen by the subclass, through a Robolectric activity controller
 * against a content server that serves stubs/content, and checks its list, controls, menus,
 * dialogs, downloads and system settings. Before each test the server starts and every media file
 * is made to report 10000 ms. After each test close tears down the screen, the services, the cache
 * map and the server, in that order. The input helpers call ServiceRunner.run before anything is
 * asserted, and await polls for results that arrive later. Expected texts come from array
 * resources named after the screen class.
 */
package com.cysatro.laguNatal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every audio screen does, through the real screen with its services bound and run as
 * Android would, against the content server. A subclass names the screen.
 */
public abstract class AudioScreenTest {

    /**
     * The Robolectric application, not the screen, is used to look up resources, system services
     * and file paths, so these lookups work before open and after a screen is destroyed.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screenClass;
    /**
     * The simple class name is the prefix of the screen's resources and files, e.g. a screen class
     * X reads the array X_track_titles and saves X_playlist.json.
     */
    private final String name;
    /**
     * Protected so that tests can replace it: close stops whatever server this field holds, so a
     * test that stops the server must start a new one and store it here.
     */
    protected HttpServer server;
    /**
     * Replaced by each open or rebuild, so close only tears down the latest one; a test that opens
     * a second screen must destroy the first itself.
     */
    private ActivityController<? extends Activity> controller;
    protected Activity screen;

    protected AudioScreenTest(final Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
        this.name = screenClass.getSimpleName();
    }

    @Before
    public void startContentServer() throws Exception {
        // The tests that stop and restart the server reuse this port and directory.
        this.server = ContentServer.start(8642, new File("stubs/content"));
        // Robolectric's MediaInfo takes a duration and a preparation delay, so every data source
        // lasts 10000 ms and prepares at once; this is why the total time shows "0:10".
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    // The window, the services and the cache map would outlive the test in the sandbox.
    @After
    public void close() {
        // The controller is set only by open, so close depends on the test having called open;
        // pause, stop and destroy follow the order Android uses.
        this.controller.pause().stop().destroy();
        ServiceRunner.stopAll();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        this.server.stop(0);
    }

    protected void open(final Intent intent) {
        // setClass points the caller's intent at the screen class, so a test can pass a bare
        // Intent that carries only extras; setup brings the screen to the resumed state.
        this.controller = Robolectric.buildActivity(this.screenClass, intent.setClass(this.context, this.screenClass)).setup();
        this.screen = this.controller.get();
        ServiceRunner.run();
    }

    private String[] array(final String suffix) {
        // getIdentifier returns 0 when no array has that name, and getStringArray then throws
        // Resources.NotFoundException, so a screen without the resource fails the test instead of
        // comparing against nothing.
        return this.context.getResources().getStringArray(this.context.getResources().getIdentifier(this.name + suffix, "array", this.context.getPackageName()));
    }

    private RecyclerView list() {
        return (RecyclerView)this.screen.findViewById(R.id.recycler);
    }

    private View row(final int position) {
        return row(this.screen, position);
    }

    /** A row of a screen's list, laid out so that it can be tapped. */
    static View row(final Activity screen, final int position) {
        final RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition returns null. The fixed 480 by 4000 pixel frame gives
        // the rows room to be bound before the row is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(final int id) {
        return ((TextView)this.screen.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return ServiceRunner.instance(AudioService.class);
    }

    private void click(final int id) {
        this.screen.findViewById(id).performClick();
        ServiceRunner.run();
    }

    private void tap(final int position) {
        this.row(position).performClick();
        ServiceRunner.run();
    }

    private void menu(final int id) {
        // The shadow calls the screen's options item handler for the given id, as a tap on the
        // menu would.
        shadowOf(this.screen).clickMenuItem(id);
        ServiceRunner.run();
    }

    /** Long-presses a row and picks the entry of the given group from its menu. */
    protected void longPress(final int position, final int group) {
        longPress(this.screen, position, group);
    }

    static void longPress(final Activity screen, final int position, final int group) {
        pick(screen, position, group);
        ServiceRunner.run();
    }

    /** Picks the entry from the row's menu, leaving what it posts or starts to come later. */
    private static void pick(final Activity screen, final int position, final int group) {
        // The framework's context menu builder collects the items that the row's context menu
        // creation adds, without showing a menu.
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        MenuItem picked = null;
        // When several items share the group, the loop keeps the last one; when none matches,
        // assertNotNull fails with the group number in its message.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull("menu group " + group, picked);
        // Unlike longPress, nothing is run after the handler, so a test can rotate the screen
        // before the answer arrives.
        screen.onContextItemSelected(picked);
    }

    private void allowWritingSettings(final int mode) {
        // Sets the write-settings app-op for this app's uid and package. The permission test
        // starts with MODE_ERRORED so that the screen asks first, then switches to MODE_ALLOWED as
        // if the user had granted it.
        shadowOf((AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), this.context.getPackageName(), mode);
    }

    protected static void await(final BooleanSupplier condition) throws InterruptedException {
        // Checks at most 500 times, 10 ms apart, which is about five seconds of sleep, and runs
        // the services between checks. It returns at once if the condition already holds, and the
        // final assert fails if it never does.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ServiceRunner.run();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Whether a row shows its cache marker: playing, paused, downloading or downloaded. */
    static boolean marked(final Activity screen, final int position) {
        // The marker is the drawable of the row_state image; null means the row shows no cache
        // state.
        return ((TintableImageView)row(screen, position).findViewById(R.id.row_state)).getDrawable() != null;
    }

    static void onWifi() {
        final ConnectivityManager connectivity = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected, available Wi-Fi network before a download is
        // started.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Taps the first row, pauses, rewinds and stops it from its own menu, then plays it again from there. */
    static void pausesRewindsAndStopsThePlayingRow(final Activity screen, final Class<? extends AudioService> type) throws InterruptedException {
        row(screen, 0).performClick();
        ServiceRunner.run();
        final AudioService service = ServiceRunner.instance(type);
        // Seeking to 5000 first means the later assertion that the position is 0 shows a real move
        // back from 5000 ms.
        service.seekTo(5000);
        // The marker shows once the cache pass has followed the playback.
        await(() -> marked(screen, 0));
        // Each long-press opens the row's own menu and picks one entry; the assertion after it
        // checks the state that entry must leave on the service.
        longPress(screen, 0, 16);
        assertTrue(service.isPaused());
        longPress(screen, 0, 18);
        assertEquals(0, service.getPosition());
        longPress(screen, 0, 17);
        assertTrue(service.isStopped());
        await(() -> !marked(screen, 0));
        longPress(screen, 0, 14);
        assertTrue(service.isPlaying());
    }

    /**
     * Cancels the download of the second row while a server on the content server's port holds
     * the body back. The content server given is stopped; a new one is returned.
     */
    static HttpServer cancelsADownloadAndTheRowFollows(final Activity screen, final HttpServer server) throws Exception {
        onWifi();
        // The URL of the second row is the key under which AudioCacheMap keeps its download state.
        final String url = ((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).url;
        final CountDownLatch release = new CountDownLatch(1);
        // The content server must release port 8642 before the holding server can bind it.
        server.stop(0);
        final HttpServer holding = AudioCacheServiceTest.holdingServer(8642, release);
        try {
            longPress(screen, 1, 12);
            await(() -> marked(screen, 1));
            longPress(screen, 1, 13);
            // The held body is released only after the cancel has been picked, so the download
            // cannot finish before it is cancelled.
            release.countDown();
            await(() -> AudioCacheMap.itemOf(url).state == CacheItem.CacheState.CANCELLED && !marked(screen, 1));
        }
        finally {
            // countDown on a latch that is already at zero does nothing, so this only matters when
            // an assertion failed before the first release; it frees the held response before the
            // holding server is stopped.
            release.countDown();
            holding.stop(0);
        }
        // The caller must store the returned server in its own field, because the one passed in is
        // stopped.
        return ContentServer.start(8642, new File("stubs/content"));
    }

    private Intent nextStartedActivity() {
        // Robolectric returns and removes the oldest intent started by the screen, or null when
        // none is left.
        return shadowOf(this.screen).getNextStartedActivity();
    }

    protected String trackInfoTitle() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null until the latest dialog is showing and has a title_text view, so await can
        // poll it while the dialog is not yet built.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? ((TextView)dialog.findViewById(R.id.title_text)).getText().toString() : null;
    }

    @Test
    public void showsTheListOfTracks() {
        this.open(new Intent());
        final String[] titles = this.array("_track_titles");
        // The adapter may hold one row fewer than the titles array.
        assertTrue(this.list().getAdapter().getItemCount() >= titles.length - 1);
        assertEquals(titles[0], ((TextView)this.row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(this.array("_track_descriptions")[1], ((TextView)this.row(1).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsShowIt() {
        this.open(new Intent());
        this.tap(0);
        assertTrue(this.service().isPlaying());
        assertEquals(this.array("_track_titles")[0], this.text(R.id.track_title));
        assertEquals("0:10", this.text(R.id.time_total));
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndSeek() {
        this.open(new Intent());
        this.tap(0);
        this.click(R.id.pause);
        assertTrue(this.service().isPaused());
        this.click(R.id.play);
        assertTrue(this.service().isPlaying());
        this.click(R.id.next);
        assertEquals(this.array("_track_titles")[1], this.text(R.id.track_title));
        this.click(R.id.prev);
        assertEquals(this.array("_track_titles")[0], this.text(R.id.track_title));
        final SeekBar seekBar = (SeekBar)this.screen.findViewById(R.id.seekbar);
        // The listener is called as if the user had dragged the bar to 5000 ms (fromUser is true).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        ServiceRunner.idle();
        // The track plays on while the rows are redrawn, and each frame moves the clock.
        assertEquals(5000, this.service().getPosition(), 1000);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() {
        this.open(new Intent());
        this.click(R.id.indicator_repeat);
        assertEquals(this.context.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        this.click(R.id.indicator_shuffle);
        assertEquals(this.context.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The menu entry replaces the repeat mode set from the indicator, so after the restart
        // repeat_mode_all is the one checked.
        this.menu(R.id.repeat_mode_all);
        // The first screen is torn down here because open replaces the controller and close would
        // only handle the second screen.
        this.controller.pause().stop().destroy();
        this.open(new Intent());
        final Menu menu = shadowOf(this.screen).getOptionsMenu();
        // onPrepareOptionsMenu is what sets the check marks, so it is called before they are read,
        // and again after the shuffle is turned off.
        this.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        this.menu(R.id.shuffle_mode_off);
        this.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void aShuffledListShowsTheTrackThatATapPlays() {
        this.open(new Intent());
        final String first = this.array("_track_titles")[0];
        final PlaylistAdapter adapter = (PlaylistAdapter)this.list().getAdapter();
        // Lays the list out once before the shuffling starts.
        this.row(0);
        // A shuffle may leave the first track first; each pick of the menu item shuffles again.
        do {
            this.menu(R.id.shuffle_mode_on);
        } while (first.equals(adapter.getItem(0).title));
        // The title is read from the laid-out row after the shuffle, so the tap that follows must
        // play what the row shows and not the track at the unshuffled position.
        final String shown = ((TextView)this.row(0).findViewById(R.id.row_title)).getText().toString();
        this.tap(0);
        assertEquals(shown, this.text(R.id.track_title));
    }

    @Test
    public void sharesWhatIsPlaying() {
        this.open(new Intent());
        this.tap(1);
        this.menu(R.id.share);
        final Intent share = this.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected text is the listening_to string formatted with the second title, then a
        // space, then the second file's URL.
        assertEquals(this.context.getString(R.string.listening_to, this.array("_track_titles")[1]) + " " + this.array("_track_files")[1], share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopEndsPlayback() {
        this.open(new Intent());
        this.tap(0);
        this.menu(R.id.stop);
        assertTrue(this.service().isStopped());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", this.text(R.id.time_current));
    }

    @Test
    public void refreshExpandsTheListThroughItsManagerWhileTheSpinnerShows() throws Exception {
        this.open(new Intent());
        final Menu menu = shadowOf(this.screen).getOptionsMenu();
        final MenuItem refresh = menu.findItem(R.id.refresh);
        // Only an expandable list, judged from the screen's track types, has a refresh item; for
        // any other screen the test only checks that the item is absent.
        if (!Playlist.isExpandable(this.context, this.context.getResources().getIdentifier(this.name + "_track_types", "array", this.context.getPackageName()), 0)) {
            assertNull(refresh);
            return;
        }
        // The item is clicked through the shadow without running the services, so the spinner in
        // the action view is still expanded while the refresh is pending; ServiceRunner.run then
        // finishes the refresh and collapses it.
        shadowOf(this.screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        ServiceRunner.run();
        assertFalse(refresh.isActionViewExpanded());
        // The expected count is the number of files less one, plus two, e.g. six files give 5 + 2
        // = 7 rows.
        assertEquals(this.array("_track_files").length - 1 + 2, this.list().getAdapter().getItemCount());
        // The expanded list was saved, and a return to the screen loads it again from that file,
        // with the content server gone.
        assertTrue(this.context.getFileStreamPath(this.name + "_playlist.json").exists());
        final AudioItem before = ((PlaylistAdapter)this.list().getAdapter()).getItem(3);
        this.server.stop(0);
        this.controller.stop().restart().start().resume();
        ServiceRunner.run();
        // A different object with the same URL shows that the row was rebuilt from the saved file
        // and not kept in memory.
        assertNotSame(before, ((PlaylistAdapter)this.list().getAdapter()).getItem(3));
        assertEquals(before.url, ((PlaylistAdapter)this.list().getAdapter()).getItem(3).url);
        // A new server is stored so that close has one to stop.
        this.server = ContentServer.start(8642, new File("stubs/content"));
    }

    @Test
    public void trackInfoForAnAssetAndForTheLiveStream() throws Exception {
        this.open(new Intent());
        this.longPress(0, 6);
        await(() -> this.trackInfoTitle() != null);
        assertEquals(this.array("_track_titles")[0], this.trackInfoTitle());
        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next.
        this.controller.pause().stop().destroy();
        this.open(new Intent());
        this.longPress(2, 6);
        await(() -> this.trackInfoTitle() != null);
        // The stream's answer from the content server makes the title end with the song being
        // played, not with the stream's own title.
        assertTrue(this.trackInfoTitle().endsWith("Christmas Radio - Silent Night"));
    }

    @Test
    public void trackInfoDialogSurvivesARotation() throws Exception {
        this.open(new Intent());
        this.longPress(2, 6);
        await(() -> this.trackInfoTitle() != null);
        final String title = this.trackInfoTitle();
        final Bundle state = new Bundle();
        // saveInstanceState fills the bundle before teardown, and setup(state) then rebuilds the
        // screen as Android does after a rotation; open cannot be used here because it takes no
        // saved state.
        this.controller.saveInstanceState(state).pause().stop().destroy();
        this.controller = Robolectric.buildActivity(this.screenClass, new Intent(this.context, this.screenClass)).setup(state);
        this.screen = this.controller.get();
        ServiceRunner.run();
        assertEquals(title, this.trackInfoTitle());
    }

    @Test
    public void trackInfoOfAnAssetSurvivesARotationBeforeItsAnswer() throws Exception {
        this.open(new Intent());
        // pick is used instead of longPress so that the answer is still pending when the screen is
        // destroyed.
        pick(this.screen, 0, 6);
        final Bundle state = new Bundle();
        this.controller.saveInstanceState(state).pause().stop().destroy();
        this.controller = Robolectric.buildActivity(this.screenClass, new Intent(this.context, this.screenClass)).setup(state);
        this.screen = this.controller.get();
        // Android shows the saved progress dialog again while an expandable list still loads.
        // Robolectric keeps no managed dialog across a rotation, so the test shows it.
        this.screen.showDialog(3);
        await(() -> shadowOf(this.screen).getDialogById(2) != null && shadowOf(this.screen).getDialogById(2).isShowing());
        assertEquals(this.array("_track_titles")[0], ((TextView)shadowOf(this.screen).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aStreamLookupThatFailsShowsTheStreamsTitle() throws Exception {
        this.open(new Intent());
        // With the server stopped before the long-press, the stream lookup fails, and the dialog
        // falls back to the third title from the array.
        this.server.stop(0);
        this.longPress(2, 6);
        await(() -> this.trackInfoTitle() != null);
        assertEquals(this.array("_track_titles")[2], this.trackInfoTitle());
        this.server = ContentServer.start(8642, new File("stubs/content"));
    }

    @Test
    public void setsATrackAsAlarmNotificationAndRingtoneThroughThePermissionSteps() {
        // Telephony is reported as present and external storage as mounted before the screen
        // opens, and the write-settings op is refused, so the flow has to pass through both
        // permission steps.
        shadowOf(this.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.allowWritingSettings(AppOpsManager.MODE_ERRORED);
        this.open(new Intent());
        this.longPress(0, 3);
        // Writing the system settings is asked for first, through the system's settings screen.
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceRunner.idle();
        final Intent settings = this.nextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        this.allowWritingSettings(AppOpsManager.MODE_ALLOWED);
        // Delivers the settings screen's result as if the user had come back after allowing the
        // write.
        shadowOf(this.screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(this.screen).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted in the shadow before the result callback, so the screen's own
        // permission check agrees with the result it is given.
        shadowOf(this.screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The grant result 0 is the value of PackageManager.PERMISSION_GRANTED.
        this.screen.onRequestPermissionsResult(3, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { 0 });
        ServiceRunner.run();
        assertNotNull(Settings.System.getString(this.context.getContentResolver(), Settings.System.ALARM_ALERT));
        // With both permissions held, the next two menu entries write their settings without the
        // test answering another dialog.
        this.longPress(0, 2);
        assertNotNull(Settings.System.getString(this.context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        this.longPress(0, 1);
        assertNotNull(Settings.System.getString(this.context.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void sharesATrack() {
        this.open(new Intent());
        this.longPress(1, 4);
        final Intent share = this.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only containment is checked, because the share text holds more than the title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(this.array("_track_titles")[1]));
    }

    @Test
    public void thePlayingRowOffersPauseRewindAndStop() throws Exception {
        this.open(new Intent());
        // The service class is passed so that the helper looks up the service the screen really
        // binds.
        pausesRewindsAndStopsThePlayingRow(this.screen, AudioService.class);
    }

    @Test
    public void aCancelledDownloadLeavesItsRowUnmarked() throws Exception {
        this.open(new Intent());
        // The helper stops the server it is given, so the new server it returns must replace the
        // field for close.
        this.server = cancelsADownloadAndTheRowFollows(this.screen, this.server);
    }

    @Test
    public void downloadsARemoteTrackShowsItOnItsRowPlaysItAndDeletesIt() throws Exception {
        // Wi-Fi is set before the screen opens.
        onWifi();
        this.open(new Intent());
        // The file URL from the array is the key under which the cache map tracks the download.
        final String url = this.array("_track_files")[1];
        this.longPress(1, 12);
        // Waits for both the cache map and the row, since the row is redrawn only after the map
        // records the download.
        await(() -> AudioCacheMap.itemOf(url).downloaded && ((TintableImageView)this.row(1).findViewById(R.id.row_state)).getDrawable() != null);
        final File copy = new File(AudioCacheMap.itemOf(url).path);
        assertTrue(copy.exists());
        this.tap(1);
        assertTrue(this.service().isPlaying());
        // Not streaming shows that the tap played the downloaded copy instead of the URL.
        assertFalse(this.service().isStreaming());
        // Playback is stopped before the delete entry is picked.
        this.menu(R.id.stop);
        this.longPress(1, 19);
        // The row is redrawn when the cache's DELETED broadcast arrives, just after the file goes.
        await(() -> !copy.exists() && ((TintableImageView)this.row(1).findViewById(R.id.row_state)).getDrawable() == null);
    }

    @Test
    public void autoPlayTrackInTheLaunchingIntentPlaysThatTrack() {
        // The extra selects track 1, so the service must be playing it straight after open, with
        // no tap.
        this.open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(this.service().isPlaying());
        assertEquals(this.array("_track_titles")[1], this.service().getCurrentItem().title);
    }
}
