/*
 * Feeds a ViewPager with pages that each show a grid of issue fragments. The constructor makes one
 * IssueTabletFragment per IssueInfo, then TabletPagerUtils measures the screen to decide how many
 * fit on a page and which ones belong to each position. getItem builds and caches a PageFragment
 * per position and registers its issue fragments in a hash-keyed map that is pushed to the
 * listener; destroyItem undoes both and removes the issue fragments in its own transaction. The
 * static adapterRef and mContext point at the most recently constructed adapter and its activity.
 */
package com.evvirel.archivetablet;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.evvirel.archive.pager.FragmentMapChangeListener;
import com.evvirel.publishlikeapi.IssueInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TabletPagerAdapter extends FragmentStatePagerAdapter{

	/**
	 * PageFragments by pager position; getItem fills an entry and destroyItem clears it, so a
	 * destroyed position gets a fresh PageFragment the next time it is requested.
	 */
	private SparseArray<PageFragment> pageFragments = new SparseArray<PageFragment>();
	public static TabletPagerAdapter adapterRef;
	public static FragmentActivity mContext;
	String TAG = "MyLog_TABLET_PagerAdapter";
	public TabletPagerUtils pagerUtils;


	//map of all fragments on current view
	public Map<String, Fragment> mPageReferenceMap;
	public String publication;
	public FragmentMapChangeListener listener;


	public TabletPagerAdapter (FragmentManager fm, String publication, ArrayList<IssueInfo> issuesInfo, FragmentActivity context, FragmentMapChangeListener listener) {
		super(fm);
		this.mContext = context;
		// mContext must be set before TabletPagerUtils is built, because init reads the action bar
		// and window metrics from that activity.
		ArrayList<IssueTabletFragment> issueTabletFragments = getIssueFragments(issuesInfo);
		pagerUtils = new TabletPagerUtils(this.mContext, issueTabletFragments, this);
		// init must run before getCount or getItem, since page size comes from the static column
		// and row counts it computes.
		pagerUtils.init();
		this.mPageReferenceMap = new HashMap<String, Fragment>();
		this.listener = listener;
		this.publication = publication;
		// Overwritten by every new adapter, so it refers to the last one constructed.
		adapterRef = this;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment res;
		// Reuses the cached page so its issue fragments are registered in the map only once per
		// creation.
		if (pageFragments.get(position) == null) {
			ArrayList<IssueTabletFragment> fragmentsPerPage = pagerUtils.getFragmentsPerPage(position);
			res = new PageFragment(this, fragmentsPerPage, position);
			pageFragments.append(position, (PageFragment) res);
			addFragmentsToMap(fragmentsPerPage);
		} else {
			res = pageFragments.get(position);
		}
		return res;
	}

	/**
	 * Reverses getItem for this position: unregisters each issue fragment's hash, drops the cached
	 * page, notifies the listener with the reduced map, then removes the issue fragments through
	 * the activity's fragment manager.
	 */
	public void destroyItem(ViewGroup container, int position, Object object) {
		FragmentManager fm = mContext.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ArrayList<IssueTabletFragment> fragments = pagerUtils.getFragmentsPerPage(position);
		for (IssueTabletFragment f : fragments) {
			mPageReferenceMap.remove(f.hash);
			ft.remove(f);
		}
		pageFragments.remove(position);
		listener.mapChange(mPageReferenceMap);
		try {
			// The "fav" publication commits with state loss allowed; others commit normally, and a
			// failing commit is only logged.
			if (publication.equals("fav")) {
				ft.commitAllowingStateLoss();
			} else {
				ft.commit();
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		try {
			// Any exception from the base class teardown is swallowed so the cleanup above still
			// stands.
			super.destroyItem(container, position, object);
		} catch (Exception e) {
		}
	}

	@Override
	public int getCount() {
		// Derived from the issue count and the page capacity computed in init; it is 0 when no
		// tile fits on screen.
		return pagerUtils.getPageCount();
	}

	public void addFragmentsToMap(ArrayList<IssueTabletFragment> fragments) {
		for (IssueTabletFragment f : fragments) {
			mPageReferenceMap.put(f.hash, f);
		}
		listener.mapChange(mPageReferenceMap);
	}


	private ArrayList<IssueTabletFragment> getIssueFragments(ArrayList<IssueInfo> issueInfos) {
		ArrayList<IssueTabletFragment> res = new ArrayList<IssueTabletFragment>();
		IssueTabletFragment fragment;
		for (IssueInfo i : issueInfos) {
			fragment = new IssueTabletFragment(i.hash);
			res.add(fragment);
		}
		return res;
	}

	/**
	 * Returns the PageFragment that contains the issue, not the issue fragment itself, and only
	 * searches pages currently cached; with 6 issues per page, a hash at index 8 yields the cached
	 * page at position 1, or null if that page is not cached.
	 */
	public Fragment getFragmentByHash(String hash) {
		for (int i = 0; i < pageFragments.size(); i++) {
			int key = pageFragments.keyAt(i);
			ArrayList<IssueTabletFragment> fragmentsPerPage = pagerUtils.getFragmentsPerPage(key);
			Fragment issueFragment = getFragmentByHash(fragmentsPerPage, hash);
			if (issueFragment != null) {
				return pageFragments.get(key);
			}
		}
		return null;
	}

	/**
	 * Linear scan that returns the first fragment with an equal hash, or null when none matches.
	 */
	public Fragment getFragmentByHash(ArrayList<IssueTabletFragment> fragmentsPerPage, String hash) {
		for (IssueTabletFragment f : fragmentsPerPage) {
			if (f.hash.equals(hash))
				return f;
		}
		return null;
	}
}
