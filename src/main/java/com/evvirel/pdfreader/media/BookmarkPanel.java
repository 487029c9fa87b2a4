/*
 * A full-width strip of bookmark and menu buttons shown over the reader, taken from an inflated
 * layout and placed by pixel margins computed from the screen width. Portrait shows one bookmark
 * button for the displayed page. Landscape shows a pair for the two pages of a spread: the left
 * one is bound to the view index minus one and the right one to the index itself. Bookmark state
 * lives in the Page objects of the shared PDFActivity.pages map; taps toggle it, and updateButtons
 * reads it back when the page or orientation changes. The constructor also sets the static
 * bookmarkWidth that AudioPlayer reads when it places its controls.
 */
package com.evvirel.pdfreader.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solteto.NstyleMan.R;
import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.Page;
import com.evvirel.pdfreader.ReaderView;

import java.util.HashMap;

public class BookmarkPanel extends LinearLayout {

    private Context mContext;
    /**
     * The inflated layout, added as this panel's only child.
     */
    public RelativeLayout contentLayout;
    private ReaderView readerView;
    /**
     * The shared map from PDFActivity. It must hold an entry for every index looked up here,
     * because the listeners and updateButtons call methods on the result directly.
     */
    private HashMap<Integer, Page> pages;

    private Button btnBookmark;
    private Button btnBookmarkLandL;
    private Button btnBookmarkLandR;
    private Button btnMenu;

    /**
     * Gap in pixels between the centre line and each landscape bookmark.
     */
    public static int offset = 20;
    /**
     * Static, so it is shared with AudioPlayer. It is 30 until a panel is constructed and the
     * bookmark icon width after that.
     */
    public static int bookmarkWidth = 30;

    public BookmarkPanel(Context context, ReaderView rView) {
        super(context);

        mContext = context;
        pages = PDFActivity.pages;
        readerView = rView;

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentLayout = (RelativeLayout) li.inflate(R.layout.bookmark_panel, null);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        btnBookmark = (Button) contentLayout.findViewById(R.id.btnBookmark);
        btnBookmarkLandL = (Button) contentLayout.findViewById(R.id.btnBookmarkLandL);
        btnBookmarkLandR = (Button) contentLayout.findViewById(R.id.btnBookmarkLandR);

        // Example with a 1080 px screen and a 30 px icon: the left bookmark sits at 540 - 30 - 20
        // = 490, the right one at 560, and the single bookmark at 1050.
        int rightSide = rView.dm.widthPixels;
        Bitmap bmBookmark = BitmapFactory.decodeResource(context.getResources(), R.drawable.bookmark);
        bookmarkWidth = bmBookmark.getWidth();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bookmarkWidth, bookmarkWidth);
        layoutParams.leftMargin = rightSide / 2 - bmBookmark.getWidth() - offset;
        btnBookmarkLandL.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(bookmarkWidth, bookmarkWidth);
        layoutParams.leftMargin = rightSide / 2 + offset;
        btnBookmarkLandR.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(bookmarkWidth, bookmarkWidth);
        layoutParams.leftMargin = rightSide - bookmarkWidth;
        btnBookmark.setLayoutParams(layoutParams);

