/*
 * Wraps the default shared preferences with typed getters and setters for app-wide values: the
 * last chosen server, the ad-free flag and one-time "first run" markers. The key constants name
 * the entries that callers read with getString and getInt.
 */
package com.pelravia.torrentremote.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** This class is just for simplified usage of the settings **/

public class Settings {

	public final static String server = "server";
	public final static String port = "port";
	public final static String username = "username";
	public final static String password = "password";
	public final static String refreshrate = "refreshrate";

	SharedPreferences prefs;
	Context context;

	public Settings(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(String name) {
		// A missing key reads as an empty string.
		return prefs.getString(name, "");
	}

	public int getInt(String name, int defaultValue) {
		return prefs.getInt(name, defaultValue);
	}

	public void setLastServerId(int val) {
		prefs.edit().putInt("lastserverid", val).apply();
	}

	public int getLastServerId() {
		// With nothing stored yet, server id 1 is returned.
		return prefs.getInt("lastserverid", 1);
	}

	public boolean isAdFree() {
		return prefs.getBoolean("adfree", false);
	}

	public void setAdFree(boolean val) {
		prefs.edit().putBoolean("adfree", val).apply();
	}

	public boolean firstRun(String str) {
		return firstRun(str, true);
	}

	/**
	 * Each marker is stored under "firstrun_" plus str and starts out true. For example, the first
	 * firstRun("openDrawer") returns true and stores false, so later calls return false. With
	 * markAsRun false, the check does not use the marker up.
	 */
	public boolean firstRun(String str, boolean markAsRun) {
		boolean run = prefs.getBoolean("firstrun_" + str, true);
		if (run) {
			if (markAsRun) {
				prefs.edit().putBoolean("firstrun_" + str, false).apply();
			}
		}
		return run;
	}

	public boolean openDrawer() {
		return firstRun("openDrawer");
	}

}
