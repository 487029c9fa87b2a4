/*
 * One page's row of media buttons. init creates the five buttons in the order url, text, video,
 * audio, image. update reloads them for a page from PDFActivity.documentMedia: all buttons are
 * detached, and then each button whose media type is on the page is added back at the next free
 * offset, so the active buttons pack together.
 */
package com.evvirel.pdfreader.media.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.media.PageMedia;

import java.util.ArrayList;

public class MediaGroup extends RelativeLayout {

	private int pageNumber;
	//выравнивание кнопок по правому краю
	private boolean isRight;	
	//массив ссылок на кнопки контента
	private ArrayList<MediaButton> mediaButtons = new ArrayList<MediaButton>(5);
	//переменная для хранения количества видимых кнопок с контентом
	private int visibleButtonsCount = 0;
	private Context mContext;	
	

	public MediaGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public MediaGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MediaGroup(Context context) {
		super(context);
		mContext = context;
	}

	public void init(int pageNumber, boolean isRight) {
		
		this.isRight = isRight;
		this.pageNumber = pageNumber;
		
		// Calling init again adds five more buttons to mediaButtons.
		UrlButton btnUrl = new UrlButton(mContext);
		TextButton btnText = new TextButton(mContext);
		VideoButton btnVideo = new VideoButton(mContext);
		GalleryButton btnImage = new GalleryButton(mContext);
		AudioButton btnAudio = new AudioButton(mContext);
		
		mediaButtons.add(btnUrl);
		mediaButtons.add(btnText);
		mediaButtons.add(btnVideo);
		mediaButtons.add(btnAudio);
		mediaButtons.add(btnImage);
		
		int count = 0;
		for (final MediaButton btn : mediaButtons) {
			// Initial placement gives each button one slot by its list position; for example, the
			// audio button goes at 3 × buttonSize.x.
			btn.show(MediaPanel.buttonSize.x * count);
			this.addView(btn);
			count++;
		}			
		
	}

	/**
	 * @param pageNumber
	 * обновление данных кнопок, то есть обновление виджетов, так как информация о кнопках уже заполнена
	 */
	public void update(int pageNumber) {		
		this.pageNumber = pageNumber;
		try {
			PageMedia pageMedia = PDFActivity.documentMedia.pagesMedia.get(pageNumber);
			// Detaching every button first keeps addView in initAllButtons from failing on a view
			// that is already a child.
			hideAllButtons();
			initAllButtons(pageMedia);								
		} catch (NullPointerException e) {
			// Any NullPointerException, such as one caused by missing media data, leaves the row
			// empty.
			hideAllButtons();
		}		
	}
	
	/**
	 * прячем все кнопки на экране
	 */
	public void hideAllButtons() {		
		this.removeAllViews();			
	}

	/**
	 * включаем все кнопки, если это необходимо, т.е. только если они присутствуют на текущей странице
	 * @param pageMedia
	 */
	public void initAllButtons(PageMedia pageMedia) {		
		int offset = 0;
		visibleButtonsCount = 0;
		
		for( MediaButton view : mediaButtons) {
			if (view.init(pageMedia, isRight, offset)) {
				try {					
					// The offset grows only for active buttons, so with just video and image on a
					// page, they land at offsets 0 and buttonSize.x.
					offset += MediaPanel.buttonSize.x;					
					addView(view);					
					view.getLayoutParams().width = MediaPanel.buttonSize.x;
					visibleButtonsCount++;
					Log.d("custom_shop", "***"+view.toString());
					Log.d("custom_shop", "left = " + view.getLeft());
					Log.d("custom_shop", "right = " + view.getRight());
					Log.d("custom_shop", "visibility = " + view.getVisibility());
				} catch (IllegalStateException e) {
					Log.d("custom_shop", "view " + view.toString() + " already has parent");
				}
			} else {
				removeView(view);
			}
		}		
		requestLayout(); 
		Log.d("custom_shop", "width of parent view = " + getWidth());
		
	}

	public int getVisibleButtonsCount() {
		// Counts the buttons added by the last initAllButtons call; it is zero until that call.
		return visibleButtonsCount;
	}

	public int getPageNumber() {
		// AudioButton reads this to name the page's audio file.
		return pageNumber;
	}
}
