package com.cysatro.laguNatal;

final class Audio462256_DownloadFinishedCallback implements StreamMetadataTask.DownloadCallback {
	@Override
	public final void onDownloadFinished(StreamInfo info)
	{
		this.audio.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the stream's URL in lastFailedUrl; other error codes are
		// dropped.
		if (code == -3 || code == -1)
			audio.lastFailedUrl = url;
	}
	
	final Audio462256 audio;
	final AudioItem item;

	Audio462256_DownloadFinishedCallback(Audio462256 audio, AudioItem item) {
       this.audio = audio;
       this.item = item;
	}
}
