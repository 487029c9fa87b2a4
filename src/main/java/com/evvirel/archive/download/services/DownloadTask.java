/*
 * Downloads one URL into a temporary file in a given directory, resumes from a partial temporary
 * file with an HTTP Range request, and renames the file to its final name once the whole body has
 * arrived. onPreExecute stamps the start time, and doInBackground runs download, which checks the
 * network, the existing files, the status code and free storage. copy then streams the body into a
 * ProgressReportingRandomAccessFile, whose every write calls publishProgress, so onProgressUpdate
 * recomputes size, percent and speed on the UI thread. copy reads that networkSpeed to spot a
 * stall, and onPostExecute reports failure or renames and reports success to the listener.
 */
package com.evvirel.archive.download.services;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evvirel.archive.download.error.FileAlreadyExistException;
import com.evvirel.archive.download.error.NoMemoryException;
import com.evvirel.archive.download.http.AndroidHttpClient;
import com.evvirel.utils.NetworkUtils;
import com.evvirel.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class DownloadTask extends AsyncTask<Void, Integer, Long> {
    private final static String TAG = "MyLog_DownloadTask";
    private static final boolean DEBUG = true;
    private static final int BUFFER_SIZE = 2048;
    private final static String TEMP_SUFFIX = ".smartreader";
    public final static int TIME_OUT = 30000;

    /**
     * Chooses between the "_media.zip" and ".zip" file names in the constructor.
     */
    public boolean isMediaDownloading;

    private String url;
    private URL parsedUrl;
    private DownloadTaskListener listener;
    private File file;
    private File tempFile;
    private long previousTime;
    private long totalSize;
    /**
     * Percent of the whole file, counting bytes from an earlier run; set only in onProgressUpdate.
     */
    public long downloadPercent;
    private long downloadSize;
    private long networkSpeed;
    /**
     * Length of the temporary file when this run resumed from it, or zero after a 200 answer
     * discards it; it is added to downloadSize for the totals.
     */
    private long previousFileSize;
    private long totalTime;
    /**
     * First failure from download; it stays null for an IOException raised after interrupt, so
     * onPostExecute may pass a null error.
     */
    private Throwable error = null;
    /**
     * Set only by onCancelled; copy stops reading when this or isCancelled is true.
     */
    private boolean interrupt = false;
    private RandomAccessFile outputStream;
    private AndroidHttpClient client;
    private HttpGet httpGet;
    private HttpResponse response;
    private Context context;
    public int id;
    public String hash;
    public String pub_id;						// идентификтор журнала

    public String getUrl() {
        return url;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public long getDownloadPercent() {
        return downloadPercent;
    }

    public long getDownloadSize() {
        // downloadSize counts only this run's bytes, so adding previousFileSize gives the bytes on
        // disk: 4000 resumed plus 2500 new gives 6500.
        return downloadSize + previousFileSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getDownloadSpeed() {
        return networkSpeed;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public DownloadTaskListener getListener() {
        return listener;
    }

    public DownloadTask(Context context, String url, String directory_to_issue, DownloadTaskListener listener, String hash, String pub_id, boolean isMediaFile) throws MalformedURLException {
        this.url = url;
        // Parsing here makes a bad URL fail in the constructor with MalformedURLException, before
        // anything runs in the background.
        this.parsedUrl = new URL(this.url);
        this.listener = listener;

        // Creates the directory and any missing parents so the files below can be opened later.
        new File(directory_to_issue).mkdirs();

        String name;
        // For hash "abc" the final file is "abc.zip" or "abc_media.zip", and the temporary file
        // adds TEMP_SUFFIX, as "abc.zip.smartreader".
        if(!isMediaFile)
            name = hash + ".zip";
        else
            name = hash + "_media.zip";

        //file of issue
        file = new File(directory_to_issue, name);
        tempFile = new File(directory_to_issue, name + TEMP_SUFFIX);

        this.context = context;
        this.hash = hash;
        this.pub_id = pub_id;
        this.isMediaDownloading = isMediaFile;
        Log.d("MyLog", "call constructor for " + hash + " hash task");
    }

    @Override
    protected void onPreExecute() {
        // Start time from which onProgressUpdate measures totalTime.
        previousTime = System.currentTimeMillis();
        if (listener != null) {
            listener.preDownload(this);
        }
    }

    protected Long doInBackground(Void... params) {
        long rst = -1;
        try {
            // Each checked failure is kept in error instead of being thrown, so onPostExecute can
            // hand it to the listener; the result stays -1.
            try {
                rst = download();
            } catch (NetworkErrorException e) {
                error = e;
            } catch (FileAlreadyExistException e) {
                error = e;
            } catch (NoMemoryException e) {
                error = e;
            } catch (IOException e) {
                // a paused transfer fails on closing its stream after its client; that is no error
                if (!interrupt) error = e;
            }
        } finally {
            // copy closes and nulls client on its way out, so this close only happens when
            // download failed before copying.
            if (null != client) {
                client.close();
            }
        }
        return rst;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        Log.d("progress ", "progress = " + Arrays.toString(progress) + " id = " + id);
        // The two-value call from download carries the total size; each single-value call from the
        // file's write carries the bytes written in this run.
        if (progress.length > 1) {
            totalSize = progress[1];
        } else {
            totalTime = System.currentTimeMillis() - previousTime;
            downloadSize = progress[0];
            // Example: 4000 bytes from an earlier run plus 2000 now, over a totalSize of 12000,
            // gives 6000*100/12000 = 50.
            downloadPercent = (downloadSize + previousFileSize) * 100 / totalSize;
            Log.d("progress ", "progress = " + downloadPercent + " id = " + id);
            // Whole bytes per millisecond since onPreExecute: 300000 bytes over 1500 ms gives 200.
            // copy treats zero as a stall.
            networkSpeed = downloadSize / totalTime;

            if (null != listener) {
                listener.updateProcess(this);
            }
        }
    }

    @Override
    protected void onPostExecute(Long result) {
        // A -1 result, an interrupt or a stored error all end in errorDownload, and the temporary
        // file stays in place, so a later task can resume from it.
        if (result == -1 || interrupt || error != null) {
            if (null != error && DEBUG) {
                Log.v(TAG, "Download failed for " + hash + ": " + error.getMessage());
            }
            if (null != listener) {
                listener.errorDownload(this, error);
            }
        } else {
            // The completed temporary file takes the final name, which download compares against
            // on the next run.
            tempFile.renameTo(file);
            if (null != listener) {
                listener.finishDownload(this);
            }
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        interrupt = true;
    }

    private long download() throws NetworkErrorException, IOException, FileAlreadyExistException, NoMemoryException {
        Log.v(TAG, "totalSize: " + totalSize);

        // Fails before any connection is made when no network is reported.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            throw new NetworkErrorException("Network blocked.");
        }

        client = AndroidHttpClient.newInstance("DownloadTask");
        httpGet = new HttpGet(url);
        response = client.execute(httpGet);
        // Length of the full body from the first request; it stays the whole file's size even
        // after the ranged retry below, and is negative when the server sends none.
        totalSize = response.getEntity().getContentLength();

        // A final file of exactly the reported length counts as done; the
        // FileAlreadyExistException reaches the listener through errorDownload.
        if (file.exists() && totalSize == file.length()) {
            if (DEBUG) {
                Log.v(null, "Output file already exists. Skipping smartreader.");
            }
            throw new FileAlreadyExistException("Output file already exists. Skipping smartreader.");
        }
        if (tempFile.exists()) {

            // Resumes from the first missing byte, so a 4000-byte temporary file asks for
            // "bytes=4000-". The first response is dropped with its client, and the request is
            // sent again with the header on a new client.
            httpGet.addHeader("Range", "bytes=" + (tempFile.length()) + "-");
            previousFileSize = tempFile.length();
            Log.d("MyLog", "tempFile " + tempFile.toString() + " prevSize = " + previousFileSize);
            client.close();
            client = AndroidHttpClient.newInstance("DownloadTask");
            response = client.execute(httpGet);

            if (DEBUG) {
                Log.v(TAG, "File is not complete, smartreader now.");
                Log.v(TAG, "File length:" + tempFile.length() + " totalSize:" + totalSize);
            }
        }
        // Only a 206 answer goes on from the temporary file. A 200 from a server that ignores
        // Range brings the whole file, which is then written from the start; any other status is
        // an error whose body must not be written.
        int status = response.getStatusLine().getStatusCode();
        // Deleting the temporary file before it is opened below makes copy's seek start at offset
        // zero, and clearing previousFileSize keeps percent and the final length check from
        // counting discarded bytes.
        if (status == HttpStatus.SC_OK && previousFileSize > 0) {
            tempFile.delete();
            previousFileSize = 0;
        } else if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) {
            throw new IOException("Server answered " + response.getStatusLine());
        }
        long storage = StorageUtils.getAvailableStorage();
        Log.i(null, "storage:" + storage + " totalSize:" + totalSize);

        // Only the missing bytes must fit: totalSize 10000000 with 4000000 on disk needs 6000000
        // free. An unknown, negative length makes the difference negative, so the check passes.
        if (totalSize - tempFile.length() > storage) {
            throw new NoMemoryException("SD card no memory.");
        }

        outputStream = new ProgressReportingRandomAccessFile(tempFile, "rw");
        // Sends the total size to onProgressUpdate before any bytes are written, so percent has
        // its divisor.
        publishProgress(0, (int) totalSize);
        InputStream input = response.getEntity().getContent();

        int bytesCopied = copy(input, outputStream);
        // The run must end at exactly totalSize, but the check is skipped for an unknown length
        // and after an interrupt. For example, 4000 resumed bytes plus 6000 copied pass only for a
        // totalSize of 10000.
        if ((previousFileSize + bytesCopied) != totalSize && totalSize != -1 && !interrupt) {
            if((previousFileSize + bytesCopied) != totalSize) Log.d("MyLogException", "prevsize = " + previousFileSize + " bytesCopied = " + bytesCopied + "  totalSize = " + totalSize);
            if(totalSize != -1) Log.d("MyLogException", "totalSize != -1, totalSize = " + totalSize);
            if(!interrupt) Log.d("MyLogException", "!interrupt");
            throw new IOException("Download incomplete: " + bytesCopied + " != " + totalSize);
        }

        if (DEBUG) {
            Log.v(TAG, "Download completed successfully. " + url);
        }

        // Only this run's bytes; onPostExecute needs just a value other than -1.
        return bytesCopied;
    }

    public int copy(InputStream input, RandomAccessFile out) throws IOException, NetworkErrorException {
        if (input == null || out == null) {
            return -1;
        }

        byte[] buffer = new byte[BUFFER_SIZE];

        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        if (DEBUG) {
            Log.v(TAG, "length" + out.length());
        }
        int count = 0, n = 0;
        long errorBlockTimePreviousTime = -1, expireTime = 0;
        try {
            // Appends after what an earlier run left, so a resumed body lands right behind the
            // existing bytes.
            out.seek(out.length());
            while (!interrupt && !isCancelled()) {
                n = in.read(buffer, 0, BUFFER_SIZE);
                if (n == -1) {
                    Log.d(TAG, "out Length = " + out.length() + "  totalSize = " + totalSize);
                    Log.d(TAG, "buffer = " + buffer.toString());
                    break;
                }
                out.write(buffer, 0, n);
                count += n;
                // Network state is checked after every chunk of up to BUFFER_SIZE bytes, and a
                // loss ends the copy with NetworkErrorException.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    throw new NetworkErrorException("Network blocked.");
                } else if (networkSpeed == 0) {
                    if (errorBlockTimePreviousTime > 0) {
                        expireTime = System.currentTimeMillis() - errorBlockTimePreviousTime;
                        if (expireTime > TIME_OUT) {
                            throw new ConnectTimeoutException("connection time out.");
                        }
                    } else {
                        errorBlockTimePreviousTime = System.currentTimeMillis();
                    }
                } else {
                    errorBlockTimePreviousTime = -1;
                }
            }
        } finally {
            // Nulling client keeps doInBackground's finally from closing it a second time. All
            // four resources are closed on every exit, including a thrown exception.
            client.close();
            client = null;
            out.close();
            in.close();
            input.close();
        }
        return count;
    }

    private final class ProgressReportingRandomAccessFile extends RandomAccessFile {
        /**
         * Counts bytes written through this file in this run only; resumed bytes come back in
         * through previousFileSize.
         */
        private int progress = 0;

        public ProgressReportingRandomAccessFile(File file, String mode) throws FileNotFoundException {
            super(file, mode);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            super.write(buffer, offset, count);
            progress += count;
            // A single value selects the per-chunk branch of onProgressUpdate.
            publishProgress(progress);
        }
    }

}
