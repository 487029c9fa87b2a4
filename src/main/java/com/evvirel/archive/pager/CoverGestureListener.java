/*
 * Maps gestures on one issue's cover to activity actions: a long press asks to delete the issue, a
 * confirmed single tap loads or opens it, and a double tap shows its large cover dialog. The
 * context must be a BaseArchiveActivity.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.publishlikeapi.IssueInfo;

public class CoverGestureListener extends GestureDetector.SimpleOnGestureListener {

    private BaseArchiveActivity activity;
    private IssueInfo issueInfo;

    public CoverGestureListener(Context context, IssueInfo issueInfo) {
        this.activity = (BaseArchiveActivity) context;
        this.issueInfo = issueInfo;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        activity.showDeleteDialog(issueInfo.hash);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        activity.onButtonLoad(issueInfo);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        new BigCoverDialog(activity, issueInfo.hash);
        return true;
    }
}
