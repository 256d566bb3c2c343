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
	public final void onError(final String result,
			final int status) {
		// Only for status -3 or -1 is the raw result kept as lastBadHtml; other statuses leave it
		// unchanged.
		if (status == -3 ||
				status == -1) {
			this.owner.lastBadHtml = result;
		}
	}
}
