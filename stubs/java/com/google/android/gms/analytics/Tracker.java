/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): each hit is written to the device
 * log under the tag "Tracker", with the screen name set last.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(hit);
		// Real field keys carry an & prefix, as &tid and &cd; these keys don't.
		sent.put("tid", trackingId);
		if (screenName != null)
			sent.put("cd", screenName);
		Log.i("Tracker", sent.toString());
	}
}
