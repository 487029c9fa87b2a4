/*
 * Holds one publication's issue list and drives its loading, the matching of each issue's status
 * against the disk, and saving. Both loadIssues overloads parse the catalogue, add issue folders
 * that exist only on disk, set up each issue, read the local file and correct each status from the
 * files on disk. If the local parse fails, they write the catalogue back. The query methods filter
 * the shared issuesInfo list by year, favourite flag or status. The years cache and
 * activeDownloadIssues are shared state that later calls read.
 */
package com.evvirel.publishlikeapi;

import android.os.AsyncTask;
import android.util.Log;

import com.evvirel.archive.download.services.DownloadTextTask;
import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.TreeSet;

public class Publication {
    public String name;
    public String hash;
    public String editor_email;
    /**
     * Set from the parser on each load. getLastPaidIssue reads only "1" (newest first) or "0"; it
     * replaces any other value, including null, with a guess.
     */
    private String sortDirection;

    /**
     * Each load replaces this whole list, so a list returned by an earlier getIssuesInfo call is
     * not updated by a later load.
     */
    ArrayList<IssueInfo> issuesInfo = new ArrayList<>();

    /**
     * Filled lazily by getMaxYear and kept after that. Issues loaded later do not change it until
     * something empties it again.
     */
    private TreeSet<String> years = new TreeSet<>();

    /**
     * Shared list that getUnfinishedIssueDownloads clears and refills. getActiveDownloadIssues
     * returns this same object, so its contents change on each refill.
     */
    ArrayList<IssueInfo> activeDownloadIssues = new ArrayList<>();

    /**
     * Stays null until the listener overload of loadIssues runs. isLoaded depends on it, so a
     * synchronous load alone never counts as loaded.
     */
    private DownloadTextTask downloadTask = null;

    /**
     * Linear search by hash; returns the first match, or null when no issue has that hash.
     */
    public IssueInfo getIssueById(String hash) {
        IssueInfo res = null;
        for (IssueInfo currentInfo : issuesInfo) {
            if (currentInfo.hash.equals(hash)) {
                res = currentInfo;
                break;
            }
        }
        return res;
    }

    public ArrayList<IssueInfo> getIssuesByYear(String year) {
        ArrayList<IssueInfo> res = new ArrayList<>();
        for (IssueInfo info : issuesInfo) {
            if (info.year.equals(year)) {
                res.add(info);
            }
        }
        return res;
    }

    /**
     * Years sort as strings in descending order, so {"2019","2021"} gives "2021". The local-only
     * label can sort first, so the loop skips it. If only that label exists, it is returned. With
     * no years at all, the result is "0".
     */
    public String getMaxYear() {
        if(years.size() ==0){
            years = loadAllYears();
        }
        Object[] yearsObject = years.toArray();
        if (yearsObject.length > 0) {
            for (Object yearObject:yearsObject) {
                if (!yearObject.equals("Загружено")) {
                   return yearObject.toString();
                }
            }
            return yearsObject[0].toString();
        } else {
            return "0";
        }
    }

    /**
     * Years are collected only while Dependence.PUB_ID is set; otherwise the result is empty.
     * Duplicates collapse in the set, and the result is ordered in descending string order.
     */
    public TreeSet<String> loadAllYears() {
        TreeSet<String> allYears = new TreeSet<>();
        for (IssueInfo currentInfo : issuesInfo) {
            if (Dependence.PUB_ID != null) {
                allYears.add(currentInfo.year);
            }
        }
        allYears = (TreeSet<String>) allYears.descendingSet();
        return allYears;
    }

    public ArrayList<IssueInfo> getFavoriteIssues() {
        ArrayList<IssueInfo> desiredInfoList = new ArrayList<>();
        desiredInfoList.clear();
        for (IssueInfo currentInfo : issuesInfo) {
            if (currentInfo.favorite) {
                desiredInfoList.add(currentInfo);
            }
        }
        return desiredInfoList;
    }

    public void addInitialInfo() {
        for (IssueInfo currentInfo : issuesInfo) {
            currentInfo.addInitialInfo();
        }
    }

