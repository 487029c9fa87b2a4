/*
 * Tracks, for each issue hash, whether caching and media unzipping have finished, seeding the two
 * flags from the issue's status in PublicationAPI the first time a hash is seen. Each completion
 * callback sets its flag, updates the issue's ready state through setIssueReady, and broadcasts an
 * intent with a type code, the hash, and whether both flags are now true.
 */
package com.evvirel.archive.download.services;

import android.content.Context;
import android.content.Intent;

import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

import java.util.HashMap;

public class ServiceHelper {

    /**
     * Keyed by issue hash; entries are added on first use and never removed, only reset.
     */
    private HashMap<String, IssueStateKeeper> helpMap;
    private Context context;

    public ServiceHelper(Context context) {
        this.context = context;
        helpMap = new HashMap<String, IssueStateKeeper>();
    }

    public void onCachingComplete(String hash) {
        IssueStateKeeper holder = getOrAddValue(hash);
        if (holder != null) {
            holder.caching_finished = true;
            setIssueReady(hash, holder);
            // The "complete" extra tells receivers whether the media part is also done.
            sendIntent(15, hash, holder.isComplete());
        }
    }

    public void onMediaUnzipComplete(String hash) {
        IssueStateKeeper holder = getOrAddValue(hash);
        if (holder != null) {
            holder.media_unzip_finished = true;
            setIssueReady(hash, holder);
            sendIntent(11, hash, holder.isComplete());
        }
    }

    /**
     * An issue still at READY_FOR_DOWNLOADING is left alone. Both flags give setReadyWithMedia,
     * caching alone gives setReadyWithoutMedia, and media alone changes nothing.
     */
    public void setIssueReady(String hash, IssueStateKeeper keeper) {
        PublicationAPI publication = PublicationAPI.getInstance();
        IssueInfo issue = publication.getIssueById(hash);
        if (issue != null && issue.getStatusOfIssue() != IssueInfo.READY_FOR_DOWNLOADING) {
            if (keeper.isComplete()) {
                issue.setReadyWithMedia();
            } else if (keeper.caching_finished) {
                issue.setReadyWithoutMedia();
            }
        }
    }

    private IssueStateKeeper getOrAddValue(String hash) {
        // Null, empty and unknown hashes give null, so the callbacks then neither update nor
        // broadcast; an unknown issue is not cached and is looked up again on the next call.
        if (hash == null || hash.isEmpty())
            return null;

        IssueStateKeeper result = helpMap.get(hash);
        if (result == null) {
            result = new IssueStateKeeper();
            PublicationAPI publication = PublicationAPI.getInstance();
            IssueInfo issue = publication.getIssueById(hash);
            if (issue == null)
                return null;
            else {
                // READY_FOR_READING sets both flags; readyWithoutMedia sets only the caching flag.
                result.caching_finished = (issue.getStatusOfIssue() == IssueInfo.READY_FOR_READING) || issue.readyWithoutMedia;
                result.media_unzip_finished = issue.getStatusOfIssue() == IssueInfo.READY_FOR_READING;
                helpMap.put(hash, result);
            }
        }
        return result;
    }

    public void eraseIssueStateKeeper(String hash) {
        IssueStateKeeper keeper = helpMap.get(hash);
        if (keeper != null) {
            // Keeps the entry, so the next callback finds cleared flags and does not reseed them
            // from the issue's status.
            keeper.erase();
        }
    }

    private void sendIntent(int type_, String hash_, boolean complete) {
        Intent intent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
        intent.putExtra("type", type_);
        intent.putExtra("task_hash", hash_);
        intent.putExtra("complete", complete);
        context.sendBroadcast(intent);
    }

    class IssueStateKeeper {
        boolean caching_finished;
        boolean media_unzip_finished;

        public IssueStateKeeper() {
            caching_finished = false;
            media_unzip_finished = false;
        }

        public boolean isComplete() {
            return (caching_finished && media_unzip_finished);
        }

        public void erase() {
            this.caching_finished = false;
            this.media_unzip_finished = false;
        }
    }
}
