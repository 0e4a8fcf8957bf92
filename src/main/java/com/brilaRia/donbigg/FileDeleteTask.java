package com.brilaRia.donbigg;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background, then tells its callback whether all were deleted.
 */
@SuppressWarnings("deprecation")
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onComplete(boolean result);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
