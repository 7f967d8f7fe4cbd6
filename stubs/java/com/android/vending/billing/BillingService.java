/*
 * Stand-in for the Play Store's billing service, which cannot be had here. It answers unpaid: no
 * owned items and no buy intent. Only a test's own call to setPurchase makes it report a product
 * as bought (then a buy request answers 7, already owned).
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {

	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_ALREADY_OWNED = 7;

	private static String purchasedSku;
	private static String purchaseOrderId;

	/**
	 * For tests only: the store then reports sku as bought under orderId; null sku clears it.
	 */
	public static void setPurchase(String sku, String orderId) {
		purchasedSku = sku;
		purchaseOrderId = orderId;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", sku.equals(purchasedSku) ? ITEM_ALREADY_OWNED : BILLING_UNAVAILABLE);
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			if (purchasedSku != null) {
				try {
					data.add(new JSONObject().put("productId", purchasedSku).put("orderId", purchaseOrderId)
							.put("packageName", packageName).put("purchaseState", 0).toString());
					skus.add(purchasedSku);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			// The type argument is ignored and the bundle has no INAPP_DATA_SIGNATURE_LIST, while
			// the real service filters by type and sends a signature for each purchase.
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			return result;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
