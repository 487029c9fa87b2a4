/*
 * Listens for INTENT_BROADCAST_RECEIVER broadcasts and updates the download views of the fragment
 * that mPageReferenceMap holds for the broadcast's task hash, choosing its action from the integer
 * "type" extra. Types 0 (download), 10 (unzip, sent by UnzipTask) and 14 (caching) move the
 * progress bar. Types 16 and 17 show status text and set the issue's status, which later progress
 * types consult before drawing. Types 11 and 15 refresh the issue through
 * setPreparednessForReading, and types 1, 9 and 15 call into the activity. The context saved in
 * onReceive is cast to BaseArchiveActivity, so a receiver registered from any other kind of
 * context throws a ClassCastException on those types.
 */
package com.evvirel.archive.download.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solteto.NstyleMan.R;
import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.archive.DownloadButtonFunctions;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

import java.util.Map;

public class ArchiveReceiver extends BroadcastReceiver {

    private String TAG = "MyLogReciever";
    /**
     * Replaced on every onReceive and read by setPreparednessForReading and by the activity casts,
     * so it always belongs to the latest broadcast.
     */
    Context context;
    private Map<String,Fragment> mPageReferenceMap;

    public ArchiveReceiver(Map<String,Fragment> mPageReferenceMap) {
        this.mPageReferenceMap = mPageReferenceMap;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        handleIntent(intent);

    }

