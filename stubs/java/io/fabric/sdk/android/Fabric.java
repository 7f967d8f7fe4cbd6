/*
 * Stand-in for Fabric, the kit loader of Crashlytics, which cannot be had here: it starts
 * nothing and only notes the kits it was handed.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

	public static Fabric with(Context context, Object... kits) {
		Log.i("Fabric", kits.length + " kit(s) for " + context.getPackageName());
		// A new Fabric is made on each call; the real one returns a shared singleton.
		return new Fabric();
	}
}
