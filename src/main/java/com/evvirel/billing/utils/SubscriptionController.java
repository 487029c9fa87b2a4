/*
 * Tracks which yearly subscriptions a user owns across the publication titles, and works out the
 * time ranges they cover. Verified purchases come in one at a time through addPursachedSub, which
 * appends to three parallel lists. setSubscriptions must run after those calls: it marks each
 * offered SkuDetails as purchased by matching its sku against the owned list and counts the
 * matches. It then picks the sku to offer in the menu and builds the covered periods. setFree
 * answers whether a date falls inside any covered period, and genSubSkuList builds candidate skus
 * from each publication's hash.
 */
package com.evvirel.billing.utils;

import android.content.Context;
import android.util.Log;

import com.evvirel.publishlikeapi.Publication;
import com.evvirel.publishlikeapi.PublicationAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SubscriptionController  {



    //Определяю максимальное количество сабов одного тайтла
    public final static  int MAX_SUB_NUMBER =12;
    //Шаблон sku годовой подписки, xxxx заменяется хешем тайтла
    public final static String SUB_ONE_YEAR = "sub_xxxx_1year_";

    /**
     * Filled only by genSubSkuList; it is null until that method has run.
     */
    public ArrayList<String> subSkuList;
    public ArrayList<Subscriptions> subscriptions;//Список подписок
    /**
     * Counts the offered SkuDetails whose sku is in pursachedSubSkuList. It is incremented in
     * setSubscriptions and is not reset there.
     */
    public int pursachedSubsCount;
    /**
     * pursachedSubSkuList, purcgasedSubs and subPeriods are appended together in addPursachedSub,
     * so index i refers to the same purchase in all three.
     */
    public ArrayList<String>pursachedSubSkuList;//Список приобретенных сабов
    public ArrayList<OwnedSkuDetails> purcgasedSubs;

    /**
     * Purchase times, kept in the order the purchases were added; genSetFreePeriods walks them in
     * that order.
     */
    public ArrayList<Date> subPeriods;
    /**
     * Flat list of start/end pairs: an even index holds a start and the next odd index holds its
     * end.
     */
    public ArrayList<Date> setFreePeriods;

    public  String availableSubscriptions;
    String  TAG="TEST SUBS sku";


    Context mContext;

    public SubscriptionController(Context context){
        subscriptions =new ArrayList<>();
        pursachedSubsCount=0;
        pursachedSubSkuList = new ArrayList<>();
        purcgasedSubs = new ArrayList();
        subPeriods = new ArrayList<>();
        setFreePeriods=new ArrayList<>();
        Log.d(TAG,"в методе SubscriptionController ");

        mContext =context;
        subPeriods =new ArrayList<>();
    }


    //Добавляем проверенную ранее подписку
    public void addPursachedSub(OwnedSkuDetails pSub) {
        // There is no duplicate check, so adding the same purchase twice records two periods and
        // counts it twice.
        Log.d(TAG," в методе addPursached Sub ");
        Log.d(TAG,"SUB pSub "+pSub.toString());
            purcgasedSubs.add(pSub);
        Log.d(TAG,"SUB purcgasedSubs "+ purcgasedSubs.toString());
            pursachedSubSkuList.add(pSub.getProductId());
            // The purchase time is read as epoch milliseconds through Date(long).
            subPeriods.add(new Date(pSub.getPurchaseTime()));
        Log.d(TAG," addPursached Sub"+pursachedSubSkuList.toString());
    }

    /** Сеттим коллекцию всех подписок*/
    public void setSubscriptions(ArrayList<SkuDetails> _subscriptionList) {
        Log.d(TAG," setSubscriptions в методе");
        Log.d(TAG,"setSubscriptions subscriptionList ="+_subscriptionList.get(0).getSku().toString());
        for(SkuDetails sku : _subscriptionList) {
            //Вот тут проверяем приобретен ли уже саб

            boolean isPurchased = false;
            // contains uses String.equals, so the match on sku is exact and case-sensitive.
            if (pursachedSubSkuList.contains(sku.getSku())) {
                Log.d(TAG,"setSubscriptions да "+pursachedSubsCount+" "+sku.getSku().toString());
                isPurchased =true;
                pursachedSubsCount++;
                Log.d(TAG,"setSubscriptionsSub is Purchased 2= setSubscriptions="+pursachedSubSkuList.toString());
            }
            subscriptions.add(new Subscriptions(sku,isPurchased));
        }
        Log.d(TAG, "setSubscriptions setSubscriptions"+subscriptions.toString());
        //определяем доступную подписку в меню
       MenueListAvilableSubs();
       genSetFreePeriods();
    }



 /**Проверяет премиум пользователя**/
    public boolean isPursachedSubscriptions() {
        Log.d(TAG, "isPursachedSubscriptions() ");
        // Returns true as soon as one purchase has been added, whatever its period.
        return (purcgasedSubs.size()>0?true:false);

    }

    /** Генерирует массив бесплатных периодов**/
    public  void genSetFreePeriods () {
        // Builds a one-year pair from the first purchase, then one more pair for each later
        // purchase. If the previous pair has already ended, the new pair starts at the purchase;
        // otherwise it starts where the previous pair ends, so coverage stacks year after year.
        Log.d(TAG," SubPeriodControl в методе" );
        Calendar calendar =Calendar.getInstance();
        Log.d(TAG," SubPeriodControl subPeriods.size =" + subPeriods.size() );
        if(subPeriods.size()>0
            && setFreePeriods.size()==0) {
            setFreePeriods.add(subPeriods.get(0));
            calendar.setTime(subPeriods.get(0));
            calendar.add(Calendar.YEAR, 1);
            setFreePeriods.add(calendar.getTime());
        }
    for(int i=1;i<subPeriods.size();i++) {
        // When the list was built from empty, pair i-1 ends at index 2i-1: for i=1 that is index
        // 1, for i=2 index 3.
        int freeIndex =(i*2)-1;
        Log.d(TAG," SubPeriodControl sku в цикле="+freeIndex);
/*если Дата, добавляемая из покупок, в текущем периоде, то конец периода удлинняется на 1 год
        иначе добавляется еще период из покупок*/
        if(setFreePeriods.get(freeIndex).getTime()
            <=subPeriods.get(i).getTime()) {
            // Gap case: the previous cover ended at or before this purchase, so the new year
            // starts on the purchase date.
            setFreePeriods.add(subPeriods.get(i));
            calendar.setTime(subPeriods.get(i));
            calendar.add(Calendar.YEAR, 1);
            setFreePeriods.add(calendar.getTime());

        }else {
            // Overlap case, for example purchases at T and T+6 months: the pairs become [T, T+1y]
            // and [T+1y, T+2y].
            setFreePeriods.add(setFreePeriods.get(freeIndex));
            calendar.setTime(setFreePeriods.get(freeIndex));
            calendar.add(Calendar.YEAR, 1);
            setFreePeriods.add(calendar.getTime());
        }
        Log.d(TAG,  " SubPeriodControl sku setFreePeriods 0 =" + setFreePeriods.toString());
        }
        Log.d(TAG, "setFreePeriods"+setFreePeriods.toString() );
        Log.d(TAG, "setFreePeriods"+setFreePeriods.size() );
    }

    /**тут по дате активации премиума возвращает статус тайтла*/
    public boolean setFree (Date d, String sku) {
        // Both bounds are exclusive, so a date equal to a start or an end is not free. The loop
        // checks every pair with no early exit and returns true if any pair contains d. The sku is
        // only logged.
        Log.d(TAG,"в методе setFree(Date d) ");
        boolean is =false;
        Log.d("SKU setFree"," data"+d+
                "setFreePeriods "+setFreePeriods.size() +" "+sku);
        for(int i=0;i<setFreePeriods.size();i+=2) {
        Log.d("SKU setFree", " в цикле"+d.toString());
            if(setFreePeriods.get(i).getTime()<d.getTime()
                    && d.getTime()<setFreePeriods.get(i+1).getTime()) {
                Log.d("SKU setFree"," data"+d+" start "
                        +new Date(setFreePeriods.get(i).getTime()).toString()
                        +" end "+new Date(setFreePeriods.get(i+1).getTime()));
                is =true;
            }

        }

        return is;
    }



    public ArrayList<String> genSubSkuList (){
        Log.d(TAG,"в методе MenueListAvilableSubs() ");
        subSkuList = new ArrayList<>();
        for(Publication p : PublicationAPI.getInstance().getPublicationList()) {
            // Counts from 1 to MAX_SUB_NUMBER-1, giving 11 skus per publication. For a hash h they
            // are sub_h_1year_1 through sub_h_1year_11; the second + is a unary plus on the int,
            // which is then appended as text.
            for (int try2BuySubNumber=1; try2BuySubNumber<MAX_SUB_NUMBER;try2BuySubNumber++) {
                subSkuList.add((SUB_ONE_YEAR.replace("xxxx",p.hash)+
                        +try2BuySubNumber));
            }
        }

        Log.d(TAG," genSubSkuList()"+ subSkuList.toString());
        return subSkuList;
    }

    /**
     * Здесь определяется какая подписка должна быть в списке
     */
    public void MenueListAvilableSubs() {
        Log.d(TAG,"в методе MenueListAvilableSubs() ");

        Log.d(TAG,"availableSubscriptions size = "+pursachedSubsCount);


            // A negative count becomes 0; otherwise the count itself is the index. With two
            // purchased entries, subscriptions.get(2), the third entry, becomes the offered sku.
            int aviableSubsCounter = pursachedSubsCount<1 ?0 :pursachedSubsCount;
            Log.d(TAG,"Counter = "+aviableSubsCounter);
            availableSubscriptions = subscriptions.get(aviableSubsCounter).skuDetails.mSku;
            Log.d(TAG,"availableSubscriptions "+availableSubscriptions);

        }




}
