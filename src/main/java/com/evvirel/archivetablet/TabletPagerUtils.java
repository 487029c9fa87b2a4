/*
 * Works out the grid used by the tablet pager: how many fixed-size issue tiles fit across and down
 * the screen, the margins between them, and which slice of the issue-fragment list each page
 * shows. init reads the action bar height and then measures the display, writing results into
 * static fields shared by every instance and read by other classes. Page counts and slices depend
 * on those statics, so init must run first. When no tile fits, the per-page capacity is 0 and the
 * resulting division errors are caught and give 0.
 */
package com.evvirel.archivetablet;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.evvirel.utils.DeviceUtils;

import java.util.ArrayList;

public class TabletPagerUtils {
    static final int START_ID = 155;//mean id of first view on first pager item

    private FragmentActivity mContext;

    /**
     * Static, so each init call overwrites the values for all users of this class.
     */
    public static int column_issues;
    public static int row_issues;
    public static int column_margin;
    public static int row_margin;

    /**
     * Tile size in dp, compared against the screen size converted to dp.
     */
    public static final int ISSUES_WIDTH = 316;
    public static final int ISSUES_HEIGHT = 306;

    private int actionBarHeight;
    private int statusBarHeight;


    public ArrayList<IssueTabletFragment> issueTabletFragments;
    private String TAG = "MyLog_TABLET_PagerAdapter";

    public TabletPagerUtils(FragmentActivity context, ArrayList<IssueTabletFragment> issueTabletFragments, TabletPagerAdapter adapter) {
        this.mContext = context;
        this.issueTabletFragments = issueTabletFragments;
    }

    public void init() {
        setMenuHeight();
        countOfIssueViewOnDisplay();
    }


    private void setMenuHeight () {
            //set top menu bar height
            android.app.ActionBar actionBar = mContext.getActionBar();
            actionBarHeight = actionBar.getHeight();
            // A height of 0 falls back to the theme's actionBarSize converted to pixels; if the
            // attribute cannot be resolved the height stays 0.
            if (actionBarHeight == 0) {
                TypedValue tv = new TypedValue();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, mContext.getResources().getDisplayMetrics());
                }
            }
        // Fixed at 0, so only the action bar is subtracted from the usable height.
        statusBarHeight = 0;
    }

    public static int getMaxIssuesCount() {
        return column_issues * row_issues;
    }

    /**
     * Issues left over after the full pages, e.g. 10 issues at 6 per page gives 4; a capacity of 0
     * makes % throw ArithmeticException, which is caught and gives 0.
     */
    public static int getRest(int issueCount) {
        int result = 0;
        try {
            result = issueCount % getMaxIssuesCount();
        } catch (ArithmeticException e) {
        }
        return result;
    }

    /**
     * Id offset for a page's first view, e.g. 6 per page and count 2 gives 12 + 155 = 167.
     */
    static public int getStartIndex(int count) {
        return getMaxIssuesCount() * count + START_ID;
    }

    /*
     Recalculate issue view counts and margins size to reflow UI elements
    */
    public void countOfIssueViewOnDisplay() {
        DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);

        //get screen width and height in dp
        int layoutWidth = (int) DeviceUtils.convertPixelsToDp(dm.widthPixels, mContext);
        // The bar height is subtracted in pixels before the conversion to dp.
        int layoutHeight = (int) DeviceUtils.convertPixelsToDp(dm.heightPixels - statusBarHeight - actionBarHeight, mContext);

        // Integer division drops partial tiles, e.g. a width of 1280 dp gives 1280 / 316 = 4
        // columns.
        column_issues = layoutWidth / ISSUES_WIDTH; // count at X-axis
        row_issues = layoutHeight / ISSUES_HEIGHT; // count at Y-axis

        // Leftover space is split across columns + 1 gaps, counting both edges: (1280 - 4 * 316) /
        // 5 = 3 dp; the same applies to rows, e.g. a height of 700 dp gives 2 rows and (700 - 612)
        // / 3 = 29 dp.
        column_margin = (layoutWidth - column_issues * ISSUES_WIDTH) / (column_issues + 1);
        row_margin = (layoutHeight - row_issues * ISSUES_HEIGHT)/ (row_issues + 1);
    }

    /**
     * Ceiling division, e.g. 10 issues at 6 per page gives 1 + 1 = 2 pages; a capacity of 0 throws
     * in the division, which is caught and gives 0 pages.
     */
    public int getPageCount() {
        int issueCount = issueTabletFragments.size();
        int rest = getRest(issueCount);
        int result = 0;
        try {
            result = (issueCount / getMaxIssuesCount()) + ((rest == 0) ? 0 : 1);
        } catch (ArithmeticException e) {
        }
        return result;
    }

    /**
     * position must be below getPageCount; only the last page is shortened to the remainder, e.g.
     * 10 issues at 6 per page and position 1 gives start 6 and 4 items, indices 6 to 9.
     */
    public ArrayList<IssueTabletFragment> getFragmentsPerPage(int position) {
        ArrayList<IssueTabletFragment> res;
        int size = issueTabletFragments.size();
        int startPosition = position * getMaxIssuesCount();
        int issuesCount = getMaxIssuesCount();
        if (position + 1 == getPageCount()) {
            if (getRest(size) != 0)
                issuesCount = getRest(size);
        }
        res = new ArrayList<IssueTabletFragment>();
        for (int i = startPosition; i < startPosition + issuesCount; i++)
            res.add(issueTabletFragments.get(i));
        return res;
    }

}
