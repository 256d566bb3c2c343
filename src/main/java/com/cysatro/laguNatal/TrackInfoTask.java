package com.cysatro.laguNatal;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups, so a screen can hold and cancel whichever runs. A
 * lookup returns the delivery of its answer, which runs on the UI thread unless it was cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Runnable> {

    @Override
    protected void onPostExecute(final Runnable answer) {
        answer.run();
    }
}
