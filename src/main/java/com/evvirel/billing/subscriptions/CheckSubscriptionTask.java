/*
 * Sends a purchase's original JSON and the user's email with the check_quittance action through
 * BaseSubscriptionTask. It then parses the XML reply into a list of issue IDs and hands that list
 * to the listener, which receives null when the server answers "false".
 */
package com.evvirel.billing.subscriptions;

import com.evvirel.billing.utils.Purchase;
import com.evvirel.utils.NetworkUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckSubscriptionTask extends BaseSubscriptionTask {
	
	private OnIssuesArrayListener listener;

	public CheckSubscriptionTask(Purchase purchase, String userMail, OnIssuesArrayListener listener) {
		this.listener = listener;
		parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("action", "check_quittance"));
		parameters.add(new BasicNameValuePair("quittance", purchase.getOriginalJson()));
		parameters.add(new BasicNameValuePair("userMail", userMail));
	}

	@Override
	public boolean getResult(HttpResponse response) {
		// Returns a constant false; this task delivers its outcome through onPostExecute and the
		// listener instead.
		return false;
	}
	
	@Override
	protected void onPostExecute(HttpResponse response) {
		String result = NetworkUtils.httpResponseToString(response);
		SubscriptionIssuesParser parser = new SubscriptionIssuesParser(result);
		// Null when the reply body is exactly "false"; if the XML is malformed, it holds only the
		// IDs read before the error.
		ArrayList<String> arrayList = parser.parseIssuesArray();
		if (listener != null) {
			listener.onTaskComplete(arrayList);
		}
		return;
	}
}
