/*
 * Parses one purchase JSON into its fields while keeping the raw JSON and signature, which
 * validation receipts carry unchanged.
 */
package com.evvirel.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item as the billing service reports it: the purchase JSON and its signature.
 */
public class Purchase {
    String mItemType;
    String mPackageName;
    String mSku;
    String mToken;
    long mPurchaseTime;
    /**
     * Kept exactly as received, since the signature is checked against this text.
     */
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        // Only JSON that cannot be parsed throws; missing keys do not.
        JSONObject o = new JSONObject(json);
        // optString gives an empty string and optLong gives 0 for a missing key, so an absent
        // productId yields an empty sku.
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
