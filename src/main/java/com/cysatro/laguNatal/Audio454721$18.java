package com.cysatro.laguNatal;

/**
 * A {@link Runnable} that shows the track info dialog with only the title and description
 * of the {@link AudioItem}.
 */
final class Audio454721$18 implements Runnable {
    final Audio454721 owner;
    final AudioItem item;
    Audio454721$18(Audio454721 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio454721.stopBlink(owner);

        // Unlike the TrackInfoCallback path, the dialog is prepared before the fields are set.
        // Only title and description come from the item; the rest are blanked.
        Audio454721.prepareTrackInfoDialog(owner);

        // update record
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio454721.updateTrackInfoViews(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
