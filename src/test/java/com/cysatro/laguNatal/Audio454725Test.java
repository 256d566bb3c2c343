package com.cysatro.laguNatal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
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

    /** The shared test's steps are private to it; its own open, long-press and dialog reading are used. */
    private Object step(final String name, final Object... args) throws Exception {
        for (final Method method : AudioScreenTest.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(this, args);
                }
                catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error)e.getCause();
                    }
                    throw (Exception)e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        this.step("open", new Intent());
        final Field server = AudioScreenTest.class.getDeclaredField("server");
        server.setAccessible(true);
        ((HttpServer)server.get(this)).stop(0);
        final Audio454725 screen = (Audio454725)this.screen;
        this.step("longPress", 2, 6);
        this.step("await", (BooleanSupplier)() -> screen.lastBadHtml != null);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The page is back, but the stream's lookup is no longer made: no song is shown.
        final HttpServer again = ContentServer.start(8642, new File("stubs/content"));
        try {
            this.step("longPress", 2, 6);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Christmas Radio", this.step("trackInfoTitle"));
        }
        finally {
            again.stop(0);
        }
    }

    @Test
    public void anAssetsTagsReachTheDialog() throws Exception {
        // Every descriptor the retriever is given reads as the one tagged source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        try {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Carolers");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1857");
            this.step("open", new Intent());
            this.step("longPress", 0, 6);
            this.step("await", (BooleanSupplier)() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
            assertEquals("The Carolers", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
            assertEquals("1857", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.year_text)).getText().toString());
        }
        finally {
            DataSource.reset();
        }
    }
}
