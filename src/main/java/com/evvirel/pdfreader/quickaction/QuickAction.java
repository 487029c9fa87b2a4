/*
 * Builds its popup only when show is called. Each ActionItem becomes a white, centred TextView
 * with the icon above its title and the item's listener, added to a horizontal strip. The strip is
 * then measured and placed at the anchor's left edge on screen.
 */
package com.evvirel.pdfreader.quickaction;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row of icon-and-title actions shown below its anchor, or above it when there is no room below.
 */
public class QuickAction extends CustomPopupWindow
{
	private final LinearLayout track;
	private ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();

	public QuickAction(View anchor)
	{
		super(anchor);
		track = new LinearLayout(anchor.getContext());
		track.setOrientation(LinearLayout.HORIZONTAL);
		track.setBackgroundColor(Color.argb(230, 51, 51, 51));
		setContentView(track);
	}

	public void addActionItem(ActionItem action)
	{
		actionList.add(action);
	}

	/**
	 * The window uses the default animation, whatever the style.
	 */
	public void setAnimStyle(int animStyle)
	{
	}

	public void show()
	{
		// Ten density-independent pixels in device pixels, e.g. 20 px at a density of 2.
		int padding = (int) (10 * anchor.getResources().getDisplayMetrics().density);
		for (ActionItem action : actionList)
		{
			TextView item = new TextView(anchor.getContext());
			item.setText(action.getTitle());
			item.setTextColor(Color.WHITE);
			item.setGravity(Gravity.CENTER);
			item.setPadding(padding, padding, padding, padding);
			item.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
			item.setOnClickListener(action.getListener());
			track.addView(item);
		}

		preShow(0);

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Measured without limits so the strip's natural height is known before the window is
		// placed.
		track.measure(unspecified, unspecified);
		int screenHeight = anchor.getRootView().getHeight();
		int yPos = anchorRect.bottom;
		// E.g. anchor bottom 1800, strip height 150 and root height 1920: 1950 > 1920, so the
		// strip is placed at the anchor's top minus 150.
		if (yPos + track.getMeasuredHeight() > screenHeight)
			yPos = anchorRect.top - track.getMeasuredHeight();

		window.showAtLocation(anchor, Gravity.NO_GRAVITY, anchorRect.left, yPos);
	}
}
