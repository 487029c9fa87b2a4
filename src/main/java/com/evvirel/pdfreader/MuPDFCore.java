/*
 * Draws PDF pages through the native MuPDF library, which is loaded once when the class is
 * initialised. It also has a landscape mode that shows two pages side by side as one spread. The
 * native side keeps a current page: gotoPage moves it and refreshes pageWidth and pageHeight, and
 * the native size and draw calls act on that page. For that reason the public methods hold the
 * object lock across gotoPage and the native call that follows it. In a spread an even page sits
 * on the right with page-1 on its left, and an odd page sits on the left with page+1 on its right,
 * so page 0 is paired with a blank left half.
 */
package com.evvirel.pdfreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

public class MuPDFCore extends BasePdfRenderer {

    static {
        //Load native library by filename.
        System.loadLibrary("mupdf");
        Log.d("MyLog", "loaded lib ");
    }

    /**
     * Holds the value returned by openFile; the constructor treats 0 as a failed open and throws.
     * onDestroy sets it back to 0.
     */
    private long globals;//MuPDF-context variable(Native library Holder)

    /** Opens the given file in the native library. */
    public MuPDFCore(String filename) throws Exception {
        globals = openFile(filename);
        if (globals == 0) {
            throw new Exception("Failed to open " + filename);
        }
    }


    private native long openFile(String filename);

    private native int countPagesInternal();

    private native void gotoPageInternal(int localActionPageNum);

    private native float getPageWidth();

    private native float getPageHeight();

    private native void drawPage(Bitmap bitmap,
                                int pageW, int pageH,
                                int patchX, int patchY,
                                int patchW, int patchH);

    private native void updatePageInternal(Bitmap bitmap,
                                           int page,
                                           int pageW, int pageH,
                                           int patchX, int patchY,
                                           int patchW, int patchH);

    private native LinkInfo[] getPageLinksInternal(int page);

    private native void destroying();


    protected void gotoPage(int localActionPageNum) {
        // Negative indices are clamped to 0, so a spread's page -1 still moves the native page, to
        // page 0.
        if (localActionPageNum < 0)
            localActionPageNum = 0;
        gotoPageInternal(localActionPageNum);
        pageWidth = getPageWidth();
        pageHeight = getPageHeight();
    }

    /**
     * Get number of Pages.
     *
     * @return Number of pages
     */
    @Override
    public int countPages() {
        // The cached value is checked outside the lock; only the native count call is
        // synchronized.
        if (numPages < 0)
            numPages = countPagesSynchronized();

        return numPages;
    }

    private synchronized int countPagesSynchronized() {
        return countPagesInternal();
    }

    /**
     * Get Page Size.
     *
     * @param page page index
     * @return page size (double width in landscape mode)
     */
    @Override
    public PointF getPageSize(int page) {
        // A page at or past the count is clamped to the last page. In landscape the width is twice
        // one page's width, so a 600x800 page reports 1200x800.
        synchronized (this) {
            PointF pSize;
            // Если запрашиваемая страница меньше количества страниц текущего файла
            // идем на эту страницу, иначе переходим на последнюю страницу документа
            if (page < countPages())
                gotoPage(page);
            else
                gotoPage(countPages() - 1);

            if (isPortraitMode)
                pSize = new PointF(pageWidth, pageHeight);
            else
                pSize = new PointF(pageWidth * 2, pageHeight);

            return pSize;
        }
    }


