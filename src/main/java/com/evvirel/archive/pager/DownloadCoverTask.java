package com.evvirel.archive.pager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.utils.Dependence;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Background task that downloads one issue's large cover image by hash, decodes it and saves it as
 * PNG in the shared cover directory, then reports the hash to its listener on the UI thread. The
 * listener is called even when the download or save failed, so it has to cope with a missing file.
 */
public class DownloadCoverTask extends AsyncTask<Void,Void,String> {

    private String hash;

    IOnTaskCompleteListener listener;

    public DownloadCoverTask(IOnTaskCompleteListener listener,String hash) {
        this.listener = listener;
        this.hash = hash;
    }

    @Override
    protected String doInBackground(Void... voids) {

        try {
            URL aURL = new URL("http://api.publishlike.com/v2/solteto.api.php?code=@HASH&type=bigcover".replace("@HASH",hash));
            URLConnection conn = aURL.openConnection();
            conn.setUseCaches(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            Bitmap bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
            saveBigCover(bm);
        } catch (IOException e) {
            Log.d("MyLog", e.toString());
        }

        // The returned string is not used: onPostExecute passes the hash to the listener instead.
        return "123";
    }

    @Override
    protected void onPostExecute(String result) {
        // Reports the hash rather than the result, so the listener can find the page that shows
        // this issue.
        listener.onTaskComplete(hash);
    }

    /**
     * Saves into COVER_DIR under the hash name, the path DownloadCovers checks and decodes. Null
     * bitmaps and paths that resolve outside the directory are skipped, and errors are logged.
     */
    private void saveBigCover(Bitmap bm) {

        String outputDir = Dependence.COVER_DIR;
        File bigCoverFile = new File(outputDir + "/" + hash);

        try {
            if (bm == null || !isInsideDir(new File(outputDir), bigCoverFile)) {
                return;
            }
            OutputStream fOut = new FileOutputStream(bigCoverFile);
            bm.compress(Bitmap.CompressFormat.PNG, 95, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MyLogDownloadCoversTask",e.toString());
        }
    }

    /**
     * Canonical path prefix test with a trailing separator: for dir /c, file /c/h passes, but
     * /c/../h resolves to /h and fails.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

}
