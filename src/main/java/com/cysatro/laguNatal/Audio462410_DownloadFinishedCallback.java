package com.cysatro.laguNatal;

/**
 * Forwards a finished download to onTrackInfoReady, together with the item it was requested for.
 */
final class Audio462410_DownloadFinishedCallback implements StreamMetadataTask.DownloadCallback {

	Audio462410_DownloadFinishedCallback( Audio462410 pTrg, final AudioItem pItem ) {
		outer=pTrg;
		item=pItem;
	}

	@Override
	public final void onDownloadFinished( final StreamInfo pResult ) {
		outer.onTrackInfoReady( item, pResult );
	}

	@Override
	public final void onError( final String pUrl, final int pCode ) {
		// Only these two codes keep the URL in lastFailedUrl; other failures are ignored.
		if( pCode == -3 || pCode == -1 ) {
			outer.lastFailedUrl = pUrl;
		}
	}

	private final Audio462410 outer;
	private final AudioItem item;
}
