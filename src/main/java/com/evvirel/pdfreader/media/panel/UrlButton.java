/*
 * Media button for a page's web links: each entry of pageMedia.links becomes a popup row with its
 * text and url, and choosing one sends the link through a redirect URL opened with ACTION_VIEW.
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

public class UrlButton extends MediaButton
{
	public UrlButton(Context context)
	{
		super(context);
	}
	
	public UrlButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * The raw url is passed to the shared action; the intent below opens the redirect address, not
	 * the link itself.
	 */
	public void mediaAction(String url) 
	{
		super.mediaAction(url, "Tap url Button");
		// Placeholders are replaced in order: @LINK by the encoded link, @DEVICE_ID by the device id,
		// @HASH by the issue id.
		String tmpURL = "http://api.reader-service.example/v2/redirect.php?url=@LINK&session=@DEVICE_ID&code=@HASH";
		// Uri.encode percent-escapes the link so its own ? and & characters stay inside the url
		// parameter; the device and issue ids are inserted unescaped.
		tmpURL = tmpURL.replace("@LINK", Uri.encode(url));
		tmpURL = tmpURL.replace("@DEVICE_ID", Dependence.DEVICE_ID);
		tmpURL = tmpURL.replace("@HASH", DocumentMedia.issueId);
		
		// ACTION_VIEW leaves the redirect URL to whichever installed app handles it.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tmpURL));
		mContext.startActivity(i);
	}
	
	@Override
	public MediaPopup createPopupItems(PageMedia pageMedia)
	{
		MediaPopup popup = new MediaPopup(this, mediaType, isRight);
		
		for (PageMedia.ContentLink item : pageMedia.links)
		{
			ActionItem actionItem = new ActionItem();
			// A null text hides both the title and the url in the popup row.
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
		normalRes = R.drawable.btn_url_norm;
		pressedRes = R.drawable.btn_url_press;
		mediaType = MediaPopup.MediaType.URL;
	}

	@Override
	public boolean isMediaTypePresent() 
	{
		// False for an empty links list.
		return pageMedia.links.size() > 0;
	}
	
}
