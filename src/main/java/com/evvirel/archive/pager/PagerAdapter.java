/*
 * Supplies one IssueFragmentPhone per issue to a state-saving pager and keeps a map from issue
 * hash to each created fragment, handing the whole map to the listener after every addition and
 * removal.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.evvirel.publishlikeapi.IssueInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PagerAdapter extends FragmentStatePagerAdapter {
	private int count;
	private Context context;
	private ArrayList<IssueInfo> issuesInfo = new ArrayList<IssueInfo>();
	public Map<String, Fragment> mPageReferenceMap;
	public FragmentMapChangeListener listener;
	
	public PagerAdapter(final FragmentManager fm, final ArrayList<IssueInfo> issuesInfo, final Context context, final FragmentMapChangeListener listener) {
		super(fm);
		this.issuesInfo = issuesInfo;
		// The page count is fixed here from the list size; later changes to the list do not change
		// it.
		count = issuesInfo.size();
		this.context = context;
		mPageReferenceMap = new HashMap<String, Fragment>();
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return this.count;
	}

	@Override
	public Fragment getItem(final int position) {
		
		Fragment myFragment = IssueFragmentPhone.newInstance(position, issuesInfo, context);
	    // Keyed by hash, so two issues with the same hash share one entry and the later fragment
	    // replaces the earlier one.
	    mPageReferenceMap.put(issuesInfo.get(position).hash, myFragment);
	    this.listener.mapChange(mPageReferenceMap);
	    return myFragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		
		mPageReferenceMap.remove(issuesInfo.get(position).hash);
		this.listener.mapChange(mPageReferenceMap);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		IssueInfo issue = issuesInfo.get(position);
		return issue.getNumberInfo();
	}
	
	/**
	 * Gives null for a hash whose page is not currently created or was destroyed.
	 */
	public Fragment getItemByHash(String key) {
	    if (mPageReferenceMap != null)
	    	return mPageReferenceMap.get(key);
	    else
	    	return null;
	}
}
