/*
 * Closes dialog 3 on the held activity, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.cysatro.laguNatal;

import android.widget.Toast;

final class Audio462256_GetTrackInfoFailedRunnable implements Runnable {
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Closes dialog 3.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * The same activity serves as the toast's context.
	 */
	final Audio462256 audio;

	Audio462256_GetTrackInfoFailedRunnable(Audio462256 audio) {
       this.audio = audio;
	}
}
