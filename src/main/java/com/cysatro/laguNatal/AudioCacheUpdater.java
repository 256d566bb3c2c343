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
 * Marks a download as done in a cache file that is not the service's current one (action
 * com.cysatro.laguNatal.AudioCacheUpdater.action.SET_DOWNLOADED): takes the file's registered
 * map, or loads it, sets KEY downloaded at PATH, saves the file and reports SAVED or ERROR by
 * local broadcast with the request's extras.
 */
public class AudioCacheUpdater extends Service {

    private static final String BROADCAST = "com.cysatro.laguNatal.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.cysatro.laguNatal.extra.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService, it has to be in the foreground within seconds.
        this.startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        this.executor.execute(() -> {
            final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra(EXTRA + "KEY");
            String result = "ERROR";
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    }
                    catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                    AudioCacheService.putCacheMap(fileName, map);
                }
                map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            }
            catch (IOException e) {
                // reported as ERROR
            }
            final Intent broadcast = new Intent(BROADCAST + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            this.stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
