/*
 * Builds a dropdown popup under a media button: callers add ActionItems first, then show() turns
 * them into rows, measures the root and places the window just below the anchor. Left-page popups
 * are placed from the anchor's left edge in absolute coordinates; right-page popups use right
 * gravity so they line up with the anchor's right edge. In portrait, rows that would pass the
 * screen's right edge are narrowed, and that width is kept in maxWidth, which is handed to preShow
 * after all rows are built.
 */
package com.evvirel.pdfreader.quickaction;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solteto.NstyleMan.R;

import java.util.ArrayList;

public class MediaPopup extends CustomPopupWindow
{
	/**
	 * Values for setAnimStyle; the constructor selects ANIM_AUTO.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;

	private MediaType mediaType;
	
	private final View root;
	private ViewGroup mTrack;
	private ArrayList<ActionItem> actionList;
	private final Context context;
	
	/**
	 * Width in pixels that a row was narrowed to in portrait; stays 0 when no row needed it, and
	 * the last narrowed row wins.
	 */
	private int maxWidth = 0;

	/**
	 * Selects both the layout resource and the placement branch in show().
	 */
	private boolean 	rightPage;
	private int 		animStyle;
	
	private final LayoutInflater inflater;
	
	public MediaPopup(View anchor, MediaType mediaType, boolean rightPage)
	{
		super(anchor);
		Log.d("Popup In Media", "in Constructor");
		this.mediaType = mediaType;

		actionList = new ArrayList<ActionItem>();
		context = anchor.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rightPage = rightPage;
		
		if (!this.rightPage)
			root = (ViewGroup) inflater.inflate(R.layout.media_popup, null);
		else
			root = (ViewGroup) inflater.inflate(R.layout.media_popup_right, null);

		// Sizes the frame's imageView1 to the width of the audio button bitmap, which
		// BitmapFactory scales for screen density.
		Bitmap bFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_audio_norm);
		ImageView iv1 = (ImageView) root.findViewById(R.id.imageView1);
		iv1.getLayoutParams().width = bFrame.getWidth();
		
		setContentView(root);

