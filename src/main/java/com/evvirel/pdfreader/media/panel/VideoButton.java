/*
 * Media button for a page's videos: each entry of pageMedia.videos becomes a popup row with its
 * text and url, and choosing one opens the video through the same redirect URL as link buttons,
 * via ACTION_VIEW.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.solteto.NstyleMan.R;
import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PageMedia;
import com.evvirel.pdfreader.quickaction.ActionItem;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.Dependence;

public class VideoButton extends MediaButton
{
	public VideoButton(Context context)
	{
		super(context);
	}
	
	public VideoButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void mediaAction(String url) 
	{
		// The tag passed to the shared action is the class name followed by the url.
		super.mediaAction("VideoButton" + url, "Tap videobutton");
		// @LINK takes the percent-encoded video url, @DEVICE_ID the device id and @HASH the issue
		// id; only the link is escaped.
		String tmpURL = "http://api.reader-service.example/v2/redirect.php?url=@LINK&session=@DEVICE_ID&code=@HASH";
		tmpURL = tmpURL.replace("@LINK", Uri.encode(url));
		tmpURL = tmpURL.replace("@DEVICE_ID", Dependence.DEVICE_ID);
		tmpURL = tmpURL.replace("@HASH", DocumentMedia.issueId);
		
		// The redirect address, not the video url, is what the viewing app receives.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tmpURL));
		mContext.startActivity(i);
	}
	
	@Override
	public MediaPopup createPopupItems(PageMedia pageMedia)
	{
		MediaPopup popup = new MediaPopup(this, mediaType, isRight);
		
		for (PageMedia.ContentVideo item : pageMedia.videos)
		{
			ActionItem actionItem = new ActionItem();
			// A null text hides both lines of the row, and in portrait a row that would run past
			// the screen is narrowed.
			actionItem.setTitle(item.text);
			actionItem.setUrl(item.url);
			final String url = item.url;
			actionItem.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mediaAction(url);
					popup.dismiss();
				}
			});
			popup.addActionItem(actionItem);
		}

		return popup;
	}

	@Override
	public void getResourcesId()
	{
		normalRes = R.drawable.btn_video_norm;
		pressedRes = R.drawable.btn_video_press;
		mediaType = MediaPopup.MediaType.VIDEO;
	}
	
	@Override
	public boolean isMediaTypePresent()
	{
		// False for an empty videos list.
		return pageMedia.videos.size() > 0;
	}
}
