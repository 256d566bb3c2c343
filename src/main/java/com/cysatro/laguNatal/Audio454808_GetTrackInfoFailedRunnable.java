/*
 * A Runnable that dismisses dialog 3 on the activity and shows a long toast saying the track info
 * could not be retrieved.
 */
package com.cysatro.laguNatal;

import android.widget.Toast;

final class Audio454808_GetTrackInfoFailedRunnable
	implements Runnable {

	private final Audio454808 activity;

	Audio454808_GetTrackInfoFailedRunnable(Audio454808 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
