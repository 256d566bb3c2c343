/*
 * A Runnable that closes dialog 3, clears the activity's pending item and info loader, and fills
 * the track-info fields from the item alone. It leaves artist, album, year and shoutcast blank,
 * resets the scroll offset to 0 and shows dialog 2.
 */
package com.cysatro.laguNatal;

final class Audio454808_ShowTrackInfoDialogRunnable
	implements Runnable {

	private final Audio454808 activity;
	private final AudioItem item;

	Audio454808_ShowTrackInfoDialogRunnable(Audio454808 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.pendingItem = null;

		activity.infoLoader = null;

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
