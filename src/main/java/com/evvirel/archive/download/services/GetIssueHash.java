/*
 * Posts the given form parameters to a fixed HTTPS endpoint in doInBackground, then in
 * onPostExecute parses the reply with ServerResponsePullParser into a map of strings. When parsing
 * succeeds and a billing helper is present, it calls launchPurchaseFlow on that helper with the
 * parent activity, the map's "issueId" and "hashToken" values, and the listener taken from the
 * PurchaseHelper at construction. Failures of the request or of parsing are only logged, and no
 * purchase flow starts.
 */
package com.evvirel.archive.download.services;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.solteto.NstyleMan.R;
import com.evvirel.billing.PurchaseHelper;
import com.evvirel.billing.ServerResponsePullParser;
import com.evvirel.billing.utils.IabHelper;
import com.evvirel.pdfreader.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GetIssueHash extends AsyncTask<Void, Void, HttpResponse> {
    // constants
    public static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds	//30 сек.
    private HttpClient mHttpClient;

    private ArrayList<NameValuePair> postParameters = null;
    private Activity parent = null;

    String TAG = "IabHelper";

    IabHelper mHelper;
    PurchaseHelper purchaseHelper;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    public GetIssueHash(ArrayList<NameValuePair> nameValuePairs, Activity parent_, PurchaseHelper purchaseHelper_) {
        postParameters = nameValuePairs;
        parent = parent_;
        purchaseHelper = purchaseHelper_;
        // Both references are copied once here, so later changes to purchaseHelper's fields are
        // not seen by this task.
        mHelper = purchaseHelper.mHelper;
        mPurchaseFinishedListener = purchaseHelper.mPurchaseFinishedListener;
    }

    /**
     * http client instance
     */
    private HttpClient getHttpClient() {
        // Built once per task on first use; the same 30 s value bounds connecting, each socket
        // read, and the wait for a connection from the connection manager.
        if (mHttpClient == null) {
            mHttpClient = new DefaultHttpClient();
            final HttpParams params = mHttpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
            ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
        }
        return mHttpClient;
    }

    @Override
    protected HttpResponse doInBackground(Void... unused) {
        HttpResponse response = null;
        try {
            HttpClient client = getHttpClient();

            HttpPost post = new HttpPost("https://api.publisher.example/v2/getIssueHash.php");
            UrlEncodedFormEntity formEntity;
            formEntity = new UrlEncodedFormEntity(postParameters);
            post.setEntity(formEntity);
            response = client.execute(post);
        } catch (Exception e) {
            Log.println(Log.ASSERT, "IssuesActivity.GetIssueHash.doInBackground", "error=" + e.getMessage());
        }

        return response;
    }

    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);

        HashMap<String, String> res = null;
        try {
            // A null response throws right here and is caught, so res stays null and no purchase
            // flow starts.
            ServerResponsePullParser xmlPullParser = new ServerResponsePullParser(response.getEntity().getContent());
            res = xmlPullParser.parse();
        } catch (Exception e) {
            Log.println(Log.ASSERT, "IssuesActivity.GetIssueHash.onPostExecute", "error=" + e.getMessage());

        }

        // Checked only after the request and parsing, so a missing helper still costs a round trip
        // but ends without a purchase.
        if (mHelper == null) {
            Log.d(TAG, "Cannot connect to billing service");
            return;
        }

        if (res != null) {
            Log.println(Log.ASSERT, "IssuesActivity.GetIssueHash.onPostExecute", "mHelper=" + mHelper);
            Log.println(Log.ASSERT, "IssuesActivity.GetIssueHash.onPostExecute", "parent=" + parent);
            Log.println(Log.ASSERT, "IssuesActivity.GetIssueHash.onPostExecute", "mPurchaseFinishedListener=" + mPurchaseFinishedListener);
            Log.d("MyLog_GETISSUEHASH", res.toString());
            try {
                // A missing key passes null for that argument, since HashMap.get returns null for
                // it.
                mHelper.launchPurchaseFlow(parent, res.get("issueId"), 777, mPurchaseFinishedListener, res.get("hashToken"));
            } catch (IllegalStateException e) {
                // An IllegalStateException from the helper becomes a short toast in parent instead
                // of propagating.
                Toast.makeText(parent, R.string.purchase_try_later, Toast.LENGTH_SHORT).show();
                Log.e(TAG, e.toString());
            }
        }
    }
}
