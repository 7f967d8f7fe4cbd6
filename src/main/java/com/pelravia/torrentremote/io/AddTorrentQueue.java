/*
 * Stores pending pairs of server id and URL in an SQLite table so they outlive the activity. add
 * appends one, getItems returns them oldest first, deleteItem drops one by its row id and size
 * counts them. Each call opens the database and closes it before returning, so no connection is
 * held between calls.
 */
package com.pelravia.torrentremote.io;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Torrents waiting to be sent to a server, kept on the device until TorrentService is bound and
 * MainActivity deletes each one it has sent.
 */
public class AddTorrentQueue extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "addTorrentQueue";
	private static final String TABLE_ITEMS = "items";

	public static class Item {
		public int id;
		public int serverId;
		public String url;
	}

	public AddTorrentQueue(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps row ids from being reused after deletes, so an id read by getItems
		// never names a newer item later.
		db.execSQL("CREATE TABLE " + TABLE_ITEMS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverid INTEGER, url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void add(int serverId, String url) {
		ContentValues values = new ContentValues();
		values.put("serverid", serverId);
		values.put("url", url);
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_ITEMS, null, values);
		db.close();
	}

	public ArrayList<Item> getItems() {
		ArrayList<Item> items = new ArrayList<Item>();
		SQLiteDatabase db = getReadableDatabase();
		// A null column list returns every column in table order, which the indexes 0, 1 and 2
		// below rely on; ordering by _id gives insertion order.
		Cursor cursor = db.query(TABLE_ITEMS, null, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			Item item = new Item();
			item.id = cursor.getInt(0);
			item.serverId = cursor.getInt(1);
			item.url = cursor.getString(2);
			items.add(item);
		}
		cursor.close();
		db.close();
		return items;
	}

	public void deleteItem(int id) {
		SQLiteDatabase db = getWritableDatabase();
		// An id with no row deletes nothing.
		db.delete(TABLE_ITEMS, "_id=?", new String[] { String.valueOf(id) });
		db.close();
	}

	public int size() {
		SQLiteDatabase db = getReadableDatabase();
		int size = (int) DatabaseUtils.queryNumEntries(db, TABLE_ITEMS);
		db.close();
		return size;
	}
}
