/*
 * Copies each file entry of a zip archive into the target folder, creating folders as it goes. The
 * streams are read strictly in sequence: each getNextEntry call moves the input to the next
 * entry's data, which is then copied until that entry ends.
 */
package com.evvirel.archive.download.services;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder, keeping the entries' folders. Failures are only logged.
 */
public class Decompress {

    private String TAG = "MyLog_Decompress";
    private String zipFile;
    private String location;

    public Decompress(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public void unzip() {
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
            try {
                // One buffer serves every entry; each write uses only the count that read
                // returned.
                byte[] buffer = new byte[8192];
                ZipEntry ze;
                // getNextEntry closes the previous entry and leaves the stream at the start of
                // this entry's data.
                while ((ze = zis.getNextEntry()) != null) {
                    // The entry name is taken as a path relative to location, so subfolders inside
                    // the zip are kept.
                    File out = new File(location, ze.getName());
                    if (ze.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Parent folders are made here as well, because an archive may list a file
                    // without a separate entry for its folder.
                    out.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        int count;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((count = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                    } finally {
                        fos.close();
                    }
                    zis.closeEntry();
                }
            } finally {
                zis.close();
            }
        } catch (IOException e) {
            // The caller gets no signal of failure, and files written before the error stay on
            // disk.
            Log.e(TAG, "unzip " + zipFile, e);
        }
    }
}
