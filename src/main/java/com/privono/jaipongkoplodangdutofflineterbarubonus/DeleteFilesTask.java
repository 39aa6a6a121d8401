/*
 * Runs the deletes on AsyncTask's background thread and hands the combined result to the callback
 * in onPostExecute.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports back on it.
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        /**
         * deleted is true only when every path was deleted.
         */
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    public DeleteFilesTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // &= does not short-circuit, so every path is tried even after one fails; no paths gives
        // true, and a missing file counts as a failure.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onComplete(deleted);
    }
}
