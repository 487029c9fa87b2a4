/*
 * Passes each size change of the text view on to one optional listener, after the view itself has
 * handled it.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that reports its size changes, once its lines are laid out.
 */
public class StoryTextView extends TextView {

    private OnSizeChangeListener listener;

    public StoryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass runs first, so the listener sees the view's new size already applied.
        super.onSizeChanged(w, h, oldw, oldh);
        // No listener is required; without one, size changes are only handled by TextView.
        if (listener != null) {
            listener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
