package com.cysatro.laguNatal;

import android.widget.Toast;

/**
 * A {@link Runnable} that removes the track info progress dialog and tells the user that
 * the track info could not be obtained.
 */
final class Audio454717_GetTrackInfoFailedRunnable implements Runnable {
    final Audio454717 owner;
    Audio454717_GetTrackInfoFailedRunnable(Audio454717 audio) {
        owner = audio;
    }
    @Override
    public final void run() {
        // Dialog 3 is removed and the long toast shown. Nothing else is reset here, and blinking
        // is not stopped.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
