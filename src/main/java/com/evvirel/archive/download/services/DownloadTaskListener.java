package com.evvirel.archive.download.services;

/**
 * Callbacks of a DownloadTask, called on the thread that runs the task's matching step.
 */
public interface DownloadTaskListener {

    void updateProcess(DownloadTask task);

    void preDownload(DownloadTask task);

    void finishDownload(DownloadTask task);

    void errorDownload(DownloadTask task, Throwable error);
}
