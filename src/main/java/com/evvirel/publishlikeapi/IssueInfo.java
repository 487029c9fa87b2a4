/*
 * Holds one catalogue issue's metadata and a state code, and works out that state from files under
 * BASE_DIR/publication/hash/. The stored statusOfIssue changes on price, purchase, media and
 * delete events. checkStatus and getMediaStatus look for download artifacts in a fixed order:
 * partial download first, then the archive, then the unpacked .fty file. When none of them exists,
 * checkStatus falls back to the stored code. The fields are public or package-private, and the
 * parsers in this package fill them directly.
 */
package com.evvirel.publishlikeapi;

import android.util.Log;

import com.evvirel.pdfreader.RenderProxy;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.util.Date;

public class IssueInfo {

    public String hash;
    public Date date;
    public String title;
    public String month;
    public String year;
    public String headline;
    public String description;
    public String number;
    public String price;
    public boolean favorite;
    public boolean readyWithoutMedia = false;
    public String publication;

    boolean isPurchased = false;

    public static final int READY_FOR_PURCHASE = 0;
    public static final int READY_FOR_DOWNLOADING = 1;
    public static final int READY_FOR_READING = 2;
    public static final int DOWNLOADING = 3;
    public static final int PAUSE_OF_DOWNLOADING = 4;
    public static final int READY_FOR_READ_WO_MEDIA = 5;
    public static final int DECOMPRESS = 6;
    public static final int CACHING = 7;
    public static final int MEDIA = 8;

    /**
     * Статус выпуска. 0 - готов к покупке,1 - готов к скачиванию, 2 - готов к чтению,
     * 3 - в скачивании, 4 - скачивание на паузе, 5 - готов к чтению без медиаматериалов,
     * 6 - распаковка
     * 7 - кэширование
     * 8 - медиа
     */
    int statusOfIssue;

    /**
     * Функция, которая возвращает информацию о номере выпуска (month-year-number), для листинга выпусков в ListView
     */
    public String getNumberInfo() {
        // Each part is added only when it is non-null and non-empty. Number "12", month "05" and
        // year "2020" give "12, 05/2020", while a number alone gives "12, " with its separator.
        StringBuilder strNumberYearMonth = new StringBuilder();
        if (number != null && number.length() > 0)
            strNumberYearMonth.append(number).append(", ");
        if (month != null && month.length() > 0)
            strNumberYearMonth.append(month).append("/");
        if (year != null && year.length() > 0)
            strNumberYearMonth.append(year);

        return strNumberYearMonth.toString();
    }

    /**
     * Returns a state without storing it. For publication "mag" and hash "abc" it tests
     * mag/abc/abc.zip.smartreader (DOWNLOADING), then mag/abc/abc.zip (DECOMPRESS), then
     * mag/abc/abc.fty, and the first file that exists decides.
     */
    public int checkStatus() {
        int returnValue;

        String filePath = Dependence.BASE_DIR + publication + "/" + hash + "/" + hash + ".zip.smartreader";
        if (ContentManager.checkFile(filePath)) returnValue = DOWNLOADING;
        else {
            filePath = filePath.replace(".zip.smartreader", ".zip");
            if (ContentManager.checkFile(filePath)) returnValue = DECOMPRESS;
                //возможно, что здесь надо добавить случай с PAUSE_OF_DOWNLOADING
            else {
                filePath = filePath.replace(".zip", ".fty");
                if (ContentManager.checkFile(filePath)) {
                    // If the stored state is DOWNLOADING and the .fty now exists, the issue counts
                    // as readable without the page-cache check. Otherwise every page must be
                    // cached, or the result is CACHING.
                    if (getStatusOfIssue() == DOWNLOADING) returnValue = READY_FOR_READING;
                    else {
                        if (checkCachePages()) returnValue = READY_FOR_READING;
                        else returnValue = CACHING;
                    }
                } else {
                    // With no artifact on disk, a paused download reports DOWNLOADING and any
                    // other stored code is returned unchanged.
                    if (getStatusOfIssue() == PAUSE_OF_DOWNLOADING) returnValue = DOWNLOADING;
                    else returnValue = getStatusOfIssue();
                }
            }
        }

        return returnValue;
    }

