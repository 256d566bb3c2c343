package com.cysatro.laguNatal;

import android.widget.Toast;

final class Audio462256$19 implements Runnable {
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Closes dialog 3; 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio462256 audio;

	Audio462256$19(Audio462256 this$0) {
       audio = this$0;
	}
}
