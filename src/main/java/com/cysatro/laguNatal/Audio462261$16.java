package com.cysatro.laguNatal;

/**
 * Forwards a finished download to fetchTrackInfo, together with the item it was requested for.
 */
final class Audio462261$16 implements StreamMetadataTask.DownloadCallback {

	Audio462261$16( Audio462261 pTrg, final AudioItem pItem ) {
		outer=pTrg;
		item=pItem;
	}
	
	@Override
	public final void onDownloadFinished( final StreamInfo pResult ) {
		outer.fetchTrackInfo( item, pResult );
	}

	@Override
	public final void onError( final String pError, final int pHTTPStatus ) {
		// Only these two codes keep the error text; other failures are ignored.
		if( pHTTPStatus == -3 || pHTTPStatus == -1 ) {
			outer.lastHtml = pError;
		}
	}
	
	private final Audio462261 outer;
	private final AudioItem item;
}
