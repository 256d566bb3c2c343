package com.cysatro.laguNatal;

/**
 * Fills the Audio462410 activity's track-info fields for one AudioItem and shows dialog 2. Title
 * and description come from the item; artist, album and year come from the TrackInfo, or are empty
 * when it is null; the shoutcast field is always cleared. Dialog 3 is removed first, and
 * clearTrackInfoTask runs just before showDialog(2).
 */
final class Audio462410_RetrieveTrackInfoCallback implements TrackInfoCallback {

	Audio462410_RetrieveTrackInfoCallback( Audio462410 pTrg, final AudioItem pItem ) {
		outer=pTrg;
		item=pItem;
	}

	@Override
	public final void onTrackInfo( final TrackInfo pInfo ) {
		outer.removeDialog(3);
		outer.clearTrackInfoState();
		outer.trackInfoTitle = item.title;
		if( pInfo!=null ) {
    		outer.trackInfoArtist = pInfo.artist;
    		outer.trackInfoAlbum = pInfo.album;
    		outer.trackInfoYear = pInfo.year;
		}
		else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoTask();
		outer.showDialog(2);
	}

	private final Audio462410 outer;
	private final AudioItem item;
}