    public Bitmap drawPage(int page,
                           int pageW, int pageH,
                           int patchX, int patchY,
                           int patchW, int patchH) {

        synchronized (this) {

            Log.d("drawPage", "page Width = " + pageW + " pageHeight = " + pageH);
            Bitmap bitmap;
            try {
                // The bitmap is the size of the patch. pageW and pageH give the full rendered page
                // size, and patchX and patchY give the patch's offset within it.
                bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
                if (isPortraitMode) {
                    gotoPage(page);
                    drawPage(bitmap, pageW, pageH, patchX, patchY, patchW, patchH);
                } else {
                    Canvas canvas = new Canvas(bitmap);
                    int leftPage, rightPage;
                    if (page % 2 == 0) {
                        rightPage = page;
                        leftPage = page - 1;
                    } else {
                        leftPage = page;
                        rightPage = page + 1;
                    }

                    // Example with pageW 2000, so singlePageW is 1000. With patchX 600 and patchW
                    // 800, leftPatchW is min(1000, 400) = 400 and rightPatchW is 400. With patchX
                    // 1200, min gives -200, which is clamped to 0, and the whole patch goes to the
                    // right page.
                    int singlePageW = pageW / 2,
                            leftPatchW = Math.min(singlePageW, singlePageW - patchX);
                    if (leftPatchW < 0)
                        leftPatchW = 0;
                    int rightPatchW = patchW - leftPatchW;
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

                    if (leftPatchW > 0) {
                        Bitmap leftBm = Bitmap.createBitmap(leftPatchW, patchH, Bitmap.Config.ARGB_8888);
                        gotoPage(leftPage);
                        // For page -1 nothing is drawn, leaving that half of the bitmap
                        // transparent.
                        if (leftPage >= 0) {
                            drawPage(leftBm, singlePageW, pageH, patchX, patchY, leftPatchW, patchH);
                        }
                        canvas.drawBitmap(leftBm, 0, 0, paint);
                        // The pixels are already copied onto the canvas, so the temporary bitmap
                        // can be freed.
                        leftBm.recycle();
                    }

                    if (rightPatchW > 0) {
                        Bitmap rightBm = Bitmap.createBitmap(rightPatchW, patchH, Bitmap.Config.ARGB_8888);
                        gotoPage(rightPage);

                        int x = 0;
                        // When the patch lies wholly on the right page, its x offset is made
                        // relative to that page: 1200 - 1000 = 200 in the example above.
                        if (leftPatchW == 0)
                            x = patchX - singlePageW;

                        // This compares against the cached numPages field, which stays -1 until
                        // countPages has run.
                        if (rightPage < numPages) {
                            drawPage(rightBm, singlePageW, pageH, x, patchY, rightPatchW, patchH);
                        }
                        // The right part is placed just after the left part's width within the
                        // patch bitmap.
                        canvas.drawBitmap(rightBm, leftPatchW, 0, paint);
                        rightBm.recycle();
                    }
                }
            } catch (OutOfMemoryError e) {
                // When memory runs out the method returns null, so callers must handle a null
                // bitmap.
                Log.d("MyLogMuPDF", e.toString());
                bitmap = null;
            }

            return bitmap;
        }
    }


    /**
     * Get LinkInfo for the page (both pages of the spread in landscape mode).
     * @param page page.
     */
    @Override
    public LinkInfo[] getPageLinks(int page) {
        synchronized (this) {
            LinkInfo[] pageLinkInfo;
            if (isPortraitMode)
                pageLinkInfo = getPageLinksInternal(page);
            else {
                int leftPage, rightPage;
                if (page % 2 == 0) {
                    leftPage = page - 1;
                } else {
                    leftPage = page;
                }

                if (page % 2 == 0) {
                    rightPage = page;
                } else {
                    rightPage = page + 1;
                }

                // As in drawPage, page -1 (the blank half beside page 0) and a page past the last
                // one are not looked up.
                LinkInfo leftPageLinks[] = leftPage >= 0 ? getPageLinksInternal(leftPage) : null,
                        rightPageLinks[] = rightPage < countPages() ? getPageLinksInternal(rightPage) : null;

                // A null result counts as zero links.
                int leftSize = leftPageLinks != null ? leftPageLinks.length : 0,
                        rightSize = rightPageLinks != null ? rightPageLinks.length : 0;

                pageLinkInfo = new LinkInfo[leftSize + rightSize];

                if (leftPageLinks != null)
                    System.arraycopy(leftPageLinks, 0, pageLinkInfo, 0, leftPageLinks.length);

                if (rightPageLinks != null) {
                    // Moves to the right page so that pageWidth is that page's own width, which is
                    // then used as the shift.
                    gotoPage(rightPage);
                    for (int i = 0; i < rightPageLinks.length; i++) {
                        LinkInfo temp = rightPageLinks[i];
                        // Right-page link rectangles are moved by one page width into spread
                        // coordinates; left-page links keep their own coordinates.
                        temp.rect.left += pageWidth;
                        temp.rect.right += pageWidth;
                        pageLinkInfo[leftSize + i] = temp;
                    }
                }

            }
            return pageLinkInfo;
        }
    }


    /**
     * Дестрой здесь.
     */
    @Override
    public void onDestroy() {
        synchronized (this) {
            // Runs under the lock so that no draw or size call can be inside the native library
            // while it is torn down.
            destroying();
            globals = 0;
        }
    }

}