    /**
     * Runs the same probe for the media archive, hash_media.zip.smartreader and then
     * hash_media.zip. If neither is present, the media part counts as READY_FOR_READING.
     */
    public int getMediaStatus() {
        int returnValue;
        String filePath = Dependence.BASE_DIR + publication + "/" + hash + "/" + hash + "_media.zip.smartreader";
        if (ContentManager.checkFile(filePath)) returnValue = MEDIA;
        else {
            filePath = filePath.replace(".zip.smartreader", ".zip");
            if (ContentManager.checkFile(filePath)) returnValue = DECOMPRESS;
                //возможно, что здесь надо добавить случай с PAUSE_OF_DOWNLOADING
            else returnValue = READY_FOR_READING;
        }

        return returnValue;
    }


    /**
     * Returns true only when the cache directory exists, the page count is read without an
     * exception, and cache/page0.tmp up to page(count-1).tmp all exist. A count of 3 needs page0,
     * page1 and page2, and a count of 0 gives true.
     */
    public boolean checkCachePages() {
        boolean returnValue = false;
        String path = Dependence.BASE_DIR + publication + "/" + hash + "/" + hash + ".fty";
        String pathToCache = Dependence.BASE_DIR + publication + "/" + hash + "/cache//";
        if (ContentManager.checkFile(pathToCache)) {
            try {
                RenderProxy rp = new RenderProxy(path);
                int count;
                try {
                    count = rp.countPages();
                } finally {
                    // The renderer is only needed for the page count, so it is released before the
                    // file checks, also when counting fails.
                    rp.onDestroy();
                }

                for (int i = 0; i < count; i++) {
                    //если каждая страница отработанна нет в /cache/
                    if (!ContentManager.checkFile(pathToCache + "page" + i + ".tmp")) {
                        //то кэширование не завершено
                        Log.d("MyLog_IssueInfo", "page " + i + " does not exist");
                        return returnValue;
                    }
                }
                returnValue = true;
            } catch (Exception e) {
                Log.d("MyLog_Publication", e.toString());
            }
        }
        return returnValue;
    }

    /**
     * price must be non-null because it is trimmed. A blank price or exactly "0" after trimming
     * makes the issue free: " 0 " gives READY_FOR_DOWNLOADING, while "0.00" gives
     * READY_FOR_PURCHASE.
     */
    public void addInitialInfo() {
        favorite = false;
        readyWithoutMedia = false;
        if (price.trim().isEmpty() || price.trim().equals("0")) statusOfIssue = READY_FOR_DOWNLOADING;
        else statusOfIssue = READY_FOR_PURCHASE;
    }

    /**
     * An issue still awaiting purchase keeps that state, and every other state falls back to
     * READY_FOR_DOWNLOADING.
     */
    public void onDelete() {
        if (statusOfIssue == READY_FOR_PURCHASE) statusOfIssue = READY_FOR_PURCHASE;
        else statusOfIssue = READY_FOR_DOWNLOADING;

        favorite = false;
        readyWithoutMedia = false;
    }

    public void setReadyWithMedia() {
        statusOfIssue = READY_FOR_READING;
        readyWithoutMedia = false;
    }

    /**
     * Content without media is marked with the MEDIA state plus the readyWithoutMedia flag.
     * onDelete and addInitialInfo clear the flag again.
     */
    public void setReadyWithoutMedia() {
        statusOfIssue = MEDIA;
        readyWithoutMedia = true;
    }

    public int getStatusOfIssue() {
        return statusOfIssue;
    }

    public void setStatusOfIssue(int statusOfIssue) {
        this.statusOfIssue = statusOfIssue;
    }

    /**
     * If the .fty file is present, the issue becomes readable. Otherwise READY_FOR_PURCHASE moves
     * to READY_FOR_DOWNLOADING, and any other state stays as it is and false is returned.
     * isPurchased is set in every case.
     */
    public boolean setPurchased() {
        boolean result = true;
        isPurchased = true;

        String filePath = Dependence.BASE_DIR + publication + "/" + hash + "/" + hash + ".fty";
        if (ContentManager.checkFile(filePath)) statusOfIssue = READY_FOR_READING;
        else {
            if (statusOfIssue == READY_FOR_PURCHASE) statusOfIssue = READY_FOR_DOWNLOADING;
            else result = false;
        }
        return result;
    }

}
