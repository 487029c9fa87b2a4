package com.evvirel.utils;

public class TextUtils {
	/**
	 * Checks if input string is null or empty
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.equals("");
	}
	
	public static String extractHashFromUrl (String str) {
		// "x?code=ab&type=1" gives "ab", and +6 skips "?code=". Without "&type=" the end index is
		// -1 and substring throws.
		return str.substring(str.indexOf("?code=")+6, str.indexOf("&type="));
	}
}
