package com.cysatro.laguNatal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a URL to a file, one at a time on a worker thread, and reports by local broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A CANCEL for the URL stops its
 * download, whether it still waits or is running: the running one stops at its next read, which the
 * read timeout bounds. (Disconnecting from the cancelling thread would block it on the JDK's streams
 * while a read waits.) Each broadcast carries the request's extras.
 */
public class FileDownloader extends Service {

    public static final String ACTION_CANCEL = "com.cysatro.laguNatal.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.cysatro.laguNatal.FileDownloader.broadcast.";
    private static final String EXTRA = "com.cysatro.laguNatal.extra.";

    /**
     * Progress is broadcast at most this often, as each broadcast redraws a notification.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final int TIMEOUT_MS = 30000;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<>();
    private volatile int lastStartId;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        this.lastStartId = startId;
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            final AtomicBoolean cancelled = url != null ? this.downloads.get(url) : null;
            if (cancelled != null) {
                cancelled.set(true);
            }
        }
        else if (url != null && !this.downloads.containsKey(url)) {
            final AtomicBoolean cancelled = new AtomicBoolean();
            this.downloads.put(url, cancelled);
            this.executor.execute(() -> this.run(intent, cancelled));
        }
        this.stopIfIdle();
        return START_NOT_STICKY;
    }

    private void run(final Intent request, final AtomicBoolean cancelled) {
        final String url = request.getStringExtra(EXTRA + "FROM_URI");
        try {
            if (cancelled.get()) {
                this.broadcast("CANCELLED", request);
                return;
            }
            this.broadcast("DOWNLOADING", request);
            final String error = this.download(request, cancelled);
            if (cancelled.get()) {
                this.broadcast("CANCELLED", request);
            }
            else if (error != null) {
                this.broadcast("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", error));
            }
            else {
                this.broadcast("DOWNLOADED", request);
            }
        }
        finally {
            this.downloads.remove(url);
            this.stopIfIdle();
        }
    }

    /**
     * Streams the URL into a temporary file beside TO_PATH and renames it when complete, so a file
     * at TO_PATH is always whole. Null on success, else the reason it failed.
     */
    private String download(final Intent request, final AtomicBoolean cancelled) {
        final String url = request.getStringExtra(EXTRA + "FROM_URI");
        final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            return null;
        }
        final File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return "HTTP " + code + " for " + url;
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                return "Unacceptable content type " + type + " for " + url;
            }
            final long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[16384];
                int count;
                while (!cancelled.get() && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        this.broadcast("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled.get()) {
                return null;
            }
            if (!temp.renameTo(target)) {
                return "Can't write " + target;
            }
            return null;
        }
        catch (IOException | RuntimeException e) {
            return e.toString();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            temp.delete();
        }
    }

    private void broadcast(final String name, final Intent request) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Stops only once no download is left and no newer command has come in.
    private void stopIfIdle() {
        if (this.downloads.isEmpty()) {
            this.stopSelf(this.lastStartId);
        }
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
