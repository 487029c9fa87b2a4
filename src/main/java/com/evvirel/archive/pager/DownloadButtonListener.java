package com.evvirel.archive.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.publishlikeapi.IssueInfo;

import java.util.ArrayList;

/**
 * Click handler for the download or read button under a pager: it takes the issue at the pager's
 * current position and passes it to the activity's load action. setIssuesInfo must be called
 * before the first click, and the list must be in the same order as the pager's pages.
 */
public class DownloadButtonListener implements View.OnClickListener {

    private BaseArchiveActivity activity;
    private ViewPager pager;
    private ArrayList<IssueInfo> issuesInfo;

    public DownloadButtonListener(Context context, ViewPager pager) {
        this.pager = pager;
        this.activity = (BaseArchiveActivity) context;
    }

    @Override
    public void onClick(View v) {
        IssueInfo issue = issuesInfo.get(pager.getCurrentItem());
        activity.onButtonLoad(issue);
    }

    public void setIssuesInfo(ArrayList<IssueInfo> issuesInfo) {
        this.issuesInfo = issuesInfo;
    }

}
