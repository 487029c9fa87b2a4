package com.evvirel.archive.download.services;

import android.os.AsyncTask;

/**
 * A task that works on files already on the device (unzip, caching). DownloadManager finds it by
 * name (which holds the issue hash) and type.
 */
public abstract class LocalAsyncTask extends AsyncTask<Void, String, Void> {

    public String name;
    public String type;

    @Override
    public String toString() {
        return name;
    }
}
