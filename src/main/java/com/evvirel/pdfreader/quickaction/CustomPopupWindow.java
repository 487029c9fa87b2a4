package com.evvirel.pdfreader.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * PopupWindow tied to an anchor view. A touch outside the window dismisses it.
 */
public class CustomPopupWindow
{
	protected final View anchor;
	protected final PopupWindow window;
	protected final WindowManager windowManager;

	public CustomPopupWindow(View anchor)
	{
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	public void setContentView(View root)
	{
		window.setContentView(root);
	}

	/**
	 * A maxWidth of 0 or less lets the content choose its width.
	 */
	protected void preShow(int maxWidth)
	{
		// A background is needed for outside touches to dismiss the window.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setWidth(maxWidth > 0 ? maxWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener)
	{
		window.setOnDismissListener(listener);
	}

	public void dismiss()
	{
		window.dismiss();
	}
}
