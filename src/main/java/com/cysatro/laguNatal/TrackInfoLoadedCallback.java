/*
 * Fills the owner's track info dialog from a lookup result, after removing dialog 3 and ending
 * loading. Title and description come from the item. Artist, album and year come from info, or are
 * set empty when info is null, and the Shoutcast field is cleared.
 */
package com.cysatro.laguNatal;

final class TrackInfoLoadedCallback
		implements
			TrackInfoCallback {

	final Audio454725 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio454725 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);

		owner.finishTrackInfoLoading();

		owner.trackInfoTitle = item.title;

		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;

		// Here the dialog is reset after the fields and views are filled, just before dialog 2 is
		// shown.
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
}
