/*
 * Fills the track-info fields of an Audio462256 from the item's title and description and from the
 * retrieved TrackInfo, then refreshes the views, prepares the dialog and shows dialog 2 after
 * removing dialog 3.
 */
package com.cysatro.laguNatal;

final class Audio462256_RetrieveTrackInfoCallback implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		this.audio.stopBlink();
		audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo blanks artist, album and year, so values from an earlier track are
			// not shown.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio462256 audio;
	final AudioItem item;

	Audio462256_RetrieveTrackInfoCallback(Audio462256 audio, AudioItem item) {
       this.audio = audio;
       this.item = item;
	}
}
