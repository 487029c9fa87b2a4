/*
 * Runs PurchaseValidation on a background thread and, back on completion, tells the listener
 * whether every receipt passed validation.
 */
package com.evvirel.billing.secure;

import com.evvirel.billing.Receipt;
import com.evvirel.billing.subscriptions.OnSubscriptionTaskCompleteListener;
import com.evvirel.pdfreader.AsyncTask;

import java.util.ArrayList;

public class ValidatePurchasesTask extends AsyncTask<Void, Void, ArrayList<Receipt>> {

	ArrayList<Receipt> receipts;
	PurchaseValidation validation;
	private OnSubscriptionTaskCompleteListener listener;

	public ValidatePurchasesTask(ArrayList<Receipt> receipts, String publicKey, OnSubscriptionTaskCompleteListener listener) {
		this.receipts = receipts;
		validation = new PurchaseValidation(receipts, publicKey, null);
		this.listener = listener;
	}

	@Override
	protected ArrayList<Receipt> doInBackground(Void... params) {
		return validation.validate();
	}

	@Override
	protected void onPostExecute(ArrayList<Receipt> result) {
		super.onPostExecute(result);
		if (listener != null) {
			// ArrayList equality compares elements in order, and filtering keeps the original
			// order, so this is true only when no receipt was dropped, e.g. three sent and two
			// returned gives false, and a null result also gives false.
			listener.onTaskComplete(result != null && result.equals(receipts));
		}
	}

}
