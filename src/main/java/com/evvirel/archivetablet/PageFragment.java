/*
 * Shows one tablet pager page. Each IssueTabletFragment it is given gets a RelativeLayout cell
 * placed at absolute grid margins, and all are attached with one transaction on the host fragment
 * manager. On normal creation the fragments arrive through the constructor; after recreation
 * onCreate rebuilds them from the saved position through the static TabletPagerAdapter.adapterRef
 * and its pager utils. Cell ids run upward from getStartIndex(position), and each fragment is
 * tagged with its hash.
 */
package com.evvirel.archivetablet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solteto.NstyleMan.R;
import com.evvirel.utils.DeviceUtils;

import java.util.ArrayList;

public class PageFragment extends Fragment {
	
	private int position;
	private TabletPagerAdapter adapter;
	private int indexStart;
	private ArrayList<IssueTabletFragment> issueTabletFragments;
	private String TAG = "MyLog_TABLET_PageFragment";
	private Context mContext;
	
	public PageFragment() {}
	
	/**
	 * Only the position is saved; the adapter and fragment list live in fields and are not in the
	 * bundle.
	 */
	public PageFragment (TabletPagerAdapter _adapter, ArrayList<IssueTabletFragment> _fragments, int _position) {
		adapter = _adapter;	
		this.mContext = TabletPagerAdapter.mContext;
		this.issueTabletFragments = _fragments;	
		this.position = _position;
	}
	
	
	@SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		RelativeLayout res = (RelativeLayout) inflater.inflate(R.layout.page, container, false);
		
		
    	final FragmentManager fragmentManager = getFragmentManager();
    	final FragmentTransaction ft = fragmentManager.beginTransaction();
    	
    	int index =  indexStart;
    	int i = 0;
    	int j = 0;
		
    	// No fragments means no page; the transaction begun above is left uncommitted.
    	if (issueTabletFragments == null) { 
	    	return null;
    	}
    	
    	// Lay the issue cells out row by row in a grid
    	for (IssueTabletFragment issueTabletFragment : issueTabletFragments) {  
        	
			RelativeLayout temp = createTempLayout(i, j, index);  
			res.addView(temp);
			// A fragment already added stays where it is instead of being moved into the new cell.
			if (!issueTabletFragment.isAdded()) {
				ft.replace(temp.getId(), issueTabletFragment, issueTabletFragment.hash);
			}
			index++;
			j++;
			// Fills columns, then rows. With, say, 3 columns and 2 rows the cells go (0,0), (0,1),
			// (0,2), (1,0), (1,1), (1,2), and a seventh fragment wraps back onto (0,0).
			if (j == TabletPagerUtils.column_issues) {
				if (i == TabletPagerUtils.row_issues - 1) {
					j = i = 0;
				} else {
					j = 0; i++;
				}
			}	
        }	
    	
        try {
        	// Allowing state loss keeps a commit made after the state was saved from throwing; any
        	// other failure is only logged.
        	ft.commitAllowingStateLoss();
        } catch (Exception e) {
        	Log.d(TAG, e.toString());
        }
        
		return res;
		
	}
	
    /**
     * Each cell is ISSUES_WIDTH by ISSUES_HEIGHT dp. The top margin is i times the height plus (i
     * + 1) row margins, so with a 200 dp height and a 10 dp margin, row 1 starts at 200 + 20 = 230
     * dp. The left margin follows the same rule per column, and all values are converted to
     * pixels.
     */
    private RelativeLayout createTempLayout(int i, int j, int index) {
		
		RelativeLayout temp = new RelativeLayout(mContext);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) DeviceUtils.convertDpToPixel(TabletPagerUtils.ISSUES_WIDTH, mContext),
				(int) DeviceUtils.convertDpToPixel(TabletPagerUtils.ISSUES_HEIGHT, mContext));
		
		lp.topMargin = (int) DeviceUtils.convertDpToPixel(
				i * TabletPagerUtils.ISSUES_HEIGHT + (i + 1) * TabletPagerUtils.row_margin, mContext);
		
		lp.leftMargin = (int) DeviceUtils.convertDpToPixel(
				j * TabletPagerUtils.ISSUES_WIDTH + (j + 1) * TabletPagerUtils.column_margin, mContext);
		
		temp.setLayoutParams(lp);
		temp.setId(index);
		
		return temp;
	}
    
    public IssueTabletFragment getIssueFragmentByHash(String hash) {
    	
    	for(IssueTabletFragment fragment : issueTabletFragments) {
    		if (fragment.hash.equals(hash))
    			return fragment;
    	}
    	
    	return null;
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);   	

    	// This runs only after system recreation: the fragments are rebuilt from the saved
    	// position through the static adapter, and init() must run before getFragmentsPerPage.
    	// After the process died there is no adapter, and the page stays empty.
    	if (issueTabletFragments == null && savedInstanceState != null && TabletPagerAdapter.adapterRef != null) {
    	    	    	
    	    this.position = savedInstanceState.getInt("position");   
    	    
    	    this.adapter = TabletPagerAdapter.adapterRef;
    	    
    	    final TabletPagerUtils pagerUtils = adapter.pagerUtils;
    	    pagerUtils.init(); 
    	    
    	    this.issueTabletFragments = pagerUtils.getFragmentsPerPage(this.position);   
    	    
    	    this.mContext = TabletPagerAdapter.mContext;
    	}
    	
    	indexStart = TabletPagerUtils.getStartIndex(position);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {

    	super.onSaveInstanceState(outState);
    	  	
        outState.putInt("position", this.position);	
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
    	super.onActivityCreated(savedInstanceState);
    	
    	this.adapter = TabletPagerAdapter.adapterRef;
    	
    	if (issueTabletFragments != null && savedInstanceState != null) {
    		// Only a recreated page re-registers its fragments in the adapter's map.
    		adapter.addFragmentsToMap(issueTabletFragments);
    	}
    }
}
