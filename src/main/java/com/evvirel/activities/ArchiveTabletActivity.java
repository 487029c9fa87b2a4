/*
 * Runs the tablet layout of the issue archive: a fullscreen pager whose pages each hold several
 * issue fragments. onCreate finds the pager, builds the UI and calls init, and it downloads covers
 * only when a known publication is set. showIssues creates a new TabletPagerAdapter for
 * currentYear. Progress updates look up an issue's fragment by hash in the shared map. Deletion
 * goes through a quick-action popup attached to that issue's view. Unlike the phone version, the
 * magazine list opens as a dialog.
 */
package com.evvirel.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solteto.NstyleMan.R;
import com.evvirel.archive.UpdateViewUtils;
import com.evvirel.archive.pager.DownloadCovers;
import com.evvirel.archivetablet.BitmapManager;
import com.evvirel.archivetablet.MagazineListDialog;
import com.evvirel.archivetablet.PageFragment;
import com.evvirel.archivetablet.TabletPagerAdapter;
import com.evvirel.pdfreader.quickaction.ActionItem;
import com.evvirel.pdfreader.quickaction.QuickAction;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

import java.util.ArrayList;

public class ArchiveTabletActivity extends BaseArchiveActivity {

    /**
     * Tag for the log lines written when an update or delete cannot be done.
     */
    private final String TAG = "MyLog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag is set before setContentView, so the layout is laid out without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.issue_container_tablet);

        pager = (ViewPager) findViewById(R.id.pager);
        // No adapter is set here; the pager gets its first adapter in showIssues.
        downloadCovers = new DownloadCovers(this, pager);

        buildUI();

        init(savedInstanceState);

        if (Dependence.PUB_ID != null && PublicationAPI.getInstance().getPublicationByHash(Dependence.PUB_ID) != null) {
            downloadCovers.downloadAll();
        }
    }

    @Override
    public void updateIssueControls(IssueInfo pIssue) {
        try {
            Fragment fragment = mPageReferenceMap.get(pIssue.hash);

            if (fragment != null) {
                View parentView = fragment.getView();

                if (parentView != null) {
                    TextView textViewDownloading = (TextView) parentView.findViewById(R.id.textViewDownloading);
                    ProgressBar pbarDownload = (ProgressBar) parentView.findViewById(R.id.progressBarDownload);
                    Button btn = (Button) parentView.findViewById(R.id.btn_load);

                    UpdateViewUtils.updateViewControls(pIssue, pbarDownload);
                    UpdateViewUtils.updateViewControls(pIssue, textViewDownloading);

                    UpdateViewUtils.updateViewControls(pIssue, btn);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void showDeleteDialog(final String hash) {
        // The cast assumes the adapter is a TabletPagerAdapter and that each of its pages is a
        // PageFragment.
        TabletPagerAdapter adapter = (TabletPagerAdapter) pager.getAdapter();
        PageFragment curFragment = (PageFragment) adapter.instantiateItem(pager, pager.getCurrentItem());

        // A tablet page holds several issues, so the page is asked for the fragment matching this
        // hash; if the issue is not on the visible page, it is only logged.
        Fragment issueFragment = curFragment.getIssueFragmentByHash(hash);

        if (issueFragment != null) {
            showIssueDialog(PublicationAPI.getInstance().getIssueById(hash), issueFragment.getView());
        } else {
            Log.d(TAG, "unable to delete " + hash);
        }
    }

    @Override
    public void showIssues(ArrayList<IssueInfo> issueInfos) {
        super.showIssues(issueInfos);

        // Called before the new adapter is built, so the rebuilt pages start after this clear.
        BitmapManager.clear();

        // The adapter receives currentYear from the base class along with the issues and the
        // shared fragment map.
        TabletPagerAdapter pagerAdapterMine = new TabletPagerAdapter(
                getSupportFragmentManager(), currentYear, issueInfos, this, mapChangeListener);

        pager.setAdapter(null);
        pager.setAdapter(pagerAdapterMine);

        pager.getAdapter().notifyDataSetChanged();
        pager.invalidate();
    }

    private void showIssueDialog(final IssueInfo pIssue, final View pParent) {
        ActionItem action = new ActionItem();

        // As on the phone, issues awaiting purchase or download get no menu at all.
        if(pIssue.getStatusOfIssue() != IssueInfo.READY_FOR_PURCHASE &&  pIssue.getStatusOfIssue() != IssueInfo.READY_FOR_DOWNLOADING) {

            final QuickAction qa = new QuickAction(pParent);
            // An issue that is neither marked readyWithoutMedia nor READY_FOR_READING gets only
            // Delete. Any other issue gets Delete and Share.
            if(!pIssue.readyWithoutMedia && pIssue.getStatusOfIssue() != IssueInfo.READY_FOR_READING) {
                action.setTitle(getString(R.string.delete));
                action.setIcon(getResources().getDrawable(R.drawable.icon_delete));
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteIssue(pIssue.hash);
                        qa.dismiss();
                    }
                });

                qa.addActionItem(action);
            } else {
                action.setTitle(getString(R.string.delete));
                action.setIcon(getResources().getDrawable(R.drawable.icon_delete));
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteIssue(pIssue.hash);
                        qa.dismiss();
                    }
                });

                qa.addActionItem(action);

                // A new item is needed here because the earlier one is already in the popup.
                action = new ActionItem();
                action.setTitle(getString(R.string.share));
                action.setIcon(getResources().getDrawable(R.drawable.issue_menu_share));
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showShareDialog();
                        qa.dismiss();
                    }
                });

                qa.addActionItem(action);
            }

            qa.setAnimStyle(4);
            qa.show();
        }
    }

    @Override
    public void openMagazinesList() {
        // Opens a dialog in this activity rather than starting a separate screen, so no activity
        // result is involved.
        final MagazineListDialog magazineListDialog = MagazineListDialog.newInstance(ArchiveTabletActivity.this);
        magazineListDialog.show(getSupportFragmentManager(), null);
    }
}
