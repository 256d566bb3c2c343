package com.cysatro.laguNatal;

final class Audio454808_RetrieveTrackInfoCallback
	implements TrackInfoCallback {

	private final Audio454808 activity;
	private final AudioItem item;

	/**
	 * Creates the callback for the given activity and item.
	 *
	 * @param activity the activity that shows the track info
	 * @param item the item whose track info is shown
	 */
	Audio454808_RetrieveTrackInfoCallback(Audio454808 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Callback method which sets the track info values to be displayed
	 * and then displays the dialog.
	 *
	 * @param aTrackInfo either the track info, or null if it couldn't be retrieved
	 */
	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo) {
		// Dialog 3 is removed and progress cleared before the fields are filled and dialog 2 is
		// shown.
		activity.removeDialog(3);
		activity.pendingItem = null;

		activity.trackInfoTitle = item.title;
		if (aTrackInfo != null) {
			activity.trackInfoArtist = aTrackInfo.artist;
			activity.trackInfoAlbum = aTrackInfo.album;
			activity.trackInfoYear = aTrackInfo.year;
		} else {
			// Null track info becomes empty strings, so these fields never hold null from this
			// path.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		// Unlike Audio454808_ShowTrackInfoDialogRunnable, the download is stopped after the fields
		// are set, just before the dialog opens.
		activity.infoLoader = null;
		activity.showDialog(2);
	}

}
