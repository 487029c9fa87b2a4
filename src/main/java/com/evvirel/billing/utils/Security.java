package com.evvirel.billing.utils;

import com.evvirel.billing.Receipt;
import com.evvirel.billing.secure.PurchaseValidation;
import com.evvirel.billing.secure.ValidatePurchasesTask;
import com.evvirel.billing.subscriptions.OnIssuesArrayListener;
import com.evvirel.billing.subscriptions.OnSubscriptionTaskCompleteListener;

import java.util.ArrayList;

/**
 * Signature checks for store purchases, wrapping each purchase as a Receipt for the validators in
 * billing.secure.
 */
public class Security {

    /**
     * Starts asynchronous verification of the purchase signature.
     * The verification result is delivered to the listener.
     *
     * @param publicKey      public key associated with the developer account
     * @param skus объект, содержащий скрытые данные для покупки и электронную подпись
     * @param iabPurchaseFinishedListener listener receiving the verification result
     * @return всегда true
     */
    public static boolean verifyPurchase(String publicKey,
                                         final Purchase skus,
                                         final IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener) {

        ArrayList<Receipt>   list = new ArrayList<>(1);
        list.add(new Receipt(skus.getSku(), skus.getOriginalJson(), skus.getSignature()));
        // Validation runs as a task started by execute(), so the outcome reaches the listener
        // later, not through the return value.
        new ValidatePurchasesTask(list, publicKey, new OnSubscriptionTaskCompleteListener() {
            @Override
            public void onTaskComplete(boolean success) {
                IabResult result;

                if (success) {
                    result = new IabResult(0, "Success");
                } else {
                    StringBuilder b = new StringBuilder();

                    b.append("Signature verification failed for sku ")
                            .append(skus.getSku());

                    result = new IabResult(-1003, b.toString());
                }

                // With a null listener the check still runs, but its result is dropped.
                if (iabPurchaseFinishedListener != null) {
                    iabPurchaseFinishedListener.onIabPurchaseFinished(result, skus);
                }
            }
        }).execute();

        // Returned before validation finishes and whatever it decides, so callers must wait for
        // the listener.
        return true;
    }

    /**
     * Checks the signature of the list of purchases
     *
     * @param publicKey public key to verify purchases
     * @param list of purchases to be verified
     * @return list of valid purchases
     */
    public static ArrayList<Receipt> verifyPurchases(String publicKey, ArrayList<Receipt> list, OnIssuesArrayListener listener) {
        // Unlike verifyPurchase, validate() is called directly and its list is returned to the
        // caller.
        PurchaseValidation  validation = new PurchaseValidation(list, publicKey, listener);

        return validation.validate();
    }

}
