/*
 * Builds one tablet card for the issue named by its hash. The IssueInfo comes from PublicationAPI
 * and the cover from BitmapManager; then name, description, number line and download controls are
 * filled in, and the load, preview and cover-gesture handlers are wired. The hash is the
 * fragment's only state: it is given to the constructor and restored from the saved bundle after
 * recreation. The context is read at view creation from the static TabletPagerAdapter.mContext,
 * and the load button casts it to BaseArchiveActivity, so that context must be such an activity.
 */
package com.evvirel.archivetablet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solteto.NstyleMan.R;
import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.archive.UpdateViewUtils;
import com.evvirel.archive.pager.CoverGestureListener;
import com.evvirel.archive.pager.PreviewDialog;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.MyAlert;

import java.io.File;

@SuppressLint("ValidFragment")
public class IssueTabletFragment extends Fragment {
	
	/**
	 * Used when the system recreates the fragment; onCreate then restores the hash from the saved
	 * bundle.
	 */
	public IssueTabletFragment() {}
	
	/**
	 * The hash is kept in a field rather than in the arguments, so only onSaveInstanceState
	 * carries it across recreation.
	 */
	public IssueTabletFragment(String _hash) {
		this.hash = _hash;
	}

	private IssueInfo issueInfo;
	public String hash;
	private String TAG = "MyLog_TABLET_IssueFragment";
	private Context mContext;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
		
    	if (savedInstanceState != null) {
    		hash = savedInstanceState.getString("hash");
    	} 
    }
	
    @SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	mContext = TabletPagerAdapter.mContext;
    	    	    
    	PublicationAPI publicationAPI = PublicationAPI.getInstance();
    	// Every later step dereferences issueInfo, so the hash must name an issue that
    	// PublicationAPI knows.
    	issueInfo = publicationAPI.getIssueById(hash);
   
    	RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.issue_item_tablet_cardview, null);  
  	
    	Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "MyriadPro-Bold.otf");
    	
    	Typeface typefaceLight = Typeface.createFromAsset(mContext.getAssets(), "MyriadPro-Regular.otf");
    	
    	ImageView imageView = (ImageView) layout.findViewById(R.id.issueImageView);
    	String filename = Dependence.COVER_DIR +"/"+ issueInfo.hash;
    	try {

    		// Without the cover file the image view stays empty; a failure while loading is only
    		// logged.
    		if (ContentManager.checkFile(filename)) {
    			
    			imageView.setImageBitmap(BitmapManager.getBitmap(filename));
    		}
    	}
    	catch (Exception e) {
    		Log.d(TAG, "Load cover image error: " + e.toString());
    	}
	    
    	GestureDetector gestureDetector = new GestureDetector(mContext, new CoverGestureListener(mContext, issueInfo));
		// Returning true for every event keeps the whole gesture on the cover for the detector.
		imageView.setOnTouchListener(new OnTouchListener() {
			
	        public boolean onTouch(View v, MotionEvent event) {
	        	gestureDetector.onTouchEvent(event);
	        	return true;
	         }
	    });
    	    	    	
    	Button button = (Button) layout.findViewById(R.id.btn_load);
    	button.setOnClickListener(
    			new OnClickListener() {

					@Override
					public void onClick(View v) {
						((BaseArchiveActivity) mContext).onButtonLoad(issueInfo);
						
					}
				});
    	
    	
    	Button btn_preview = (Button) layout.findViewById(R.id.btn_preview);
    	
    	btn_preview.setOnClickListener(
    			new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Uses the same preview file layout as the phone pager, checked here with
						// File.exists; a missing or zero-length file shows the not-found alert.
						String dir = Dependence.BASE_DIR + issueInfo.publication + "/preview/" + hash + "_toc.html";
				    	
				    	File fileOfPreview = new File(dir);
				    	if (!fileOfPreview.exists() || fileOfPreview.length() == 0) {
				    		new MyAlert(mContext, mContext.getString(R.string.previewNotFound));
					    }
				    	else {
				    		try {
				    			new PreviewDialog(mContext, issueInfo.hash);
				    		}
				    		catch(Exception e) {
				    			e.printStackTrace();
				    			Log.d("MyLog IssueServerCtrl", e.toString());
				    		}
				    	}
						
					}
				});
    	
    	
    	ProgressBar progressBarDownloading = (ProgressBar) layout.findViewById(R.id.progressBarDownload);

    	
    	TextView textViewName = (TextView) layout.findViewById(R.id.tvName);
    	textViewName.setText(issueInfo.headline);
    	textViewName.setTypeface(typeface);
    	
    	TextView textViewStory = (TextView) layout.findViewById(R.id.tvStory);
    	textViewStory.setText(issueInfo.description);
    	textViewStory.setTypeface(typefaceLight);
    	
    	TextView textViewNumberPublication = (TextView) layout.findViewById(R.id.tvNumberYearMonth);
    	// When year holds exactly the string compared here, the number line is left blank; year
    	// must not be null.
    	textViewNumberPublication.setText(issueInfo.year.equals("Загружено") ? "" : issueInfo.getNumberInfo());

    	textViewNumberPublication.setTypeface(typeface);
    	
    	TextView textViewDownloading = (TextView)layout.findViewById(R.id.textViewDownloading);
    	
    	// All three views carry the issue hash as their tag, as on the phone page.
    	imageView.setTag(hash);
        progressBarDownloading.setTag(hash);
        textViewDownloading.setTag(hash);

        UpdateViewUtils.updateViewControls(issueInfo, progressBarDownloading);
        UpdateViewUtils.updateViewControls(issueInfo, textViewDownloading);
        // The button text follows the issue's current download state as UpdateViewUtils reports
        // it.
        UpdateViewUtils.updateButtonText(issueInfo, button);
        
        return layout;
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// The hash goes into the bundle before super saves the rest.
		outState.putString("hash", this.hash);
		
		super.onSaveInstanceState(outState);
		
		Log.d(TAG, "onSaveInstanceState");
	}
}
