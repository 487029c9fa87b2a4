/*
 * Lays out a strip of media buttons one button high, with one button group per visible page: a
 * single full-width group in portrait, or a half-width left group plus a right-aligned group in
 * landscape. Page numbers derived from the reader's current page are pushed to the groups at
 * construction, again after each group's first layout pass, and on every updateMediaButtons call.
 * At most one AudioPlayer sits in the panel; attachAudioPlayer creates it on demand and any page
 * change stops and removes it.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.solteto.NstyleMan.R;
import com.evvirel.pdfreader.media.AudioPlayer;
import com.evvirel.utils.DeviceUtils;

public class MediaPanel extends RelativeLayout
{
	private Context context;

	public boolean isPortraitMode;
	private int leftPageNum; 	// for portrait - current page number (single page), for landscape - left page number (2 pages)	
	private int rightPageNum;
	private MediaGroup leftGroup;
	private MediaGroup rightGroup;
	
	public AudioPlayer audioPlayer; /* audio player bound to the panel */
	/**
	 * Static, so every panel shares it and each constructor overwrites it; x sizes the right group
	 * and its margin, y is the panel and group height.
	 */
	public static Point buttonSize;

	public MediaPanel(Context context, int pageNumber)
	{
		super(context);

		this.context = context;
		
		BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_audio_norm);
		buttonSize = DeviceUtils.getMediaButtonSize();

		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonSize.y));

		// Read once here; nothing in this class updates the flag or the layout after a later
		// rotation.
		isPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		leftGroup = new MediaGroup(context);
		addView(leftGroup);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		LayoutParams lp;
		
		if (isPortraitMode)
		{
			leftPageNum = pageNumber;
			lp = new LayoutParams(width, buttonSize.y);
		}
		else
		{
			// In landscape the given page is the right page of the spread, e.g. pageNumber 7 shows
			// pages 6 and 7.
			leftPageNum = pageNumber - 1;	// for landscape mode only
			rightPageNum = pageNumber;
			lp = new LayoutParams(width / 2, buttonSize.y);
			
			// add right buttons
			rightGroup = new MediaGroup(context);
			// Room for five buttons, pinned to the right edge with one button width of margin:
			// with 60 px buttons the group is 300 px wide and ends 60 px from the right.
			LayoutParams rightLp = new RelativeLayout.LayoutParams(buttonSize.x * 5, buttonSize.y);
			rightLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightLp.setMargins(0, 0, buttonSize.x, 0);
			rightGroup.setLayoutParams(rightLp);
			addView(rightGroup);
		}
		
		leftGroup.setLayoutParams(lp);
		leftGroup.init(leftPageNum, false);
		
		// Registered after init so each group is refreshed once more as soon as its size is known.
		initialize(leftGroup, leftPageNum);
		if (rightGroup != null)
		{
			rightGroup.init(rightPageNum, true);
			initialize(rightGroup, rightPageNum);
		}
		
	}

	/**
	 * Derives page numbers the same way as the constructor, refreshes both groups, and discards
	 * any audio player so sound does not carry over to the new page.
	 */
	public void updateMediaButtons(int pageNumber)
	{
		if (isPortraitMode)
			leftPageNum = pageNumber;
		else
		{
			leftPageNum = pageNumber - 1;	// for landscape mode only
			rightPageNum = pageNumber;
		}

		leftGroup.update(leftPageNum);
		if (rightGroup != null)
			rightGroup.update(rightPageNum);

		if (audioPlayer != null) /* stop audio player before scrolling page */
		{
			audioPlayer.playerStop();
			removeView(audioPlayer);
			audioPlayer = null;
		}
		
	}
	
	/**
	 * Reuses the existing player or adds a new one above the groups; the count given to the player
	 * is the visible buttons on the requested side, 0 when a right-side player is asked for in
	 * portrait where there is no right group. getWidth() is 0 if the panel has not been laid out
	 * yet.
	 */
	public void attachAudioPlayer(String path, boolean right)
	{
		if (audioPlayer == null)
		{
			audioPlayer = new AudioPlayer(context);					
			addView(audioPlayer);
			audioPlayer.bringToFront();
		}
		
		audioPlayer.setPlayer();
		audioPlayer.setButtonsSize(buttonSize.y);
		audioPlayer.setButtonsCount(right ? (rightGroup == null ? 0 : rightGroup.getVisibleButtonsCount()) : leftGroup.getVisibleButtonsCount());
		audioPlayer.initializePlayer(path, right, getWidth());
		
	}
	
	/**
	 * Runs one deferred updateMediaButtons with the page captured here once the group gets its
	 * first global layout; the listener removes itself so it fires only once, then requests a new
	 * layout for the updated buttons.
	 */
	public void initialize(final MediaGroup group, final int pageNumber)
	{
		ViewTreeObserver vto = group.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Log.d("custom_shop", "w = " + getWidth());
				
				updateMediaButtons(pageNumber);
				
				ViewTreeObserver obs = group.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
				group.requestLayout();
			}
		});
	}


}
