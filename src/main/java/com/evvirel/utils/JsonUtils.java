/*
 * Builds and compares JSON for purchase receipts. createEncodedJson copies six purchase fields and
 * replaces the order ID and purchase token with their md5 values. isSubscriptionsEqual checks a
 * stored encoded copy against a raw purchase by hashing the raw side the same way. The receipt
 * methods wrap Receipt objects into a purchases_list payload. parseJsonArray reads a reply and
 * keeps the product IDs marked verified.
 */
package com.evvirel.utils;

import android.util.Log;

import com.evvirel.billing.Receipt;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static final String ORDER_ID = "orderId";
    public static final String PACKAGE_NAME = "packageName";
	public static final String PRODUCT_ID = "productId";
    public static final String PURCHASE_TIME = "purchaseTime";
    public static final String PURCHASE_STATE = "purchaseState";
    public static final String PURCHASE_TOKEN = "purchaseToken";
	/**
	 * Метод хеширует orderId и purchaseToken JSON строки Md5 алгоритмом
	 * @param jsonString - входная JSON строка
	 * @return JSON строка с хешированными полями, или null при ошибке
	 */
	public static String createEncodedJson(String jsonString) {
		JSONObject obj;
		obj = new JSONObject();
		String returnString = null;
		try {
			// getString throws JSONException for any missing key, so a single absent field makes
			// the method return null rather than a partial object.
			JSONObject jObject = new JSONObject(jsonString);
			obj.put(ORDER_ID, DeviceUtils.md5(jObject.getString(ORDER_ID)));
			obj.put(PACKAGE_NAME, jObject.getString(PACKAGE_NAME));
			obj.put(PRODUCT_ID, jObject.getString(PRODUCT_ID));
			obj.put(PURCHASE_TIME, jObject.getString(PURCHASE_TIME));
			obj.put(PURCHASE_STATE, jObject.getString(PURCHASE_STATE));
			obj.put(PURCHASE_TOKEN, DeviceUtils.md5(jObject.getString(PURCHASE_TOKEN)));
			returnString = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return returnString;
		
	}

	/**
	 * Метод сравнивает шифрованную и не шифрованную подписки
	 * @param encodedSub - шифрованная подписка
	 * @param uncodifiedSub - не шифрованная подписка
	 * @return результат сравнения, true/false
	 */
	public static boolean isSubscriptionsEqual(String encodedSub, String uncodifiedSub) {
		boolean isEqual = false;
		try {
			JSONObject ejObject = new JSONObject(encodedSub);
			JSONObject nejObject = new JSONObject(uncodifiedSub);
			// purchaseState is not compared, so two records that differ only in state count as
			// equal. A parse failure or a missing key yields false.
			if (ejObject.getString(ORDER_ID).equals(DeviceUtils.md5(nejObject.getString(ORDER_ID)))
					&& ejObject.getString(PACKAGE_NAME).equals(nejObject.getString(PACKAGE_NAME))
					&& ejObject.getString(PRODUCT_ID).equals(nejObject.getString(PRODUCT_ID))
					&& ejObject.getString(PURCHASE_TIME).equals(nejObject.getString(PURCHASE_TIME))
					&& ejObject.getString(PURCHASE_TOKEN).equals(DeviceUtils.md5(nejObject.getString(PURCHASE_TOKEN))) ) {
				isEqual = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isEqual;
	}

	public static JSONArray createReceiptsArray(ArrayList<Receipt> list) {
		JSONArray jArray = new JSONArray();

		// A null list throws NullPointerException here. A receipt that fails to serialize is
		// skipped without stopping the loop.
		for (Receipt receipts : list) {
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("productId", receipts.sku);
				jObj.put("originalJson", receipts.originalJson);
				jObj.put("signature", receipts.signature);
				jArray.put(jObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jArray;
	}

	public static JSONObject createReceiptsObject(ArrayList<Receipt> list) {
		JSONObject obj = new JSONObject();
		try {
			// Produces {"purchases_list":[...]} with one entry per receipt from
			// createReceiptsArray.
			obj.put("purchases_list", createReceiptsArray(list));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("MyLog_Validate", "obj = " + obj.toString());
		return obj;
	}

	/**
	 * Extract verified product ids from string
	 * @param jString String  to parse
	 * @return array with product ids
	 */
	public static ArrayList<String> parseJsonArray(String jString){
		ArrayList<String>idlist = new ArrayList<String>();
		try {
			JSONArray jArray = new JSONArray(jString);
			
			// For example, [{"productId":"a","verified":1},{"productId":"b","verified":0}] yields
			// [a]. An exception partway through stops parsing but keeps the IDs already collected.
			for(int i=0; i<jArray.length(); i++){
				JSONObject jObj = jArray.getJSONObject(i);
				String id = jObj.getString("productId");
				int state = jObj.getInt("verified");
				if(state == 1){
					idlist.add(id);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("MyLog_Validate", "Go: "+idlist.toString());
		return idlist;	
	}
}
