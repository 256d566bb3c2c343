/*
 * Starts SetRingtoneService with an audio item, its folder and a sound type, waits for its local
 * broadcast, and then checks what landed in the settings and the media store. setSound does the
 * start and the wait; assertEntry follows a default setting to its media store row, checks the
 * row's flag and returns the copied bytes so a test can compare them with the source. The failing
 * cases check that no default is written and, when the copy fails, that no row is left behind.
 */
package com.cysatro.laguNatal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's fake media store stands in for the device's; it keeps the rows and the copied files.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = this.context.getContentResolver();

    /**
     * Registers its own receiver for the two outcomes, starts the service and polls the main
     * looper every 10 ms for up to 10 seconds, returning the first action heard.
     */
    private String setSound(final AudioItem item, final String folder, final int type) throws Exception {
        final List<String> actions = new ArrayList<>();
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        final Intent intent = new Intent(this.context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // startCommand hands the intent to the service, which works on it away from the test
        // thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The IntentService works on its own thread and broadcasts on the main looper.
        for (long end = System.currentTimeMillis() + 10000; actions.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked as soon as the first broadcast arrives.
        assertEquals(1, actions.size());
        return actions.get(0);
    }

    /** The entry a default setting points at: its flag for the type and its bytes. */
    private byte[] assertEntry(final String setting, final String flag) throws IOException {
        // The default setting holds the URI of the media store row the sound was copied into.
        final Uri uri = Uri.parse(Settings.System.getString(this.resolver, setting));
        try (Cursor cursor = this.resolver.query(uri, new String[] { flag }, null, null, null)) {
            cursor.moveToFirst();
            // The row must carry the flag for its type set to 1.
            assertEquals(1, cursor.getInt(0));
        }
        try (InputStream in = this.resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        final AudioItem item = new AudioItem("track1.wav", "Silent Night", "", AudioItem.TrackType.ASSET);
        // Type 1 is checked against the ringtone setting, and the copied bytes against the asset
        // at the folder joined with the track's name.
        assertEquals(SetRingtoneService.RINGTONE_SET, this.setSound(item, "Audio454717", 1));
        try (InputStream in = this.context.getAssets().open("Audio454717/track1.wav")) {
            assertArrayEquals(in.readAllBytes(), this.assertEntry(Settings.System.RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        }
    }

    @Test
    public void localFileBecomesTheDefaultAlarm() throws Exception {
        // Three known bytes, so the copy can be compared exactly.
        final File file = new File(this.context.getCacheDir(), "bell.wav");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        final AudioItem item = new AudioItem(file.getPath(), "Bell", "", AudioItem.TrackType.FILE);
        // Type 4 is checked against the alarm setting.
        assertEquals(SetRingtoneService.RINGTONE_SET, this.setSound(item, "Audio462259", 4));
        assertArrayEquals(new byte[] { 1, 2, 3 }, this.assertEntry(Settings.System.ALARM_ALERT, MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void trackThatCannotBeOpenedIsAnError() throws Exception {
        final AudioItem item = new AudioItem("/no/such/track.wav", "Missing", "", AudioItem.TrackType.FILE);
        // The FILE item's path does not exist; type 2 is checked against the notification setting,
        // which must stay unset.
        assertEquals(SetRingtoneService.ERROR, this.setSound(item, "", 2));
        assertNull(Settings.System.getString(this.resolver, Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void entryTheCopyFailsOnIsRemovedAndIsAnError() throws Exception {
        // The fresh store's first entry refuses the copy.
        shadowOf(this.resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), new OutputStream() {
            @Override
            public void write(final int b) throws IOException {
                // Fails on the first byte, so the copy breaks before any data is written.
                throw new IOException("Disk full");
            }
        });
        final AudioItem item = new AudioItem("track1.wav", "Silent Night", "", AudioItem.TrackType.ASSET);
        assertEquals(SetRingtoneService.ERROR, this.setSound(item, "Audio454717", 1));
        // No default may point at the entry the copy failed on.
        assertNull(Settings.System.getString(this.resolver, Settings.System.RINGTONE));
        try (Cursor cursor = this.resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The row inserted for the copy is gone, leaving the store empty.
            assertEquals(0, cursor.getCount());
        }
    }
}