        btnMenu = (Button) contentLayout.findViewById(R.id.btnMenu);
        layoutParams = new RelativeLayout.LayoutParams(bookmarkWidth, bookmarkWidth);
        // In portrait the menu sits one icon left of the visible single bookmark, at 1020 in the
        // example. In landscape it takes the right edge, where the single bookmark is hidden.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.leftMargin = rightSide - bookmarkWidth * 2;
        } else {
            layoutParams.leftMargin = rightSide - bookmarkWidth;
        }

        btnMenu.setLayoutParams(layoutParams);

        setListeners();

        // The right button shows while the index is below the adapter count. The left one shows
        // only when a page comes before it, so at index 0 there is no left bookmark.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (readerView.getDisplayedViewIndex() > 0) {
                btnBookmarkLandL.setVisibility(View.VISIBLE);
            } else {
                btnBookmarkLandL.setVisibility(View.INVISIBLE);
            }

            if (readerView.getDisplayedViewIndex() < readerView.getAdapter().getCount()) {
                btnBookmarkLandR.setVisibility(Button.VISIBLE);
            } else {
                btnBookmarkLandR.setVisibility(Button.INVISIBLE);
            }

            btnBookmark.setVisibility(View.INVISIBLE);
        } else {
            btnBookmarkLandL.setVisibility(View.INVISIBLE);
            btnBookmarkLandR.setVisibility(View.INVISIBLE);
            btnBookmark.setVisibility(View.VISIBLE);
        }
        addView(contentLayout);

        // Sets each icon from its page's saved state, which the visibility code above does not do.
        updateButtons(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    private void setListeners() {
        // Each tap toggles the page and repaints only the tapped button. The other buttons catch
        // up on the next updateButtons.
        btnBookmark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Page page = pages.get(readerView.getDisplayedViewIndex());
                page.toggleBookmark();
                if (page.isBookmarked()) {
                    btnBookmark.setBackgroundResource(R.drawable.bookmark_press);
                } else {
                    btnBookmark.setBackgroundResource(R.drawable.bookmark);
                }
            }
        });

        btnBookmarkLandR.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Page page = pages.get(readerView.getDisplayedViewIndex());
                page.toggleBookmark();
                if (page.isBookmarked()) {
                    btnBookmarkLandR.setBackgroundResource(R.drawable.bookmark_press);
                } else {
                    btnBookmarkLandR.setBackgroundResource(R.drawable.bookmark);
                }
            }
        });

        btnBookmarkLandL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left page of the spread is the one before the displayed index.
                Page page = pages.get(readerView.getDisplayedViewIndex() - 1);
                page.toggleBookmark();
                if (page.isBookmarked()) {
                    btnBookmarkLandL.setBackgroundResource(R.drawable.bookmark_press);
                } else {
                    btnBookmarkLandL.setBackgroundResource(R.drawable.bookmark);
                }
            }
        });

        // The context must be a PDFActivity, because the tap casts it to reach the reader view.
        btnMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PDFActivity) mContext).getReaderView().showMenu(false);
            }
        });
    }

    /**
     * Resyncs visibility and icons with the current index; call it after the displayed page or the
     * orientation changes. Example in landscape at index 4 of 10: the right button shows page key
     * 4 and the left shows key 3. At index 0 only the right one shows.
     */
    public void updateButtons(boolean isPortrait) {
        if (isPortrait) {
            Page page = pages.get(readerView.getDisplayedViewIndex());
            if (page.isBookmarked()) {
                btnBookmark.setBackgroundResource(R.drawable.bookmark_press);
            } else {
                btnBookmark.setBackgroundResource(R.drawable.bookmark);
            }
            btnBookmarkLandL.setVisibility(View.INVISIBLE);
            btnBookmarkLandR.setVisibility(View.INVISIBLE);
            btnBookmark.setVisibility(View.VISIBLE);
        } else {
            if (readerView.getDisplayedViewIndex() < readerView.getAdapter().getCount()) {
                Page page = pages.get(readerView.getDisplayedViewIndex());
                if (page.isBookmarked()) {
                    btnBookmarkLandR.setBackgroundResource(R.drawable.bookmark_press);
                } else {
                    btnBookmarkLandR.setBackgroundResource(R.drawable.bookmark);
                }
                btnBookmarkLandR.setVisibility(View.VISIBLE);
            } else {
                btnBookmarkLandR.setVisibility(Button.INVISIBLE);
            }

            if (readerView.getDisplayedViewIndex() > 0) {
                Page page = pages.get(readerView.getDisplayedViewIndex() - 1);
                if (page.isBookmarked()) {
                    btnBookmarkLandL.setBackgroundResource(R.drawable.bookmark_press);
                } else {
                    btnBookmarkLandL.setBackgroundResource(R.drawable.bookmark);
                }
                btnBookmarkLandL.setVisibility(View.VISIBLE);
            } else {
                btnBookmarkLandL.setVisibility(View.INVISIBLE);
            }
            btnBookmark.setVisibility(View.INVISIBLE);
        }
    }
}
