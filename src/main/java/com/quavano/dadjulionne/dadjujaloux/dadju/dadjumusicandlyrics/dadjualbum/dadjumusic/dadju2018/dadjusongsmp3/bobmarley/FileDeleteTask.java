package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the one path it is executed with off the main thread, and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface OnDeletedListener {
        void onDeleted(boolean success);
    }

    private final OnDeletedListener listener;

    public FileDeleteTask(OnDeletedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (null != listener)
            listener.onDeleted(success);
    }
}
