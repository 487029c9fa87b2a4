/*
 * Asks the server, through BaseSubscriptionTask, for the issue IDs the given email is subscribed
 * to under one publication hash. It then parses the XML reply and passes the resulting list to the
 * listener.
 */
package com.evvirel.billing.subscriptions;

import com.evvirel.utils.NetworkUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetSubscribedIssuesTask extends BaseSubscriptionTask {

	private OnIssuesArrayListener listener;

	public GetSubscribedIssuesTask(String userMail, String timeID, OnIssuesArrayListener listener) {
		this.listener = listener;
		parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("action", "get_issues"));
		parameters.add(new BasicNameValuePair("userMail", userMail));
		// The timeID argument is sent under the publicationHash key.
		parameters.add(new BasicNameValuePair("publicationHash", timeID));
	}

	@Override
	public boolean getResult(HttpResponse response) {
		// Returns a constant false; the result reaches callers only through onPostExecute.
		return false;
	}

	@Override
	protected void onPostExecute(HttpResponse response) {
		String result = NetworkUtils.httpResponseToString(response);
		SubscriptionIssuesParser parser = new SubscriptionIssuesParser(result);
		// Null when the reply is exactly "false", so the listener can tell that case apart from an
		// empty list.
		ArrayList<String> arrayList = parser.parseIssuesArray();
		if (listener != null) {
			listener.onTaskComplete(arrayList);
		}
		return;
	}

}
