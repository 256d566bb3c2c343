/*
 * Shows the track info dialog built only from the item's own title and description. It removes
 * dialog 3, ends loading and resets the dialog, then blanks the artist, album, year and Shoutcast
 * fields, refreshes the views and shows dialog 2.
 */
package com.cysatro.laguNatal;

final class TrackInfoFallbackRunnable
		implements
			Runnable {

	final Audio454725 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio454725 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.finishTrackInfoLoading();

		owner.resetTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
