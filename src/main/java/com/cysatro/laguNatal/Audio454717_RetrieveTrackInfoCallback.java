package com.cysatro.laguNatal;

/**
 * A {@link TrackInfoCallback} that fills in the track info fields and shows the track info
 * dialog once the track info is available.
 */
final class Audio454717_RetrieveTrackInfoCallback implements TrackInfoCallback {
    final Audio454717 owner;
    final AudioItem item;
    Audio454717_RetrieveTrackInfoCallback(Audio454717 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopBlink();

        // update record
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog. Artist, album and year are blanked so values from an
        // earlier track never remain.
        if (info == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set and views updated before the dialog is shown, so it opens with this
        // item's values.
        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
