/*
 * Stand-in for Crashlytics crash reporting, which cannot be had here: logged exceptions go to
 * the device log instead of a crash report server.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	public static void logException(Throwable throwable) {
		Log.e("Crashlytics", "logged exception", throwable);
	}
}
