package com.privilia.emily;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
public class FileRemover extends AsyncTask<String, Void, Boolean> {
    public interface RemoveCallback {
        void onRemoveResult(boolean success);
    }

    private final RemoveCallback callback;

    public FileRemover(RemoveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onRemoveResult(success);
    }
}
