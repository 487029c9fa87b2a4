/*
 * Background task that downloads a publication's table of contents zip, saves it as preview.zip in
 * the publication's directory, and unpacks it into that directory's preview folder. Download and
 * unpacking both run in doInBackground, one after the other. Any exception along the way is logged
 * and dropped, and onPostExecute only logs completion, so callers get no success or failure
 * signal.
 */
package com.evvirel.archive.pager;

import android.os.AsyncTask;
import android.util.Log;

import com.evvirel.archive.download.services.Decompress;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadPreviewTask extends AsyncTask<Void,Void,Void> {

    String TAG = "MyLog_Preview";

    private String link;
    private String zipPath;
    private String dirPath;

    public DownloadPreviewTask(String pubId) {
        link = "https://api.publishlike.com/v2/solteto.api.php?code=PUB_ID&type=toc".replace("PUB_ID", pubId);
        zipPath = Dependence.BASE_DIR+pubId+"/";
        dirPath = Dependence.BASE_DIR+pubId+"/preview/";
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            URL url = new URL(link);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if (conn != null) {
                conn.setDoInput(true);
                // Limits only the connect phase to 10 seconds; reading the body uses the
                // connection's default read timeout.
                conn.setConnectTimeout(10000);
                conn.connect();
            }

            InputStream input = conn.getInputStream();

            File fileDir = new File(zipPath);
            if (!fileDir.exists()) {
                // Creates the publication directory and any missing parents so the
                // FileOutputStream below can open its file.
                fileDir.mkdirs();
            }

            File file = new File(fileDir,"preview.zip");
            FileOutputStream fOut = new FileOutputStream(file);

            int totalSize = 0;
            int byteRead = -1;
            int bufSize = 1024 * 4;
            byte[] buffer = new byte[bufSize];

            try {
                // Copies in 4 KiB blocks until read returns -1; the finally block closes both
                // streams even when a write throws.
                while ((byteRead = input.read(buffer)) != -1) {
                    fOut.write(buffer,0,byteRead);
                    totalSize+=byteRead;
                }
                fOut.flush();
            } finally {
                fOut.close();
                input.close();
            }

            // Unpacked here, off the UI thread, and only once the whole archive has come.
            Decompress decompress = new Decompress(zipPath+"/preview.zip",dirPath);
            decompress.unzip();
            // todo - check if successful;

        } catch (Exception e) {
            Log.d(TAG,"downloadPreview: "+e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(TAG,"downloadPreview complete");
    }
}
