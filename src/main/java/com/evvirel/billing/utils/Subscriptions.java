/*
 * Holds one subscription product's details and whether it was purchased. The constructor sets only
 * those two fields, so the dates stay null and isActual and inMenue stay false until other code
 * assigns them. setPurchased does nothing, and checkTime only logs the sku.
 */
package com.evvirel.billing.utils;

import android.util.Log;

import java.util.Date;

public class Subscriptions {
    public SkuDetails skuDetails;
    public Date endSubTime;//до какой даты будет идти подписка
    public Date purchaseTime;//время приобретения подписки
    public boolean isActual =false;//показывает актуальность сабов
    public boolean isPurchased;//показывает приобретенность сабов
    public boolean inMenue=false;
    public Subscriptions(SkuDetails skuDetails, boolean isPurchased) {
        this.skuDetails = skuDetails;
        this.isPurchased =isPurchased;
    }

    public void setPurchased(){

    }

    public void checkTime (){
        Log.d("Subscriptions Sku", " "+skuDetails.mSku+" ");

    }

    @Override
    public String toString() {
        // The two date fields are left out of this text.
        return "Subscriptions{" +
                "skuDetails=" + skuDetails +
                ", isActual=" + isActual +
                ", isPurchased=" + isPurchased +
                ", inMenue=" + inMenue +
                '}';
    }
}
