/*
 * Draws a horizontally scrolling strip of page thumbnails from a shared page map, with shadows,
 * one-based page numbers and a marker under the current page, and turns taps into page selection
 * on the reader view. Pages are laid out as spreads: a gap of page_space follows each even-indexed
 * page, or every page in bookmark mode. The same width rule is repeated in calcMaxWidth, draw,
 * getPageOnTouch and scrollToPage, so they must change together or hit testing, scrolling and
 * drawing disagree. Drags move scrollPos directly, ImageScroller animations move it through
 * computeScroll, and maxValue bounds flings.
 */
package com.evvirel.pdfreader.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.solteto.NstyleMan.R;
import com.evvirel.pdfreader.Page;
import com.evvirel.pdfreader.ReaderView;

import java.util.HashMap;

public class PagesRibbon extends View {
    private final ReaderView readerView;

    public HashMap<Integer, Page> pages;
    private Context mContext;

    private final ImageScroller scroller;
    private VelocityTracker velocityTracker;

    private Bitmap bmShadGloss;
    private Bitmap bmShadow;
    private Bitmap bmCurrentPage;
    public int previewWidth;
    public int previewHeight;
    /**
     * Replaced in the constructor by previewHeight + topGap + textGap.
     */
    private int panelHeight = 230;
    int topGap = 5;
    int textGap = 30;

    /**
     * Pixel offset of the strip's left edge; every thumbnail is drawn at its strip position minus
     * this value.
     */
    private float scrollPos = 0;
    private int pageCount;
    /**
     * Largest scroll offset, the strip width minus the view width; it can be negative when the
     * strip is narrower than the view, and only calcMaxWidth in bookmark mode clamps it at 0.
     */
    private int maxValue = 0;
    /**
     * Position of the ACTION_DOWN that started a gesture, compared at ACTION_UP to tell a tap from
     * a drag.
     */
    private Point lastTouch = new Point(0, 0);
    private float lastX;
    private int pageIndex;
    private boolean bookmarkMode = false;

    public int MAX_HEIGHT = 240;
    public int MIN_HEIGHT = 128;
    private int page_space;


