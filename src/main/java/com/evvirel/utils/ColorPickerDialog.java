/*
 * Builds its whole layout in code in onCreate, from the values the constructor stored. A bar in
 * the initial colour comes first, then the COLORS array laid out row by row, COLUMNS swatches to a
 * row. Each swatch's listener captures its own colour and passes it, with the request id, to the
 * listener before the dialog is dismissed.
 */
package com.evvirel.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Dialog offering a grid of colour swatches under a bar of the current colour. A tap on a swatch
 * reports its colour with the request id and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color, int requestID);
	}

	/**
	 * Opaque ARGB values; the 16 entries fill exactly four rows of COLUMNS.
	 */
	private static final int[] COLORS = {
			0xFFFFFFFF, 0xFFF4ECD8, 0xFFBDBDBD, 0xFF757575,
			0xFF000000, 0xFF5D4037, 0xFFD32F2F, 0xFFF57C00,
			0xFFFBC02D, 0xFF388E3C, 0xFF00796B, 0xFF1976D2,
			0xFF303F9F, 0xFF7B1FA2, 0xFFC2185B, 0xFF263238 };
	private static final int COLUMNS = 4;

	private OnColorChangedListener listener;
	private int initialColor;
	private String title;
	private int requestId;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor, String title, int requestId) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
		this.title = title;
		this.requestId = requestId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(title);
		// Swatch side of 48 dp in pixels, with a margin of an eighth of it, e.g. 96 px and 12 px
		// at density 2.
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		int margin = size / 8;

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(margin, margin, margin, margin);
		// Grey behind the swatches, so white and black both show their edges.
		layout.setBackgroundColor(0xFF9E9E9E);

		View current = new View(getContext());
		current.setBackgroundColor(initialColor);
		LinearLayout.LayoutParams currentLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size / 2);
		currentLp.setMargins(margin, margin, margin, margin);
		layout.addView(current, currentLp);

		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// A new row starts at every multiple of COLUMNS; because i starts at 0, row is never
			// null when a swatch is added.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				layout.addView(row);
			}
			// Copied into a final local so the anonymous listener captures this swatch's colour.
			final int color = COLORS[i];
			View swatch = new View(getContext());
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.colorChanged(color, requestId);
					dismiss();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			row.addView(swatch, lp);
		}
		setContentView(layout);
	}
}