		// Row container that createActionList fills, one child per row.
		mTrack = (ViewGroup) root.findViewById(R.id.tracks);
		animStyle = ANIM_AUTO;
	}
	
	public int getActionListSize()
	{
		// Counts added items, which for images is not the number of rows.
		return actionList.size();
	}
	
	public ActionItem getActionListItem(int i)
	{
		return actionList.get(i);
	}
	
	public void setAnimStyle(int mAnimStyle)
	{
		this.animStyle = mAnimStyle;
	}
	
	public void addActionItem(ActionItem action)
	{
		Log.d("Popup In Media", "addActionItem");
		actionList.add(action);
	}

	/**
	 * Items must be added before this call, because rows are built here from the current list.
	 */
	public void show()
	{
		Log.d("Popup In Media", "show");
		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		// Anchor bounds in screen coordinates; the bottom gives the popup's top and the right edge
		// places right-page popups.
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		createActionList();

		// Runs after createActionList so any narrowed width is already in maxWidth.
		preShow(maxWidth);

		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		root.measure(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		
		Point outSize = new Point();
		windowManager.getDefaultDisplay().getSize(outSize);
		int screenWidth = outSize.x;
		int screenHeight = outSize.y;

		// X coord of popup (top left) is taken from the anchor
		int xPos;
		int yPos = anchorRect.bottom;

		boolean onTop;

		xPos = anchorRect.left;
		onTop = false;
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		window.setClippingEnabled(false);
		
		if (!rightPage)
			window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos + 2, yPos - 8);
		else
		{
			// With RIGHT gravity x counts from the screen's right edge: an anchor ending at 1000
			// on a 1280 px screen gives x = 280, aligning the popup's right side with the
			// anchor's.
			xPos = screenWidth - anchorRect.right;
			window.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, xPos, yPos - 8);
		}
	}

	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop)
	{

	}
	
	/**
	 * Turns each item into a focusable, clickable row in mTrack; IMAGE items are paired two per
	 * row, all others get one row each.
	 */
	private void createActionList()
	{
		Log.d("Popup In Media", "createActionList");
		View view;
		String title;
		String url;
		Drawable icon;
		Drawable icon2;
		View.OnClickListener listener;
		
		for (int i = 0; i < actionList.size(); i++)
		{
			title = actionList.get(i).getTitle();
			url = actionList.get(i).getUrl();
			icon = actionList.get(i).getIcon();
			listener = actionList.get(i).getListener();

			if (mediaType == MediaType.IMAGE)
			{
				// images are shown two per row
				icon2 = null;
				View.OnClickListener listener2 = null;
				// Pairs only when a partner exists, and i++ here plus the loop increment skips the
				// partner: five images give rows 0-1, 2-3 and 4 alone.
				if (i < actionList.size() - 1)
				{
					icon2 = actionList.get(i + 1).getIcon();
					listener2 = actionList.get(i + 1).getListener();
					i++;
				}
				view = getActionImageItem(icon, icon2, listener, listener2);
			}
			else
			{
				view = getActionItem(title, url, listener);
			}
			
			view.setFocusable(true);
			view.setClickable(true);
			
			mTrack.addView(view);
		}
	}

	/**
	 * Chooses the row layout: IMAGE gives two-picture rows, URL and VIDEO give title-and-url rows,
	 * and AUDIO and TEXT fall back to the url layout.
	 */
	public enum MediaType
	{
		URL, VIDEO, AUDIO, IMAGE, TEXT
	}
	
	private View getActionImageItem(Drawable image1, Drawable image2, View.OnClickListener listener1, View.OnClickListener listener2)
	{
		Log.d("Popup In Media", "getActionImageItem");
		RelativeLayout container = (RelativeLayout) inflater.inflate(R.layout.popup_image, null);

		ImageView ivImage1 = (ImageView) container.findViewById(R.id.ivImage1);
		ImageView ivImage2 = (ImageView) container.findViewById(R.id.ivImage2);
		
		ImageView firstContainer = (ImageView) container.findViewById(R.id.imageView1);
		ImageView secondContainer = (ImageView) container.findViewById(R.id.imageView2);
		
		Point outSize = new Point();
		windowManager.getDefaultDisplay().getSize(outSize);
		
		int screenWidth = outSize.x;
		int screenHeight = outSize.y;
		
		// Starts with two frame widths plus 53 px; only in portrait, when anchor.getLeft() plus
		// this passes the screen width, is it cut to the remaining space and stored in maxWidth,
		// and otherwise it becomes 0 so setImageParams keeps the XML sizes. Example: frames of 120
		// px give 293; an anchor at 500 on a 720 px screen cuts it to 220.
		int w = firstContainer.getLayoutParams().width * 2 + 53;
		Log.d("Popup Image Width Original", " = " + w);
		
		if (anchor.getLeft() + w > screenWidth)
		{
			if (anchor.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				w = screenWidth - anchor.getLeft();
				maxWidth = w;
			}
			else
			{
				w = 0;
			}
		}
		else
			w = 0;
		
		if (image1 != null)
		{
			ivImage1.setImageDrawable(image1);
			ivImage1.setOnClickListener(listener1);
			setImageParams(w, firstContainer, ivImage1, false);
		}

		if (image2 != null)
		{
			ivImage2.setImageDrawable(image2);
			ivImage2.setOnClickListener(listener2);
			setImageParams(w, secondContainer, ivImage2, true);
		}
		else
		{
			RelativeLayout rlImage2 = (RelativeLayout) container.findViewById(R.id.rlImage2);
			// INVISIBLE rather than GONE, so the empty slot still takes its space in the row.
			rlImage2.setVisibility(View.INVISIBLE);
		}
		
		return container;
	}
	
	/**
	 * Inflates one text row per item; VIDEO and the default case narrow the title and url in
	 * portrait when they would pass the screen's right edge, while URL rows are never narrowed.
	 */
	private View getActionItem(String title, String url, View.OnClickListener listener)
	{
		Log.d("Popup In Media", "getActionItem");
		TextView tvTitle;
		TextView tvUrl;
		RelativeLayout container;
		Point outSize = new Point();
		windowManager.getDefaultDisplay().getSize(outSize);
		
		int screenWidth = outSize.x;
		int screenHeight = outSize.y;
		
		switch (mediaType)
		{
			case URL:
				container = (RelativeLayout) inflater.inflate(R.layout.popup_url, null);
				tvTitle = (TextView) container.findViewById(R.id.tvTitle);
				tvUrl = (TextView) container.findViewById(R.id.tvUrl);
				if (title != null)
				{
					tvTitle.setVisibility(View.VISIBLE);
					tvTitle.setText(title);
					tvUrl.setVisibility(View.VISIBLE);
					tvUrl.setText(url);
				}
				else
				{
					tvTitle.setVisibility(View.GONE);
					tvUrl.setVisibility(View.GONE);
				}
				break;
			case VIDEO:
				container = (RelativeLayout) inflater.inflate(R.layout.popup_video, null);
				tvTitle = (TextView) container.findViewById(R.id.tvTitle);
				tvUrl = (TextView) container.findViewById(R.id.tvUrl);
				if (title != null)
				{
					tvTitle.setVisibility(View.VISIBLE);
					tvTitle.setText(title);
					tvUrl.setVisibility(View.VISIBLE);
					tvUrl.setText(url);
					// These are the inflated layout widths; WRAP_CONTENT and MATCH_PARENT are
					// negative constants, so narrowing in practice applies only to fixed widths.
					int width = Math.max(tvTitle.getLayoutParams().width, tvUrl.getLayoutParams().width);
					
					if (anchor.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					{
						if (anchor.getLeft() + width > screenWidth)
						{
							width = screenWidth - anchor.getLeft();
							maxWidth = width;
							tvTitle.getLayoutParams().width = width;
							tvUrl.getLayoutParams().width = width;
						}
					}
				}
				else
				{
					tvTitle.setVisibility(View.GONE);
					tvUrl.setVisibility(View.GONE);
				}
				break;
			default:
				container = (RelativeLayout) inflater.inflate(R.layout.popup_url, null);
				tvTitle = (TextView) container.findViewById(R.id.tvTitle);
				tvUrl = (TextView) container.findViewById(R.id.tvUrl);
				if (title != null)
				{
					tvTitle.setVisibility(View.VISIBLE);
					tvTitle.setText(title);
					tvUrl.setVisibility(View.VISIBLE);
					tvUrl.setText(url);
					int width = Math.max(tvTitle.getLayoutParams().width, tvUrl.getLayoutParams().width);
					if (anchor.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					{
						if (anchor.getLeft() + width > screenWidth)
						{
							width = screenWidth - anchor.getLeft();
							maxWidth = width;
							tvTitle.getLayoutParams().width = width;
							tvUrl.getLayoutParams().width = width;
						}
					}
					Log.d("PopupWidth", " = " + width);
				}
				else
				{
					tvTitle.setVisibility(View.GONE);
					tvUrl.setVisibility(View.GONE);
				}
				break;
		}

		// Without a listener no click handler is set here, though createActionList still marks the
		// row clickable.
		if (listener != null)
			container.setOnClickListener(listener);
		
		return container;
	}
	
	/**
	 * k is 64 / maxWidth, so the subtracted term is about 32 px: each frame is a square of about
	 * maxWidth / 2 - 37 px, and its image is 20 px smaller with 10 px left and top margins. For
	 * maxWidth 220 the frame is about 110 - 32 - 5 = 73 px and the image about 53 px; a maxWidth
	 * of 0 or less leaves both unchanged.
	 */
	private void setImageParams(int maxWidth, ImageView container, ImageView image, boolean right)
	{
		if (maxWidth > 0)
		{
			float k;
			k = 64;
			k = k / maxWidth;
			
			int widthOfOneImage = maxWidth / 2 - (int) (maxWidth * k / 2) - 5;			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
			lp.width = widthOfOneImage;
			lp.height = widthOfOneImage;
			
			container.setLayoutParams(lp);
			
			int margin = 10;
			int imageWidth = widthOfOneImage - margin * 2;
			RelativeLayout.LayoutParams imageLp = (RelativeLayout.LayoutParams) image.getLayoutParams();
			imageLp.width = imageWidth;
			imageLp.height = imageWidth;
			imageLp.leftMargin = margin;
			imageLp.topMargin = margin;
			image.setLayoutParams(imageLp);
		}
	}

}
