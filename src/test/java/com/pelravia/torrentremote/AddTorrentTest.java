/*
 * Checks each way a torrent reaches a server. These are the main menu's add dialog and
 * TorrentService.addTorrent with HTTP, magnet, file and empty input. Also covered are a VIEW
 * intent from another app, which waits in the queue until the service binds, the server choice
 * asked for when there are two servers, and AddTorrentQueue's order and deletion. Results are read
 * back from the server through Network and from the main list's rows.
 */
package com.pelravia.torrentremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.pelravia.torrentremote.io.AddTorrentQueue;
import com.pelravia.torrentremote.io.Network;
import com.pelravia.torrentremote.io.TorrentService;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import torrentclient.WebInterface;

/** Adding by URL or magnet from the menu, and links and files from other apps. */
public class AddTorrentTest extends ServerTest {
	private static final String HASH = "0123456789ABCDEF0123456789ABCDEF01234567";
	private static final String MAGNET = Host.magnet(HASH, "debian.iso");

	/**
	 * Asks the server itself, through Network, for the names it holds, so the check does not
	 * depend on the app's own list.
	 */
	private List<String> serverTorrents(int id) {
		List<String> names = new ArrayList<String>();
		for (Torrent t : new Network(app, id).getTorrents())
			names.add(t.getName());
		return names;
	}

	/**
	 * Names in the order the main list's adapter holds them.
	 */
	private static List<String> rows(MainActivity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Torrent) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/**
	 * An explicit ACTION_VIEW intent for MainActivity, as when another app opens a link or file
	 * with it.
	 */
	private static Intent view(Uri uri) {
		return new Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(), MainActivity.class);
	}

	@Test
	public void menuAddSendsTheMagnetAndTheListShowsIt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the service bind and the first load finish before the menu is used.
		Host.flush();
		shadowOf(activity).clickMenuItem(R.id.action_add);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(MAGNET);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This flush runs the send; nextRefresh then lets the list reload and show the new
		// torrent.
		Host.flush();
		Host.nextRefresh();

		assertEquals("[debian.iso]", rows(activity).toString());
	}

	@Test
	public void addTorrentChoosesUrlMagnetOrFile() throws Exception {
		byte[] torrent = Files.readAllBytes(Host.torrentFile("fetched", 10).toPath());
		// Port 0 takes any free port, read back from getAddress for the URL; every path answers
		// with the same .torrent bytes.
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, torrent.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(torrent);
			}
		});
		files.start();
		try {
			TorrentService service = Robolectric.setupService(TorrentService.class);
			service.reloadSettings(serverId);
			// The scheme is upper case here, yet the expected list holds fetched, so it must still
			// be treated as a URL to download.
			service.addTorrent("HTTP://127.0.0.1:" + files.getAddress().getPort() + "/a.torrent");
			service.addTorrent(MAGNET);
			service.addTorrent(Uri.fromFile(Host.torrentFile("uploaded", 20)).toString());
			// Empty input must add nothing and, as the assertNull below shows, raise no toast.
			service.addTorrent("");
			Host.flush();
		} finally {
			files.stop(0);
		}
		assertEquals("[fetched, debian.iso, uploaded]", serverTorrents(serverId).toString());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void linkFromAnotherAppWaitsForTheServiceThenIsSent() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view(Uri.parse(MAGNET))).create();
		// After create only, the link waits in the queue because the service is not bound yet.
		assertEquals(1, new AddTorrentQueue(app).size());
		controller.start().resume().visible();
		Host.flush();
		assertEquals(0, new AddTorrentQueue(app).size());
		assertEquals("[debian.iso]", serverTorrents(serverId).toString());

		// onPause unbinds the service, so the next resume needs a fresh one to bind to.
		Host.newTorrentService();
		controller.pause().newIntent(view(Uri.fromFile(Host.torrentFile("music", 1536)))).resume();
		Host.flush();
		Host.nextRefresh();
		assertEquals("[debian.iso, music]", rows(controller.get()).toString());
	}

	@Test
	public void severalServersAskWhichOne() throws Exception {
		WebInterface other = new WebInterface(0, "admin", "secret");
		try {
			int otherId = Host.addServer(app, "Office", other.getPort(), "admin", "secret");
			MainActivity activity = Robolectric.buildActivity(MainActivity.class, view(Uri.parse(MAGNET))).setup().get();
			Host.flush();
			// Item 1 of the choose-server dialog is the second server, Office; the asserts show
			// the torrent went only there and the action bar switched to it.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Host.flush();

			assertEquals("[debian.iso]", serverTorrents(otherId).toString());
			assertEquals("[]", serverTorrents(serverId).toString());
			assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		} finally {
			other.stop();
		}
	}

	@Test
	public void queueKeepsAnItemUntilItIsDeleted() {
		new AddTorrentQueue(app).add(2, "magnet:?xt=urn:btih:A");
		new AddTorrentQueue(app).add(3, "magnet:?xt=urn:btih:B");

		AddTorrentQueue queue = new AddTorrentQueue(app);
		List<AddTorrentQueue.Item> items = queue.getItems();
		assertEquals(2, queue.size());
		assertEquals(3, items.get(1).serverId);
		assertEquals("magnet:?xt=urn:btih:B", items.get(1).url);
		// Deleting the first row leaves B at the front, so getItems keeps insertion order after
		// deletes.
		queue.deleteItem(items.get(0).id);
		assertEquals("magnet:?xt=urn:btih:B", new AddTorrentQueue(app).getItems().get(0).url);
		assertEquals(1, new AddTorrentQueue(app).size());
	}
}
