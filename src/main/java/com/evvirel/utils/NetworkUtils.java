/*
 * Two stateless helpers: one asks ConnectivityManager whether the active network is connected, the
 * other reads an Apache HTTP response body as UTF-8 text, giving "" for a missing response, a
 * missing body or a read error.
 */
package com.evvirel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public final class NetworkUtils {

	private NetworkUtils() {
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// When no network is active the info is null, so the check short-circuits to false.
		return info != null && info.isConnected();
	}

	/** The body of the response as text; "" when there is none or it can't be read. */
	public static String httpResponseToString(HttpResponse response) {
		if (response == null || response.getEntity() == null) {
			return "";
		}
		try {
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
