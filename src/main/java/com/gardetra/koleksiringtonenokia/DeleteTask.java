/*
 * Deletes on an AsyncTask: doInBackground deletes each path and folds the results into one flag,
 * and onPostExecute passes that flag to the listener if there is one.
 */
package com.gardetra.koleksiringtonenokia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener on the main thread whether all of
 * them are gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told once the files are deleted, or not. */
    public interface DeleteListener {
        void onResult(boolean success);
    }

    private final DeleteListener listener;

    public DeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path fails only when delete returns false and the file still exists, so a path
            // that was already missing counts as a success; one deleted file plus one undeletable
            // file gives false.
            if (!file.delete() && file.exists()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.listener != null) this.listener.onResult(success);
    }
}
