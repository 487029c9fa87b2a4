/*
 * Media-panel button for page audio: its popup lists the page's audio entries, and choosing any
 * entry reports the tap and hands the page's mp3 path to the enclosing MediaPanel's player.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solteto.NstyleMan.R;
import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PageMedia;
import com.evvirel.pdfreader.quickaction.ActionItem;
import com.evvirel.pdfreader.quickaction.MediaPopup;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

public class AudioButton extends MediaButton {

	public AudioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AudioButton(Context context) {
		super(context);
	}
	
	public void mediaAction(String url) {
		super.mediaAction(url, " Tap audiobutton");
		int pageNumber = ((MediaGroup) getParent()).getPageNumber();
		// File names number pages from one, so page index 0 maps to "1.mp3" inside this issue's
		// and publication's audio directory.
		String path = ContentManager.AUDIO_DIR.replace("[id]", DocumentMedia.issueId).replace("[pubId]", Dependence.PUB_ID) + (pageNumber + 1) + ".mp3";
	
	
		MediaGroup group=(MediaGroup) getParent();
		// The button must sit in a MediaGroup whose parent is a MediaPanel, or these casts throw.
		MediaPanel mp=(MediaPanel) group.getParent();
		mp.attachAudioPlayer(path, isRight);
	}

	@Override
	public MediaPopup createPopupItems(PageMedia pageMedia) {
		final MediaPopup qa = new MediaPopup(this, mediaType, isRight);
		for(PageMedia.ContentAudio audio: pageMedia.audios) {
			ActionItem item = new ActionItem();
			item.setTitle(audio.info);
			item.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {					
					// Every item triggers the same page audio, whichever entry was chosen.
					mediaAction(null);
					qa.dismiss();
				}
			});
			qa.addActionItem(item);
		}
		return qa;
	}

	@Override
	public void getResourcesId() {
		normalRes = R.drawable.btn_audio_norm;
		pressedRes = R.drawable.btn_audio_press;
		mediaType = MediaPopup.MediaType.AUDIO;
	}     

	@Override
	public boolean isMediaTypePresent() {
		return pageMedia.audios.size() > 0;
	}
}
