package com.evvirel.archive.pager;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.evvirel.archive.UpdateViewUtils;
import com.evvirel.publishlikeapi.IssueInfo;

import java.util.ArrayList;

/**
 * Page change listener that keeps the read button in step with the issue now selected in the
 * pager: on each page selection it looks up the issue at the pager's current position and lets
 * UpdateViewUtils refresh the button image. The issue list must follow the same order as the
 * pager's pages. The scroll callbacks do nothing.
 */
public class IssueChangeListener implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private Button btnRead;
    private ArrayList<IssueInfo> issueInfos;

    public IssueChangeListener(ViewPager pager, Button btnRead, ArrayList<IssueInfo> issueInfos) {
        this.pager = pager;
        this.btnRead = btnRead;
        this.issueInfos = issueInfos;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int page) {
        // Indexes with pager.getCurrentItem() and does not use the page argument.
        IssueInfo issueInfo = issueInfos.get(pager.getCurrentItem());
        UpdateViewUtils.updateButtonImage(issueInfo, btnRead);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
