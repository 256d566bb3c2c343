/*
 * Each start request queues one load of the named cache file; the worker thread reads it,
 * registers the map with AudioCacheService, broadcasts the outcome with the file name and flag,
 * then stops this start.
 */
package com.cysatro.laguNatal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a cache file from the app's storage on a worker thread into a new map, registers it under
 * the file name (see AudioCacheService.putCacheMap) and reports LOADED, FILE_NOT_FOUND or ERROR by
 * local broadcast, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {

    private static final String BROADCAST = "com.cysatro.laguNatal.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cysatro.laguNatal.extra.MERGE_AND_DELETE";

    /**
     * One worker thread, so loads run one at a time in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        this.executor.execute(() -> {
            String result;
            try {
                // FileNotFoundException must be caught before IOException, its superclass, or a
                // missing file would report ERROR.
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
                result = "LOADED";
            }
            catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException e) {
                result = "ERROR";
            }
            // The action is the prefix plus the outcome, for example BROADCAST + "LOADED".
            final Intent broadcast = new Intent(BROADCAST + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            // Stops the service only if no later start request has arrived since.
            this.stopSelf(startId);
        });
        // If the process is killed, the service is not restarted to redeliver this request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Loads already queued still run, but no new ones are accepted.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
