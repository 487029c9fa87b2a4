/*
 * Builds one phone pager page for the issue at a given position: headline, cover bitmap decoded
 * from disk, a collapsible description, download progress controls and a gesture handler on the
 * cover. newInstance keeps the issue list and context in static fields, so every page reads the
 * list last passed in. The position travels in the fragment arguments and is read back in onCreate
 * before onCreateView indexes the list. Once the description is laid out, its size callback
 * decides whether the expand and collapse controls stay, and dims the cover when the text is
 * taller than 63 dp.
 */
package com.evvirel.archive.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.solteto.NstyleMan.R;
import com.evvirel.archive.UpdateViewUtils;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.DeviceUtils;

import java.util.ArrayList;

public class IssueFragmentPhone extends Fragment {
	
	private int position;
	/**
	 * Shared by every instance and replaced on each newInstance call, so pages built from
	 * different lists would all read the newest one.
	 */
	private static ArrayList<IssueInfo> issuesInfo;
	private static Context context;
	
	private static final String ARG_POSITION = "position";
	private static final int IMAGE_MARGIN_TOP = 60;
	private static final int IMAGE_MARGIN_BOTTOM = 105;
	private int nLines;
	
    public static final int MAX_LINES_STORY = 3;

	/**
	 * Only the position goes into the arguments bundle, so only it survives recreation; the list
	 * and context are overwritten for all instances before the fragment is made.
	 */
	public static IssueFragmentPhone newInstance(int position, ArrayList<IssueInfo> _issuesInfo, Context _context) {
		
		issuesInfo = _issuesInfo;
		context = _context;

        IssueFragmentPhone f = new IssueFragmentPhone();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        
        return f;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);
    }

	@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page the system recreates after the process died did not come through newInstance,
        // so the list is gone; it stays empty until the adapter builds its pages again.
        if (issuesInfo == null)
            return null;
        // Inflate the view
    	final IssueInfo issueInfo = issuesInfo.get(position);
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.issue_item_phone, null);
        
        final TextView hashTextView = (TextView)layout.findViewById(R.id.issue_hash_text_view);
        if (issueInfo.headline != null)
        hashTextView.setText(issueInfo.headline);
        
        final ImageView imageView = (ImageView)layout.findViewById(R.id.issueImageView);
        if (imageView != null) {
	        // The cover file is named by the issue hash under COVER_DIR; decodeFile gives null for
	        // a missing or unreadable file, which leaves the image view empty.
	        String dir = Dependence.COVER_DIR +"/"+issueInfo.hash;
	    	Bitmap bitmap = BitmapFactory.decodeFile(dir);
			imageView.setImageBitmap(bitmap);
        }
        
		layout.setId(position);
        imageView.setTag(issueInfo.hash);
        
        //text
        final StoryTextView storyTextView = (StoryTextView)layout.findViewById(R.id.story_text_view);
		// Registered before the text is set, so the layout that follows setText reports the line
		// count of the real description.
		storyTextView.setOnSizeChangedListener(new OnSizeChangeListener() {
			
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				nLines = storyTextView.getLineCount();
				hideExpandAndCloseButtons(layout, storyTextView, nLines);
				setImageOpaque(storyTextView, imageView);
			}
		});
		
		setExpandAndCloseButtons(layout, storyTextView);
		
		if (issueInfo.description != null) {
			storyTextView.setText(issueInfo.description);
			storyTextView.setMovementMethod(new ScrollingMovementMethod());
		}
		else {
			setImageViewMargins(imageView, issueInfo.headline);
		}
		
        final ProgressBar progressBarDownloading = (ProgressBar)layout.findViewById(R.id.progressBarDownload);
        progressBarDownloading.setTag(issueInfo.hash);
        
        final TextView textViewDownloading = (TextView)layout.findViewById(R.id.textViewDownloading);
        textViewDownloading.setTag(issueInfo.hash);
        
        UpdateViewUtils.updateViewControls(issueInfo, textViewDownloading);
        UpdateViewUtils.updateViewControls(issueInfo, progressBarDownloading);

		// The touch listener returns true for every event, so the cover keeps the full down-to-up
		// sequence the detector needs to recognize a gesture.
		GestureDetector gestureDetector = new GestureDetector(context, new CoverGestureListener(context, issueInfo));
		imageView.setOnTouchListener(new View.OnTouchListener() {
			
	        public boolean onTouch(View v, MotionEvent event) {
	        	gestureDetector.onTouchEvent(event);
	        	return true;
	         }
	    });
		
        try {
    		// A missing or unreadable font asset is only logged, and the views keep their default
    		// typeface.
    		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Book.otf");
        	storyTextView.setTypeface(tf);
        	hashTextView.setTypeface(tf);
        	textViewDownloading.setTypeface(tf);
        }
        catch(Exception e) {
        	Log.d("MyLog_CardFragment", e.toString());
        }
        
        return layout;
    }
	
	/**
	 * Does nothing when either layout is absent. Each button shares one listener with its
	 * surrounding layout, so a tap on either acts the same. Expanding swaps the visible layout,
	 * switches the text and both bars to the caption color and lifts the line limit; collapsing
	 * restores the story background and limits the text to MAX_LINES_STORY.
	 */
	private void setExpandAndCloseButtons(final RelativeLayout layout, final StoryTextView descText) {
		
		final LinearLayout showLayout = (LinearLayout) layout.findViewById(R.id.showLayout);
		final LinearLayout hideLayout = (LinearLayout) layout.findViewById(R.id.hideLayout);
		
		if (showLayout != null && hideLayout != null) {
			
			ImageButton showButton = (ImageButton) layout.findViewById(R.id.showBtn);
			
			OnClickListener oclShow = new OnClickListener() {

				@Override
				public void onClick(View v) {
					showLayout.setVisibility(View.INVISIBLE);
					hideLayout.setVisibility(View.VISIBLE);
					descText.setBackgroundColor(getResources().getColor(R.color.text_caption));
					showLayout.setBackgroundColor(getResources().getColor(R.color.text_caption));
					hideLayout.setBackgroundColor(getResources().getColor(R.color.text_caption));
					descText.setMaxLines(Integer.MAX_VALUE);
				}
			};
			
			showButton.setOnClickListener(oclShow);
			showLayout.setOnClickListener(oclShow);
			
			ImageButton hideButton = (ImageButton) layout.findViewById(R.id.hideBtn);
			OnClickListener oclHide = new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideLayout.setVisibility(View.INVISIBLE);
					showLayout.setVisibility(View.VISIBLE);
					descText.setBackgroundColor(getResources().getColor(R.color.background_story_layot));
					hideLayout.setBackgroundColor(getResources().getColor(R.color.background_story_layot));
					showLayout.setBackgroundColor(getResources().getColor(R.color.background_story_layot));
					descText.setMaxLines(MAX_LINES_STORY);
				}
			};
			
			hideButton.setOnClickListener(oclHide);
			hideLayout.setOnClickListener(oclHide);
		}
	}
	
	/**
	 * Only hides the controls and never shows them. With empty text or, for example, 2 lines
	 * against the limit of 3, both layouts go invisible and max lines becomes the count itself;
	 * with 5 lines nothing changes here.
	 */
	private void hideExpandAndCloseButtons(RelativeLayout layout, TextView descText, int lines) {
		LinearLayout showLayout = (LinearLayout) layout.findViewById(R.id.showLayout);
		LinearLayout hideLayout = (LinearLayout) layout.findViewById(R.id.hideLayout);
		if (descText.getText() == null || descText.getText().equals("") || lines <= MAX_LINES_STORY) {
			showLayout.setVisibility(View.INVISIBLE);
			hideLayout.setVisibility(View.INVISIBLE);
			descText.setMaxLines(lines);
		}
	}

	
	/**
	 * The height is converted to dp and truncated before it is compared with 21 * 3 = 63. A
	 * description 80 dp tall gives alpha 100 of 255 and dims the cover; one 50 dp tall keeps it
	 * fully opaque.
	 */
	public void setImageOpaque(StoryTextView description, ImageView image) {
		if ((int)DeviceUtils.convertPixelsToDp(description.getHeight(), context) > 21 * MAX_LINES_STORY)
			image.setAlpha(100);
		else
			image.setAlpha(255);
	}
	
	/**
	 * A real headline gives a top margin of 60 / 2 = 30 dp; a null headline or one that is just
	 * "." gives 60 / 6 = 10 dp. The bottom margin is 105 dp. Both are converted to pixels and
	 * written into the existing layout params, which must be RelativeLayout params.
	 */
	public void setImageViewMargins(ImageView imageView, String headline) {
		
		int topMargin;
		if (headline != null && !headline.equals("."))
			topMargin = IMAGE_MARGIN_TOP / 2;
		else 
			topMargin = IMAGE_MARGIN_TOP / 6;
		
		LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
		lp.topMargin = (int) DeviceUtils.convertDpToPixel(topMargin, context);
		lp.bottomMargin = (int) DeviceUtils.convertDpToPixel(IMAGE_MARGIN_BOTTOM, context);
	}
}
