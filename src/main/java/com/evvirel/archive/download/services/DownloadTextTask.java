/*
 * Downloads a URL's body as UTF-8 text in the background and gives it, or null on failure, to an
 * optional listener in onPostExecute. A watchdog thread sleeps ConnectionTimeout ms, then
 * disconnects the connection and sets isReachable to false, which bounds the whole exchange on top
 * of the connect and read timeouts. isFinishedSuccessful and isFinished let a caller poll the
 * outcome.
 */
package com.evvirel.archive.download.services;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTextTask extends AsyncTask<String, Void, String> {

    protected String url;
    protected IOnTaskCompleteListener onTaskCompleteListener;
    protected boolean isFinishedSuccessful = false;
    protected boolean isFinished = false;
    String TAG = "MyLog_Downloadxml";
    /**
     * Milliseconds, used for the connect timeout, the read timeout and the watchdog's sleep.
     */
    public int ConnectionTimeout = 3000;
    /**
     * Volatile because the watchdog thread writes it and the worker thread reads it.
     */
    public volatile boolean isReachable = true;

    public DownloadTextTask(String url) {
        Log.d("DownloadTextTask", "DownloadTextTask: " + url);
        this.url = url;
    }

    public DownloadTextTask(String url, IOnTaskCompleteListener onTaskCompleteListener) {
        this.onTaskCompleteListener = onTaskCompleteListener;
        this.url = url;
        this.isFinished = false;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        try {
            URL downloadUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) downloadUrl.openConnection();
            con.setConnectTimeout(ConnectionTimeout);
            con.setReadTimeout(ConnectionTimeout);

            class InterruptThread implements Runnable{
                HttpURLConnection con;
                public InterruptThread(HttpURLConnection con){
                    this.con = con;
                }
                public void run(){
                    // Nothing interrupts or stops this thread, so after the sleep it always
                    // disconnects and clears isReachable, even after the read is done.
                    try { Thread.sleep(ConnectionTimeout); } catch (InterruptedException ie){}
                    con.disconnect();
                    isReachable = false;
                    System.out.println("Timer thread forcing to quit connection");
                }
            }

            Thread t = new Thread(new InterruptThread(con));
            t.start();
            con.connect();

            InputStream stream = con.getInputStream();
            // The body is read only if the watchdog has not fired yet.
            if (stream != null && isReachable) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line gets "\n", so "a\r\nb" comes back as "a\nb\n".
                    builder.append(line).append("\n");
                }
                result = builder.toString();
            }
            stream.close();
            con.disconnect();
            Log.d(TAG, "doInBack OK");
            this.isFinishedSuccessful = true;
        } catch (Exception e) {
            Log.d(TAG, "doInBack Exception" + e.toString());
            this.isFinishedSuccessful = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "onPostExec res = " + (result == null));
        super.onPostExecute(result);

        // Set before the listener runs, so getFinished is already true inside onTaskComplete.
        this.isFinished = true;

        if (onTaskCompleteListener != null) {
            onTaskCompleteListener.onTaskComplete(result);
        }
    }

    public boolean getFinishStatus() {
        return isFinishedSuccessful;
    }

    public boolean getFinished() {
        return isFinished;
    }

}
