/*
 * Base for the page media buttons. Each constructor calls getResourcesId so the subclass fills in
 * its drawables and media type. MediaGroup then calls init for each page, which sizes the button
 * and then either wires a click to showDialog and positions it, or hides it. The popup comes from
 * createPopupItems, and the items in the shown subclasses end in mediaAction, which reports the
 * tap and starts a service with the redirect address.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PageMedia;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;
import com.evvirel.utils.GoogleAnaliticsSender;

public abstract class MediaButton extends Button {

	protected int normalRes;
	protected int pressedRes;
	protected boolean isRight;
	protected PageMedia pageMedia;
	protected MediaPopup.MediaType mediaType;
	protected Context mContext;
	
	
	public MediaButton(Context context) {
		super(context);
		mContext = context;
		getResourcesId();
	}

	public MediaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		getResourcesId();
	}

	public MediaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		getResourcesId();
	}

	public void mediaAction(String url, String action) {
		GoogleAnaliticsSender.sendGoogleAnalitics(mContext, "Reader mode", "Multimedia button","Tap "+ action, url);
		url = "media://" + url;
		Intent serviceIntent = new Intent(Dependence.INTENT_SERVICE);
		String url_n = "http://api.mediahost.example/v2/redirect.php?url=@LINK&session=@DEVICE_ID&code=@HASH";
		url_n = url_n.replace("@LINK", url)
				.replace("@DEVICE_ID", Dependence.DEVICE_ID)
				.replace("@HASH", DocumentMedia.issueId);
		serviceIntent.putExtra("url", url_n);	
		// The implicit service intent is turned into an explicit one before startService is
		// called.
		mContext.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(mContext, serviceIntent));
	}
	
	public abstract MediaPopup createPopupItems(PageMedia pageMedia);
	public abstract void getResourcesId();
	public abstract boolean isMediaTypePresent();
	
	
	/**
	 * @param pageMedia передаем обстракт класс со считанными данными
	 * @param isRight выравнивание по правому краю
	 * @param offset количество пикселов для отступа от краев
	 */
	public boolean init(PageMedia pageMedia, boolean isRight, int offset) {
		this.isRight = isRight;
		this.pageMedia = pageMedia;	
			
		this.setBackgroundResource(normalRes);		
		
		setSize();
		boolean isIconActive = false;
		if (isMediaTypePresent()) {
			OnClickListener chanel_onclick = new OnClickListener() {
				
				@Override
				public void onClick(View view) {
						showDialog();
					}									
			};
			setOnClickListener(chanel_onclick);				
			show(offset);
			isIconActive = true;			
		} else {
			// For a page without this media type the method returns false, and the button is made
			// INVISIBLE rather than removed.
			hide();
		}		
		
		return isIconActive;

	}
	
	public void show(int offset) {				
		setVisibility(View.VISIBLE);
		int x = 0;
		// при выравнивании по правому краю вычисляем смещение
		if (isRight) {
			// Right alignment counts leftward from the fourth slot. With buttonSize.x 60, offsets
			// 0 and 60 give x 240 and 180, so the first active button sits at the far right.
			x = MediaPanel.buttonSize.x * 4 - offset;
		} else {
			x = offset;
		}
		setSize();
		setX(x);
	    requestLayout(); 
	}
	
	public void hide() {				
		setVisibility(View.INVISIBLE);				
	}
	
	public void showDialog() {				
			setBackgroundResource(pressedRes);										
			final MediaPopup popup = createPopupItems(pageMedia);										
			final View button = this;
			// The pressed drawable stays until the popup closes, however it closes.
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {						
				@Override
				public void onDismiss() {
					button.setBackgroundResource(normalRes);						
				}
			});
			popup.show();
	}
	
	public void setSize () {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		// A button not yet in a layout gets fresh RelativeLayout params. Existing params are
		// resized in place, and requestLayout applies the change.
		if (lp == null)  {
			setLayoutParams(new RelativeLayout.LayoutParams(MediaPanel.buttonSize.x, MediaPanel.buttonSize.y));
		} else {
			lp.width = MediaPanel.buttonSize.x;
			lp.height = MediaPanel.buttonSize.y;
		}
		requestLayout(); 
	}
}
