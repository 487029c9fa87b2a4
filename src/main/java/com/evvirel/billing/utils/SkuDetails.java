package com.evvirel.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item offered in the store, read from the billing service's sku details JSON.
 */
public class SkuDetails {
    String mSku;
    String mJson;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        mSku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
