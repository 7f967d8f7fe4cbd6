/*
 * Keeps a local SQLite cache of torrents for each server, plus a table of servers. addTorrents
 * replaces one server's cached torrents with a fresh list by mark and sweep. The read methods
 * return torrents, label names and per-status or per-label counts for one server id. Each public
 * method opens a database handle and closes it before returning. Any version change drops both
 * tables, then moves the server kept in Settings into a new servers row and copies its connection
 * settings into SharedPreferences named after the new row id.
 */
package com.pelravia.torrentremote.io;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.pelravia.torrentremote.R;
import com.pelravia.torrentremote.Torrent;
import com.pelravia.torrentremote.drawer.DrawerItemEntry;
import com.pelravia.torrentremote.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper {
	
	/**
	 * Raising this runs onUpgrade, which discards every cached torrent and server row.
	 */
	private static final int DATABASE_VERSION = 13;
	private static final String DATABASE_NAME = "torrentDB";
	private static final String TABLE_TORRENTS = "torrents";
	private static final String TABLE_SERVERS = "servers";
	
	private static final String KEY_ID = "_id";
	private static final String KEY_NAME = "name";
	private static final String KEY_SIZE = "size";
	private static final String KEY_PROGRESS = "progress";
	private static final String KEY_UPDATED = "updated";
	private static final String KEY_DOWNSPEED = "downspeed";
	private static final String KEY_UPSPEED = "upspeed";
	private static final String KEY_ETA = "eta";
	private static final String KEY_STATUS = "status";
	private static final String KEY_HASH = "hash";
	private static final String KEY_UPLOADED = "uploaded";
	private static final String KEY_DOWNLOADED = "downloaded";
	private static final String KEY_LABEL = "label";
	private static final String KEY_PRIORITY = "priority";
	private static final String KEY_SERVER_ID = "serverid";
	
	/**
	 * Used for Settings, SharedPreferences, string resources and Server objects.
	 */
	Context context;
	
	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * NONE adds no filter in getTorrents.
	 */
	public enum FilterBy {LABEL, STATUS,NONE};
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Cursor reads below use column positions, so the order here is fixed: 0 _id, 1 hash, 2
		// name, 3 size, 4 status, 5 upspeed, 6 downspeed, 7 progress, 8 eta, 9 uploaded, 10
		// downloaded, 11 updated, 12 label. A new column anywhere but the end shifts those
		// indexes.
		String CREATE_TORRENTS_TABLE = "CREATE TABLE " + TABLE_TORRENTS + " ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
    			"hash TEXT, " +
                "name TEXT, " +
                "size INTEGER DEFAULT 0, " +
                "status TEXT, " +
                "upspeed INTEGER DEFAULT 0, "+
                "downspeed INTEGER DEFAULT 0, "+
                "progress INTEGER DEFAULT 0, "+
                "eta INTEGER DEFAULT 0, "+
                "uploaded INTEGER DEFAULT 0, "+
                "downloaded INTEGER DEFAULT 0, "+
                "updated INTEGER DEFAULT 1, "+
                "label TEXT, "+
                "priority INTEGER, "+
                "serverid INTEGER)";

		// getServers and getServer read _id at index 0 and name at index 1.
		String CREATE_SERVERS_TABLE = "CREATE TABLE " + TABLE_SERVERS + " ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT , " + 
    			"name TEXT)";
		
		db.execSQL(CREATE_TORRENTS_TABLE);
		db.execSQL(CREATE_SERVERS_TABLE);
		
	}
	
    /**
     * oldVersion and newVersion are not consulted: every upgrade drops all rows, including servers
     * added since, and only the server held in Settings comes back.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    	recreateTable(db);
    	addServerFromPreferences( db );
    	
    }
    
    private void recreateTable( SQLiteDatabase db )
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TORRENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVERS);
        // Must come after the drops, since CREATE TABLE without IF NOT EXISTS fails on a table
        // that already exists.
        onCreate(db);
    }
    
    /**
     * The server's address becomes its name in the servers table, and the new row id ties that row
     * to the SharedPreferences file holding its port and credentials.
     */
    private void addServerFromPreferences( SQLiteDatabase db )
    {
    	Settings settings = new Settings(context);
    	
    	String address = settings.getString("server");
    	String port = settings.getString("port");
    	String username = settings.getString("username");
    	String password = settings.getString("password");
    	
    	// add server to DB
    	Server server = new Server(address);
    	// insert returns the new _id, or -1 if it fails, in which case the file name becomes
    	// server_-1.
    	long dbid =addServer( db, server );
    	
    	
    	// copy settings over to new shared preferences
		SharedPreferences pref;
        
        // MODE_MULTI_PROCESS exists from API 11, one above GINGERBREAD_MR1, so older releases use
        // MODE_PRIVATE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
    		pref = context.getSharedPreferences("server_" + dbid,Context.MODE_MULTI_PROCESS);
	    } else {
    		pref = context.getSharedPreferences("server_" + dbid,Context.MODE_PRIVATE);
	    }
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putString("server", address);
    	editor.putString("port", port);
    	editor.putString("username", username);
    	editor.putString("password", password);
    	// apply writes to disk asynchronously; the new values can be read from memory at once.
    	editor.apply();
    }

    /**
     * Takes the caller's open handle so onUpgrade can insert without calling getWritableDatabase
     * again from inside the upgrade.
     */
    private long addServer(  SQLiteDatabase db, Server server )
    {
    	ContentValues values = new ContentValues();
    	values.put(KEY_NAME, server.getName());
    	
    	return db.insert(TABLE_SERVERS, null, values);
    	
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long addServer (Server server)
    {
    	long dbid = -1;
    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	dbid = addServer( db, server );
        db.close(); 
        
        return dbid;
    }
    
    /**
     * Deletes only the servers row; cached torrents with this serverid and the server's
     * SharedPreferences file stay.
     */
    public void removeServer (int serverid)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.delete(TABLE_SERVERS, KEY_ID + "=?", new String[] { String.valueOf(serverid) });
    	
        db.close(); 

    }
    
    /**
     * Updates nothing, without error, if no row has this id.
     */
    public void renameServer (int serverid, String name)
    {
    	SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		
		db.update( TABLE_SERVERS, values, KEY_ID + "=?", new String[] { String.valueOf(serverid)});
		
    	db.close();
    }
    

	/**
	 * Mark and sweep: clear the updated flag on the server's rows, set it again on each torrent that
	 * is updated or inserted, then delete the rows still at 0. Sweeping before the loop would delete
	 * everything. An empty list leaves the server no rows; other servers' rows stay.
	 */
	public void addTorrents (List<Torrent> torrents, int serverid )
	{
	 	resetUpdatedFlag(serverid);
	 	
		 // update existing torrents, add the new ones
	    for (Torrent t : torrents) {
			if (!updateTorrent(t, serverid))
				addTorrent(t, serverid);
	    }
	    
	    deleteNotUpdated();
	    
	}

	/**
	 * There is no ORDER BY, so servers come back in whatever order SQLite returns them.
	 */
	public ArrayList<Server> getServers ()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_SERVERS, null,null, null, null, null, null);
		ArrayList<Server> servers = new ArrayList<Server>();
		if ( cursor != null && cursor.moveToFirst() ) 
		{
			do {
				Server server = new Server(context,cursor.getInt(0),cursor.getString(1));
				servers.add( server );

			} while ( cursor.moveToNext());
		}
		cursor.close();
		
		db.close();
		return servers;
	}
	
	/**
	 * Returns null unless exactly one row matches; since _id is the primary key, that means the id
	 * exists.
	 */
	public Server getServer(int id)
	{
		Server server = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_SERVERS, null,KEY_ID + "=?", new String[] { String.valueOf(id) }, null, null, null);
	    if(cursor.getCount() == 1 ){
	       cursor.moveToFirst();   
	       server = new Server(context,cursor.getInt(0),cursor.getString(1));
	    }
	    
	    cursor.close();
	    db.close();
		return server;
	}
	
	/**
	 * Returns the first row for this hash and server, or null. Unlike getTorrents it also fills
	 * uploaded, downloaded and label (index 12), skipping updated at 11.
	 */
	public Torrent getTorrent(String hash,int serverid)
	{
		Torrent torrent = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_TORRENTS, null,KEY_HASH + "=? AND " + KEY_SERVER_ID +"=?", new String[] { hash,String.valueOf(serverid) }, null, null, null);
	    if (cursor.moveToFirst())
	    {
		    torrent  = new Torrent(cursor.getString(1));
			torrent.setName(cursor.getString(2));
			torrent.setSize(cursor.getDouble(3));
			torrent.setStatus(cursor.getString(4));
	    	torrent.setUploadSpeed( cursor.getInt(5));
	    	torrent.setDownloadSpeed( cursor.getInt(6));
	    	torrent.setProgress( cursor.getInt(7));
	    	torrent.setEta( cursor.getInt(8));
	    	torrent.setUploaded(cursor.getDouble(9));
	    	torrent.setDownloaded(cursor.getDouble(10));
	    	torrent.setLabel(cursor.getString(12));
	    }
		cursor.close();
		db.close();
		return torrent;
	}
	
	/**
	 * Only the filter value is a bound argument; the server id is joined into the SQL as an int. A
	 * null name becomes the text "null" and never matches a NULL column. Rows come back by
	 * priority, with NULL priorities first as SQLite sorts them, and only columns up to eta are
	 * copied into each Torrent.
	 */
	public List<Torrent> getTorrents(String name,FilterBy filter,int serverid) {

    	List<Torrent> torrentList = new ArrayList<Torrent>();
    	String[] selectionArgs = null;
    	
    	// Select All Query
    	String selectQuery = "SELECT  * FROM " + TABLE_TORRENTS + " WHERE " + KEY_SERVER_ID + "=" + serverid; 
   
    	if ( filter != null )
    	{
    		switch (filter) {
    			case STATUS :
    				selectQuery += " AND " + KEY_STATUS + "=?";
    				selectionArgs = new String[] { String.valueOf(name) };
    					break;
    			case LABEL :
    				selectQuery += " AND " + KEY_LABEL + "=?";
    				selectionArgs = new String[] { String.valueOf(name) };
    					break;
    			default:
    				break;
    		}
    	}
    	selectQuery += " ORDER BY " + KEY_PRIORITY;

    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
    	
    	if (cursor.moveToFirst()) {
    		do {
    			Torrent torrent  = new Torrent(cursor.getString(1));
    			torrent.setName(cursor.getString(2));
    			torrent.setSize(cursor.getDouble(3));
    			torrent.setStatus(cursor.getString(4));
    	    	torrent.setUploadSpeed( cursor.getInt(5));
    	    	torrent.setDownloadSpeed( cursor.getInt(6));
    	    	torrent.setProgress( cursor.getInt(7));
    	    	torrent.setEta( cursor.getInt(8));

    			torrentList.add(torrent);
    		} while (cursor.moveToNext());
    	}
    	cursor.close();
    	db.close();
    	
    	return torrentList;
    }


	/**
	 * Grouping gives each distinct label once, in label order with NULL first. The SUM(1) count is
	 * ignored here, and both NULL and empty labels become the unlabelled string.
	 */
	public ArrayList<CharSequence> getLabels(int serverid)
	{
    	String selectQuery = "SELECT " + KEY_LABEL + ", SUM(1) FROM " + TABLE_TORRENTS +
    			" WHERE " + KEY_SERVER_ID + "=" + serverid + " GROUP BY " + KEY_LABEL + " ORDER BY " + KEY_LABEL;;
        
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cursor = db.rawQuery(selectQuery, null);
    	ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
    	
    	if (cursor.moveToFirst()) {
    		do {
    			String label = cursor.getString(0);
    			if ( TextUtils.isEmpty(label))
    				label = context.getString(R.string.unlabelled);
    			
    			labels.add(label);
    			
    		} while (cursor.moveToNext());

    	}
    	
    	cursor.close();
		db.close();		
		return labels;
	}
	
	/**
	 * SUM(1) adds 1 for each row in a group, giving that group's torrent count. For example, one
	 * torrent with status "Downloading" and three with "Seeding" give two entries, counts 1 and 3,
	 * in that order. The drawer task calls this with STATUS and LABEL.
	 */
	@SuppressLint("DefaultLocale")
	public ArrayList<DrawerItemEntry> getDrawerLabels(FilterBy type,int serverid)
	{
		
		ArrayList<DrawerItemEntry> labels = new ArrayList<DrawerItemEntry>();
		String field = "";
		switch (type) {
			case STATUS :
				field = KEY_STATUS;
					break;
			case LABEL :
				field = KEY_LABEL;
					break;
			default:
				break;
		}
		String selectQuery = "SELECT " + field + ", SUM(1) FROM " + TABLE_TORRENTS +
				" WHERE " + KEY_SERVER_ID +"=" + serverid + " GROUP BY " + field + " ORDER BY " + field;;
    
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cursor = db.rawQuery(selectQuery, null);
    	
    	if (cursor.moveToFirst()) {
    		do {
    			String label = cursor.getString(0);
    			int icon = -1;
    			// Status names are matched case-insensitively, using the default locale, hence the
    			// SuppressLint. Any other value, or none, keeps -1, which the adapter shows with no icon.
    			if (label != null && label.toUpperCase().equals("DOWNLOADING"))
    				icon = R.drawable.tstatus_downloading;
    			else
    				if (label != null && label.toUpperCase().equals("SEEDING"))
        				icon = R.drawable.tstatus_seeding; 
    			
    			// label is null for a group of rows with no value; DrawerAdapter shows an empty
    			// LABEL title as the unlabelled text.
    			DrawerItemEntry item = new DrawerItemEntry(label,icon,true,cursor.getInt(1),type);
    			labels.add(item);
    			
    		} while (cursor.moveToNext());
    	}
    	cursor.close();
	
		db.close();		
		return labels;
	}
	
	/**
	 * Counts by running the query and reading the cursor's size; because GROUP BY keeps a NULL
	 * group, the status counts from getDrawerLabels add up to this total.
	 */
	public int getCount(int serverid)
	{
		int count = 0;
		String selectQuery = "SELECT * FROM " + TABLE_TORRENTS + " WHERE " + KEY_SERVER_ID +"=" + serverid;
		SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cursor = db.rawQuery(selectQuery, null);
    	count = cursor.getCount();
    	cursor.close();
		db.close();		
		return count;
	}
	
    /**
     * New rows are inserted with updated set to 1 so the sweep at the end of addTorrents keeps
     * them; the hash is written only here, because updateTorrent matches on it.
     */
    private void addTorrent(Torrent t,int serverid) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
    	values.put(KEY_NAME, t.getName()); 
    	values.put(KEY_SIZE, t.getSize());
    	values.put(KEY_DOWNSPEED, t.getDownloadSpeed());
    	values.put(KEY_UPSPEED, t.getUploadSpeed());
    	values.put(KEY_ETA, t.getEta());
    	values.put(KEY_STATUS, t.getStatus()); 
    	values.put(KEY_PROGRESS, t.getProgress()); 
    	values.put(KEY_HASH, t.getHash()); 
    	values.put(KEY_UPLOADED, t.getUploaded());
    	values.put(KEY_DOWNLOADED, t.getDownloaded()); 
		values.put(KEY_UPDATED, 1);
		values.put(KEY_LABEL, t.getLabel());
		values.put(KEY_PRIORITY, t.getPriority());
		values.put(KEY_SERVER_ID, serverid);
		
		db.insert(TABLE_TORRENTS, null, values);
    	
        db.close(); 
    }
    
    /**
     * Limited to this server's rows, because deleteNotUpdated has no server filter and relies on
     * other servers' rows still holding 1 from their own last pass.
     */
    private void resetUpdatedFlag(int serverid)
    {
    	SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_UPDATED, 0);
		
		db.update( TABLE_TORRENTS, values, KEY_SERVER_ID + "=?", new String[] { String.valueOf(serverid) });
    	
        db.close(); 
    	
    }
    
    private void deleteNotUpdated()
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.delete(TABLE_TORRENTS, KEY_UPDATED + " = ?", new String[] { String.valueOf(0) });
    	db.close();
    }
    	
    /**
     * Matches on hash plus server, so one torrent on two servers stays as two rows. A count above
     * zero tells addTorrents not to insert, and every row sharing the hash is overwritten.
     */
    private boolean updateTorrent (Torrent t,int serverid)
    {
    	boolean torrentExists;
    	
    	SQLiteDatabase db = this.getWritableDatabase();

    	ContentValues values = new ContentValues();
		values.put(KEY_NAME, t.getName()); 
		values.put(KEY_SIZE, t.getSize());
		values.put(KEY_DOWNSPEED, t.getDownloadSpeed());
		values.put(KEY_UPSPEED, t.getUploadSpeed());
		values.put(KEY_ETA, t.getEta());
		values.put(KEY_STATUS, t.getStatus()); 
		values.put(KEY_PROGRESS, t.getProgress()); 
		values.put(KEY_UPLOADED, t.getUploaded());
		values.put(KEY_DOWNLOADED, t.getDownloaded()); 
		values.put(KEY_LABEL, t.getLabel());
		values.put(KEY_PRIORITY, t.getPriority());
		values.put(KEY_UPDATED, 1);
		
		int rowsUpdated = db.update( TABLE_TORRENTS, values, KEY_HASH + "=? AND " + KEY_SERVER_ID +"=?", new String[] { String.valueOf(t.getHash()),String.valueOf(serverid)});
		
    	torrentExists = rowsUpdated>0;
    	
        db.close(); 
    	
    	return torrentExists;
    }
    	

}
