/*
 * Runs the stream lookup StreamMetadataTask against a ContentServer on a free local port, and
 * checks TimeFormatter's clock format. Each callback appends its answer to the answers list: a
 * StreamInfo on success, or a "url code" string on error. lookUp starts the task and drains
 * Robolectric's main looper until that list is non-empty.
 */
package com.cysatro.laguNatal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoPipelineTest {

    private HttpServer server;
    /**
     * Starts empty in each test, since JUnit makes a new instance for every test.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        this.server = ContentServer.start(0, new File("stubs/content"));
    }

    @After
    public void stopServer() {
        this.server.stop(0);
    }

    /** Runs the lookup as a screen does and waits for its answers on the main looper. */
    private void lookUp(final String url) throws InterruptedException {
        new StreamMetadataTask(new StreamMetadataTask.DownloadCallback() {
            @Override
            public void onDownloadFinished(final StreamInfo info) {
                TrackInfoPipelineTest.this.answers.add(info);
            }

            @Override
            public void onError(final String url, final int code) {
                TrackInfoPipelineTest.this.answers.add(url + " " + code);
            }
        }).execute(url);
        // Polls every 20 ms for up to 10 s and stops at the first answer, so answers posted after
        // that idle are not collected; on timeout it returns quietly and the size assertions fail
        // instead.
        for (long end = System.currentTimeMillis() + 10000; this.answers.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // Robolectric runs work posted to the main looper only when it is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void streamStatusComesFromItsServersStatusPage() throws Exception {
        lookUp("http://localhost:" + this.server.getAddress().getPort() + "/live.wav");
        assertEquals(1, this.answers.size());
        final StreamInfo info = (StreamInfo)this.answers.get(0);
        assertEquals("Christmas Radio - Silent Night", info.getSongTitle());
        // The fields are joined in one string (current 1, status 1, peak 3, max 100, unique 1,
        // bitrate 128), so one failure shows every field.
        assertEquals("1 1 3 100 1 128", info.currentListeners + " " + info.serverStatus + " " + info.peakListeners + " "
                + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
    }

    @Test
    public void serverWithoutStatusPageReportsTheStreamUrl() throws Exception {
        // A server on a folder without 7.html.
        final HttpServer bare = ContentServer.start(0, new File("stubs/app"));
        try {
            final String url = "http://localhost:" + bare.getAddress().getPort() + "/live.wav";
            lookUp(url);
            // The error, then the end of the lookup with no info.
            assertEquals(Arrays.asList(url + " -1", null), this.answers);
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void timesReadMinutesAndSeconds() {
        // 61000 ms gives 1:01, 3725000 ms (3725 s) gives 62:05 with no hours part, and -5 reads as
        // 0:00.
        assertEquals("0:00 1:01 62:05 0:00", TimeFormatter.format(0) + " " + TimeFormatter.format(61000) + " "
                + TimeFormatter.format(3725000) + " " + TimeFormatter.format(-5));
    }
}
