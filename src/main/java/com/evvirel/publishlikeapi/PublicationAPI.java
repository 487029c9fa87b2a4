/*
 * Process-wide singleton that holds the list of Publication objects and spreads most calls over
 * them. Some calls apply to each publication and merge the results; others act on the publication
 * whose hash equals Dependence.PUB_ID. getPublicationList fills the list when it is empty on first
 * call. Status queries depend on order: getActiveDownloadIssues returns what the last
 * getUnfinishedIssueDownloads call gathered.
 */
package com.evvirel.publishlikeapi;

import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.utils.Dependence;

import java.util.ArrayList;
import java.util.TreeSet;

public class PublicationAPI {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile PublicationAPI instance;
    private ArrayList<Publication> publicationList = new ArrayList<>();

    public static PublicationAPI getInstance() {
        if (instance == null) {
            synchronized (PublicationAPI.class) {
                if (instance == null) {
                    instance = new PublicationAPI();
                }
            }
        }
        return instance;
    }

    /**
     * A null listener means a synchronous load that returns the list. With a listener the load
     * runs in the background and the call returns null. An unknown hash also gives null.
     */
    public ArrayList<IssueInfo> loadIssuesByPublication(String publicationHash, IOnTaskCompleteListener listener) {
        Publication publication = getPublicationByHash(publicationHash);
        if (publication != null) {
            if (listener == null) {
                return publication.loadIssues();
            } else {
                return publication.loadIssues(listener);
            }
        } else {
            return null;
        }
    }

    /**
     * Only publications with no issues yet are loaded. The one listener is called once for each of
     * them.
     */
    public void loadAllIssues(IOnTaskCompleteListener listener) {
        for (Publication publication : publicationList) {
            if (publication.getIssuesInfo().size() == 0) {
                loadIssuesByPublication(publication.hash, listener);
            }
        }
    }

    /**
     * If no publication matches PUB_ID, a set holding just "0" is returned. This matches the
     * fallback in getMaxYear.
     */
    public TreeSet<String> loadAllYears() {
        Publication publication = getPublicationByHash(Dependence.PUB_ID);
        if (publication != null) {
            return publication.loadAllYears();
        } else {
            TreeSet<String> emptyYears = new TreeSet<>();
            emptyYears.add("0");
            return emptyYears;
        }
    }

    /**
     * Expects the PUB_ID publication to already be in the list, as is also the case for
     * getPublicationIssues and getMaxYear.
     */
    public ArrayList<IssueInfo> getIssuesByYear(String year) {
        Publication publication = getPublicationByHash(Dependence.PUB_ID);
        return publication.getIssuesByYear(year);
    }

    public ArrayList<IssueInfo> getPublicationIssues(String hash) {
        Publication publication = getPublicationByHash(hash);
        return publication.getIssuesInfo();
    }

    public String getMaxYear() {
        Publication publication = getPublicationByHash(Dependence.PUB_ID);
        return publication.getMaxYear();
    }

    public ArrayList<IssueInfo> getFavoriteIssues() {
        ArrayList<IssueInfo> desiredInfoList = new ArrayList<>();
        for (Publication currentPublication : publicationList) {
            desiredInfoList.addAll(currentPublication.getFavoriteIssues());
        }
        return desiredInfoList;
    }

    /**
     * Returns the publication's own list rather than a copy, so changes to the list are visible
     * both ways.
     */
    public ArrayList<IssueInfo> getAllCurrentIssues() {
        if (Dependence.PUB_ID != null) {
            Publication publication = getPublicationByHash(Dependence.PUB_ID);
            if (publication != null) {
                return publication.issuesInfo;
            }
        }
        return new ArrayList<IssueInfo>();
    }

    /**
     * Publications are searched in list order, and the first one holding the hash wins.
     */
    public IssueInfo getIssueById(String hash) {
        for (Publication currentPublication : publicationList) {
            if (currentPublication.getIssueById(hash) != null) {
                return currentPublication.getIssueById(hash);
            }
        }
        return null;
    }

    public void saveToFile() {
        for (Publication currentPublication : publicationList) {
            currentPublication.saveToFile();
        }
        // the magazine list source is empty, so only a single publication is used
        if (!"".isEmpty()) {
            SavePublicationList.saveToFile();
        }
    }

