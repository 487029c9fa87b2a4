/*
 * Base contract for a PDF page renderer: subclasses count pages, report page sizes, draw page
 * patches into bitmaps and list links. The base keeps shared page-size fields, a cached page count
 * and a volatile portrait/landscape flag. The filename constructor does nothing itself.
 */
package com.evvirel.pdfreader;

import android.graphics.Bitmap;
import android.graphics.PointF;

public abstract class BasePdfRenderer {
    protected float pageWidth;
    protected float pageHeight;

    protected volatile boolean isPortraitMode = true;//отображение (по умолчанию: портрет)
    /**
     * -1 means not yet counted; MuPDFCore.countPages fills this in on its first call.
     */
    protected int numPages = -1;


    public BasePdfRenderer() {

    }

    public BasePdfRenderer(String filename) throws Exception {
    }

    public void setMode(boolean portrait) {
        isPortraitMode = portrait;
    }

    public boolean getMode() {
        return isPortraitMode;
    }

    public abstract int countPages();

    public abstract PointF getPageSize(int page);

    public abstract Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH);

    public abstract LinkInfo[] getPageLinks(int page);

    public abstract void onDestroy();

}
