package com.evvirel.pdfreader.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a popup: title, optional icon and url, and the listener run on a tap.
 */
public class ActionItem
{
	private String title;
	private Drawable icon;
	private String url;
	private View.OnClickListener listener;

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public void setIcon(Drawable icon)
	{
		this.icon = icon;
	}

	public Drawable getIcon()
	{
		return icon;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}

	public void setOnClickListener(View.OnClickListener listener)
	{
		this.listener = listener;
	}

	public View.OnClickListener getListener()
	{
		return listener;
	}
}
