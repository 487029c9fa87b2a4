/*
 * Media button for a page's HTML content: each entry of pageMedia.htmls becomes a popup item, and
 * picking one opens HtmlActivity on a path built from the HTML directory template. With exactly
 * one entry, showDialog skips the popup and runs that entry's listener directly; with more, the
 * button shows its pressed drawable until the popup is dismissed.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

import com.solteto.NstyleMan.R;
import com.evvirel.activities.HtmlActivity;
import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PageMedia;
import com.evvirel.pdfreader.quickaction.ActionItem;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

public class TextButton extends MediaButton
{
	public TextButton(Context context)
	{
		super(context);
	}
	
	public TextButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void mediaAction(String url) 
	{
		// The tag passed to the shared action is the class name followed by the relative url.
		super.mediaAction("TextButton" + url, "Tap TextButton");
		Intent i = new Intent(mContext, HtmlActivity.class);

		// Fills the [id] and [pubId] placeholders of the directory template with the current issue
		// and publication ids, then appends the page's relative url.
		String path = ContentManager.HTML_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]", Dependence.PUB_ID) + url;
		i.putExtra("url", path);
		mContext.startActivity(i);
	}
	
	@Override
	public void showDialog()
	{
		final MediaPopup popup = createPopupItems(pageMedia);

		// A single item runs at once with a null view; its listener still calls dismiss on a popup
		// that was never shown. With zero items the popup branch is taken and an empty popup is
		// shown.
		if (popup.getActionListSize() == 1)
		{
			OnClickListener listner = popup.getActionListItem(0).getListener();
			if (listner != null)
				listner.onClick(null);
		}
		else
		{
			// Only the dismiss listener below returns the button to its normal drawable.
			setBackgroundResource(pressedRes);

			popup.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					TextButton.this.setBackgroundResource(normalRes);
				}
			});
			
			popup.show();
		}

	}
	
	@Override
	public MediaPopup createPopupItems(PageMedia pageMedia)
	{
		MediaPopup popup = new MediaPopup(this, mediaType, isRight);
		
		for (PageMedia.ContentHtml item : pageMedia.htmls)
		{
			ActionItem actionItem = new ActionItem();
			// The url doubles as the title, and no separate url is set for the row.
			actionItem.setTitle(item.url);
			final String url = item.url;
			actionItem.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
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
		normalRes = R.drawable.btn_text_norm;
		pressedRes = R.drawable.btn_text_press;
		mediaType = MediaPopup.MediaType.TEXT;
	}
	
	@Override
	public boolean isMediaTypePresent()
	{
		// False for an empty htmls list.
		return pageMedia.htmls.size() > 0;
	}

}
