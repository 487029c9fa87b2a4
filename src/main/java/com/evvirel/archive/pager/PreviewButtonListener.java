/*
 * Opens the preview of the issue the pager currently shows, at BASE_DIR, the publication,
 * "/preview/", then the hash with "_toc.html". A missing or empty file shows a not-found alert;
 * otherwise a PreviewDialog is made. setIssuesInfo must supply the list before the first click.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.solteto.NstyleMan.R;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.MyAlert;

import java.io.File;
import java.util.ArrayList;

public class PreviewButtonListener implements View.OnClickListener {
	
	private Context context;
	private ViewPager pager;
	private ArrayList<IssueInfo> issuesInfo;
	
	public PreviewButtonListener(final Context context, final ViewPager pager) {
		this.context = context;
		this.pager = pager;
	}

	@Override
	public void onClick(View view) {

	    try {
	    	// A current page beyond the end of the list lands in the catch below and shows the
	    	// same not-found alert.
	    	IssueInfo issue = issuesInfo.get(pager.getCurrentItem());
	    	String dir = Dependence.BASE_DIR + issue.publication + "/preview/" + issue.hash + "_toc.html";
	    	
	    	File fileOfPreview = new File(dir);
	    	if (!ContentManager.checkFile(dir) || fileOfPreview.length() == 0) {
	    		new MyAlert(context, context.getString(R.string.previewNotFound));
		    }
	    	else {
	    		try {
	    			new PreviewDialog(context, issue.hash);
	    		}
	    		catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    catch (IndexOutOfBoundsException e) {
	    	Log.d("MyLog_Preview", e.toString());
	    	new MyAlert(context, context.getString(R.string.previewNotFound));
	    }
	}
	
	public void setIssuesInfo(ArrayList<IssueInfo> _issuesInfo) {
		this.issuesInfo = _issuesInfo;
	}
}
