package com.cysatro.laguNatal;

final class TrackInfoDownloadListener
		implements
			StreamMetadataTask.DownloadCallback {
	final Audio454725 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio454725 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(final StreamInfo info) {
		owner.showDownloadedTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String url,
			final int code) {
		// Only for code -3 or -1 is the stream's URL kept as lastFailedUrl; other codes leave it
		// unchanged.
		if (code == -3 ||
				code == -1) {
			this.owner.lastFailedUrl = url;
		}
	}
}
