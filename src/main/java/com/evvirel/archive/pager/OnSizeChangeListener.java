/*
 * Callback for a view's new and previous width and height.
 */
package com.evvirel.archive.pager;

public interface OnSizeChangeListener {
    public void onSizeChanged(int w, int h, int oldw, int oldh);
}
