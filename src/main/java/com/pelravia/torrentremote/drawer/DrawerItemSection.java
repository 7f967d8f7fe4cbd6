/*
 * A drawer header row that carries only a title; isSection always returns true.
 */
package com.pelravia.torrentremote.drawer;

/**
 * A header row of the drawer, such as "Status" or "Settings".
 */
public class DrawerItemSection implements DrawerItem {

	private String title;

	public DrawerItemSection(String title) {
		this.title = title;
	}

	@Override
	public boolean isSection() {
		return true;
	}

	@Override
	public String getTitle() {
		return title;
	}
}
