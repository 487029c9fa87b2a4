/*
 * Gives a ViewPager a fixed list of prebuilt views, one page per list entry. The pager's container
 * gains a page's view when it asks for that position and loses it when the position is destroyed.
 */
package com.evvirel.pdfreader.media;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of GalleryActivity: one ready-made view per page.
 */
public class GalleryPagerAdapter extends PagerAdapter {

    private List<View> pages;

    public GalleryPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned by instantiateItem is the view itself, so a page matches its key
        // by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
