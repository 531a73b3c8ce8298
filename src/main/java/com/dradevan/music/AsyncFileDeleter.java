/*
 * Deletes the given file paths on a background thread, then hands one combined outcome to an
 * optional callback on the main thread.
 */
package com.dradevan.music;

import android.os.AsyncTask;

import java.io.File;

/*
 * Deletes files in the background and reports whether they are gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as done when delete succeeds or the file is already absent; one
            // failure makes the whole result false, and no paths at all gives true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

}
