package com.cysatro.laguNatal;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track's file, given by local path or web address.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    private final TrackInfoCallback callback;

    public FileInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Runnable doInBackground(final String... paths) {
        final String path = paths[0];
        TrackInfo info = null;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A web address is only taken by the variant with headers.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            info = TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // Unreadable or missing file: the answer stays null.
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        final TrackInfo answer = info;
        return () -> this.callback.onTrackInfo(answer);
    }
}
