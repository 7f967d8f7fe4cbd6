/*
 * Pairs a server's database id and name with its connection settings. The Context constructor
 * reads those settings once, from the private preferences file server_<id>. toString gives the
 * name so adapters display it.
 */
package com.pelravia.torrentremote.io;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A server row of the database. Its connection settings live in the preferences file
 * "server_" + id, under the keys server, port, username and password.
 */
public class Server {
	private int id;
	private String name;
	private String address;
	private String port;
	private String username;
	private String password;

	/**
	 * Name only, for a server not yet stored: id stays 0 and the connection fields stay null.
	 */
	public Server(String name) {
		this.name = name;
	}

	public Server(Context context, int id, String name) {
		this(name);
		this.id = id;
		SharedPreferences pref = context.getSharedPreferences("server_" + id, Context.MODE_PRIVATE);
		// Keys that were never set read as empty strings.
		address = pref.getString("server", "");
		port = pref.getString("port", "");
		username = pref.getString("username", "");
		password = pref.getString("password", "");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return name;
	}
}
