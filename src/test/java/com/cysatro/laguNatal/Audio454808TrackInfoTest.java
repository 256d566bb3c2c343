package com.cysatro.laguNatal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The branches of Audio454808's track-info lookup that its helpers add: the toast when there is
 * no item, and a stream whose status page failed is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio454808TrackInfoTest {

    private final ActivityController<Audio454808> controller = Robolectric.buildActivity(Audio454808.class).setup();
    private final Audio454808 screen = this.controller.get();

    @After
    public void close() {
        this.controller.pause().stop().destroy();
        ServiceRunner.stopAll();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void aLookupWithNoItemTellsTheUser() {
        this.screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() {
        final AudioItem live = new AudioItem("http://localhost:1/live.wav", "Christmas Radio", "", AudioItem.TrackType.LIVE);
        new Audio454808_DownloadFinishedCallback(this.screen, live).onError(live.url, -1);
        this.screen.pendingItem = live;
        this.screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // No status page is fetched: the dialog opens at once with the title alone.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Christmas Radio", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
