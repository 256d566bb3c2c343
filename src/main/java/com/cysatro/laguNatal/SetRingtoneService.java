package com.cysatro.laguNatal;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the media store as a ringtone, notification or alarm sound and makes it the
 * default of that type. The screens have already checked storage, permissions and that the track
 * is not live; they only listen for RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String prefix = "com.cysatro.laguNatal.SetRingtoneService.";
    static final String AUDIO_ITEM = prefix + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = prefix + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = prefix + "RINGTONE_TYPE";
    static final String RINGTONE_SET = prefix + "RINGTONE_SET";
    static final String ERROR = prefix + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final ContentResolver resolver = this.getContentResolver();
        Uri uri = null;
        try (InputStream in = this.open(item, intent.getStringExtra(AUDIO_FOLDER))) {
            final String name = new File(item.url).getName();
            final String directory = directoryFor(type);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The store guesses the type from the name when the extension is unknown here.
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the entry is written through the resolver and stays hidden
                // until the copy is complete.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                // Older stores index a file written to the public folder of its type.
                final File folder = Environment.getExternalStoragePublicDirectory(directory);
                folder.mkdirs();
                final File file = new File(folder, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // A null uri would silence the default sound instead of setting it.
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            this.broadcast(RINGTONE_SET);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy would otherwise leave a broken entry in the store.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            this.broadcast(ERROR);
        }
    }

    /**
     * An asset is opened as "folder/url", like the screens do. A remote track is read from its
     * downloaded copy, and fails here without one; any other track from its url as a local path.
     */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (!item.isAsset()) {
            final CacheItem cached = AudioCacheMap.itemOf(item.url);
            return new FileInputStream(item.isCacheable() && cached.downloaded ? cached.path : item.url);
        }
        final String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
        return this.getAssets().open(path);
    }

    private static String directoryFor(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private void broadcast(final String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
