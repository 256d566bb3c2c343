package com.cysatro.laguNatal;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves the cache map registered under a file name (see AudioCacheService.putCacheMap) to that
 * file in the app's storage, on a worker thread, and reports SAVED or ERROR by local broadcast.
 */
public class AudioCacheSaver extends Service {

    private static final String BROADCAST = "com.cysatro.laguNatal.AudioCacheSaver.broadcast.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The notification of the cache file services, which are started as foreground services. The
     * channel is the one AudioCacheService creates before it starts them.
     */
    static Notification savingNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService, it has to be in the foreground within seconds.
        this.startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        this.executor.execute(() -> {
            final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            String result = "ERROR";
            if (map != null) {
                try {
                    map.save(this, fileName);
                    result = "SAVED";
                }
                catch (IOException e) {
                    // reported as ERROR
                }
            }
            final Intent broadcast = new Intent(BROADCAST + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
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
