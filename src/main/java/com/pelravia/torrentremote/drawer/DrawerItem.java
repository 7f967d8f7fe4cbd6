/*
 * Drawer row type; isSection decides DrawerAdapter's layout and cast.
 */
package com.pelravia.torrentremote.drawer;

public interface DrawerItem {
	public boolean isSection();
	public String getTitle();
}
