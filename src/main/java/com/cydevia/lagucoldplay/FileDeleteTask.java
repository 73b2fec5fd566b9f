package com.cydevia.lagucoldplay;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Delete callback.
     */
    public interface DeleteCallback {
        /**
         * Called on the main thread once the delete is done.
         *
         * @param success true if the file was deleted, otherwise false.
         */
        void onComplete(boolean success);
    }

    /**
     * Callback.
     */
    private final DeleteCallback callback;

    /**
     * Ctor.
     *
     * @param callback Callback.
     */
    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