    public PagesRibbon(Context c, ReaderView _readerView, HashMap<Integer, Page> pages) {
        super(c);
        mContext = c;
        scroller = new ImageScroller(c);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        readerView = _readerView;
        bmShadGloss = BitmapFactory.decodeResource(c.getResources(), R.drawable.page_shad_gloss);
        bmShadow = BitmapFactory.decodeResource(c.getResources(), R.drawable.page_shadow);
        bmCurrentPage = BitmapFactory.decodeResource(c.getResources(), R.drawable.popup_line);

        this.pages = pages;
        // The constructor needs page 0 in the map, with its cache available after queryCache, to
        // size every thumbnail.
        pages.get(0).queryCache(this);

        // A quarter of the screen height, clamped to 128..240: 1920 px gives 480, cut to 240; 400
        // px gives 100, raised to 128.
        previewHeight = readerView.dm.heightPixels / 4;
        if (previewHeight > MAX_HEIGHT) {
            previewHeight = MAX_HEIGHT;
        } else if (previewHeight < MIN_HEIGHT) {
            previewHeight = MIN_HEIGHT;
        }

        // Every thumbnail uses page 0's aspect ratio: a 600x800 cache at height 240 gives scale
        // 0.3 and width 180, and other pages are drawn into that same box.
        float scale = (float) previewHeight / (float) pages.get(0).getCache().getHeight();
        previewWidth = (int) (pages.get(0).getCacheWidth() * scale);

        panelHeight = previewHeight + topGap + textGap;

        // 18% of the preview width, so a width of 180 gives a gap of 32.
        page_space = (int) (0.18 * previewWidth);

        Log.d("PageSpace", " = " + page_space);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always panelHeight, whatever the parent asks for.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), panelHeight);
    }

    /**
     * Walks every adapter page with the shared width rule; 4 pages at width 180 and gap 32 give
     * 212+180+212+180 = 784, so a 500 px view gets maxValue 284.
     */
    private void calcMaxWidth() {
        int sum_width = 0;
        for (int i = 0; i < readerView.getAdapter().getCount(); i++) {
            sum_width += previewWidth + ((i % 2 == 0 || bookmarkMode) ? page_space : 0);
        }
        maxValue = sum_width - getWidth();
        if (bookmarkMode) {

            if (maxValue < 0) {
                maxValue = 0;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        calcMaxWidth();

        // When a relayout shrinks the range below the current offset, animates back to maxValue
        // over 500 ms.
        if (scroller.getCurrX() > maxValue) {
            scroller.startScroll(scroller.getCurrX(), 0, maxValue - scroller.getCurrX(), 0, 500);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Refreshed on each draw; getPageOnTouch reads this value.
        pageCount = readerView.getAdapter().getCount();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(15);

        int sum_width = 0;

        int selectedHeight = 30;
        // Scale that brings the current-page marker to 30 px high.
        float selectedScale = (float) selectedHeight / (float) bmCurrentPage.getHeight();

        for (int i = 0; i < pageCount; i++) {
            // Skipped pages do not advance sum_width, so bookmarked pages pack together in
            // bookmark mode.
            if (bookmarkMode && !pages.get(i).isBookmarked()) {
                continue;
            }

            // A thumbnail is drawn when it lies within one preview width of either edge of the
            // view; the others release their cache in the else branch.
            if (sum_width - getCurrentValue() + previewWidth > 0
                    && sum_width - getCurrentValue() - previewWidth < getWidth()) {

                pages.get(i).queryCache(this);
                // These ratios turn fixed pixel margins into thumbnail pixels: 15 / cacheWidth *
                // previewWidth is the shadow's extra width on each side.
                float widthShadowScale1 = (float) 15 / pages.get(i).getCacheWidth();
                float widthShadowScale2 = (float) 11 / pages.get(i).getCacheWidth();
                float heightShadowScale = (float) 17 / 240;

                // Odd pages other than the last start a two-page spread, so their shadow spans two
                // thumbnails; page 0, the last page and every page in bookmark mode get a
                // single-page shadow.
                if (i % 2 == 1 && i != 0 && !bookmarkMode && i != pageCount - 1) {
                    canvas.drawBitmap(bmShadow,
                            new Rect(0, 0, bmShadow.getWidth(), bmShadow.getHeight()),
                            new RectF(-getCurrentValue() + sum_width - previewWidth * widthShadowScale1,
                                    0,
                                    -getCurrentValue() + sum_width + previewWidth * 2 + previewWidth * widthShadowScale1,
                                    previewHeight * (1 + heightShadowScale)),
                            paint);
                } else if (i == 0 || bookmarkMode || i == pageCount - 1) {
                    canvas.drawBitmap(bmShadow,
                            new Rect(0, 0, bmShadow.getWidth(), bmShadow.getHeight()),
                            new RectF((int) -getCurrentValue() + sum_width - previewWidth * widthShadowScale2,
                                    0,
                                    (int) -getCurrentValue() + sum_width + previewWidth + previewWidth * widthShadowScale2,
                                    previewHeight * (1 + heightShadowScale)),
                            paint);
                }

                canvas.drawBitmap(pages.get(i).getCache(),
                        new Rect(0, 0, pages.get(i).getCacheWidth(), pages.get(i).getCache().getHeight()),
                        new RectF(-getCurrentValue() + sum_width,
                                topGap,
                                -getCurrentValue() + sum_width + previewWidth,
                                topGap + previewHeight),
                        paint);

                // Even pages after 0 are the right half of a spread with no gap before them, so
                // the gloss is centred on their left edge, the spine.
                if (i % 2 == 0 && i > 0 && !bookmarkMode) {
                    canvas.drawBitmap(bmShadGloss,
                            new Rect(0, 0, bmShadGloss.getWidth(), bmShadGloss.getHeight()),
                            new RectF(-getCurrentValue() + sum_width - previewWidth + 20,
                                    topGap,
                                    -getCurrentValue() + sum_width + previewWidth - 20,
                                    previewHeight + topGap),
                            paint);
                }

                if (i == pageIndex) {
                    canvas.drawBitmap(bmCurrentPage,
                            new Rect(0, 0, bmCurrentPage.getWidth(), bmCurrentPage.getHeight()),
                            new RectF((-getCurrentValue() + sum_width + previewWidth / 2 - bmCurrentPage.getWidth() / 2),
                                    panelHeight - bmCurrentPage.getHeight() * selectedScale,
                                    (-getCurrentValue() + sum_width + previewWidth / 2 - bmCurrentPage.getWidth() / 2 + bmCurrentPage.getWidth()),
                                    panelHeight),
                            paint);
                }


                // Page numbers are one-based and drawn 10 px above the panel bottom.
                canvas.drawText("" + (i + 1), -getCurrentValue() + sum_width + previewWidth / 2, panelHeight - 10, paint);
            } else {
                pages.get(i).releaseCache(this, false);
            }
            sum_width += previewWidth + ((i % 2 == 0 || bookmarkMode) ? page_space : 0);
        }

        // Recomputed from the pages actually laid out, so in bookmark mode the range covers only
        // bookmarked pages.
        maxValue = sum_width - getWidth();
    }

    public float getCurrentValue() {
        return scrollPos;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps later move and up events coming to this view.
        super.onTouchEvent(event);
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch during a fling only stops it; lastTouch keeps the earlier point, which
                // the tap test at ACTION_UP then uses.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                } else {
                    lastTouch.x = (int) event.getX();
                    lastTouch.y = (int) event.getY();
                }
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per 500 ms and negated for the fling, because moving the
                // finger right lowers the offset.
                velocityTracker.computeCurrentVelocity(500);

                scroller.fling((int) getCurrentValue(), 0, (int) -velocityTracker.getXVelocity(), 0, 0, maxValue, 0, 0, 200);
                velocityTracker.recycle();
                velocityTracker = null;

                // A move of less than 5 px between down and up counts as a tap.
                int dist = (int) PointF.length(lastTouch.x - event.getX(), lastTouch.y - event.getY());
                if (dist < 5) { // on Page Touch
                    int i = getPageOnTouch((int) event.getX());
                    if (i >= 0) { // selected page
                        // In landscape an odd index is moved to the next one: tapping index 3
                        // shows index 4. Every tap hides the panel, even one past the last page.
                        if (mContext.getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_LANDSCAPE && i % 2 == 1) {
                            readerView.setDisplayedViewIndex(i + 1);
                        } else {
                            readerView.setDisplayedViewIndex(i);
                        }
                    }

                    readerView.getPagesPanel().hide();
                }


                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging right by 10 px lowers the offset by 10 px, with no clamping here.
                setCurrentValue(getCurrentValue() - (event.getX() - lastX));

                lastX = event.getX();
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Converts a view x into a strip position and walks the shared width rule until a page's right
     * edge, gap included, passes it; at offset 0, x = 200 with width 180 and gap 32 hits 212 first
     * and returns page 0. Returns -1 past the last page.
     */
    private int getPageOnTouch(int x) {
        int pos = (int) (getCurrentValue() + x);
        int posNow = 0;

        for (int i = 0; i < pageCount; i++) {
            if (bookmarkMode && !pages.get(i).isBookmarked()) {
                continue;
            }

            posNow += previewWidth + ((i % 2 == 0 || bookmarkMode) ? page_space : 0);

            if (posNow > pos) {
                return i;
            }
        }

        return -1;
    }

    public void setCurrentValue(float pos) {
        scrollPos = pos;
    }

    @Override
    public void computeScroll() {
        // Called during drawing; while an animation runs, copies its position into scrollPos and
        // asks for another frame.
        if (scroller.computeScrollOffset()) {
            setCurrentValue(scroller.getCurrX());
            invalidate();
        }
    }

    public void scrollToPage(int num) {
        pageIndex = num;
        // A range that is not positive, as before the first draw, is recomputed first.
        if (maxValue <= 0) {
            calcMaxWidth();
        }
        int endPos = 0;
        int pos = 0;
        if (!bookmarkMode) {
            // The page's offset is the sum of the widths before it: index 3 gives 212+180+212 =
            // 604, capped at maxValue.
            for (int i = 0; i < num; i++) {
                pos += previewWidth + ((i % 2 == 0) ? page_space : 0);
            }

            pos = Math.min(pos, maxValue);
            Log.d("scrollToPage", "All pages scroller.getCurrX = " + scroller.getCurrX());

            // startScroll takes a distance from the current x, not a target.
            endPos = pos - scroller.getCurrX();
            // Starting from the left, a target within one screen width of the end scrolls so the
            // strip (maxValue plus the view width) ends at the screen's right edge. This uses the
            // screen width, not the view width, which is 0 before the first layout.
            if (scroller.getCurrX() == 0
                    && maxValue - pos < readerView.dm.widthPixels) {
                endPos = maxValue + getWidth() - readerView.dm.widthPixels;
            }
            scroller.startScroll(scroller.getCurrX(), 0, endPos, 0, 300);
        } else {
            // An index past the end is lowered by one only.
            if (num >= pages.size()) {
                num--;
            }

            if (!pages.get(num).isBookmarked()) {
                // A page that is not bookmarked is absent from the strip, so the ribbon scrolls
                // back to 0.
                scroller.startScroll(scroller.getCurrX(), 0, -scroller.getCurrX(), 0, 300);
            } else {
                // Sums bookmarked pages up to and including num, giving the target's right edge.
                for (int i = 0; i <= num; i++) {
                    if (pages.get(i).isBookmarked()) {
                        pos += previewWidth + page_space;
                    }
                }

                Log.d("scrollToPage", "Bookmark scroller.getCurrX = " + scroller.getCurrX());
                int startPos = scroller.getCurrX();

                if (startPos > pos) {
                    startPos = 0;
                }

                endPos = pos - startPos;

                // Aligns the target's right edge with the screen's right edge: pos 1200 on a 1080
                // px screen gives offset 120, and a target on the first screen gives 0.
                if (pos > readerView.dm.widthPixels) {
                    endPos = pos - readerView.dm.widthPixels;
                } else {
                    endPos = 0;
                }

                scroller.startScroll(startPos, 0, endPos - startPos, 0, 300);
            }
        }

        invalidate();
    }

    /**
     * The range depends on the mode, so it is recomputed before scrolling back to the current
     * page.
     */
    public void setBookmarkMode(boolean bookmarkMode) {
        this.bookmarkMode = bookmarkMode;
        calcMaxWidth();
        scrollToPage(pageIndex);
        invalidate();
    }
}
