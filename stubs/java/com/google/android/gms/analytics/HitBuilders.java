/*
 * Stand-in for Google Analytics' hit builders (see GoogleAnalytics): each builds the map of
 * parameters that Tracker.send writes out.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	protected static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> hit = new HashMap<String, String>();

		HitBuilder(String type) {
			hit.put("t", type);
		}

		/**
		 * set is package-private here, while the real builder's set(String, String) is public for
		 * any parameter.
		 */
		@SuppressWarnings("unchecked")
		T set(String name, Object value) {
			hit.put(name, String.valueOf(value));
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			super("screenview");
		}
	}

	public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
		public TransactionBuilder() {
			super("transaction");
		}

		public TransactionBuilder setTransactionId(String id) {
			return set("ti", id);
		}

		public TransactionBuilder setRevenue(double revenue) {
			return set("tr", revenue);
		}
	}

	public static class ItemBuilder extends HitBuilder<ItemBuilder> {
		public ItemBuilder() {
			super("item");
		}

		public ItemBuilder setTransactionId(String id) {
			return set("ti", id);
		}

		public ItemBuilder setSku(String sku) {
			return set("ic", sku);
		}

		public ItemBuilder setPrice(double price) {
			return set("ip", price);
		}

		public ItemBuilder setQuantity(long quantity) {
			return set("iq", quantity);
		}
	}
}
