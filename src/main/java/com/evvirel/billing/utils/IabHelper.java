/*
 * Drives billing in fixed stages: startSetup binds the service and, in the connection callback,
 * checks in-app support to open the mSetupDone gate, and only then may purchases and inventory
 * queries run under one busy flag. A purchase spans two calls: launchPurchaseFlow stores the
 * request code, listener and item type, and handleActivityResult consumes them, ending the busy
 * state before passing the purchase to Security. Inventory queries run queryInventory on a worker
 * thread, filling an Inventory and subscriptionController, and report back on the main thread.
 * dispose unbinds and closes the gate.
 */
package com.evvirel.billing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.evvirel.billing.Receipt;
import com.evvirel.pdfreader.AsyncTask;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Works with Play's in-app billing service (version 3): binds it, reads the owned items and the
 * offered subscriptions, and runs the purchase flow. An owned item or a new purchase counts only
 * after the publisher's server has validated it (Security). One asynchronous operation at a time:
 * starting another one meanwhile throws IllegalStateException.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 come from the billing service; the negative ones are results this helper makes
     * itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Every service call in this class passes this item type, subscriptions included.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Passed to every service call as the billing API version.
     */
    static final int API_VERSION = 3;
    /** The billing service answers sku details for at most this many skus per request. */
    static final int SKU_DETAILS_CHUNK = 20;

    /**
     * Receives owned and offered subscriptions in queryInventory, which reads its lists without a
     * null check, so it must be set.
     */
    public SubscriptionController subscriptionController;

    /**
     * Holds the application context, which bindService and unbindService use, so no activity is
     * kept alive by the helper.
     */
    Context mContext;
    /**
     * Handed on to Security with each validation request.
     */
    String mSignatureBase64;
    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";

    /**
     * Becomes true only when the connected service reports in-app support; checkSetupDone throws
     * while it is false.
     */
    boolean mSetupDone = false;
    /**
     * Once set, a late service connection and a finished inventory query are ignored.
     */
    boolean mDisposed = false;
    /**
     * Guards against overlapping operations; flagStartAsync sets it and flagEndAsync clears it.
     */
    boolean mAsyncInProgress = false;
    /**
     * Names the running operation, only for the message of the exception thrown on overlap.
     */
    String mAsyncOperation = "";

    /**
     * Null until the service connects, and set back to null when it disconnects.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    /**
     * Stored by launchPurchaseFlow and compared in handleActivityResult to recognise the buy
     * intent's result.
     */
    int mRequestCode;
    String mPurchasingItemType;
    /**
     * Non-null only while a purchase is waiting for its activity result.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * This class passes a null Purchase with every result it reports itself; a completed
         * purchase reaches the listener through Security instead.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Nothing is bound yet; startSetup must be called and must succeed before any other operation.
     */
    public IabHelper(Context ctx, String base64PublicKey, SubscriptionController subscriptionController) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        this.subscriptionController = subscriptionController;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service; the listener hears once it is connected and has said whether it
     * supports in-app items on this device.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only a successful setup blocks a second call, so a failed setup can be retried.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // mSetupDone is left as it was.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // After dispose, the connection is dropped without telling the listener.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Any answer other than 0 leaves mSetupDone false, so later operations throw
                    // from checkSetupDone.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        mSetupDone = true;
                        result = new IabResult(response, "Setup successful.");
                    } else {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result);
                // The listener hears exactly once per successful binding, on the main thread where
                // Android delivers connection callbacks.
                listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because Android 5 and later refuse to bind a service from
        // an implicit intent.
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused, the listener hears code 3 at once, before startSetup returns.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * After this, checkSetupDone throws for every operation, and any pending service or inventory
     * callback is ignored.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Buys an in-app item, the only item type used elsewhere in this class.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * Asks the billing service for a buy intent and starts it; its result comes back through
     * handleActivityResult. A refused request reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // The setup check comes first, so a call before setup throws without marking the helper
        // busy.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // extraData goes to the service as the purchase's developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // These three fields are set before the intent starts, so handleActivityResult can
                // pick them up; the busy flag stays set until then.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Each failure path clears the busy flag and the listener before calling back, so the
        // listener may start another operation; for example, a service answer of 5 reaches it as
        // IabResult(5, "Unable to buy item").
        flagEndAsync();
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the result of the buy intent started by launchPurchaseFlow; returns false for any
     * other request. A completed purchase goes to the server for validation, which then tells the
     * purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or a second result after this one was handled,
        // returns false; for example, launching with 10001 and then receiving 42 leaves the
        // purchase pending.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The busy flag ends here, before server validation, so a new operation may start while
        // validation is still running.
        flagEndAsync();

        IabResult result;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && getResponseCode(data.getExtras()) == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // The item type stored by launchPurchaseFlow is used, not the inapp default.
                    Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                    logDebug("Purchase completed, validating " + purchase.getSku());
                    // From here Security tells the listener, so this method returns without
                    // calling it.
                    Security.verifyPurchase(mSignatureBase64, purchase, listener);
                    return true;
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // For example, RESULT_OK with RESPONSE_CODE 1 reaches the listener as IabResult(1,
            // "Problem purchasing item.").
            result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        // Every path that does not hand the purchase to Security ends here, calling the listener
        // once with no Purchase.
        listener.onIabPurchaseFinished(result, null);
        return true;
    }

    /**
     * Reads the owned items in the background and answers on the main thread with the ones the
     * server validated (null inventory on failure). Owned subscriptions and, with
     * querySkuDetails, the offered ones among moreSkus go to subscriptionController.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Same order as launchPurchaseFlow: checking setup before flagging keeps a rejected call
        // from leaving the helper busy.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Filled on the worker thread and read only after doInBackground has finished, in
        // onPostExecute.
        final Inventory inv = new Inventory();
        new AsyncTask<Void, Void, IabResult>() {
            @Override
            protected IabResult doInBackground(Void... params) {
                // Runs on a worker thread, because queryInventory blocks on binder calls and on
                // Security.verifyPurchases.
                return queryInventory(querySkuDetails, moreSkus, inv);
            }

            @Override
            protected void onPostExecute(IabResult result) {
                // The flag is cleared even after dispose, so the helper is never left busy; only
                // the listener call is skipped.
                flagEndAsync();
                if (!mDisposed) {
                    listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                }
            }
        }.execute();
    }

    /**
     * Blocks until done and records purchases into inv and subscriptionController as it goes, so a
     * later failure can leave them partly filled even though the caller then gets no inventory.
     */
    IabResult queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inv) {
        try {
            // The last argument is the continuation token; null asks for the first batch, and no
            // later batch is requested.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Both lists are required, and entry i of each belongs to the same purchase.
            if (dataList == null || signatureList == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            ArrayList<Purchase> purchases = new ArrayList<Purchase>();
            ArrayList<Receipt> receipts = new ArrayList<Receipt>();
            for (int i = 0; i < dataList.size(); i++) {
                Purchase p = new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i));
                purchases.add(p);
                // receipts is built in step with purchases, so index i finds purchase i's receipt
                // below.
                receipts.add(new Receipt(p.getSku(), p.getOriginalJson(), p.getSignature()));
            }
            // With nothing owned, the server is not asked and the empty list stands as the valid
            // set.
            ArrayList<Receipt> valid = receipts.isEmpty() ? receipts
                    : Security.verifyPurchases(mSignatureBase64, receipts, null);
            // A null answer from Security adds no purchase, yet the query still ends in success
            // with an empty inventory.
            for (int i = 0; valid != null && i < purchases.size(); i++) {
                Purchase p = purchases.get(i);
                // Receipt does not override equals, so contains matches by identity: only receipt
                // objects from this list, returned as they are, count as valid.
                if (!valid.contains(receipts.get(i))) {
                    logDebug("Purchase not validated: " + p.getSku());
                    continue;
                }
                inv.addPurchase(p);
                // A validated purchase becomes an owned subscription only if its sku is one the
                // controller offers and not already in pursachedSubSkuList.
                if (subscriptionController.subSkuList.contains(p.getSku())
                        && !subscriptionController.pursachedSubSkuList.contains(p.getSku())) {
                    subscriptionController.addPursachedSub(new OwnedSkuDetails(p));
                }
            }

            if (querySkuDetails && moreSkus != null) {
                HashMap<String, SkuDetails> details = new HashMap<String, SkuDetails>();
                // Skus are asked in chunks of SKU_DETAILS_CHUNK; for 45 skus the chunks are 0 to
                // 19, 20 to 39 and 40 to 44.
                for (int start = 0; start < moreSkus.size(); start += SKU_DETAILS_CHUNK) {
                    Bundle query = new Bundle();
                    // The sublist is copied because putStringArrayList takes an ArrayList and
                    // subList is only a view.
                    query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(
                            moreSkus.subList(start, Math.min(start + SKU_DETAILS_CHUNK, moreSkus.size()))));
                    Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                    response = getResponseCode(skuDetails);
                    // One failing chunk aborts the whole query, discarding the details gathered so
                    // far.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                    }
                    ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                    // A reply without DETAILS_LIST adds no details.
                    for (int i = 0; detailsList != null && i < detailsList.size(); i++) {
                        SkuDetails d = new SkuDetails(detailsList.get(i));
                        // Keyed by sku, so a sku answered twice keeps its last details.
                        details.put(d.getSku(), d);
                    }
                }
                // Offered subscriptions in the order of the controller's list (1year_1, 1year_2, ...).
                ArrayList<SkuDetails> offeredSubs = new ArrayList<SkuDetails>();
                for (String sku : subscriptionController.subSkuList) {
                    // Offered skus that the controller does not list are left out.
                    if (details.containsKey(sku)) {
                        offeredSubs.add(details.get(sku));
                    }
                }
                // Set only while the controller has no subscriptions, so later refreshes never
                // replace them.
                if (!offeredSubs.isEmpty() && subscriptionController.subscriptions.isEmpty()) {
                    subscriptionController.setSubscriptions(offeredSubs);
                }
            }
            // Success is also returned when details were not asked for.
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            // Raised by Purchase or SkuDetails when the service's JSON cannot be parsed.
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /** A missing response code means success, as the billing service omits it then. */
    int getResponseCode(Bundle b) {
        // A null bundle is treated like a missing code.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Number covers both Integer and Long, so a code of 0L also yields 0; any other type gives
        // IABHELPER_BAD_RESPONSE.
        if (o instanceof Number) return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            // Unchecked, so it reaches the caller of the operation directly.
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void flagStartAsync(String operation) {
        // Throws before touching state, so the running operation keeps its name and flag.
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Must run on each path that ends an operation, or every later one throws from flagStartAsync.
     */
    void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
