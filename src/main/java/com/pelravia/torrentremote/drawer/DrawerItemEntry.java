/*
 * A drawer row the user can pick, holding a title, an icon resource, an optional count and the
 * FilterBy it applies. The settings flag stays false until setSettings marks the row as a settings
 * entry.
 */
package com.pelravia.torrentremote.drawer;

import com.pelravia.torrentremote.io.Database.FilterBy;

/**
 * A row of the drawer that can be chosen: a filter with its count, or a settings entry. An icon
 * below 0 means none.
 */
public class DrawerItemEntry implements DrawerItem {

	private String title;
	private int icon;
	private boolean counterVisibility;
	private int count;
	private FilterBy type;
	private boolean settings;

	public DrawerItemEntry(String title, int icon, boolean counterVisibility, int count, FilterBy type) {
		this.title = title;
		this.icon = icon;
		this.counterVisibility = counterVisibility;
		this.count = count;
		this.type = type;
	}

	public DrawerItemEntry(String title, int icon) {
		// Plain row: counter hidden, count 0 and FilterBy.NONE, so choosing it filters nothing.
		this(title, icon, false, 0, FilterBy.NONE);
	}

	@Override
	public boolean isSection() {
		return false;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public boolean getCounterVisibility() {
		return counterVisibility;
	}

	public int getCount() {
		return count;
	}

	public FilterBy getType() {
		return type;
	}

	public boolean isSettings() {
		return settings;
	}

	public void setSettings(boolean settings) {
		this.settings = settings;
	}
}
