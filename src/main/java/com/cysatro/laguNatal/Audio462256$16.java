package com.cysatro.laguNatal;

final class Audio462256$16 implements StreamMetadataTask.DownloadCallback {
	@Override
	public final void onDownloadFinished(StreamInfo trackInfo2)
	{
		this.audio.showTrackInfo(this.item, trackInfo2);
	}
	
	@Override
	public final void onError(String html, int responseCode)
	{
		// Only codes -3 and -1 keep the returned HTML in lastMetadataHtml; other error codes are
		// dropped.
		if (responseCode == -3 || responseCode == -1)
			audio.lastMetadataHtml = html;
	}
	
	final Audio462256 audio;
	final AudioItem item;

	Audio462256$16(Audio462256 this$0, AudioItem paramAudioItem) {
       audio = this$0;
       item = paramAudioItem;
	}
}
