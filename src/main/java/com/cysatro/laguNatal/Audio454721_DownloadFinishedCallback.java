package com.cysatro.laguNatal;

/**
 * A {@link StreamMetadataTask.DownloadCallback} that passes the downloaded track info of an
 * {@link AudioItem} on to the {@link Audio454721} activity.
 */
final class Audio454721_DownloadFinishedCallback implements StreamMetadataTask.DownloadCallback {
    final Audio454721 owner;
    final AudioItem item;
    Audio454721_DownloadFinishedCallback(Audio454721 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }
    @Override
    public final void onDownloadFinished(StreamInfo trackInfo) {
        owner.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadUrl = url;
        }
    }
}
