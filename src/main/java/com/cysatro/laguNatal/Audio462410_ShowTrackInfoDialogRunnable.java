package com.cysatro.laguNatal;

/**
 * Shows dialog 2 on Audio462410 for one AudioItem using only its title and description. Dialog 3
 * is removed, the track-info state and task are cleared, and the other fields are set to empty
 * before prepareTrackInfoDialog and showDialog(2).
 */
final class Audio462410_ShowTrackInfoDialogRunnable implements Runnable {

	Audio462410_ShowTrackInfoDialogRunnable( Audio462410 pTrg, final AudioItem pItem ) {
		outer=pTrg;
		item=pItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoState();
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio462410 outer;
	private final AudioItem item;
}
