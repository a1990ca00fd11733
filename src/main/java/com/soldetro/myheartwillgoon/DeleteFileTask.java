/*
 * A one-shot AsyncTask: execute it with a path, and the callback receives the outcome on the main
 * thread once the deletion ends.
 */
package com.soldetro.myheartwillgoon;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback, on the main thread, whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and executing with no path throws in the background.
        File file = new File(paths[0]);
        // A file that was already missing counts as a success, so deleting twice reports true both
        // times; the result is false only if the file still exists.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