    private void handleIntent(Intent intent) {
        if (intent != null && intent.getAction().equals(Dependence.INTENT_BROADCAST_RECEIVER)) {
            int type = intent.getIntExtra("type", -1);
            String hash = intent.getStringExtra("task_hash");
            if (mPageReferenceMap != null) {
                // With no fragment or no view, the bar and text cases do nothing, but types 1, 9,
                // 11 and 15 still reach the activity.
                Fragment fragment = mPageReferenceMap.get(hash);
                View view = null;
                if (fragment != null) {
                    view = fragment.getView();
                }
                // Defaults to false; setPreparednessForReading hides the bar only when it is true.
                boolean isComplete = intent.getBooleanExtra("complete", false);
                switch (type) {
                    case 0:
                        // Download percentages are ignored while the issue is caching or
                        // decompressing, so they cannot overwrite those bars.
                        String process = intent.getStringExtra("process_progress");
                        IssueInfo issueInfo = PublicationAPI.getInstance().getIssueById(hash);
                        // 7: caching, 6: decompressing
                        if (issueInfo != null &&
                                issueInfo.getStatusOfIssue()!= IssueInfo.CACHING
                                && issueInfo.getStatusOfIssue() != IssueInfo.DECOMPRESS) {
                            if (view != null) {
                                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarDownload);
                                // Views are changed only when their tag equals the hash, so a page
                                // showing another issue is left alone.
                                if (progressBar != null && hash.equals(progressBar.getTag().toString())) {
                                    if (progressBar.isIndeterminate()) {
                                        progressBar.setIndeterminate(false);
                                    }
                                    progressBar.setProgress(Integer.parseInt(process));
                                }
                            }
                        }
                        break;
                    case 1:
                        ((BaseArchiveActivity)context).sendComplete(hash);
                        break;
                    // Type 4 hides the bar and the status text, each one only if its own tag
                    // matches the hash.
                    case 4:
                        if (view != null) {
                            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarDownload);
                            if (progressBar != null && hash.equals(progressBar.getTag().toString())) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                            TextView tv = (TextView) view.findViewById(R.id.textViewDownloading);
                            if (tv!=null&&hash.equals(tv.getTag().toString())) {
                                tv.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                    // If error_info starts with "Download incomplete:", the download is paused and
                    // continued again. Other non-empty text reloads through the activity while the
                    // issue is DOWNLOADING, and pauses media downloading otherwise. Any exception,
                    // such as a missing error_info, ends the case silently.
                    case 9:
                        try {
                            IssueInfo issue = PublicationAPI.getInstance().getIssueById(hash);
                            String taskErrorInfo = intent.getStringExtra("error_info");
                            if (taskErrorInfo.startsWith("Download incomplete:")) {
                                DownloadButtonFunctions.pauseDownloading(context,issue,mPageReferenceMap);
                                DownloadButtonFunctions.continueProcess(context, issue);
                                Log.d("MyLog_TEST", "restart");
                            } else if (!taskErrorInfo.equals("") ) {
                                int statusOfIssue = issue.getStatusOfIssue();
                                if (statusOfIssue == IssueInfo.DOWNLOADING) {
                                    ((BaseArchiveActivity) context).onButtonLoad(issue);
                                } else {
                                    DownloadButtonFunctions.pauseMediaDownloading(context, issue);
                                }
                            }
                        } catch (Exception e) {
                            break;
                        }
                        break;

                    // Unzip percentages are dropped while caching; a failed lookup is only logged
                    // and the bar is still updated.
                    case 10:
                        String processOfZip = intent.getStringExtra("process_progress");
                        try {
                            IssueInfo iss = PublicationAPI.getInstance().getIssueById(hash);
                            if (iss.getStatusOfIssue() == IssueInfo.CACHING) {
                                break;
                            }
                        } catch (Exception e) {
                            Log.d(TAG,e.toString());
                        }

                        if (view != null) {
                            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarDownload);
                            if (progressBar != null && hash.equals(progressBar.getTag().toString())) {
                                if (progressBar.isIndeterminate()) {
                                    progressBar.setIndeterminate(false);
                                }
                                try {
                                    // A percentage that fails to parse is printed and leaves the
                                    // bar at its last value.
                                    progressBar.setProgress(Integer.parseInt(processOfZip));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;

                    case 11:
                        setPreparednessForReading(fragment,hash,isComplete);
                        break;
                    case 14:
                        // The value is read from "caching_progress", and a null value leaves the
                        // bar unchanged.
                        String processOfCaching = intent.getStringExtra("caching_progress");
                        if (view != null) {
                            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarDownload);
                            if (progressBar != null && hash.equals(progressBar.getTag().toString())) {
                                if (progressBar.isIndeterminate()) {
                                    progressBar.setIndeterminate(false);
                                }
                                if (processOfCaching != null) {
                                    progressBar.setProgress(Integer.parseInt(processOfCaching));
                                }
                            }
                        }
                        break;
                    case 15:
                        // This repeats the earlier lookup, then also asks the activity to send its
                        // notification.
                        fragment = mPageReferenceMap.get(hash);
                        setPreparednessForReading(fragment,hash,isComplete);
                        ((BaseArchiveActivity) context).sendNotification();
                        break;
                    case 16:
                        if (view != null) {
                            TextView textView = (TextView) view.findViewById(R.id.textViewDownloading);
                            if (textView != null) {
                                textView.setVisibility(View.VISIBLE);
                                textView.setText(R.string.state_caching);
                            }
                        }
                        try {
                            IssueInfo issue = PublicationAPI.getInstance().getIssueById(hash);
                            // Setting CACHING makes later type 0 and 10 updates and the type 17
                            // status switch skip this issue.
                            issue.setStatusOfIssue(IssueInfo.CACHING);
                        } catch (Exception e) {
                            Log.d(TAG,e.toString());
                            break;
                        }
                        break;
                    case 17:
                        IssueInfo issueInfoUnzip = PublicationAPI.getInstance().getIssueById(hash);
                        if (issueInfoUnzip!= null && issueInfoUnzip.getStatusOfIssue()!= IssueInfo.CACHING) {
                            // Set only when the issue is not caching. From then on, type 0
                            // download updates are ignored for this issue.
                            issueInfoUnzip.setStatusOfIssue(IssueInfo.DECOMPRESS);
                            if (view != null) {
                                TextView textView = (TextView) view.findViewById(R.id.textViewDownloading);
                                if (textView != null) {
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText(R.string.state_decompress);
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Later broadcasts look fragments up in the new map; a null map makes handleIntent ignore
     * every broadcast.
     */
    public void setMapFragment(Map<String, Fragment> mPageReferenceMap) {
        this.mPageReferenceMap = mPageReferenceMap;
    }
    
    /**
     * The activity's controls are refreshed and the publication is saved for every call. The bar
     * is reset to determinate 0 and hidden together with the text only when isComplete holds and
     * the bar's tag matches.
     */
    private void setPreparednessForReading(Fragment fragment, String hash, boolean isComplete) {
        IssueInfo issue = PublicationAPI.getInstance().getIssueById(hash);

        ((BaseArchiveActivity)context).updateIssueControls(issue);
        PublicationAPI.getInstance().saveToFile(issue.publication);

        if (fragment != null && isComplete) {
            View view = fragment.getView();
            if (view != null) {
                ProgressBar progressBar = (ProgressBar) view
                        .findViewById(R.id.progressBarDownload);
                TextView textView = (TextView) view.findViewById(R.id.textViewDownloading);
                if (progressBar != null && hash!=null && hash.equals(progressBar.getTag().toString())) {
                    if (progressBar.isIndeterminate()) {
                        progressBar.setIndeterminate(false);
                    }
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
