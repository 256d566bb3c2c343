/*
 * Shows the track-info dialog for an item with only its title and description, blanking artist,
 * album, year and the shoutcast field, after removing dialog 3 and stopping the blink.
 */
package com.cysatro.laguNatal;

final class Audio462256_ShowTrackInfoDialogRunnable implements Runnable {
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		this.audio.stopBlink();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio462256 audio;
	final AudioItem item;

	Audio462256_ShowTrackInfoDialogRunnable(Audio462256 audio, AudioItem item) {
       this.audio = audio;
       this.item = item;
	}
}
