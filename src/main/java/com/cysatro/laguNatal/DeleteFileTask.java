package com.cysatro.laguNatal;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface OnDeleteResult {
        void onResult(boolean deleted);
    }

    private final OnDeleteResult onDeleteResult;

    public DeleteFileTask(final OnDeleteResult onDeleteResult) {
        this.onDeleteResult = onDeleteResult;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        final File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        this.onDeleteResult.onResult(deleted);
    }
}
