package com.evvirel.utils;

public class TextUtils {
	/**
	 * Checks if input string is null or empty
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.equals("");
	}
	
	public static String extractHashFromUrl (String url) {
		// "x?code=ab&type=1" gives "ab", and +6 skips "?code=". Without "&type=" the end index is
		// -1 and substring throws.
		return url.substring(url.indexOf("?code=")+6, url.indexOf("&type="));
	}
}
