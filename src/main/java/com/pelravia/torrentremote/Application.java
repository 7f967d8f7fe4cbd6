/*
 * Keeps one analytics Tracker per TrackerName for the whole process. Each one is built the first
 * time it is asked for and reused after that. getTracker is synchronized so two threads can't both
 * build one for the same name.
 */
package com.pelravia.torrentremote;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Application extends android.app.Application {

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * Every name gets a tracker for the same ga_trackingid string.
	 */
	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * One tracker per name, made the first time it is asked for.
	 */
	public synchronized Tracker getTracker(TrackerName trackerName) {
		if (!trackers.containsKey(trackerName)) {
			Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingid));
			trackers.put(trackerName, tracker);
		}
		return trackers.get(trackerName);
	}
}
