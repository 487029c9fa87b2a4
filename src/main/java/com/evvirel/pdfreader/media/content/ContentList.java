/*
 * Slide-in table of contents for the reader: a ListView that is built from a parsed index, starts
 * hidden and appears with an animation. Tapping an entry reads its page number from the row's
 * text, moves the ReaderView to that page and hides the list. A leftward fling also hides it.
 */
package com.evvirel.pdfreader.media.content;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solteto.NstyleMan.R;
import com.evvirel.pdfreader.ReaderView;

import java.util.ArrayList;
import java.util.Map;

public class ContentList extends ListView {
	
	ArrayList<Item> items = new ArrayList<Item>();
	
	String TAG = "MyLog ContentList";
	
	private Context mContext;
	
	final GestureDetector detector;
	
	public ContentList(Context context, final ReaderView readerView) {
		super(context);
		detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
		    int SWIPE_MIN_DISTANCE = 100;
		    int SWIPE_MAX_OFF_PATH = 300;
		    @Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		        try {
		            // A fling that drifts more than 300 px vertically is not treated as a swipe.
		            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
		                return false;
		            // Only a leftward swipe counts: the start x minus the end x must exceed 100
		            // px, with a horizontal speed over 100. Any exception here is swallowed and
		            // the fling is ignored.
		            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > 100) {
		               hide();
		            }   
		        } catch (Exception e) {
		        }
		        return false;
		    }
		});
		mContext = context;		
		boolean isInPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		float scaleMultiplyer = isInPortrait ? 1.15f : 0.85f;
		// The width is halved before scaling. For example, 1080 px in portrait gives 1080 / 2 *
		// 1.15 = 621 px, and 1920 px in landscape gives 960 * 0.85 = 816 px.
		int width = (int) (readerView.dm.widthPixels / 2 * scaleMultiplyer);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, AbsListView.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);
		setBackgroundColor(getResources().getColor(R.color.menu_background));
		
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				TextView v = (TextView) view.findViewById(R.id.textViewPageNum);
				int numberOfPage;
				try {
					// Prefixing "0" lets empty text parse to 0, which gives -1. Text "12" becomes
					// "012", which is page 12 and view index 11. Non-digit text throws, is logged,
					// and leaves the list open.
					numberOfPage = Integer.parseInt("0"+v.getText()) - 1;
					readerView.setDisplayedViewIndex(numberOfPage);
					hide();
				} catch (NumberFormatException e) {
					Log.d(TAG, e.toString());
				}
			}
		});
		setVisibility(View.GONE);
		setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {				
			    // This listener consumes the event only when the detector returns true, so
			    // otherwise the ListView still scrolls and takes clicks.
			    return detector.onTouchEvent(event);
			}
		});
	}
	
	public void createItems(ParseXMLIndex content) {
		EntryAdapter ea = new EntryAdapter(mContext, items);
		setAdapter(ea); 
		// Each section becomes a header row followed by one row per article, in the map's
		// iteration order. A second call appends to the rows already present.
		for(Map.Entry<String, ArrayList<Article>> section: content.indexHashMap.entrySet()) {
			items.add(new SectionItem(section.getKey()));
			ArrayList<Article> articles = section.getValue();
			for(Article article: articles) {
				items.add(new EntryItem(article.name, article.description, article.page));
			}
		}
	}
	
	public void show () {		
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.list_view_appear);
		setAnimation(anim);
		setVisibility(View.VISIBLE);
	}
	
	public void hide () {
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.list_view_dissapear);
		setAnimation(anim);
		setVisibility(View.GONE);
	}
	
}
