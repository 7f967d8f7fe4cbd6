/*
 * Static helpers for activities: apply the saved light or dark theme, restart an activity so a
 * theme change shows, resolve theme attributes to resources, and report a purchase to analytics.
 */
package com.pelravia.torrentremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Utils {

	/**
	 * Must run before super.onCreate: picks the dark or the light theme by the "darktheme" flag.
	 */
	public static void onActivityCreateSetTheme(Activity activity) {
		// A missing flag counts as false, so the light theme is the default.
		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("darktheme", false))
			activity.setTheme(R.style.AppTheme_Dark);
		else
			activity.setTheme(R.style.AppTheme_Light);
	}

	/**
	 * A theme only applies to a new activity, so this one is restarted.
	 */
	public static void changeToTheme(Activity activity) {
		// The new instance runs its own onCreate, where onActivityCreateSetTheme reads the updated
		// flag.
		activity.finish();
		activity.startActivity(new Intent(activity, activity.getClass()));
	}

	/**
	 * The resource the current theme gives the attribute, e.g. R.attr.ic_settings.
	 */
	public static int getResIdFromAttribute(Context context, int attr) {
		TypedValue typedValue = new TypedValue();
		// With resolveRefs true, references are followed to the final resource; if the theme lacks
		// the attribute, resourceId keeps its initial 0.
		context.getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.resourceId;
	}

	/**
	 * Sends two hits under one order id: the transaction with its revenue, then one item of that
	 * sku with quantity 1, so the revenue equals the item price.
	 */
	public static void trackTransaction(Application application, String sku, double price, String orderId) {
		Tracker tracker = application.getTracker(Application.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.TransactionBuilder()
				.setTransactionId(orderId)
				.setRevenue(price)
				.build());
		tracker.send(new HitBuilders.ItemBuilder()
				.setTransactionId(orderId)
				.setSku(sku)
				.setPrice(price)
				.setQuantity(1)
				.build());
	}
}
