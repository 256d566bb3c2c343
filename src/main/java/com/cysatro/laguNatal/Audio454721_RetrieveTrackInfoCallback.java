package com.cysatro.laguNatal;

/**
 * A {@link TrackInfoCallback} that fills in the track info fields and shows the track info
 * dialog once the track info is available.
 */
final class Audio454721_RetrieveTrackInfoCallback implements TrackInfoCallback {
    final Audio454721 owner;
    final AudioItem item;
    Audio454721_RetrieveTrackInfoCallback(Audio454721 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopBlink();

        // update record
        owner.trackTitle = item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are blanked so values
        // from an earlier track never remain.
        if (trackInfo == null) {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        } else {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // All fields are set and views updated before the dialog is shown, so it opens with this
        // item's values.
        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
