/*
 * Runs the shared AudioScreenTest checks against Audio454725 and adds two track-info cases. In the
 * first, a stream whose lookup has failed once is not looked up again. In the second, metadata
 * given to Robolectric's retriever shadow reaches the dialog.
 */
package com.cysatro.laguNatal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio454725Test extends AudioScreenTest {

    public Audio454725Test() {
        super(Audio454725.class);
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        this.open(new Intent());
        // Stopping the inherited content server makes the lookup behind the long press on row 2,
        // menu group 6 fail.
        this.server.stop(0);
        final Audio454725 screen = (Audio454725)this.screen;
        this.longPress(2, 6);
        // The failure arrives asynchronously, so poll until the screen records the failed URL.
        await(() -> screen.lastFailedUrl != null);
        // Cancelling the dialog and idling the main looper runs the cancel handling before the
        // second press.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The page is back, but the stream's lookup is no longer made: no song is shown.
        this.server = ContentServer.start(8642, new File("stubs/content"));
        // A second press with the server back up still shows only the stream's own title.
        this.longPress(2, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Christmas Radio", this.trackInfoTitle());
    }

    @Test
    public void anAssetsTagsReachTheDialog() throws Exception {
        // Every descriptor the retriever is given reads as the one tagged source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        try {
            // Both tags are keyed by the name the transform returns, so any asset the screen opens
            // yields them.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Carolers");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1857");
            this.open(new Intent());
            this.longPress(0, 6);
            // The dialog is filled asynchronously, so wait until it exists and holds its artist
            // view.
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
            assertEquals("The Carolers", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
            assertEquals("1857", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.year_text)).getText().toString());
        }
        finally {
            // Runs even when an assertion fails, so the transform and the metadata never reach
            // later tests.
            DataSource.reset();
        }
    }
}
