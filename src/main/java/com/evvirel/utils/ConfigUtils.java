package com.evvirel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Download URLs kept in SharedPreferences under the slot (the URL's hash code) they were stored
 * with, so unfinished downloads can be restored when the service starts.
 */
public final class ConfigUtils {

	private static final String PREFS_NAME = "download_urls";
	private static final String KEY_URL = "url_";
	private static final String KEY_PUB_ID = "pub_id_";

	private ConfigUtils() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void storeURL(Context context, int index, String url) {
		getPreferences(context).edit().putString(KEY_URL + index, url).commit();
	}

	public static void storeURL(Context context, int index, String url, String pubId) {
		getPreferences(context).edit().putString(KEY_URL + index, url).putString(KEY_PUB_ID + index, pubId).commit();
	}

	public static void clearURL(Context context, int index) {
		getPreferences(context).edit().remove(KEY_URL + index).commit();
	}

	public static void clearURLSet(Context context, int index) {
		getPreferences(context).edit().remove(KEY_URL + index).remove(KEY_PUB_ID + index).commit();
	}

	public static List<String> getURLArray(Context context) {
		List<String> urls = new ArrayList<String>();
		for (String[] item : getArrayList(context)) {
			urls.add(item[0]);
		}
		return urls;
	}

	/** Each stored URL once, in slot order, as {url, pubId}; pubId is null when none was stored. */
	public static List<String[]> getArrayList(Context context) {
		SharedPreferences preferences = getPreferences(context);
		List<String[]> result = new ArrayList<String[]>();
		List<String> seen = new ArrayList<String>();
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(preferences.getAll()).entrySet()) {
			String key = entry.getKey();
			if (key.startsWith(KEY_URL) && !seen.contains(entry.getValue())) {
				String url = (String) entry.getValue();
				seen.add(url);
				result.add(new String[] { url, preferences.getString(KEY_PUB_ID + key.substring(KEY_URL.length()), null) });
			}
		}
		return result;
	}
}
