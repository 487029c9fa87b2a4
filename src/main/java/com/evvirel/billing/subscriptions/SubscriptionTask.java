/*
 * Sends a subscription purchase's package name, SKU, token and original JSON, together with the
 * user's email and the app's publication ID, to the server through BaseSubscriptionTask. getResult
 * reads the reply body as JSON and decides success by the absence of an error key. onPostExecute
 * forwards that verdict to the listener along with the email stored at construction.
 */
package com.evvirel.billing.subscriptions;

import com.evvirel.billing.utils.Purchase;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.NetworkUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionTask extends BaseSubscriptionTask {

	OnSubscriptionValidationListener listener;
	/**
	 * Kept so that onPostExecute can return the email to the listener with the validation result.
	 */
	String userMail;

	public SubscriptionTask(Purchase purchase, String userEmail, OnSubscriptionValidationListener listener) {
		this.listener = listener;
		this.userMail = userEmail;
		parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("packageName", purchase.getPackageName()));
		parameters.add(new BasicNameValuePair("subscriptionId", purchase.getSku()));
		parameters.add(new BasicNameValuePair("token", purchase.getToken()));
		parameters.add(new BasicNameValuePair("quittance", purchase.getOriginalJson()));
		parameters.add(new BasicNameValuePair("userMail", userEmail));
		parameters.add(new BasicNameValuePair("publicationHash", Dependence.PUB_ID));

	}

	@Override
	public boolean getResult(HttpResponse response) {
		String result = NetworkUtils.httpResponseToString(response);
		// an unparseable response counts as an error
		boolean hasError = true;
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Any JSON object without an "error" key counts as success, e.g. {"status":"ok"} gives
			// true and {"error":"x"} gives false.
			hasError = jsonObject.has("error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return !hasError;
	}
	
	@Override
	protected void onPostExecute(HttpResponse response) {
		if (listener != null) {
			// The response body is read and judged here on completion, and the listener is skipped
			// entirely when it is null.
			listener.onValidationResult(getResult(response), userMail);
		}
		return;
	}
}
