/*
 * Deletes the given paths on a background thread, then hands the combined result to an optional
 * callback on the UI thread.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted, and the non-short-circuit &= still tries every
            // path, so paths {a missing, b undeletable} give false with nothing skipped.
            deleted &= !file.exists() || file.delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
