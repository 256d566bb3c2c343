/*
 * Drives YouTubeChannelActivity through Robolectric's ActivityController against a ContentServer
 * on port 8642 that serves the channel feed channel.xml. open sets the screen up, runs the started
 * services through ServiceRunner and waits for the feed's two rows. serveFeedWithout swaps in a
 * server on the same port that serves an edited copy of the feed, or no feed, from a temporary
 * folder. close tears down the screen, then the services, then the server.
 */
package com.cysatro.laguNatal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The video screen's jobs, through the real screen, its service and provider, against the content server. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeChannelActivityTest {

    /**
     * Holds the edited feed; JUnit creates it before each test and deletes it after.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    /**
     * Set by open and replaced when a test rebuilds the screen; close tears down whichever one is
     * current.
     */
    private ActivityController<YouTubeChannelActivity> controller;

    @Before
    public void startContentServer() throws Exception {
        this.server = ContentServer.start(8642, new File("stubs/content"));
    }

    @After
    public void close() {
        this.controller.pause().stop().destroy();
        ServiceRunner.stopAll();
        this.server.stop(0);
    }

    private YouTubeChannelActivity open() throws Exception {
        this.controller = Robolectric.buildActivity(YouTubeChannelActivity.class).setup();
        ServiceRunner.run();
        // The stubs/content feed holds two videos, so two rows mean the fetched feed has been
        // listed.
        await(() -> this.list().getAdapter().getItemCount() == 2);
        return this.controller.get();
    }

    /** Serves the feed without the entry of the given video, or no feed when it is null. */
    private void serveFeedWithout(final String videoId) throws Exception {
        // The old server must stop first, because the new one binds the same fixed port, which is
        // the one the screen fetches from.
        this.server.stop(0);
        // With null the temporary folder stays empty, so the feed request gets a 404.
        if (videoId != null) {
            final String feed = new String(Files.readAllBytes(new File("stubs/content/channel.xml").toPath()), StandardCharsets.UTF_8);
            // (?s) lets .*? span lines, and being lazy it stops at the first </entry> after that
            // id, so only that one entry is removed; vid00000001 drops Silent Night.
            final String changed = feed.replaceAll("(?s)<entry>\\s*<id>yt:video:" + videoId + ".*?</entry>", "");
            Files.write(new File(this.folder.getRoot(), "channel.xml").toPath(), changed.getBytes(StandardCharsets.UTF_8));
        }
        this.server = ContentServer.start(8642, this.folder.getRoot());
    }

    private RecyclerView list() {
        return (RecyclerView)this.controller.get().findViewById(R.id.recycler);
    }

    private View row(final int position) {
        return AudioScreenTest.row(this.controller.get(), position);
    }

    private String text(final int position, final int id) {
        return ((TextView)this.row(position).findViewById(id)).getText().toString();
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        AudioScreenTest.await(condition);
    }

    @Test
    public void openingFetchesTheFeedAndListsItsVideosNewestFirst() throws Exception {
        this.open();
        assertEquals("Silent Night", this.text(0, R.id.video_title));
        assertEquals("2026-12-01T10:00:00+00:00", this.text(0, R.id.video_date));
        assertEquals("Jingle Bells", this.text(1, R.id.video_title));
    }

    @Test
    public void openingAgainWithinFiveMinutesFetchesNothing() throws Exception {
        this.open();
        this.controller.pause().stop().destroy();
        this.controller = Robolectric.buildActivity(YouTubeChannelActivity.class).setup();
        // A second open right after the first requests no service, yet the list still fills with
        // both videos.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ServiceRunner.run();
        await(() -> this.list().getAdapter().getItemCount() == 2);
    }

    @Test
    public void refreshFetchesAgainAndDropsAVideoGoneFromTheFeed() throws Exception {
        final YouTubeChannelActivity screen = this.open();
        // Swapped before the click, so the refresh reads the feed without Silent Night.
        this.serveFeedWithout("vid00000001");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        ServiceRunner.run();
        // One row left shows that a refresh removes videos gone from the feed rather than only
        // adding new ones.
        await(() -> this.list().getAdapter().getItemCount() == 1);
        assertEquals("Jingle Bells", this.text(0, R.id.video_title));
    }

    @Test
    public void aFailedFeedStopsTheRefreshAndKeepsTheList() throws Exception {
        final YouTubeChannelActivity screen = this.open();
        this.serveFeedWithout(null);
        // Taken before the click, so its action view can be checked after the failed fetch.
        final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        ServiceRunner.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, this.list().getAdapter().getItemCount());
        assertEquals("Silent Night", this.text(0, R.id.video_title));
    }

    @Test
    public void tappingAVideoOpensIt() throws Exception {
        final YouTubeChannelActivity screen = this.open();
        // Row 1 is Jingle Bells, whose id vid00000002 forms the watch URL checked below.
        this.row(1).performClick();
        final Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.youtube.com/watch?v=vid00000002", started.getDataString());
    }
}
