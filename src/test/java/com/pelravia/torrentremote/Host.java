/*
 * Supplies the parts Android's host would give a running app in Robolectric tests. start binds
 * TorrentService and the billing service and takes over AsyncTask execution; flush and nextRefresh
 * then advance the main looper and those tasks. The other helpers read an action mode by
 * reflection, send actions, and build magnet links, .torrent files and stored servers. start must
 * run before flush, since flush uses the executor that start creates.
 */
package com.pelravia.torrentremote;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.ActionMode;

import com.android.vending.billing.BillingService;
import com.pelravia.torrentremote.io.Database;
import com.pelravia.torrentremote.io.Network;
import com.pelravia.torrentremote.io.Server;
import com.pelravia.torrentremote.io.TorrentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part that Android does for a running app: it binds TorrentService and the store's
 * billing service, and runs the main looper and the AsyncTasks.
 */
public class Host {
	public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

	private static PausedExecutorService executor;

	public static void start() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		newTorrentService();
		// The intent names the store's package, so the bind is matched by action and package and
		// answered with the test BillingService's binder.
		Intent billing = new Intent(BILLING_BIND).setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", BillingService.class.getName()),
				Robolectric.setupService(BillingService.class).onBind(billing));
		executor = new PausedExecutorService();
		// AsyncTasks now wait in this executor until flush runs them.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/**
	 * A fresh TorrentService for the next bind, as Android makes one once the last client has
	 * unbound the old one (in onPause).
	 */
	public static TorrentService newTorrentService() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		TorrentService service = Robolectric.setupService(TorrentService.class);
		// Every later bind to TorrentService receives this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TorrentService.class), service.onBind(null));
		return service;
	}

	/** The action mode that owner (TorrentListFragment or DetailsActivity) holds, or null. */
	public static ActionMode actionMode(Object owner) throws ReflectiveOperationException {
		// Reads the private field mMode by name; renaming that field in the owner breaks this.
		Field field = owner.getClass().getDeclaredField("mMode");
		field.setAccessible(true);
		return (ActionMode) field.get(owner);
	}

	public static void clickAction(Object owner, int itemId) throws ReflectiveOperationException {
		actionMode(owner).getMenu().performIdentifierAction(itemId, 0);
		flush();
	}

	/** Runs the main looper and the AsyncTasks until neither has work left. */
	public static void flush() {
		// Looper work can start tasks and tasks can post back to the looper, so the two run in
		// turns until runAll finds nothing left.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
	}

	/** Lets the refresh loop's next round run (the refresh rate's default is 1 s). */
	public static void nextRefresh() {
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		flush();
	}

	/** Sends an action to the server as the app does, e.g. ACTION_ADD with an encoded magnet link. */
	public static void send(int serverId, String action, String detail) throws IOException {
		new Network(RuntimeEnvironment.getApplication(), serverId).Action(action, detail);
	}

	public static String magnet(String hash, String name) {
		// The hash and name are used as given, without URL encoding.
		return "magnet:?xt=urn:btih:" + hash + "&dn=" + name;
	}

	/** Writes a .torrent file whose info dictionary names one file of each length (a folder for several). */
	public static File torrentFile(String name, long... lengths) throws IOException {
		StringBuilder info = new StringBuilder("d");
		if (lengths.length == 1) {
			// One length makes a single-file torrent; several make a files list with paths
			// file0.bin, file1.bin and so on.
			info.append("6:lengthi").append(lengths[0]).append("e");
		} else {
			info.append("5:filesl");
			for (int i = 0; i < lengths.length; i++) {
				String file = "file" + i + ".bin";
				info.append("d6:lengthi").append(lengths[i]).append("e4:pathl").append(file.length()).append(":").append(file).append("ee");
			}
			info.append("e");
		}
		// Length prefixes count chars, which match UTF-8 bytes only for ASCII names, and pieces is
		// empty. For torrentFile("x", 5) the file holds d4:infod6:lengthi5e4:name1:x12:piece
		// lengthi16384e6:pieces0:ee.
		info.append("4:name").append(name.length()).append(":").append(name).append("12:piece lengthi16384e6:pieces0:e");
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".torrent");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(("d4:info" + info + "e").getBytes("UTF-8"));
		}
		return file;
	}

	/** Adds a server that points at 127.0.0.1:port with these credentials, as ServerFragment keeps them. */
	public static int addServer(Context context, String name, int port, String username, String password) {
		int id = (int) new Database(context).addServer(new Server(name));
		// commit writes synchronously, so the settings are in place before a Server or Network
		// reads them.
		context.getSharedPreferences("server_" + id, Context.MODE_PRIVATE).edit().putString("server", "127.0.0.1")
				.putString("port", String.valueOf(port)).putString("username", username).putString("password", password).commit();
		return id;
	}
}
