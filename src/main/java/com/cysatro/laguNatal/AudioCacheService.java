/*
 * Keeps the current AudioCacheMap of audio files keyed by URI and drives its persistence and
 * downloads by starting the AudioCacheSaver, AudioCacheLoader, FileDownloader and
 * AudioCacheUpdater services with intents, then reacting to their local broadcasts in four inner
 * receivers. Requests arrive as onStartCommand actions or as direct calls on the bound instance.
 * Results come back through the receivers, which update the map and the in-flight markers
 * (savingFileName, loadingFileName, pendingUrls, activeDownloads) and re-broadcast events to
 * clients. Every status change reported by the current map stamps lastChangeTime. A save is issued
 * when active downloads drain to zero, on destroy, or on request, if that stamp is newer than the
 * last completed save. Maps are published in a static table keyed by cache file name, and the
 * saver and loader intents carry only that name.
 */
package com.cysatro.laguNatal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheService has these responsibilities:
 * <ul>
 *     <li>manage the current {@link AudioCacheMap} and associated "cache" file</li>
 *     <li>manage cache state, including saving to disk and reloading from disk</li>
 *     <li>manage the process of downloading and cache state for individual URLs/files (using
 *     {@link FileDownloader}) </li>
 *     <li>notify the calling application of status changes related to managed files and keys </li>
 * </ul>
 *
 * Cache maps are also kept in a static map (see {@link #putCacheMap(String, AudioCacheMap)}), so a
 * new instance of the service can pick up the maps of a previous one.
 */
public class AudioCacheService extends Service implements BackgroundTask {

    /**
     * Name of the SharedPreferences file that holds the not-found markers written by markNotFound
     * and read back by loadAndMerge.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * Preferences: keys of cache files known to be missing begin with this.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";


    /**
     * Action: download a file into the cache.
     */
    public static final String ACTION_DOWNLOAD = "com.cysatro.laguNatal.AudioCache.action.DOWNLOAD";

    /**
     * Action accepted by the service; it does nothing.
     */
    public static final String ACTION_SET_ITEM = "com.cysatro.laguNatal.AudioCache.action.SET_ITEM";

    /**
     * Action: load an {@link AudioCacheMap} from its file.
     */
    public static final String ACTION_LOAD_CACHE = "com.cysatro.laguNatal.AudioCache.action.LOAD_CACHE";

    /**
     * Action: save the {@link AudioCacheMap} to its file.
     */
    public static final String ACTION_SAVE_CACHE = "com.cysatro.laguNatal.AudioCache.action.SAVE_CACHE";
    /**
     * onStartCommand takes no step for this action, so its only effect is that the service is
     * created (onCreate runs) if it was not running yet.
     */
    public static final String ACTION_START = "com.cysatro.laguNatal.AudioCache.action.START";

    /**
     * Action: delete the cached file of the key given in the FROM_URI extra, through deleteCached.
     */
    public static final String ACTION_DELETE = "com.cysatro.laguNatal.AudioCache.action.DELETE";

    /**
     * Sent when a file has been downloaded.
     */
    public static final String BROADCAST_DOWNLOADED = "com.cysatro.laguNatal.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent by startDownload when the key is already marked downloaded and its file exists on disk,
     * carrying FROM_URI and the existing TO_PATH.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.cysatro.laguNatal.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent when FileDownloader reports that a download of a key of a matching cache has begun,
     * carrying FROM_URI and TO_PATH.
     */
    public static final String BROADCAST_DOWNLOADING = "com.cysatro.laguNatal.AudioCache.broadcast.DOWNLOADING";

    /**
     * Sent after a cached file was removed, either by the task in deleteCached or through the
     * map's deleteCallback, carrying FROM_URI and TO_PATH.
     */
    public static final String BROADCAST_DELETED = "com.cysatro.laguNatal.AudioCache.broadcast.DELETED";

    /**
     * Sent by cacheStatusListener for each status change of a map wired to it, with STATUS holding
     * the enum constant's name and FILE holding the key.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.cysatro.laguNatal.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Sent when a cache file has been saved.
     */
    public static final String BROADCAST_SAVED = "com.cysatro.laguNatal.AudioCache.broadcast.SAVED";
    /**
     * Sent when a plain load of the current file, or a merge of another file into the current
     * cache, has been applied; carries EXTRA_FILENAME.
     */
    public static final String BROADCAST_LOADED = "com.cysatro.laguNatal.AudioCache.broadcast.LOADED";
    /**
     * Sent when a save or load of a cache file is cancelled, carrying EXTRA_FILENAME.
     */
    public static final String BROADCAST_CANCELLED = "com.cysatro.laguNatal.AudioCache.broadcast.CANCELLED";

    /**
     * Sent on errors. Carries the extra FILE and, for some errors, ERROR_MESSAGE.
     */
	public static final String BROADCAST_ERROR = "com.cysatro.laguNatal.AudioCache.broadcast.ERROR";

    /**
     * If set to TRUE, the file is downloaded even if it is already in the cache.
     */
    public static final String EXTRA_OVERWRITE = "com.cysatro.laguNatal.extra.OVERWRITE";

    /**
     * Boolean passed through to FileDownloader. When a completion broadcast carries it as true,
     * the PendingIntent in EXTRA_AUTOPLAY_INTENT is sent.
     */
    public static final String EXTRA_AUTOPLAY = "com.cysatro.laguNatal.extra.AUTOPLAY";

    /**
     * PendingIntent fired when a download with autoplay completes. A PendingIntent that was
     * cancelled meanwhile is skipped without error.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.cysatro.laguNatal.extra.AUTOPLAY_INTENT";

    /**
     * Name of a cache file.
     */
    public static final String EXTRA_FILENAME = "com.cysatro.laguNatal.extra.FILENAME";

    /**
     * Name of the cache file of the current cache map.
     */
	private String currentFileName = "";

    /**
     * Name of a cache file whose load waits for the save in flight; each outcome of that save
     * starts it and empties this field, and startLoading also empties it when it loads that name.
     */
    private String queuedFileName = "";

    /**
     * Handles the outcome broadcasts of AudioCacheSaver. A result counts only if its file name
     * equals savingFileName; results of any other save are dropped. Each counted outcome clears
     * savingFileName, so startSaving accepts that name again, and then starts the queued load, if
     * any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cysatro.laguNatal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If startSaving has since been called for another file, savingFileName holds that
                // name and this earlier result no longer matches, so it is ignored.
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save needsSave() stays true and the next flush tries again. It takes the
                    // save's start, so changes made while it ran still count as unsaved.
                    lastSaveTime = savingStartTime;

                    // Clients learn of the finished save only after lastSaveTime has moved, so a
                    // client that asks for an ONLY_IF_CHANGED save on this event sees the updated
                    // state.
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A load queued behind this save is started only now that the save has ended.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.cysatro.laguNatal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // A cancelled save is reported with its file name; then the same clearing and
                    // queued load follow as for a success.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.cysatro.laguNatal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Save errors are reported through broadcastError, whose FILE extra is empty,
                    // so clients get no file name here.
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheLoader, which come in two kinds told apart by the
     * MERGE_AND_DELETE extra: a plain load of a cache file, and a load whose map is merged into
     * the current cache before the file is deleted. The loaded map is read from the static
     * cacheMaps by file name. For a merge, if no map is stored under that name, the result is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cysatro.laguNatal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if ((fileName != null) && (fileName.length() > 0)) {

                    // Set by loadAndMerge on its intent; plain loads started by startLoading leave
                    // it false.
                    final boolean merge_and_delete = intent.getBooleanExtra("com.cysatro.laguNatal.extra.MERGE_AND_DELETE", false);

                    if (merge_and_delete) {
                        // result of a load/merge, then delete the file.
                        if ((fileName.length() > 0) && !fileName.equals(currentFileName)) {
                            // Example: current file "a", merge of "old". The map stored under
                            // "old" absorbs the current items through merge, becomes the current
                            // cache, and is stored under "a". Then the file and the table entry of
                            // "old" are removed. The merge is skipped when there is no current
                            // map, or when the map is the current one already.
                            final AudioCacheMap loadedCache = getCacheMap(fileName);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    // The loaded map is rewired so its deletions and status
                                    // changes report to this instance, just as the map it replaces
                                    // did.
                                    loadedCache.deleteCallback = deleteCallback;
                                    loadedCache.statusListener = cacheStatusListener;
                                    if ((loadedCache != cache) && (cache != null)) {
                                        loadedCache.merge(cache);
                                    }
                                    cache = loadedCache;
                                    // store the merged cache under the current file name.
                                    putCacheMap(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, where the cache files live.
                                final File fileToDelete = getFileStreamPath(fileName);
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    // no status reporting for this
                                    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.OnDeleteResult() {
                                        @Override
                                        public void onResult(boolean deleted) {}
                                    });
                                    deleteFileTask.execute(path);
                                }

                                // The merged file is being deleted, so it is marked not found. A
                                // later loadAndMerge of the same name is then skipped instead of
                                // loading it again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    // Drops the entry so the merged file's name no longer resolves
                                    // to the map that now serves the current file.
                                    cacheMaps.remove(fileName);
                                }

                                // Counts as a change, so needsSave turns true and the next flush
                                // writes the merged map under the current file name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A plain load is applied only if its file is still the current one.
                        // switchCache with incorporateExisting true merges the items gathered
                        // meanwhile into the loaded map. If no map was stored under the name,
                        // switchCache installs an empty one. Its startLoading call then does
                        // nothing when this load was started by startLoading, because
                        // loadingFileName still holds this name until it is cleared below.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);

                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.cysatro.laguNatal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight reports a cancel; results for other names are ignored.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.cysatro.laguNatal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                final boolean merge_and_delete = intent.getBooleanExtra("com.cysatro.laguNatal.extra.MERGE_AND_DELETE", false);

                // A missing file during a merge is not an error to clients. It is only marked, so
                // later merges of that name are skipped.
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.cysatro.laguNatal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                final boolean merge_and_delete = intent.getBooleanExtra("com.cysatro.laguNatal.extra.MERGE_AND_DELETE", false);

                // Merge failures are silent and leave loadingFileName alone, because merges never
                // set it.
                if (!merge_and_delete) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * whose cache was not current. For a key still in pendingUrls, each outcome removes the key
     * and decrements activeDownloads. When the count reaches zero, a changed cache is flushed and
     * the foreground notification is removed. Cancel and error outcomes for keys that are not
     * pending are ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cysatro.laguNatal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.cysatro.laguNatal.extra.KEY");
                if ((key != null) && (key.length() > 0) ) {
                    final String path = intent.getStringExtra("com.cysatro.laguNatal.extra.PATH");

                    // Autoplay is fired before the pending check, so it also runs for keys that
                    // FileDownloaderReceiver has already handled.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // the autoplay target is gone
                            }
                        }
                    }

                    // Trace for another cache's download: if the current map also contains the
                    // key, FileDownloaderReceiver removed it from pendingUrls and decremented
                    // already, so here it is not pending and only the broadcast is sent. If the
                    // current map does not contain the key, it is still pending, and the single
                    // decrement happens here.
                    if (isPending(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                // An empty set is replaced by null; isPending and trackPendingUrl
                                // treat null as empty and recreate the set on the next add.
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The count is clamped at zero because keys added by trackPendingUrl on
                        // DOWNLOADING broadcasts are decremented without having been counted by
                        // startDownload.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            // Passing true removes the download notification along with the
                            // foreground state.
                            stopForeground(true);

                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cysatro.laguNatal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.cysatro.laguNatal.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cysatro.laguNatal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.cysatro.laguNatal.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts for downloading, downloaded, progress, cancelled and
     * error. A broadcast is applied to the current map when its cache file name matches
     * currentFileName, or when the current map holds the key anyway. Completions and terminal
     * outcomes update pendingUrls and activeDownloads the same way as AudioCacheUpdaterReceiver. A
     * completed download for another cache file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            /* A download may finish after another cache has become the current one; the cache
               file name in the broadcast tells whether it belongs to the current cache. */
            final String fileName = intent.getStringExtra("com.cysatro.laguNatal.extra.AUDIO_CACHE_FILENAME");
            // A null or different name makes this false; the broadcast is then applied only to
            // keys the current map already contains.
            final boolean isCurrentCache = (fileName != null) && fileName.equals(currentFileName);

            if ("com.cysatro.laguNatal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.cysatro.laguNatal.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)
                              && (isCurrentCache || cache.contains(key))) {
                    final String path = intent.getStringExtra("com.cysatro.laguNatal.extra.TO_PATH");

                    // Marks the key as downloading and tracks it as pending, which also covers
                    // downloads that startDownload did not start. activeDownloads is not
                    // incremented here.
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    trackPendingUrl(key);

                    broadcastDownloading(key, path);
                }
            }

            if ("com.cysatro.laguNatal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.cysatro.laguNatal.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.cysatro.laguNatal.extra.TO_PATH");

                        // Both the downloaded flag and the status are set; isDownloaded and
                        // startDownload's cache check read the flag.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // the autoplay target is gone
                                }
                            }
                        }

                        // Decided before the key is removed below, because that removal would make
                        // isPending false. For the current cache, the decrement happens even if
                        // the key was not pending; the clamp keeps the count from going negative.
                        boolean pendingNow = isCurrentCache || isPending(key);

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (pendingNow) {

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground(true);

                            }
                        }
                    }

                    if (! isCurrentCache) {
                        // if current cache is not selected file, then we have to send the downloaded file along
                        // to the AudioCacheUpdater

                        final String path = intent.getStringExtra("com.cysatro.laguNatal.extra.TO_PATH");
                        // All three values must be non-empty; if one is missing, the updater is
                        // not started and the other cache's file is not updated.
                        if ((fileName != null) && (! fileName.isEmpty())
                                    && (key != null) && (! key.isEmpty())
                                    && (path != null) && (! path.isEmpty())) {

                            Intent updateIntent = new Intent("com.cysatro.laguNatal.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // copy all extras of the download broadcast.
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // These are put after the copied extras, so the explicit file name,
                            // key and path replace any same-named values from the broadcast.
                            updateIntent.putExtra("com.cysatro.laguNatal.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.cysatro.laguNatal.extra.KEY", key);
                            updateIntent.putExtra("com.cysatro.laguNatal.extra.PATH", path);

                            // On Android O and later, a service started this way must call
                            // startForeground shortly after starting, or the platform stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }

                    }
                }
            } else if ("com.cysatro.laguNatal.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.cysatro.laguNatal.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentCache || cache.contains(key))) {
                    // A missing extra reads as 0. Both values are cast to int for the progress
                    // bar.
                    long progressBytes = intent.getLongExtra("com.cysatro.laguNatal.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.cysatro.laguNatal.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.cysatro.laguNatal.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        // show only the file name, without its directory
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            // Falls back to a backslash separator. Example:
                            // "/files/audio_cache/x.mp3" gives "x.mp3"; a path with neither
                            // separator is shown whole.
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = path.substring(pos + 1);
                        } else {
                            filename = path;
                        }
                    }

                    // The builder is shared, so the text and progress set here stay in it for the
                    // next notification built from it. Notifying under the same id replaces the
                    // shown notification instead of adding one.
                    final Notification notification = getNotificationBuilder()
                                                              .setContentText(filename)
                                                              .setProgress((int) totalBytes, (int) progressBytes, false)
                                                              .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cysatro.laguNatal.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.cysatro.laguNatal.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentCache || cache.contains(key))) {

                    // The status is set for any matching key, but pendingUrls and the counter
                    // change only for the current cache or a pending key.
                    cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || isPending(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cysatro.laguNatal.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.cysatro.laguNatal.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentCache || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.CacheState.ERROR);

                    // With a message, the error broadcast carries it in the FILE extra, not in
                    // ERROR_MESSAGE. Without one, broadcastError sends an empty FILE.
                    String msg = intent.getStringExtra("com.cysatro.laguNatal.extra.ERROR_MESSAGE");

                    if ((msg != null) && (msg.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cysatro.laguNatal.extra.FILE", msg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Cache maps by cache file name. Static, so that they outlive a service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional listener that cacheStatusListener calls after each status broadcast; while it is
     * null, nothing is forwarded.
     */
    private BackgroundTask.StatusListener statusListener;

	/**
	 * File name of the save in flight, or "" when none. startSaving refuses a second save of this
	 * name until a saver result clears it.
	 */
	private String savingFileName;

    // file name for which load has been called but in process.
    private String loadingFileName;
    /**
     * The four receivers are created and registered in onCreate and unregistered in onDestroy;
     * null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads counted by startDownload whose terminal result has not yet been handled.
     * The receivers clamp it at zero, and reaching zero ends the foreground state.
     */
    private int activeDownloads;

    /** Times of the last cache change, the last completed save and the start of the save in flight. */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;

    /**
     * Keys with a download in flight, added by startDownload and on DOWNLOADING broadcasts. It is
     * null rather than empty when no key is pending.
     */
    private Set<String> pendingUrls;

    /**
     * In-process broadcasts only. It must be set before the receivers are registered and before
     * anything is broadcast.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Both NetworkChecker and the maps take static settings, so these calls affect every user
        // of those classes in the process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkChecker and the maps have no Context of their own.
        NetworkChecker.setContext(this);
        // startDownload creates the directory the map reports before each download, so it need not
        // exist yet at this point.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache"));

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one in getNotificationBuilder. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);

            notificationManager.createNotificationChannel(serviceChannel);
        }
        // The field initializer has already created a map, so a new one is made only if cache is
        // null or the shared EMPTY instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
    	    cache = new AudioCacheMap(deleteCallback);
        }
        // Wiring the listener is what makes status changes stamp lastChangeTime; without it,
        // needsSave would never turn true.
        cache.statusListener = cacheStatusListener;

	    if (downloaderReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cysatro.laguNatal.FileDownloader.broadcast.DOWNLOADING");
		    filter.addAction("com.cysatro.laguNatal.FileDownloader.broadcast.PROGRESS");
		    filter.addAction("com.cysatro.laguNatal.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("com.cysatro.laguNatal.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
		    if (downloaderReceiver != null) {
			    broadcastManager.registerReceiver(downloaderReceiver, filter);
		    }
	    }
	    if (saverReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.AudioCacheSaver.broadcast.SAVED");
		    filter.addAction("com.cysatro.laguNatal.AudioCacheSaver.broadcast.CANCELLED");
		    filter.addAction("com.cysatro.laguNatal.AudioCacheSaver.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    saverReceiver = new AudioCacheSaverReceiver();
		    if (saverReceiver != null) {
			    broadcastManager.registerReceiver(saverReceiver, filter);
			    // The in-flight markers start as empty strings, so the equals checks in the
			    // receivers and in startSaving and startLoading compare against "" rather than
			    // null.
			    savingFileName = "";
		    }
	    }
	    if (loaderReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.AudioCacheLoader.broadcast.LOADED");
		    filter.addAction("com.cysatro.laguNatal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		    filter.addAction("com.cysatro.laguNatal.AudioCacheLoader.broadcast.CANCELLED");
		    filter.addAction("com.cysatro.laguNatal.AudioCacheLoader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    loaderReceiver = new AudioCacheLoaderReceiver();
		    if (loaderReceiver != null) {
			    broadcastManager.registerReceiver(loaderReceiver, filter);
			    loadingFileName = "";
		    }
	    }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cysatro.laguNatal.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cysatro.laguNatal.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Handles the service actions: start, save cache, load cache, set item (no-op), download
     * and delete.
     *
     * @param intent intent received
     * @param flags flags from the service call
     * @param startId Id of this service call
     * @return {@link Service#START_NOT_STICKY}
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // START_NOT_STICKY tells the platform not to recreate the service after it is killed,
        // unless new start intents arrive.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do: starting the service doesn't download any files.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // With no file name given, the current file is used. If both are empty, startSaving
            // ignores the request.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null)
                        && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save happens only when a status change is newer than
            // the start of the last completed save.
            if (! intent.getBooleanExtra("com.cysatro.laguNatal.extra.ONLY_IF_CHANGED", false)) {
                saveCache(fileName);
            } else {
                if (needsSave()) {
                    saveCache(fileName);
                }
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                // Loading is requested by name only; the result is applied when
                // AudioCacheLoaderReceiver gets a LOADED broadcast for the current file.
                fileName = currentFileName;
            }
            startLoading(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do

        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String downloadUriString = intent.getStringExtra("com.cysatro.laguNatal.extra.FROM_URI");
            final boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The returned acceptance flag is dropped here. Callers learn the outcome only from
            // the broadcasts.
            startDownload(downloadUriString, overwriteExisting, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String downloadUriString = intent.getStringExtra("com.cysatro.laguNatal.extra.FROM_URI");
            deleteCached(downloadUriString);
        }

		return START_NOT_STICKY;
    }

    /**
     * Writes the current map to the current file only when needsSave is true. It runs when active
     * downloads reach zero and in onDestroy.
     */
    private void flushIfChanged() {
        if (needsSave()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Saves unconditionally; the change check is left to the callers.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Helper method for service: saves a particular cache to its file.
     * @param fileName file name to save to
     * @param cacheMap AudioCache instance
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        // Empty names and a null map are ignored. A request for a name whose save is in flight is
        // dropped, not queued. Changes made during that save still count as unsaved, because
        // lastSaveTime takes the save's start time.
        if ((fileName != null) && (fileName.length() > 0)) {
            if ((cacheMap != null) && (! fileName.equals(this.savingFileName))) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                // The saver intent carries only the file name, so the map to write is published in
                // cacheMaps under that name first.
                putCacheMap(fileName, cacheMap);
                saverIntent.putExtra(EXTRA_FILENAME, fileName);

                this.savingFileName = fileName;
                // Example: a change at t=100, a save starting at t=200, another change at t=250.
                // The save completes, so lastSaveTime becomes 200, and 250 > 200 keeps needsSave
                // true.
                this.savingStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, saverIntent);
            }
        }

    }

    /**
     * Ignores empty names and a load already in flight for the same name. The name is recorded
     * before the loader starts, so the LOADED, CANCELLED and error branches can match it.
     */
    final void startLoading(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (! fileName.equals(this.loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, fileName);

                this.loadingFileName = fileName;

                this.startService(loaderIntent);

                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }

            }
        }
    }

    /**
     * Creates the table on first use. ConcurrentHashMap accepts no null values, so a null map
     * removes the entry instead. Empty names are ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty or unknown name, or before any map was stored.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap loadedCache = null;
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps != null) {
                loadedCache = cacheMaps.get(fileName);

            }
        }
        return loadedCache;
    }

    /**
     * Loads the given cache file and merges it with the current cache; the file is deleted
     * afterwards.
     * @param fileName to load
     */
    public final void loadAndMerge(String fileName) {
        // Skips names marked not found, which covers files already merged and deleted or found
        // missing before, and skips the current file. The result arrives as a LOADED broadcast
        // with MERGE_AND_DELETE set.
        if (fileName.length() > 0) {
            // skip files already known to be missing
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
                if (sharedPrefs != null) {
                    notFound = sharedPrefs.getBoolean(NOT_FOUND_PREFIX + fileName, false);
                }
            }
            if ((!notFound) && !fileName.equals(currentFileName)) {
                Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                mergeIntent.putExtra(EXTRA_FILENAME, fileName);
                mergeIntent.putExtra("com.cysatro.laguNatal.extra.MERGE_AND_DELETE", true);
                this.startService(mergeIntent);
            }
        }
    }

    /**
     * A stored map is rewired to this instance and, when incorporateExisting is true, absorbs the
     * current items; it then becomes the cache. An unknown name gets a new empty map, which is
     * stored and made current, and a load is started. currentFileName changes last in both cases,
     * and the LOADED handler compares against it to decide whether to apply a plain load.
     */
    private void switchCache(String fileName, boolean incorporateExisting) {
        AudioCacheMap loadedCache = getCacheMap(fileName);

        if (loadedCache == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = cacheStatusListener;
            putCacheMap(fileName, cache);
            startLoading(fileName);
        } else {
            loadedCache.deleteCallback = deleteCallback;
            loadedCache.statusListener = cacheStatusListener;
            if (incorporateExisting && (cache != null) && (loadedCache != cache)) {
                loadedCache.merge(cache);
            }
            cache = loadedCache;
        }
        this.currentFileName = fileName;

    }

    /**
     * Makes the given file the current cache file. Nothing happens if it already is.
     *
     * Otherwise the current cache is saved to its file (if there is one), and the cache map of the
     * given file becomes the current one, loading it from its file if it is not known yet.
     *
     * @param aFileName file to select
     */
    public final void setCurrentFile(String aFileName) {
        // Example: current "a", switch to "b". The map of "a" is stored and saved, then
        // switchCache("b", false) reuses the stored map of "b" or starts from an empty one and
        // loads it. If there is no current file yet, the current items are merged into the map of
        // "b". If cache is null, only switchCache runs.
        if (aFileName.length() > 0) {

            if (cache != null) {
                if (aFileName.equals(currentFileName)) {
                    // if current == desired, just don't do anything.
                    return;
                }

                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // no current file: take over the current items
                    switchCache(aFileName, true);
                    return;
                }

                // Stored here as well because saveCache skips publishing when a save of this name
                // is already in flight. The map must stay reachable under the old name after cache
                // is replaced.
                putCacheMap(currentFileName, cache);

                saveCache(currentFileName);
            }

            switchCache(aFileName, false);

        }
    }

    /**
     * Strict comparison: with lastChangeTime 500 and lastSaveTime 500, no save is needed. The same
     * applies before any change, when both are 0.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set holds each key once, so repeated DOWNLOADING broadcasts for a key leave a single
     * entry, and one removal clears it.
     */
    private void trackPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * A null key is never pending, so a null URI goes on to the other checks in startDownload.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null) && (url != null) && (pendingUrls.contains(url));
    }

    /**
     * Requests download of the file, without overwriting and without autoplay.
     * @param downloadUriString Actually maps to "URI" in the AudioCache
     */
    public final boolean requestDownload(final String downloadUriString) {
        // Returns startDownload's acceptance flag: true if the key is pending, already cached on
        // disk, or a download was started.
        return startDownload(downloadUriString, false, false, null);
    }

    /**
     * The builder is created once and shared by startDownload and the progress handler. Each
     * caller sets only some fields, and the rest keep their last values, for example the progress
     * bar when startDownload resets the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                        "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // no intrusive notification
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when it is marked downloaded and its file
     * exists (unless overwriteExisting is set), or when a download was started. Returns false for
     * a null cache, an empty key, or no network. A key marked downloaded whose file is gone falls
     * through to a new download.
     */
    public final boolean startDownload(String downloadUriString, boolean overwriteExisting,
                                       boolean autoplay, PendingIntent autoplayIntent) {
        boolean accepted = false;


        // A pending key is accepted without a second download, even if overwriteExisting is set.
        if (isPending(downloadUriString)) {
            accepted = true;
        } else {
            if ((cache != null) && (downloadUriString != null) && (downloadUriString.length() > 0)) {
                // check if the specified key is in the local cache already
                if (!overwriteExisting && cache.isDownloaded(downloadUriString)) {

                    // path to the file in the cache
                    final String existingPath = cache.getPath(downloadUriString);
                    // The downloaded flag is checked against the disk; if the file is gone, the
                    // key is downloaded again below.
                    if (new File(existingPath).exists()) {
                        cache.setStatus(downloadUriString, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", downloadUriString);
                        intent.putExtra("com.cysatro.laguNatal.extra.TO_PATH", existingPath);

                        broadcastManager.sendBroadcast(intent);

                        accepted = true;
                    }
                }

                // Without a network, the request is refused and the key's status is left
                // unchanged.
                if (!accepted && NetworkChecker.isAvailable()) {
                    // QUEUED is set before the downloader starts, which lets cancelDownload cancel
                    // a download that has not reported DOWNLOADING yet.
                    cache.setStatus(downloadUriString, CacheItem.CacheState.QUEUED);

                    String mediaDirPath = cache.getDirectory();

                    File mediaDir = new File(mediaDirPath);
                    // mkdirs has no effect when the directory already exists.
                    mediaDir.mkdirs();
                    String downloadPath = cache.createPath(downloadUriString);
                    // The path is stored in the map before the downloader gets it, so getPath and
                    // getCachePath return it while the download runs.
                    cache.setPath(downloadUriString, downloadPath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", downloadUriString);
                    downloadIntent.putExtra("com.cysatro.laguNatal.extra.TO_PATH", cache.getPath(downloadUriString));
                    downloadIntent.putExtra("com.cysatro.laguNatal.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // The file name current at request time travels with the download, so
                    // FileDownloaderReceiver can tell later whether the result still belongs to
                    // the current cache.
                    downloadIntent.putExtra("com.cysatro.laguNatal.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.cysatro.laguNatal.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader is passed false here in every case; overwriteExisting only
                    // decides whether the cache check above runs.
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                    // HTML responses are not accepted as audio.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.cysatro.laguNatal.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    final Notification notification = getNotificationBuilder()
                                                                 .setContentText("")
                                                                 .build();
                    // Counted before the downloader is started. Each terminal result decrements it
                    // once, and reaching zero ends the foreground state begun on the next line.
                    activeDownloads++;

                    startForeground(R.id.audio_download_notification, notification);

                    this.startService(downloadIntent);

                    // Tracked after the start, so a second request for the same key is accepted
                    // without starting another download.
                    trackPendingUrl(downloadUriString);

                    accepted = true;
                }
            }
        }

        return accepted;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome returns as a FileDownloader
     * CANCELLED broadcast, which sets the status and adjusts the counters.
     */
    public final void cancelDownload(String downloadUriString) {
        if ((cache != null) && (downloadUriString != null) && (downloadUriString.length() > 0)) {
            CacheItem.CacheState state = cache.getStatus(downloadUriString);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.cysatro.laguNatal.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", downloadUriString);
                cancelIntent.putExtra("com.cysatro.laguNatal.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.cysatro.laguNatal.extra.AUDIO_CACHE_FILENAME", currentFileName);

                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the key is marked downloaded and a network is available, whether or not a
     * file was found, and before the asynchronous deletion ends. It returns false for a null
     * cache, an empty key, no network, or a key that is not downloaded. The outcome of the
     * deletion itself is reported by broadcast.
     */
    public final boolean deleteCached(final String key) {
        if ((this.cache != null) && (key != null) && (key.length() > 0)) {
            if (NetworkChecker.isAvailable()) {
                if (this.cache.isDownloaded(key)) {
                    final String path = this.cache.getPath(key);
                    if ((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        if (file.exists()) {
                            // enqueue a deletion request
                            DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.OnDeleteResult() {
                                @Override
                                public void onResult(boolean deleted) {
                                    // broadcast status ...
                                    if (deleted) {
                                        // Runs when the task reports back; it uses the cache field
                                        // as it is then, which may be a different map after a
                                        // switch.
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteFileTask.execute(path);
                        } else {
                            // already doesn't exist!
                            this.cache.setDownloaded(key, false);
                            this.cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * @param key key
     * @return CacheItem or "Empty".
     */
    public final CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() when there is no cache, as after onDestroy.
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * @param key key
     * @return whether the current cache has an entry for the key.
     */
    public final boolean containsEntry(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    /**
     * Reports the map's downloaded flag only, without checking that the file still exists.
     */
    public final boolean isSaved(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    /**
     * These delegating setters do nothing while cache is null. Any status change they cause
     * reaches cacheStatusListener.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progressPercent) {
        if (cache != null) {
            cache.setProgress(key, progressPercent);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Returns "" when there is no cache, rather than null.
     */
    public final String getCachePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no results arrive after cache is set to null below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName lets the flush below start a save of the current file even
            // while an earlier save of that name is still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cache is set to null, because startSaving ignores a null map.
        flushIfChanged();
        if (cache != null) {
            // The map may stay in the static cacheMaps after this instance is gone, so its
            // callbacks are detached from it.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this instance. Returning true from onUnbind makes the
        // platform call onRebind when clients bind again.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Like broadcastDownloading and broadcastDeleted, this sends the key as FROM_URI and the local
     * file as TO_PATH.
     */
    final void broadcastDownloaded(String id, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", id);
        intent.putExtra("com.cysatro.laguNatal.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String remote, String local) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", remote);
        intent.putExtra("com.cysatro.laguNatal.extra.TO_PATH", local);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String remote, String local) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", remote);
        intent.putExtra("com.cysatro.laguNatal.extra.TO_PATH", local);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty FILE extra and no ERROR_MESSAGE, for failures that have no key
     * or message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysatro.laguNatal.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE, unlike the download error path, which
     * puts its message in FILE.
     */
    final void broadcastErrorMessage(String key, String text) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysatro.laguNatal.extra.ERROR_MESSAGE", text);
        intent.putExtra("com.cysatro.laguNatal.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to every map this service creates or adopts, so deletions the map performs are
     * reported as DELETED, or as an error message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            // broadcast status ...
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

	/**
	 * The map in use. It is created by the field initializer before onCreate runs, replaced by
	 * switchCache and merges, and null after onDestroy, which the public accessors check for.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Every status change of a wired map counts as an unsaved change, because it moves
     * lastChangeTime, which needsSave compares with lastSaveTime.
     */
    private BackgroundTask.StatusListener cacheStatusListener = new BackgroundTask.StatusListener() {
        @Override
        public void onStatusChanged(String id, CacheItem.CacheState status) {
            // note the time of the change and broadcast it.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cysatro.laguNatal.extra.STATUS", status.name());
            intent.putExtra("com.cysatro.laguNatal.extra.FILE", id);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(id, status);
            }
        }
    };

    /**
     * Keys are the prefix plus the cache file name. apply writes the marker asynchronously, and an
     * empty name is ignored.
     */
    private static void markNotFound(Context context, String key) {
        if ((key != null) && (key.length() > 0)) {
            // put into "not found" map
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + key, true);
                    editor.apply();
                }
            }
        }
    }

}
