/*
 * Runs the phone layout of the issue archive: a swipeable pager of issues with read and preview
 * buttons beneath it. onCreate sets up the pager, builds the buttons and calls the base class
 * init, and it downloads covers only when a known publication is already chosen. Each showIssues
 * call passes the new issue list to the button listeners and replaces both the pager adapter and
 * its page listener. Progress updates find an issue's page fragment by hash in the shared map.
 * Choosing another magazine opens a separate list screen whose result comes back through
 * onActivityResult.
 */
package com.evvirel.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solteto.NstyleMan.R;
import com.evvirel.archive.UpdateViewUtils;
import com.evvirel.archive.menu.HelpDialog;
import com.evvirel.archive.pager.DownloadButtonListener;
import com.evvirel.archive.pager.DownloadCovers;
import com.evvirel.archive.pager.IssueChangeListener;
import com.evvirel.archive.pager.PagerAdapter;
import com.evvirel.archive.pager.PreviewButtonListener;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

import java.util.ArrayList;

public class ArchivePhoneActivity extends BaseArchiveActivity {
    /**
     * Tag under which every caught exception in this class is logged.
     */
    public String TAG = "IabHelper";

    /**
     * Created in buildUI and given a fresh issue list on each showIssues call.
     */
    public DownloadButtonListener downloadButtonListener;
    public PreviewButtonListener previewButtonListener;
    /**
     * Replaced on each showIssues call; updateIssueControls uses it to refresh the current page.
     */
    public IssueChangeListener changeListener;

    private Button btnRead;

    /**
     * Marks the magazine-list request so onActivityResult can tell its result apart.
     */
    public final int REQUEST_CODE_PUB = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_container_phone);

        pager = (ViewPager) findViewById(R.id.pager);
        // The first adapter shows the issues already held by PublicationAPI; showIssues later
        // replaces it.
        PagerAdapter pagerAdapterMine = new PagerAdapter(getSupportFragmentManager(), PublicationAPI.getInstance().getAllCurrentIssues(),
                this, mapChangeListener);

        pager.setAdapter(pagerAdapterMine);

        // Needs the pager to exist, so it comes after the pager is found.
        downloadCovers = new DownloadCovers(this, pager);

        // buildUI must run before any showIssues call, because showIssues uses the listeners that
        // buildUI creates.
        buildUI();
        //  Try init activity
        init(savedInstanceState);

        // Covers are fetched only when a publication id is set and PublicationAPI knows that
        // publication.
        if (Dependence.PUB_ID != null && PublicationAPI.getInstance().getPublicationByHash(Dependence.PUB_ID) != null) {
            downloadCovers.downloadAll();
        }
    }

    @Override
    protected void buildUI() {
        super.buildUI();

        btnRead = (Button) findViewById(R.id.btnRead);

        btnRead.setBackgroundResource(R.drawable.ic_download);

        downloadButtonListener = new DownloadButtonListener(this, pager);
        btnRead.setOnClickListener(downloadButtonListener);

        Button btnPreview = (Button) findViewById(R.id.btnPreview);

        previewButtonListener = new PreviewButtonListener(this, pager);
        btnPreview.setOnClickListener(previewButtonListener);

        PagerTabStrip pagerTabStrip = (PagerTabStrip)findViewById(R.id.pagerTabStrip);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.separator_color));       //   Colour on Tab Indicator
    }

    @Override
    public void showIssues(ArrayList<IssueInfo> issueInfos) {
        super.showIssues(issueInfos);
        
        // The listeners keep their own copy of the list, so they must be updated here or they act
        // on the old issues.
        downloadButtonListener.setIssuesInfo(issueInfos);
        previewButtonListener.setIssuesInfo(issueInfos);

        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager(), issueInfos, this, mapChangeListener);

        pager.setAdapter(null);
        pager.setAdapter(pagerAdapter);

        // Tells the pager its data changed so it rebuilds its pages for the new adapter.
        pager.getAdapter().notifyDataSetChanged();

        // Built from the same list as the adapter so that page positions map to the right issues.
        changeListener = new IssueChangeListener(pager, btnRead, issueInfos);

        try {
            // Setting a page listener does not fire for the page already shown, so page 0 is
            // handled by hand to set up the read button; an empty list or another failure is only
            // logged.
            changeListener.onPageSelected(0);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        
        pager.setOnPageChangeListener(changeListener);
        pager.invalidate();
    }

    @Override
    public void updateIssueControls(final IssueInfo issue) {
        try {
            // The map links issue hashes to live page fragments; a page that was never created, or
            // whose view is gone, is skipped.
            Fragment fragment = mPageReferenceMap.get(issue.hash);

            if (fragment != null) {
                View parentView = fragment.getView();

                if (parentView != null) {
                    TextView textViewDownloading = (TextView) parentView.findViewById(R.id.textViewDownloading);
                    ProgressBar pbarDownload = (ProgressBar) parentView.findViewById(R.id.progressBarDownload);

                    UpdateViewUtils.updateViewControls(issue, pbarDownload);
                    UpdateViewUtils.updateViewControls(issue, textViewDownloading);

                    // Refreshes the read button for whichever page is visible, which need not be
                    // the updated issue.
                    changeListener.onPageSelected(pager.getCurrentItem());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void showHelpDialog() {
        new HelpDialog(this);
    }

    @Override
    public void showDeleteDialog(final String hash) {
        final IssueInfo issueInfo = PublicationAPI.getInstance().getIssueById(hash);

        // The dialog appears only for issues not awaiting purchase or download; otherwise the call
        // does nothing.
        if(issueInfo.getStatusOfIssue() != IssueInfo.READY_FOR_PURCHASE
                && issueInfo.getStatusOfIssue() != IssueInfo.READY_FOR_DOWNLOADING) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.delete_issue);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteIssue(hash);
                        }
                    });
            builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void openMagazinesList() {
        Intent intent = new Intent(this, MagazineListActivity.class);
        // The chosen magazine returns through onActivityResult under REQUEST_CODE_PUB.
        startActivityForResult(intent, REQUEST_CODE_PUB);
    }

    @Override
    public void loadPublication(final String hash) {
       super.loadPublication(hash);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with data and a "publication" extra switches publication. Without data, the
        // activity closes only when no publication id is set: if the user backs out of the list on
        // first launch, data and PUB_ID are both null, so onBackPressed runs.
        if (requestCode == REQUEST_CODE_PUB && data != null) {
            final String publicationName = data.getStringExtra("publication");

            if (publicationName != null) {
                onPublicationSelected(publicationName);
            }
        } else if (data == null && (Dependence.PUB_ID == null || Dependence.PUB_ID.isEmpty())) {
            onBackPressed();
        }
    }
}