    /**
     * True as soon as any issue is downloading, decompressing or caching. A paused issue or one in
     * the media state does not count here.
     */
    public boolean checkDownloadingIssues() {
        for (IssueInfo info : issuesInfo) {
            if (info.statusOfIssue == IssueInfo.DOWNLOADING || info.statusOfIssue == IssueInfo.DECOMPRESS || info.statusOfIssue == IssueInfo.CACHING) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selection here differs from checkDownloadingIssues: it takes issues that are downloading
     * or in the media state. It refills the shared activeDownloadIssues rather than building a new
     * list.
     */
    public ArrayList<IssueInfo> getUnfinishedIssueDownloads() {
        activeDownloadIssues.clear();
        for (IssueInfo info : issuesInfo) {
            if (info.statusOfIssue == IssueInfo.DOWNLOADING || info.statusOfIssue == IssueInfo.MEDIA) {
                activeDownloadIssues.add(info);
            }
        }
        return activeDownloadIssues;
    }

    public ArrayList<IssueInfo> getActiveDownloadIssues() {
        return activeDownloadIssues;
    }

    /**
     * Selects paused issues whose main content is ready and which lack only their media folder.
     */
    public ArrayList<IssueInfo> getPausedMediaDownloads() {
        ArrayList<IssueInfo> res = new ArrayList<>();
        for (IssueInfo info : issuesInfo) {
            if (info.statusOfIssue == IssueInfo.PAUSE_OF_DOWNLOADING && info.readyWithoutMedia) {
                res.add(info);
            }
        }

        return res;
    }

    /**
     * Issues still ready for purchase are left unchanged; all other issues have their status
     * matched against the disk.
     */
    private void checkAlreadyDownloadedIssues() {

        for (IssueInfo info : issuesInfo) {
            if (info.statusOfIssue == IssueInfo.READY_FOR_PURCHASE) {
                continue;
            }

            checkIssueDownloaded(info);
        }
    }

    /**
     * Sets each status from two disk checks. If the .fty file and cached pages are present, the
     * issue becomes READY_FOR_READING when the media folder exists and MEDIA when it does not. An
     * issue in any download state whose files are not yet complete becomes PAUSE_OF_DOWNLOADING.
     */
    private void checkIssueDownloaded(IssueInfo info) {
        switch (info.statusOfIssue) {
            // If the files are not complete, a not-yet-downloaded issue keeps its status.
            case IssueInfo.READY_FOR_DOWNLOADING:
                if (checkPreparednessToRead(info)) {
                    boolean isMediaReady = isMediaReady(info);
                    info.readyWithoutMedia = !isMediaReady;
                    if (isMediaReady) {
                        info.statusOfIssue = IssueInfo.READY_FOR_READING;
                    } else {
                        info.statusOfIssue = IssueInfo.MEDIA;
                    }
                }
                break;
            case IssueInfo.READY_FOR_READING:
                // Only the media folder is checked here. An issue that is already readable can
                // only drop to MEDIA; it never becomes paused.
                info.readyWithoutMedia = !isMediaReady(info);
                if (info.readyWithoutMedia) {
                    info.statusOfIssue = IssueInfo.MEDIA;
                }
                break;
            case IssueInfo.DOWNLOADING:
            case IssueInfo.PAUSE_OF_DOWNLOADING:
            case IssueInfo.DECOMPRESS:
            case IssueInfo.CACHING:
            case IssueInfo.MEDIA:
                if (checkPreparednessToRead(info)) {
                    info.readyWithoutMedia = !isMediaReady(info);
                    if (info.readyWithoutMedia) {
                        info.statusOfIssue = IssueInfo.MEDIA;
                    } else {
                        info.statusOfIssue = IssueInfo.READY_FOR_READING;
                    }
                } else {
                    info.statusOfIssue = IssueInfo.PAUSE_OF_DOWNLOADING;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Readable means the issue folder holds "<hash>.fty" and IssueInfo.checkCachePages also
     * passes. Both checks are needed.
     */
    private boolean checkPreparednessToRead(IssueInfo info) {
        String pdfPath = Dependence.BASE_DIR + info.publication + "/" + info.hash + "/" + info.hash + ".fty";
        File pdfFile = new File(pdfPath);
        return pdfFile.exists() && info.checkCachePages();
    }

    private boolean isMediaReady(IssueInfo info) {
        File mediaFolder = new File(Dependence.BASE_DIR + info.publication + "/" + info.hash + "/media/");
        return mediaFolder.exists();
    }

    /**
     * The order matters. Disk-only issues are added before addInitialInfo so they are set up as
     * well. The disk check runs last so it sees the statuses set by the steps before it.
     */
    public ArrayList<IssueInfo> loadIssues() {
        ParseIssuesInfo parseIssuesInfo = new ParseIssuesInfo(this.hash);
        issuesInfo = parseIssuesInfo.parseXMLInfoAboutPublication(false);
        addLocalIssuesToList();
        sortDirection = parseIssuesInfo.getSortDirect();
        addInitialInfo();
        boolean localParseResult = parseIssuesInfo.parseLocalFile();
        checkAlreadyDownloadedIssues();
        // If the local file could not be parsed, the catalogue just built is written out.
        if (!localParseResult) {
            saveToFile();
        }
        return issuesInfo;
    }

    /**
     * A folder counts as an issue only if it is a directory holding at least one file ending in
     * ".fty".
     */
    private boolean itIssueFolder(File file) {
        return file.isDirectory() && file.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (name.endsWith(".fty"));
            }
        }).length > 0;
    }

    private void addLocalIssuesToList() {
        String path = Dependence.BASE_DIR;
        // A '/' is added only when BASE_DIR lacks one. For example, "/data/x" with hash "abc"
        // gives "/data/x/abc".
        File folder = new File(path + (path.charAt(path.length() - 1) == '/' ? "" : "/") + hash);

        if (folder.isDirectory()) {
            for (File file : folder.listFiles()) {
                if (itIssueFolder(file)) {
                    String name = file.getName();

                    boolean existsInfo = false;
                    // Folder names are matched against issue hashes, so a folder already in the
                    // catalogue is not added twice.
                    for (IssueInfo issueInfo : issuesInfo) {
                        if (issueInfo.hash.equals(name)) {
                            existsInfo = true;
                            break;
                        }
                    }

                    // issues found only on disk are grouped under a separate label
                    if (!existsInfo) {
                        IssueInfo newIssueInfo = new IssueInfo();
                        newIssueInfo.hash = name;
                        newIssueInfo.publication = hash;
                        newIssueInfo.year = "Загружено";
                        issuesInfo.add(newIssueInfo);
                    }
                }
            }
        }
    }

    /**
     * Returns null at once; the result comes through the listener. The listener gets null when no
     * issues were found and this publication's hash on success. Unlike the synchronous path, an
     * empty list ends the processing early, but only when a listener was given.
     */
    public ArrayList<IssueInfo> loadIssues(final IOnTaskCompleteListener listener) {
        IOnTaskCompleteListener localListener = new IOnTaskCompleteListener() {
            @Override
            public void onTaskComplete(String xml) {
                ParseIssuesInfo parseIssuesInfo = new ParseIssuesInfo(hash);
                issuesInfo = parseIssuesInfo.parseXmlInfoAboutPublication(xml);
                addLocalIssuesToList();
                if (issuesInfo.size() == 0 && listener != null) {
                    listener.onTaskComplete(null);
                    return;
                }
                sortDirection = parseIssuesInfo.getSortDirect();
                addInitialInfo();
                boolean localParseResult = parseIssuesInfo.parseLocalFile();
                checkAlreadyDownloadedIssues();

                if (!localParseResult) {
                    saveToFile();
                }

                if (listener != null) {
                    listener.onTaskComplete(hash);
                }
            }
        };

        // The publication hash replaces the PUB_ID placeholder in the query string.
        String pathToWeb = "http://api.reader.example/v2/catalog.api.php?code=PUB_ID&type=xmllist".replace("PUB_ID", hash);

        downloadTask = new DownloadTextTask(pathToWeb, localListener);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }

    /**
     * An empty or missing list is not written. SaveIssuesInfo then looks the issues up again
     * through PublicationAPI by this hash, so this object must be in that singleton's list.
     */
    public void saveToFile() {
        if (issuesInfo == null || issuesInfo.size() == 0) {
            return;
        }
        SaveIssuesInfo saveIssuesInfo = new SaveIssuesInfo();
        saveIssuesInfo.saveToFile(hash);
    }

    public ArrayList<IssueInfo> getIssuesInfo() {
        return issuesInfo;
    }

    /**
     * The current statuses are saved first, so the reload can read them back from the local file
     * before the disk check runs.
     */
    public ArrayList<IssueInfo> refreshIssues() {
        saveToFile();

        issuesInfo.clear();

        return loadIssues();
    }

    /**
     * Same search as getIssueById, but over a list passed in by the caller instead of this
     * publication's own list.
     */
    public IssueInfo getIssueById(ArrayList<IssueInfo> issuesInfo, String hash) {
        IssueInfo res = null;
        for (IssueInfo currentInfo : issuesInfo) {
            if (currentInfo.hash.equals(hash)) {
                res = currentInfo;
                break;
            }
        }
        return res;
    }

    public void printAllIssues(String msg) {
        String tag = "MyLogAllIssues";
        Log.d(tag, msg + " " + hash);
        for (IssueInfo info : issuesInfo) {
            Log.d(tag, info.toString());
        }

        Log.d(tag, "**************");
    }

    /**
     * Finds the newest issue whose status is 0 and whose trimmed price is neither empty nor "0".
     * For example, " 0 " is skipped and "1.99" is chosen.
     */
    public IssueInfo getLastPaidIssue() {

        String maxYear = getMaxYear();

        if (!(sortDirection != null && (sortDirection.equals("1") || sortDirection.equals("0")))) {
            // If the first issue has the latest year, the list is taken to be newest first ("1");
            // otherwise it is read from the end.
            sortDirection = issuesInfo.get(0).year.equals(maxYear) ? "1" : "0";
        }

        if (sortDirection.equals("1")) {
            for (IssueInfo issue : issuesInfo) {
                if (issue.statusOfIssue == 0 && !issue.price.trim().isEmpty() && !issue.price.trim().equals("0")) {
                    return issue;
                }
            }
        } else {
            for (int i = issuesInfo.size() - 1; i >= 0; i--) {
                IssueInfo issue = issuesInfo.get(i);

                if (issue.statusOfIssue == 0 && !issue.price.trim().isEmpty() && !issue.price.trim().equals("0")) {
                    return issue;
                }
            }
        }

        Log.d("MyLog_Subs", "last paid issue is null ");
        return null;
    }

    /**
     * True only after a background catalogue download has been started and has finished.
     */
    public boolean isLoaded() {
        return downloadTask != null && downloadTask.getFinished();
    }

}
