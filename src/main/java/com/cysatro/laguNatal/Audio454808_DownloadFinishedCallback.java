package com.cysatro.laguNatal;

final class Audio454808_DownloadFinishedCallback
	implements StreamMetadataTask.DownloadCallback {

	private final Audio454808 activity;
	private final AudioItem item;

	Audio454808_DownloadFinishedCallback(Audio454808 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(StreamInfo track) {
		// The metadata is shown together with the item this callback was built for.
		activity.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String url, int code) {
		// Only the codes -3 and -1 record the URL
		if ((code == -3)
			|| (code == -1)) {
			// Any other code leaves the previously recorded lastFailedUrl in place.
			activity.lastFailedUrl = url;
		}
	}

}
