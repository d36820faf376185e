package com.syvivel.oiiadekberjilbab;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute off the main thread, then tells the callback on the main
 * thread whether every one of them was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    /**
     * Told on the main thread once the files are deleted, or failed to be.
     */
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleter(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;

        for (String path : paths) {
            if (!new File(path).delete())
                success = false;
        }

        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (this.callback != null)
            this.callback.onComplete(success);
    }
}
