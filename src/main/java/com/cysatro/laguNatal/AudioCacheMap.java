package com.cysatro.laguNatal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items by URL, with where their files live. The helper services save and load it on
 * worker threads while the service and the screens change it on the main thread, hence the
 * concurrent map; every change is reported to the status listener.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Stands for "no map yet"; never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Where downloaded files go. The map has no Context, so the service sets it once.
     */
    private static volatile String directory = "";

    public DeleteCallback deleteCallback;
    public BackgroundTask.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The current cache's item for a URL: the screens make "audio_cache.dat" current. The empty
     * item while that cache isn't loaded.
     */
    static CacheItem itemOf(final String key) {
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    static void setDirectory(final File directory) {
        AudioCacheMap.directory = directory.getAbsolutePath();
    }

    public String getDirectory() {
        return AudioCacheMap.directory;
    }

    /**
     * A file name of its own for each URL: a hash of the URL, then its last path segment, so the
     * name shown in the notification reads like the track.
     */
    public String createPath(final String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(this.getDirectory(), name).getAbsolutePath();
    }

    public boolean contains(final String key) {
        return key != null && this.items.containsKey(key);
    }

    /**
     * Never null: an unknown key gives the empty item.
     */
    public CacheItem getItem(final String key) {
        final CacheItem item = key != null ? this.items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(final String key) {
        return this.getItem(key).state;
    }

    public boolean isDownloaded(final String key) {
        return this.getItem(key).downloaded;
    }

    /**
     * The path of the key's file. The screens pass a path they already hold, which is no key:
     * it comes back as it is.
     */
    public String getPath(final String key) {
        final CacheItem item = key != null ? this.items.get(key) : null;
        if (item != null) {
            return item.path;
        }
        return key != null ? key : "";
    }

    public void setStatus(final String key, final CacheItem.CacheState state) {
        final CacheItem item = this.itemFor(key);
        item.state = state;
        this.changed(key, item);
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        final CacheItem item = this.itemFor(key);
        item.downloaded = downloaded;
        this.changed(key, item);
    }

    public void setPath(final String key, final String path) {
        final CacheItem item = this.itemFor(key);
        item.path = path;
        this.changed(key, item);
    }

    public void setProgress(final String key, final int progress) {
        final CacheItem item = this.itemFor(key);
        item.progress = progress;
        this.changed(key, item);
    }

    /**
     * Takes over the other map's items; where both know a key, the other's item wins unless it
     * has no state.
     */
    public void merge(final AudioCacheMap other) {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (entry.getValue().state != CacheItem.CacheState.NONE || !this.items.containsKey(entry.getKey())) {
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem itemFor(final String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    // Every change goes to the listener, so the service sees it as a change to save.
    private void changed(final String key, final CacheItem item) {
        final BackgroundTask.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    /**
     * Writes the map to a file in the app's storage; a temporary file is renamed over the old one,
     * so a broken write never replaces a good file.
     */
    void save(final Context context, final String fileName) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                final CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded).put("path", item.path).put("state", item.state.name()).put("progress", item.progress));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        final String tempName = fileName + ".tmp";
        try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Can't replace " + fileName);
        }
    }

    /**
     * Reads a map written by save; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(final Context context, final String fileName) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        final AudioCacheMap map = new AudioCacheMap(null);
        try {
            final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (final Iterator<String> keys = json.keys(); keys.hasNext();) {
                final String key = keys.next();
                final JSONObject entry = json.getJSONObject(key);
                final CacheItem item = new CacheItem();
                item.downloaded = entry.getBoolean("downloaded");
                item.path = entry.getString("path");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                map.items.put(key, item);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
