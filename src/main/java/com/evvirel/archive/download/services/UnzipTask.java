/*
 * Extracts a zip archive found at BASE_DIR/pub_id/hash/ in the background, into the same folder or
 * into its media/ subfolder, and reports progress as broadcasts. The constructor works out both
 * paths from pub_id, hash and isMedia. doInBackground streams each entry to disk and publishes a
 * start marker, then percentages, then "100". onProgressUpdate turns the start marker into a type
 * 17 broadcast and each percentage into a type 10 broadcast. onPostExecute hands completion to the
 * service as type 11 and then deletes the archive. Entries whose name contains "pdf" are stored as
 * hash + ".fty", and each entry's target is checked with isInsideOutputDir before anything is
 * created or written.
 */
package com.evvirel.archive.download.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends LocalAsyncTask {
    private String TAG = "MyLog_Unzip";
    private String hash;
    private Context context;
    private String pub_id;
    private String archivePath;
    private String outputPath;
    private boolean isMedia;

    public UnzipTask(Context context, String hash, String pub_id, boolean isMedia) {
        this.hash = hash;
        this.context = context;
        this.pub_id = pub_id;
        this.isMedia = isMedia;
        // For pub_id "p" and hash "h", media gives archive BASE_DIR + "p/h/h_media.zip" and output
        // "p/h/media/", while a PDF gives "p/h/h.zip" and "p/h/"; both outputs end with "/".
        archivePath = Dependence.BASE_DIR + pub_id + "/" + hash + "/" + hash + (isMedia ? "_media.zip" : ".zip");
        outputPath = Dependence.BASE_DIR + pub_id + "/" + hash + "/" + (isMedia ? "media/" : "");
        // type goes back to the service as unzip_type in onPostExecute, so it tells the media and
        // PDF extractions of one issue apart.
        type = "unzip_" + (isMedia ? "media" : "pdf");
        this.name = type + "_" +pub_id + "_" + this.hash;
        Log.d("MyLogUnzip", "archive: " + archivePath);
        Log.d("MyLogUnzip", "out: " + outputPath);
    }

    @Override
    protected Void doInBackground(Void... unused) {
        // When checkFile rejects the archive path the whole body is skipped, so neither the start
        // marker nor "100" is published.
        if (ContentManager.checkFile(archivePath)) {
            try {
                Log.d(TAG, "check file on " + archivePath + " dir");
                long total;
                // One 16384-byte array sets the input buffer size and the output buffer size, and
                // also carries every read-and-write chunk.
                byte data[] = new byte[16384];
                int count;

                FileInputStream fis = new FileInputStream(archivePath);
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis, data.length));
                ZipEntry ze;
                String filename;

                // The two-value form is the only one onProgressUpdate treats as the start; a lone
                // "0" would be broadcast as a zero percentage.
                publishProgress("0","first update");

                int uiUpdateIterator = 0;
                long sumRead = 0;
                // The divisor for media progress is the archive's size on disk, and sumReadMedia
                // adds up the compressed bytes of each entry, known once the entry is read.
                long totalMedia = fis.getChannel().size();
                long sumReadMedia = 0;
                while ((ze = zis.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        // A directory entry is resolved against outputPath, skipped with a warning
                        // if it leads outside it, and created otherwise.
                        if (!isInsideOutputDir(outputPath + "/" + ze.getName())) {
                            Log.w(TAG, "skip entry outside output dir " + ze.getName());
                            continue;
                        }
                        ContentManager.checkDir(outputPath + "/" + ze.getName());
                        Log.d(TAG, "check dir " + ze.getName());
                        continue;
                    }
                    // Both sumRead and total are per entry, so PDF percentages restart at 0 for
                    // each file; getSize gives -1 when the size is unknown.
                    sumRead = 0;
                    total = ze.getSize();
                    // Only makes sure outputPath exists and logs whether the target already
                    // exists; it does not create the entry's own folders.
                    createPDFFolder(ze.getName());
                    Log.d(TAG, "check dir " + ze.getName());
                    // The match is on the whole entry name, folder parts included, so every such
                    // entry lands on the same hash.fty in outputPath, and a later one overwrites
                    // an earlier one.
                    if (ze.getName().indexOf("pdf")!=-1) {
                        filename = hash + ".fty";
                    } else {
                        filename = ze.getName();
                    }
                    // The check runs on the final filename, so a renamed PDF entry is judged by
                    // where hash.fty will go.
                    if (!isInsideOutputDir(outputPath + "/" + filename)) {
                        Log.w(TAG, "skip entry outside output dir " + ze.getName());
                        continue;
                    }
                    String mediaTextDirectoryPath = "";
                    // Every folder segment of the path (the file's name left out) without a dot is
                    // created. For "img/p1/a.jpg" this creates media/img/ and media/img/p1/.
                    if (isMedia) {
                        mediaTextDirectoryPath = outputPath
                                + (outputPath.charAt(outputPath.length()-1)!= '/' ? "/" : "");
                        String subStrings[] = filename.substring(0, filename.lastIndexOf('/') + 1).split("/");
                        for (String currentSubString : subStrings) {
                         if(!currentSubString.contains(".")) {
                             mediaTextDirectoryPath+=currentSubString+"/";
                             File mediaTextDirectory = new File(mediaTextDirectoryPath);
                             if (!mediaTextDirectory.isDirectory()) {
                                 mediaTextDirectory.mkdirs();
                             }
                         }
                        }
                    }
                    // outputPath already ends with "/", so the extra separator gives "//", which
                    // the file system resolves to the same place.
                    FileOutputStream fos = new FileOutputStream(outputPath + "/" +  filename);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, data.length);
                    Log.d(TAG, "create file and buffered output stream ");
                    // Restarting the read count per entry keeps the first PDF update of each file
                    // at the same byte offset.
                    uiUpdateIterator = 0;
                    while ((count = zis.read(data, 0, data.length)) != -1) {
                        sumRead += count;
                        bos.write(data, 0, count);
                        // For PDFs a percent goes out on every 101st read of up to 16384 bytes,
                        // measured against the entry's uncompressed size when the archive gives
                        // it (an entry with a trailing data descriptor sends none). With a total of
                        // 10,000,000 bytes, the first update comes at 1,654,784 bytes and shows
                        // 16.
                        if (uiUpdateIterator == 100 && !isMedia && total > 0) {
                            long progress = 100 * sumRead / total;
                            publishProgress(Long.toString(progress));
                            uiUpdateIterator = 0;
                            continue;
                        }
                        uiUpdateIterator++;
                    }
                    sumReadMedia += ze.getCompressedSize();
                    if (isMedia) {
                        // With a 5,000,000-byte archive and entries of 1,000,000 and 1,500,000
                        // compressed bytes, the updates show 20 and then 50; headers keep the sum
                        // below the file size, so only the final "100" reaches 100.
                        long progress = 100 * sumReadMedia / totalMedia;
                        publishProgress(Long.toString(progress));
                    }
                    bos.flush();
                    // Closing bos also closes fos, and closeEntry finishes the entry before
                    // getNextEntry moves to the next one.
                    bos.close();
                    zis.closeEntry();
                }
                zis.close();
                zis.close();
                fis.close();
                Log.d(TAG, "unzip archiive!");
            } catch (Exception e) {
                Log.e(TAG, "unzip", e);
                // A failed extraction reports neither 100 nor completion and keeps its archive:
                // a cancelled task skips publishProgress and onPostExecute.
                cancel(false);
            }
            publishProgress("100");

        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        if (progress[0].equals("0") && progress.length == 2 && progress[1].equals("first update")) {
            Intent updateIntent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
            updateIntent.putExtra("type", 17);
            updateIntent.putExtra("task_hash", hash);
            Log.d(TAG, " UNZIP START " + this.hash);
            context.sendBroadcast(updateIntent);
        } else {
            Intent updateIntent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
            updateIntent.putExtra("type", 10);
            updateIntent.putExtra("process_progress", progress[0]);
            updateIntent.putExtra("task_hash", hash);
            Log.d(TAG, " UNZIP intent update  with " + hash + " hash // values = " + progress[0]);
            context.sendBroadcast(updateIntent);
        }
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (isMedia) {
            Log.d(TAG, " UNZIP MEDIA COMPLETE");
            Log.d(TAG, "download media for " + this.hash + " complete");
        }
        Intent notifyIntent = new Intent(Dependence.INTENT_SERVICE);
        notifyIntent.putExtra("type", 11);
        notifyIntent.putExtra("task_hash", hash);
        notifyIntent.putExtra("task_pubid", pub_id);
        notifyIntent.putExtra("unzip_type", type);
        context.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(context, notifyIntent));
        ContentManager.deleteFile(archivePath);
    }

    /**
     * Canonical paths resolve "..": with base /d/out, "/d/out/../x" becomes /d/x and is rejected.
     * Appending the separator keeps /d/out2 from passing as inside /d/out. An IOException here
     * lands in doInBackground's catch and cancels the task.
     */
    private boolean isInsideOutputDir(String path) throws IOException {
        String base = new File(outputPath).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    private void createPDFFolder(String zipname) {
        String dir = outputPath;
        File dirfile = new File(dir);
        if (!dirfile.isDirectory()) {
            dirfile.mkdirs();
        }
        String dirOfFolder;
        if (zipname.indexOf("pdf")!=-1) {
            dirOfFolder = outputPath+hash + ".fty";
        } else {
            dirOfFolder = outputPath+zipname;
        }
        File file = new File(dirOfFolder);
        Log.d(TAG,Boolean.toString(file.exists()));
    }
}
