/*
 * Shows a title-less dialog with a large cover for one issue, identified by its hash. The dialog
 * is shown at once with its progress bar. If the cover is already cached under the publication's
 * bigCover directory, it is decoded on the calling thread. Otherwise a background task downloads
 * and decodes it, writes it to that cache with saveBigCover, and then puts it into the image view
 * and hides the progress bar. A failed download leaves the bitmap null, which clears the image
 * view and still hides the progress bar.
 */
package com.evvirel.archive.pager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.solteto.NstyleMan.R;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class BigCoverDialog extends Dialog {

    /**
     * Issue hash; it is both the query code in the download URL and the cached file's name, so
     * saveBigCover writes to the same path the constructor checks.
     */
    private String hash;

    public BigCoverDialog(final Context context, final String hash) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.big_cover_dialog);
        this.hash = hash;
        show();


        File file = new File(Dependence.BASE_DIR+"/"+Dependence.PUB_ID+"/bigCover/"+hash);
        if (!file.exists()) {
            AsyncTask<Void, Void, Bitmap> asyncRequestImage = new AsyncTask<Void, Void, Bitmap>() {

                // Stays null if the connection or decoding fails, and that null is what
                // onPostExecute receives.
                Bitmap bm = null;

                @Override
                protected Bitmap doInBackground(Void... voids) {
                    try {


                        URL aURL = new URL("http://api.publishlike.com/v2/solteto.api.php?code=@HASH&type=bigcover".replace("@HASH",hash));
                        URLConnection conn = aURL.openConnection();
                        conn.setUseCaches(true);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        bm = BitmapFactory.decodeStream(bis);
                        bis.close();
                        is.close();
                        // Runs on the background thread right after decoding, so the next time
                        // this dialog opens for the same hash it reads the file instead of the
                        // network.
                        saveBigCover(bm);
                    } catch (IOException e) {
                        Log.d("MyLog", e.toString());
                    }


                    return bm;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // Skips touching views if the task was cancelled; otherwise it runs on the UI
                    // thread, where findViewById on the dialog is allowed.
                    if (!isCancelled()) {
                        ImageView imageView = (ImageView) findViewById(R.id.bigCoverImageView);
                        imageView.setImageBitmap(result);
                        findViewById(R.id.progressBarBigCover).setVisibility(View.INVISIBLE);
                    }
                }
            };

            // Uses the shared thread pool, so this download can run alongside other AsyncTasks
            // instead of queuing behind them on the default serial executor.
            asyncRequestImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Bitmap bm = BitmapFactory.decodeFile(Dependence.BASE_DIR+"/"+Dependence.PUB_ID+"/bigCover/"+hash);
            ImageView imageView = (ImageView) findViewById(R.id.bigCoverImageView);
            imageView.setImageBitmap(bm);
            findViewById(R.id.progressBarBigCover).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Writes the bitmap as PNG to the bigCover directory under the hash name. Nothing is written
     * when decoding failed or the target path would fall outside that directory, and any exception
     * is only printed.
     */
    private void saveBigCover(Bitmap bm) {

        String outputDir = Dependence.BASE_DIR + "/" + Dependence.PUB_ID + "/bigCover";
        File bigCoverFile = new File(outputDir + "/" + hash);


        try {
            if (bm == null || !isInsideDir(new File(outputDir), bigCoverFile)) {
                return;
            }
            ContentManager.checkDir(outputDir);
            OutputStream fOut = new FileOutputStream(bigCoverFile);
            // PNG is lossless, so Android ignores the quality value of 95 for this format.
            bm.compress(Bitmap.CompressFormat.PNG, 95, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, with a trailing separator added to the directory. With dir
     * /a/bigCover the base is /a/bigCover/, so /a/bigCover/abc passes, while a hash of ../x
     * resolves to /a/x and fails, and so does a sibling such as /a/bigCoverX/abc.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }


}
