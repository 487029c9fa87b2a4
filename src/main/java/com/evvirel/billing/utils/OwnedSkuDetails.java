package com.evvirel.billing.utils;

/**
 * An owned subscription: its sku and when it was bought.
 */
public class OwnedSkuDetails {
    String mProductId;
    long mPurchaseTime;

    public OwnedSkuDetails(Purchase purchase) {
        mProductId = purchase.getSku();
        mPurchaseTime = purchase.mPurchaseTime;
    }

    public String getProductId() {
        return mProductId;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }
}
