/*
 * Posts a batch of receipts to a remote validation endpoint and keeps only the receipts whose SKU
 * the server sends back. The constructor builds the form parameters once from the key and a JSON
 * array of the receipts. validate sends them through a lazily created HTTP client, reads the
 * response as a string and parses it into a list of SKUs. It then hands that list to
 * filterValidReceipts, which matches it against the receipts stored at construction.
 */
package com.evvirel.billing.secure;

import com.evvirel.billing.Receipt;
import com.evvirel.billing.subscriptions.OnIssuesArrayListener;
import com.evvirel.utils.JsonUtils;
import com.evvirel.utils.NetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PurchaseValidation {

	ArrayList<Receipt> receipts;
	/**
	 * Built once in the constructor, so the posted JSON reflects the receipts as they were then,
	 * while filterValidReceipts reads the receipts list as it is when called.
	 */
	private ArrayList<NameValuePair> parameters = null;

	private OnIssuesArrayListener listener;

	public PurchaseValidation(ArrayList<Receipt> receipts, String pubicKey, OnIssuesArrayListener listener) {
		this.listener = listener;
		this.receipts = receipts;
		parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("key", pubicKey));
		parameters.add(new BasicNameValuePair("purchases_list", JsonUtils.createReceiptsArray(receipts)
				.toString()));
	}

	public ArrayList<Receipt> validate() {
		HttpResponse response = null;
		HttpClient client = getHttpClient();
		HttpPost post = new HttpPost("https://api.reader-service.example/v2/purchase_validate.php");

		try {
			// If encoding or sending throws, the exception is only printed and response stays
			// null, and that null is still passed on to httpResponseToString.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters);
			post.setEntity(formEntity);
			response = client.execute(post);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String result = NetworkUtils.httpResponseToString(response);

		ArrayList<String> validSkus = JsonUtils.parseJsonArray(result);

		ArrayList<Receipt> out = filterValidReceipts(validSkus);

		return out;
	}

	protected HttpClient mHttpClient;

	/**
	 * 30 * 1000 = 30000 milliseconds, applied to the connect timeout, the socket read timeout and
	 * the connection-manager wait.
	 */
	public static final int HTTP_TIMEOUT = 30 * 1000;

	/**
	 * Creates the client on the first call and caches it in mHttpClient, so the timeouts are set
	 * once and later validate calls share that client.
	 */
	protected HttpClient getHttpClient() {
		if (mHttpClient == null) {
			mHttpClient = new DefaultHttpClient();
			final HttpParams params = mHttpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
			ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
		}
		return mHttpClient;
	}

	/**
	 * A null list yields null, which is distinct from an empty list meaning no receipt matched;
	 * otherwise receipts keep their order, e.g. receipts A, B, C with SKUs a, b, c and validSkus
	 * [a, c] give [A, C].
	 */
	public ArrayList<Receipt> filterValidReceipts(ArrayList<String> validSkus) {
		ArrayList<Receipt> out = null;
		if (validSkus == null) {
			out = null;
		} else {
			out = new ArrayList<Receipt>();
			for (Receipt receipt : receipts) {
				if (validSkus.contains(receipt.sku)) {
					out.add(receipt);
				}
			}
		}
		return out;
	}
}
