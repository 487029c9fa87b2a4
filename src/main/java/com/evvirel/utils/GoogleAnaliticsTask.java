/*
 * Fetches an analytics tracking ID from a remote endpoint and stores it in the shared
 * Dependence.GoogleAnalyticsID field. The AsyncTask wrapper runs the static fetch on a background
 * thread and discards its result. Callers therefore read the ID from Dependence afterwards. The
 * static method can also be called directly and returns the raw response body.
 */
package com.evvirel.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GoogleAnaliticsTask extends AsyncTask<Void, Void, HttpResponse> {

	/**
	 * The time it takes for our client to timeout
	 */
	public static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds
	
	protected HttpClient mHttpClient;
	
	/**
	 * Post parameters
	 */
	public ArrayList<NameValuePair> postParameters = null;

	@Override
	protected HttpResponse doInBackground(Void... params) {
		// The task's result is always null; the fetched ID reaches callers only through
		// Dependence.GoogleAnalyticsID.
		getGoogleId();
		return null;
	}

	public static String getGoogleId() {
		final String googleAnalitilkURL = "http://api.publisher.example/v2/analytics.php";
		String response = "";
		
		// An empty ID is replaced with a fixed default before the request, so a failed request or
		// an empty reply still leaves a non-empty value.
		if ("".equals(Dependence.GoogleAnalyticsID)) {
			Dependence.GoogleAnalyticsID = "UA-XXXXXXXX-X";
		}
		Log.d("GoogleAnalyticsID", "GoogleAnalyticsID =" + Dependence.GoogleAnalyticsID);
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost http = new HttpPost(googleAnalitilkURL);
		
		// The same 30-second limit applies to connecting, to socket reads, and to getting a
		// connection from the manager.
		HttpParams params = httpclient.getParams();
		HttpConnectionParams
				.setConnectionTimeout(params, HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
		ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("izd_hash",
				Dependence.PUB_ID));

		try {
			
			http.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			Log.d("!!!!!! google", "getGoogleId "
					+ nameValuePairs.toString());
			// BasicResponseHandler returns the body as a string and throws for status codes of 300
			// and above; that lands in the catch and leaves response empty.
			response = httpclient.execute(http, new BasicResponseHandler());

			Log.d("!!!!!! google", "=  " + response);
			if (!"".equals(response)) {
				Dependence.GoogleAnalyticsID = response.toString();
			}
			Log.d("GoogleAnalyticsID", "GoogleAnalyticsID after response=" + Dependence.GoogleAnalyticsID);
		} catch (Exception e) {
			Log.d("!!!!!! google", e.toString());

		} finally {
			// Releases this one-off client's connections whether or not the request succeeded.
			httpclient.getConnectionManager().shutdown();
		}
		return response;

	}
}
