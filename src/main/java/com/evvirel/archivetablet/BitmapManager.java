/*
 * Keeps decoded bitmaps in one static map keyed by file path, with no size limit or eviction;
 * entries stay until clear recycles them all.
 */
package com.evvirel.archivetablet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evvirel.utils.ContentManager;

import java.util.HashMap;

public class BitmapManager {

	private static BitmapManager instance;
	private static HashMap<String, Bitmap> hardCache = new HashMap<String, Bitmap>();;
	
		
	public static synchronized BitmapManager getInstance() {
		if (instance == null) {
			instance = new BitmapManager();
		}
		return instance;
	}
	
	/**
	 * Decodes only on a miss and only when the file exists, then reads the cache again. A missing
	 * file therefore returns null and is checked again on the next call.
	 */
	public static synchronized Bitmap getBitmap(String path) {
		
		Bitmap result = getFromCache(path);			
				
		if (result == null && ContentManager.checkFile(path)) {
			putToCache (path, BitmapFactory.decodeFile(path));
		} 
	
		return getFromCache(path);
		
	}
	
	private static Bitmap getFromCache (String path){
		
		Bitmap bitmap = null;
		
	
		if (!hardCache.containsKey(path)) {	
			
			Log.d("MyLog_BitmapManger", "not found in cache " + path);	
		} else {
		
			bitmap = hardCache.get(path); 
		}
			
		
		return bitmap;
	}
	
	private static synchronized void putToCache(String path, Bitmap bitmap) {		
				
		hardCache.put(path, bitmap);
		Log.d("MyLog_BitmapManger", "putToCache, cache size=" + hardCache.size());
		
	}

	/**
	 * A recycled bitmap can no longer be drawn, so call this only when no view still shows a
	 * cached bitmap.
	 */
	public static synchronized void clear() {
		for ( String key  : hardCache.keySet()){
			if (hardCache.get(key) != null) {
				try {hardCache.get(key).recycle();}
				catch (Exception e) {e.printStackTrace();}	
			}
		}
		hardCache.clear();
	}
	
}
