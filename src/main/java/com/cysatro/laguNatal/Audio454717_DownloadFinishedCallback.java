package com.cysatro.laguNatal;

/**
 * A {@link StreamMetadataTask.DownloadCallback} that passes the downloaded track info of an
 * {@link AudioItem} on to the {@link Audio454717} activity.
 */
final class Audio454717_DownloadFinishedCallback implements StreamMetadataTask.DownloadCallback {
    final Audio454717 owner;
    final AudioItem item;
    Audio454717_DownloadFinishedCallback(Audio454717 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }
    @Override
    public final void onDownloadFinished(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastFailedUrl = url;
        }
    }
}
