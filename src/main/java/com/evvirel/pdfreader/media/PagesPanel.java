package com.evvirel.pdfreader.media;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solteto.NstyleMan.R;
import com.evvirel.pdfreader.Page;
import com.evvirel.pdfreader.ReaderView;

import java.util.HashMap;

/**
 * The reader's menu: the strip of page previews at the bottom of the screen, shown together with
 * the action bar. It starts hidden.
 */
public class PagesPanel extends LinearLayout {

    public boolean isVisible = false;
    private ReaderView readerView;
    private PagesRibbon pagesRibbon;

    public PagesPanel(Context context, ReaderView readerView, HashMap<Integer, Page> pages) {
        super(context);
        this.readerView = readerView;
        setOrientation(VERTICAL);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setBackgroundColor(getResources().getColor(R.color.menu_background));

        pagesRibbon = new PagesRibbon(context, readerView, pages);
        addView(pagesRibbon);
        setVisibility(View.GONE);
    }

    /**
     * Shows the strip scrolled to the displayed page; in bookmark mode it holds only the bookmarked
     * pages.
     */
    public void show(boolean bookmarkMode) {
        pagesRibbon.setBookmarkMode(bookmarkMode);
        pagesRibbon.scrollToPage(readerView.getDisplayedViewIndex());
        setVisibility(View.VISIBLE);
        isVisible = true;
        ActionBar actionBar = ((Activity) getContext()).getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public void hide() {
        setVisibility(View.GONE);
        isVisible = false;
        ActionBar actionBar = ((Activity) getContext()).getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
