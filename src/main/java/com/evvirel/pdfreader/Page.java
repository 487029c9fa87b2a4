package com.evvirel.pdfreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import com.evvirel.activities.PDFActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * One page with a reference-counted preview bitmap. The bitmap is loaded for the first owner and
 * recycled when the last owner releases it.
 */
public class Page {

	final int index;
	private RenderProxy renderer;
	private Set<Object> owners; // owners of the bitmaps
	private Set<Object> full_owners;

	private int useLinkCount = 0; // count of owners of the bitmaps
	private int fullUseLinkCount = 0;

	private Bitmap cache; // cach bitmap
	private Bitmap full_cache;
	private boolean bookmarked;
	private final Paint bitmapPaint;

	private Paint bitmapPaint() {
		return new Paint();
	}

	public Page(RenderProxy core, int index) {
		owners = new HashSet<Object>();
		full_owners = new HashSet<Object>();
		this.index = index;
		bitmapPaint = bitmapPaint();
		bitmapPaint.setColor(Color.WHITE);
		bitmapPaint.setFilterBitmap(true);
		this.renderer = core;
	}

	/**
	 * Each owner is counted once, so repeated calls from the same owner change nothing.
	 */
	public void queryCache(Object owner) {
		Log.i("queryCache", "Begin");
		Set<Object> current_owners = owners;

		// set a link to the bitmap in the structure
		if (!current_owners.contains(owner)) {
			if (useLinkCount == 0) {
				// Only the first owner triggers a load. If the cache file is missing, cache stays
				// null.
				loadCache(); // read a new bitmap
			}

			useLinkCount++;
			current_owners.add(owner);

			Log.i("queryCache", "Ok");
		}

	}

	/**
	 * full selects the full_owners set and its counter. An owner not in the set is ignored.
	 */
	public void releaseCache(Object owner, boolean full) {
		Set<Object> current_owners;

		if (full) {
			current_owners = full_owners;
		} else {
			current_owners = owners;
		}

		if (current_owners.contains(owner)) {

			current_owners.remove(owner); // remove a link to the bitmap from the structure

			if (full) { // decrease the link-count
				fullUseLinkCount--;
			} else {
				useLinkCount--;
			}

			int using = full ? fullUseLinkCount : useLinkCount;

			// if all links removed - delete the bitmap to free up memory
			if (using == 0) {
				deleteCache(full);
			}
			Log.i("releaseCache", "Ok");
		}

	}

	public boolean loadCache() {
		// For example, index 3 reads cache/page3.tmp.
		String filename = PDFActivity.ISSUES_FILE_PATH + "/cache/page" + index + ".tmp";
		File cacheFile = new File(filename);

		// If the file exists - read it
		boolean result = cacheFile.exists();
		if (result) {
			try {
				cache = BitmapFactory.decodeFile(filename);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void deleteCache(boolean full) {
		if (full) {
			if (full_cache != null) {
				full_cache.recycle(); // delete the bitmap from memory
				full_cache = null;
			}

		} else {
			if (cache != null) {
				cache.recycle(); // delete the bitmap from memory
				cache = null;
			}
		}
	}

	public Bitmap getCache() {
		// Returns null while no owner holds the bitmap.
		if (useLinkCount > 0)
			return cache;
		else
			return null;
	}

	public int getCacheWidth() {
		int previewHeight = 240; // preview height of the bitmap

		//scaled = previewHeight / pageSize.y: page width corresponding to the previewHeight

		// if mode = true: one page on the screen is fit to the previewHeight
		// if mode = false, two pages are fit to the previewHeight

		PointF pageSize = renderer.getPageSize(index);
		boolean isPortrait = renderer.getMode();
		// A landscape spread size of 1200x800 gives (1200/2) * (240/800) = 180.
		return (int) ((pageSize.x / (isPortrait ? 1 : 2)) * (previewHeight / pageSize.y));
	}

	public boolean isBookmarked() {
		return bookmarked;
	}

	public void toggleBookmark() {
		bookmarked = !bookmarked;
	}

	public void setBookmark(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	public boolean loadPageInfo() {

		String filename = PDFActivity.ISSUES_FILE_PATH + "/cache/page" + index + ".inf";
		File cacheFile = new File(filename);
		// Only the file's existence is checked; its contents are not read.
		return cacheFile.exists();
	}

}
