/*
 * Stand-in for the AppBrain ad SDK, which cannot be had here: it shows no ads and writes each
 * request for an interstitial to the device log under the tag "AppBrain".
 */
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AppBrain {

	private static final AdService ads = new AdService();

	public static void init(Context context) {
		// init only logs, where the real call sets the SDK up for the app.
		Log.i("AppBrain", "init " + context.getPackageName());
	}

	public static AdService getAds() {
		return ads;
	}

	public static class AdService {
		/**
		 * Returns whether an interstitial was shown: never, as there is no ad server.
		 */
		public boolean maybeShowInterstitial(Context context) {
			Log.i("AppBrain", "maybeShowInterstitial");
			return false;
		}
	}
}
