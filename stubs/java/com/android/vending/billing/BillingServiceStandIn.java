// Stand-in for the Play Store's in-app billing service on the phone (bound with the action
// com.android.vending.billing.InAppBillingService.BIND, package com.android.vending). It answers
// unpaid: billing is supported for "inapp" only, nothing is owned, and a purchase does not go through
// (ITEM_UNAVAILABLE). Its sku details are the products on sale in the sample publications of
// stubs/data: each paid issue under its hash at its price, and, for a publication that gives a
// subscription_price, its yearly subscriptions sub_<code>_1year_<n> at that price. Only test code sets paid: then a purchase is
// recorded as owned, signed with this stand-in's own RSA key, and its buy intent carries the
// result Play would return (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BillingServiceStandIn extends Service {

	/** Set only by test code: purchases go through and are owned afterwards. */
	public static volatile boolean paid = false;

	/** The sample publications, as the publisher's server stand-in serves them. */
	static final File DATA = new File("stubs/data");

	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ERROR = 6;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private static KeyPair keys;

	private final ArrayList<String> ownedSkus = new ArrayList<String>();
	private final ArrayList<String> ownedData = new ArrayList<String>();
	private final ArrayList<String> ownedSignatures = new ArrayList<String>();

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle answer = new Bundle();
			int response = isBillingSupported(apiVersion, packageName, type);
			ArrayList<String> details = new ArrayList<String>();
			ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
			for (int i = 0; response == RESULT_OK && asked != null && i < asked.size(); i++) {
				try {
					String price = priceOnSale(asked.get(i));
					if (price != null) {
						details.add(new JSONObject().put("productId", asked.get(i)).put("type", type)
								.put("price", price).toString());
					}
				} catch (Exception e) {
					response = RESULT_ERROR;
				}
			}
			answer.putInt("RESPONSE_CODE", response);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			int response = isBillingSupported(apiVersion, packageName, type);
			if (response == RESULT_OK && !paid) {
				response = RESULT_ITEM_UNAVAILABLE;
			}
			synchronized (ownedSkus) {
				if (response == RESULT_OK && ownedSkus.contains(sku)) {
					response = RESULT_ITEM_ALREADY_OWNED;
				}
				if (response == RESULT_OK) {
					try {
						JSONObject purchase = new JSONObject();
						purchase.put("orderId", "GPA." + UUID.randomUUID());
						purchase.put("packageName", packageName);
						purchase.put("productId", sku);
						purchase.put("purchaseTime", System.currentTimeMillis());
						purchase.put("purchaseState", 0);
						purchase.put("developerPayload", developerPayload);
						purchase.put("purchaseToken", UUID.randomUUID().toString());
						String data = purchase.toString();
						String signature = sign(data);
						Intent result = new Intent("com.android.vending.billing.PURCHASE")
								.setPackage("com.android.vending")
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								.putExtra("RESPONSE_CODE", RESULT_OK)
								.putExtra("INAPP_PURCHASE_DATA", data)
								.putExtra("INAPP_DATA_SIGNATURE", signature);
						answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this,
								ownedSkus.size(), result, PendingIntent.FLAG_IMMUTABLE));
						ownedSkus.add(sku);
						ownedData.add(data);
						ownedSignatures.add(signature);
					} catch (Exception e) {
						response = RESULT_ERROR;
					}
				}
			}
			answer.putInt("RESPONSE_CODE", response);
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = new Bundle();
			int response = isBillingSupported(apiVersion, packageName, type);
			answer.putInt("RESPONSE_CODE", response);
			synchronized (ownedSkus) {
				boolean owned = response == RESULT_OK && paid;
				answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned ? new ArrayList<String>(ownedSkus) : new ArrayList<String>());
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned ? new ArrayList<String>(ownedData) : new ArrayList<String>());
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", owned ? new ArrayList<String>(ownedSignatures) : new ArrayList<String>());
			}
			answer.putString("INAPP_CONTINUATION_TOKEN", null);
			return answer;
		}
	};

	/** The price of a product on sale in stubs/data, or null when none is. */
	static String priceOnSale(String sku) throws Exception {
		File[] publications = DATA.listFiles(File::isDirectory);
		for (int i = 0; publications != null && i < publications.length; i++) {
			File publication = publications[i];
			String subscriptionPrice = properties(new File(publication, "publication.properties")).getProperty("subscription_price");
			if (subscriptionPrice != null
					&& sku.matches(Pattern.quote("sub_" + publication.getName() + "_1year_") + "[1-9][0-9]*")) {
				return subscriptionPrice;
			}
			// As the app reads a price: empty or "0" is free, so not on sale.
			String price = properties(new File(new File(publication, sku), "issue.properties")).getProperty("price", "").trim();
			if (!price.isEmpty() && !price.equals("0")) {
				return price;
			}
		}
		return null;
	}

	private static Properties properties(File file) throws Exception {
		Properties properties = new Properties();
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		}
		return properties;
	}

	private static synchronized String sign(String data) throws Exception {
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
		}
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
