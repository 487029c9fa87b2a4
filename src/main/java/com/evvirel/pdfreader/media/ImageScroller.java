package com.evvirel.pdfreader.media;

import android.content.Context;
import android.widget.OverScroller;

/**
 * Scroller of the page strip: a fling may overshoot its horizontal limits by overX pixels and then
 * springs back.
 */
public class ImageScroller extends OverScroller {

    public ImageScroller(Context context) {
        super(context);
    }

    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY, int overX) {
        fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, 0);
    }
}