    public void saveToFile(String pub_id) {
        Publication publication = getPublicationByHash(pub_id);
        if (publication != null) {
            publication.saveToFile();
        }
    }

    public void refreshIssues() {
        if (!"".isEmpty()) {
            refreshPublicationsList();
        }

        // Each publication is saved and then reloaded synchronously, one after another.
        for (Publication currentPublication : publicationList) {
            currentPublication.refreshIssues();
        }
    }

    public boolean checkDownloadingIssues() {
        for (Publication p : publicationList) {
            if (p.checkDownloadingIssues()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Besides merging the results, this refreshes each publication's activeDownloadIssues, which
     * getActiveDownloadIssues later reads.
     */
    public ArrayList<IssueInfo> getUnfinishedIssueDownloads() {
        ArrayList<IssueInfo> result = new ArrayList<>();

        for (Publication p : publicationList) {
            result.addAll(p.getUnfinishedIssueDownloads());
        }

        return result;
    }

    public ArrayList<IssueInfo> getActiveDownloadIssues() {
        ArrayList<IssueInfo> res = new ArrayList<>();

        for (Publication p : publicationList) {
            res.addAll(p.getActiveDownloadIssues());
        }

        return res;
    }

    public ArrayList<IssueInfo> getPausedMediaDownloads() {
        ArrayList<IssueInfo> res = new ArrayList<>();

        for (Publication p : publicationList) {
            res.addAll(p.getPausedMediaDownloads());
        }

        return res;
    }

    public ArrayList<Publication> getPublicationList() {
        if (publicationList.size() == 0) {
            if (!"".isEmpty()) {
                publicationList = ParseMagazineList.parseList();
            } else {
                createDefaultPublication();
            }
        }

        return publicationList;
    }

    /**
     * The array follows the order of the list passed in, so index i names publicationList.get(i).
     */
    public String[] getPublicationsNames(ArrayList<Publication> publicationList) {
        String[] pubNames = new String[publicationList.size()];
        int i = 0;
        for (Publication publication : publicationList) {
            pubNames[i++] = publication.name;
        }
        return pubNames;
    }

    /**
     * A null hash gives null without searching.
     */
    public Publication getPublicationByHash(String hash) {
        if (hash != null)
            for (Publication publication : publicationList) {
                if (publication.hash.equals(hash)) {
                    return publication;
                }
            }
        return null;
    }

    public Publication getPublicationByHash(ArrayList<Publication> publicationList, String hash) {
        for (Publication publication : publicationList) {
            if (publication.hash.equals(hash)) {
                return publication;
            }
        }
        return null;
    }


    public void createDefaultPublication() {
        Publication publication = new Publication();
        publication.hash = Dependence.PUB_ID;
        publicationList.add(publication);
    }

    /**
     * Publications missing from the new list are removed. Those already present keep their loaded
     * issues. Only new publications are added and loaded, synchronously.
     */
    public void refreshPublicationsList() {
        ArrayList<Publication> newList = ParseMagazineList.parseList();

        ArrayList<Publication> toDelete = new ArrayList<>();

        for (Publication currentPublication : publicationList) {
            if (getPublicationByHash(newList, currentPublication.hash) == null) {
                toDelete.add(currentPublication);
            }
        }


        // Removal happens after the loop, since removing during the for-each would break the
        // iteration.
        publicationList.removeAll(toDelete);
        for (Publication currentPublication : newList) {
            if (getPublicationByHash(currentPublication.hash) == null) {
                publicationList.add(currentPublication);
                loadIssuesByPublication(currentPublication.hash, null);
            }
        }
    }

    public IssueInfo getLastPaidIssue() {
        Publication publication = getPublicationByHash(Dependence.PUB_ID);

        if (publication == null) {
            return null;
        }

        return publication.getLastPaidIssue();
    }

    /**
     * An empty list counts as all loaded. A publication loaded only synchronously counts as not
     * loaded.
     */
    public boolean isAllPublicationsLoaded() {
        for (Publication p : publicationList) {
            if (!p.isLoaded()) {
                return false;
            }
        }
        return true;
    }
}
