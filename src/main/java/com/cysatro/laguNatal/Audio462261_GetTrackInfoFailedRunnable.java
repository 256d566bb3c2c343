/*
 * Removes dialog 3 from the Audio462261 activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.cysatro.laguNatal;

import android.widget.Toast;

final class Audio462261_GetTrackInfoFailedRunnable implements Runnable {

	Audio462261_GetTrackInfoFailedRunnable( Audio462261 pTrg ) {
		outer=pTrg;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio462261 outer;
}
