/*
 * Reads tags from the asset's byte range in the first descriptor passed and returns a Runnable
 * that hands the result, or null on failure, to the callback when run. The descriptor is closed
 * here in every case, so callers must not reuse it.
 */
package com.cysatro.laguNatal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset, and closes its descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Runnable doInBackground(final AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor descriptor = descriptors[0];
        TrackInfo info = null;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's bytes out of a larger file, as an
            // AssetFileDescriptor can point inside one.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            info = TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // Unreadable asset: the answer stays null.
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            // Kept separate so a failed release still lets the descriptor close.
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
        // Copied to a final local because the lambda cannot capture the reassigned info.
        final TrackInfo answer = info;
        return () -> this.callback.onTrackInfo(answer);
    }
}
