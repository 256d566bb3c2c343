/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server, covering download,
 * cache hit, delete, saving and reloading the map, cancellation, refusal while offline, and
 * rejection of an HTML page. Robolectric does not run the services the cache starts. runStarted
 * takes the next started intent, checks that it targets the expected class, and drives it through
 * a ServiceController. A local broadcast receiver records every cache and progress broadcast in
 * arrival order. await idles the main looper while polling, because the work ends on other
 * threads. tearDown destroys every controller built and clears the map registered for
 * audio_cache.dat.
 */
package com.cysatro.laguNatal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Extra naming the URL that a download or delete request is about.
     */
    private static final String FROM_URI = "com.cysatro.laguNatal.extra.FROM_URI";
    /**
     * Progress action sent by FileDownloader; its intents carry TOTAL_BYTES.
     */
    private static final String PROGRESS = "com.cysatro.laguNatal.FileDownloader.broadcast.PROGRESS";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; tests clear it to look only at what follows.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller built by service(), so tearDown can destroy any a test left alive.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            AudioCacheServiceTest.this.broadcasts.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url() reads it back from the server address.
        this.server = ContentServer.start(0, new File("stubs/content"));
        final IntentFilter filter = new IntentFilter(PROGRESS);
        for (final String action : new String[] { AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED }) {
            filter.addAction(action);
        }
        // A filter only matches an intent whose categories it contains, so adding DEFAULT also
        // lets through broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
    }

    // The broadcast manager and the cache maps outlive a test, so nothing of this one may stay with them.
    @After
    public void tearDown() {
        for (final ServiceController<?> service : this.services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        this.server.stop(0);
    }

    @Test
    public void downloadCachesTheServedBytesThenAutoplaysAndIsThenAlreadyInCache() throws Exception {
        final String url = this.url("carol.wav");
        final PendingIntent play = PendingIntent.getService(this.app, 0, new Intent("com.cysatro.laguNatal.audio.action.PLAY").setPackage(this.app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        final ServiceController<AudioCacheService> cache = this.startDownload(this.download(url).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        this.await(() -> this.received(AudioCacheService.BROADCAST_DOWNLOADED) != null);
        // Progress intents are filtered out, leaving exactly the two cache steps in order.
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED), this.cacheBroadcasts());
        final String path = cache.get().getCachePath(url);
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/carol.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.get().isSaved(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getCacheItem(url).state);
        // After runStarted took the downloader from the queue, the next started service is the
        // autoplay intent.
        assertEquals("com.cysatro.laguNatal.audio.action.PLAY", shadowOf(this.app).getNextStartedService().getAction());

        this.broadcasts.clear();
        // The second request carries no autoplay extras and uses start id 2, as a second command
        // on the same instance.
        cache.withIntent(this.download(url)).startCommand(0, 2);
        // LocalBroadcastManager delivers through the main looper, so idling is needed before
        // reading the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ALREADY_IN_CACHE), this.cacheBroadcasts());
        assertEquals(path, this.received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra("com.cysatro.laguNatal.extra.TO_PATH"));
        // A cache hit starts nothing: no downloader and no playback.
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String url = this.url("bells.wav");
        final ServiceController<AudioCacheService> cache = this.startDownload(this.download(url));
        this.await(() -> this.received(AudioCacheService.BROADCAST_DOWNLOADED) != null);
        final File file = new File(cache.get().getCachePath(url));
        assertTrue(file.exists());
        // The delete request names the URL through the same FROM_URI extra as a download.
        cache.withIntent(new Intent(AudioCacheService.ACTION_DELETE, null, this.app, AudioCacheService.class).putExtra(FROM_URI, url)).startCommand(0, 2);
        this.await(() -> this.received(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        assertFalse(cache.get().isSaved(url));
    }

    @Test
    public void theMapSavedAfterADownloadLoadsIntoANewServiceWithItsEntries() throws Exception {
        final String url = this.url("carol.wav");
        // Built without a start command; setting the current file starts an AudioCacheLoader,
        // which is run next.
        final ServiceController<AudioCacheService> first = this.service(null);
        first.get().setCurrentFile("audio_cache.dat");
        this.runStarted(AudioCacheLoader.class);
        this.startDownload(first, this.download(url));
        this.await(() -> this.received(AudioCacheService.BROADCAST_DOWNLOADED) != null);
        // The last download to end saves the current map.
        this.runStarted(AudioCacheSaver.class);
        this.await(() -> this.received(AudioCacheService.BROADCAST_SAVED) != null);
        final String path = first.get().getCachePath(url);
        first.destroy();
        // Removed so tearDown does not destroy it a second time.
        this.services.remove(first);
        // Its onDestroy saves the map again when it changed within the last save's millisecond.
        shadowOf(this.app).clearStartedServices();

        // As in a new process: no map is registered any more, so the new instance reads the file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        final AudioCacheService second = this.service(null).get();
        // Drops the LOADED sent by the first instance, so the wait below sees the second one's.
        this.broadcasts.clear();
        second.setCurrentFile("audio_cache.dat");
        this.runStarted(AudioCacheLoader.class);
        this.await(() -> this.received(AudioCacheService.BROADCAST_LOADED) != null);
        assertTrue(second.isSaved(url));
        assertEquals(path, second.getCachePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(url).state);
    }

    /** A server that sends the first 100 of 1000 bytes, and the rest once released. */
    static HttpServer holdingServer(final int port, final CountDownLatch release) throws IOException {
        // Bound to loopback only; port 0 picks a free one.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declaring 1000 bytes up front lets the downloader report the full total while only
            // 100 have arrived.
            exchange.sendResponseHeaders(200, 1000);
            final OutputStream out = exchange.getResponseBody();
            out.write(new byte[100]);
            // Flushing pushes the first 100 bytes to the client before the handler blocks on the
            // latch.
            out.flush();
            try {
                release.await();
                out.write(new byte[900]);
            }
            catch (InterruptedException | IOException e) {
                // the test is over
            }
            // Runs after release, or after an interrupt or write failure, so the exchange is
            // always closed.
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void aCancelDuringADownloadIsCancelledAndLeavesNoFile() throws Exception {
        final CountDownLatch finished = new CountDownLatch(1);
        final HttpServer slow = holdingServer(0, finished);
        try {
            final String url = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
            // The intent given to the builder is the one startCommand delivers, with start id 1.
            final ServiceController<AudioCacheService> cache = this.service(this.download(url)).startCommand(0, 1);
            final ServiceController<FileDownloader> downloader = this.runStarted(FileDownloader.class);
            // A progress broadcast shows the first 100 bytes were read and the server is now
            // holding.
            this.await(() -> this.received(PROGRESS) != null);
            assertEquals(1000, this.received(PROGRESS).getLongExtra("com.cysatro.laguNatal.extra.TOTAL_BYTES", 0));
            // The cancel reaches the downloader as another started intent, delivered as its
            // command with start id 2.
            cache.get().cancelDownload(url);
            downloader.withIntent(shadowOf(this.app).getNextStartedService()).startCommand(0, 2);
            // The rest of the body arrives after the cancel, and the download stops there.
            finished.countDown();
            this.await(() -> cache.get().getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
            assertFalse(new File(cache.get().getCachePath(url)).exists());
            assertNull(this.received(AudioCacheService.BROADCAST_DOWNLOADED));
        }
        finally {
            // Counting down an already-released latch does nothing, so this only frees the server
            // thread when the test failed early.
            finished.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void aRequestRefusedOfflineLeavesNoForegroundAndTheNextDownloadSavesTheMap() throws Exception {
        final ServiceController<AudioCacheService> cache = this.service(null);
        cache.get().setCurrentFile("audio_cache.dat");
        this.runStarted(AudioCacheLoader.class);
        final ConnectivityManager connectivity = (ConnectivityManager)this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the offline request.
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, the request starts no downloader and posts no foreground
        // notification.
        cache.withIntent(this.download(this.url("bells.wav"))).startCommand(0, 1);
        assertNull(shadowOf(this.app).getNextStartedService());
        assertNull(shadowOf(cache.get()).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        this.startDownload(cache, this.download(this.url("carol.wav")));
        this.await(() -> this.received(AudioCacheService.BROADCAST_DOWNLOADED) != null);
        // The end of the only download running saves the map and leaves the foreground.
        this.runStarted(AudioCacheSaver.class);
        this.await(() -> this.received(AudioCacheService.BROADCAST_SAVED) != null);
        // The finished download was the only one, so the service leaves the foreground once the
        // map is saved.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void aPageServedAsHtmlIsRefusedWithAnError() throws Exception {
        final String url = this.url("7.html");
        final ServiceController<AudioCacheService> cache = this.startDownload(this.download(url));
        this.await(() -> this.received(AudioCacheService.BROADCAST_ERROR) != null);
        // The error's FILE extra names the content type the page was served with.
        assertTrue(this.received(AudioCacheService.BROADCAST_ERROR).getStringExtra("com.cysatro.laguNatal.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.get().getCacheItem(url).state);
        assertFalse(new File(cache.get().getCachePath(url)).exists());
    }

    private String url(final String name) {
        return "http://localhost:" + this.server.getAddress().getPort() + "/" + name;
    }

    private Intent download(final String url) {
        // An explicit intent for AudioCacheService with the ACTION_DOWNLOAD action and the URL in
        // FROM_URI.
        return new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.app, AudioCacheService.class).putExtra(FROM_URI, url);
    }

    private <T extends Service> ServiceController<T> service(final Class<T> type, final Intent intent) {
        // Only create() runs here; callers send start commands themselves.
        final ServiceController<T> service = Robolectric.buildService(type, intent).create();
        this.services.add(service);
        return service;
    }

    private ServiceController<AudioCacheService> service(final Intent intent) {
        return this.service(AudioCacheService.class, intent);
    }

    private ServiceController<AudioCacheService> startDownload(final Intent request) {
        return this.startDownload(this.service(null), request);
    }

    // Sends the request and runs the downloader it starts, as Android would.
    private ServiceController<AudioCacheService> startDownload(final ServiceController<AudioCacheService> cache, final Intent request) {
        cache.withIntent(request).startCommand(0, 1);
        this.runStarted(FileDownloader.class);
        return cache;
    }

    /**
     * Fails when the next started service targets another class. When nothing was started,
     * getNextStartedService gives null and the call on it throws.
     */
    private <T extends Service> ServiceController<T> runStarted(final Class<T> type) {
        final Intent started = shadowOf(this.app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Each started service gets its own new controller, started with id 1 on the intent it was
        // started with.
        return this.service(type, started).startCommand(0, 1);
    }

    /**
     * Returns the first recorded broadcast with that action, or null when none has arrived.
     */
    private Intent received(final String action) {
        for (final Intent intent : this.broadcasts) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Lists the action of every broadcast except progress, in order, so assertions see only the
     * cache's own steps.
     */
    private List<String> cacheBroadcasts() {
        final List<String> actions = new ArrayList<>();
        for (final Intent intent : this.broadcasts) {
            if (!intent.getAction().equals(PROGRESS)) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    // The helpers work on their own threads and report through the main looper.
    private void await(final BooleanSupplier done) throws InterruptedException {
        // A 10-second deadline, after which the loop fails with "timed out".
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check delivers the broadcasts and callbacks posted since the last
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short sleep lets the worker threads advance between checks.
            Thread.sleep(10);
        }
    }
}
