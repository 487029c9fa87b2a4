/*
 * Sends one form-encoded POST built from parameters on a worker thread of the app's AsyncTask and
 * hands the raw response to onPostExecute. Subclasses supply the parameters and getResult, which
 * is never called here.
 */
package com.evvirel.billing.subscriptions;

import android.util.Log;

import com.evvirel.pdfreader.AsyncTask;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Posts the subclass's parameters to the subscription endpoint. The response is null when the
 * request fails.
 */
public abstract class BaseSubscriptionTask extends AsyncTask<Void, Void, HttpResponse> {

	/**
	 * Thirty seconds, in milliseconds, used for connecting, for reading the socket and for waiting
	 * on a pooled connection.
	 */
	public static final int HTTP_TIMEOUT = 30 * 1000;

	/**
	 * Must be filled before execute, since doInBackground encodes it as the request body.
	 */
	protected ArrayList<NameValuePair> parameters;

	/**
	 * Left to subclasses to turn a response into a success flag.
	 */
	public abstract boolean getResult(HttpResponse response);

	@Override
	protected HttpResponse doInBackground(Void... params) {
		HttpResponse response = null;
		try {
			// A new client is built for each request, so no connection is reused between tasks.
			HttpClient client = new DefaultHttpClient();
			final HttpParams httpParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIMEOUT);
			ConnManagerParams.setTimeout(httpParams, HTTP_TIMEOUT);

			HttpPost post = new HttpPost("https://api.publisher.example/v2/subscriptions.php");
			post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
			// Any failure, from encoding to network, is caught below and leaves response null.
			response = client.execute(post);
		} catch (Exception e) {
			Log.d("BaseSubscriptionTask", "error=" + e.getMessage());
		}
		// Null here means the request failed; a non-null response may still carry an error status.
		return response;
	}
}
