/*
 * Media-panel button for page images: the popup shows a thumbnail for each image, and choosing one
 * reports the tap and opens GalleryActivity on the issue's gallery directory with that file name.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.solteto.NstyleMan.R;
import com.evvirel.activities.GalleryActivity;
import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PageMedia;
import com.evvirel.pdfreader.quickaction.ActionItem;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

public class GalleryButton extends MediaButton {

	public GalleryButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GalleryButton(Context context) {
		super(context);
	}
	
	public void mediaAction(String url) {
		super.mediaAction("GalleryButton ="+url, "Tap GalleryButton");
				
		// Only the publication and issue placeholders are filled here. The chosen file name
		// travels separately as the "fileName" extra.
		String path = ContentManager.GALLERY_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]", Dependence.PUB_ID);
		
		Intent intent = new Intent(mContext, GalleryActivity.class);
		intent.putExtra("url", path);
		intent.putExtra("fileName", url);
		mContext.startActivity(intent);
	}
	
	@Override
	public MediaPopup createPopupItems(PageMedia pageMedia) {			
		final MediaPopup popup = new MediaPopup(this, mediaType, isRight);				
		for(PageMedia.ContentImage image: pageMedia.images) {
			ActionItem item = new ActionItem();
			item.setTitle( null);
			final String path = ContentManager.GALLERY_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]", String.valueOf(Dependence.PUB_ID)) + image.url;
			final String preview_path = ContentManager.GALLERY_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]", String.valueOf(Dependence.PUB_ID)) + "preview_" + image.url;
			// The icon comes from the "preview_" copy of the image when it loads, or else from the
			// full image. An image with neither file readable is skipped, so the popup can hold
			// fewer items than pageMedia.images, or none at all.
			final Drawable drawble = BitmapDrawable.createFromPath(preview_path);
			if (drawble != null) {
				item.setIcon(drawble);				
			} else {
				final Drawable drawble1 = BitmapDrawable.createFromPath(path);				
				if (drawble1 != null) {
					item.setIcon(drawble1);	
				} else {
					continue;
				}
			}							
			// Copied into a final local so that each click listener opens its own image.
			final String url = image.url;
			item.setOnClickListener(new OnClickListener() {						
				@Override
				public void onClick(View v) {
					mediaAction(url);
					popup.dismiss();
				}
			});
			popup.addActionItem(item);
		}		
		return popup;
	}

	@Override
	public void getResourcesId() {
		normalRes = R.drawable.btn_image_norm;
		pressedRes = R.drawable.btn_image_press;
		mediaType = MediaPopup.MediaType.IMAGE;
	}

	@Override
	public boolean isMediaTypePresent() {
		// This counts the listed images, not the loadable ones, so the button can appear while its
		// popup has no items.
		return pageMedia.images.size() > 0;
	} 
}
