package com.cysatro.laguNatal;

/**
 * A {@link Runnable} that shows the track info dialog with only the title and description
 * of the {@link AudioItem}.
 */
final class Audio454717_ShowTrackInfoDialogRunnable implements Runnable {
    final Audio454717 owner;
    final AudioItem item;
    Audio454717_ShowTrackInfoDialogRunnable(Audio454717 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlink();

        // Unlike the TrackInfoCallback path, the dialog is prepared before the fields are set.
        // Only title and description come from the item; the rest are blanked.
        owner.prepareTrackInfoDialog();

        // update record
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
