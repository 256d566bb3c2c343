package com.cysatro.laguNatal;

/**
 * Answer of FileInfoTask and AssetInfoTask, on the UI thread.
 */
public interface TrackInfoCallback {

    /** info is null when the file's tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
