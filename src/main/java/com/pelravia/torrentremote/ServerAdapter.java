/*
 * Lists Server rows in a spinner layout, each row showing its toString, which is the server's
 * name. getItemId and findServerId link list positions with database ids.
 */
package com.pelravia.torrentremote;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelravia.torrentremote.io.Server;

import java.util.ArrayList;

/**
 * The servers shown by their names, for the action bar's list navigation and the choose-server
 * dialog. A row's item id is its server's database id.
 */
public class ServerAdapter extends ArrayAdapter<Server> {

	public ServerAdapter(Context context, ArrayList<Server> servers) {
		super(context, android.R.layout.simple_spinner_item, servers);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public long getItemId(int position) {
		// Lets selection callbacks receive the database id rather than the position.
		return getItem(position).getId();
	}

	/**
	 * The position of the server with this database id, or -1 when there is none.
	 */
	public int findServerId(int id) {
		// Linear scan; when ids repeat, the first match wins.
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getId() == id)
				return i;
		}
		return -1;
	}
}
