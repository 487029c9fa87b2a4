package com.evvirel.pdfreader;

import android.graphics.RectF;

/**
 * A link area on a page, in page coordinates.
 */
public class LinkInfo {

	public final RectF rect;

	public LinkInfo(float l, float t, float r, float b) {
		rect = new RectF(l, t, r, b);
	}
}
