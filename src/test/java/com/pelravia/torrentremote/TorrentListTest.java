/*
 * Tests the main screen against a server holding two torrents: a magnet for debian.iso labelled
 * linux, and an uploaded torrent file named music of 1536 bytes. launch() builds MainActivity and
 * flushes Host, after which tests read the status line, the list rows and the drawer entries.
 * After changing the server through web, the drawer or the action bar, tests call Host.nextRefresh
 * before reading again. Connection failures are produced by rewriting the server's own server_<id>
 * preferences file before launch.
 */
package com.pelravia.torrentremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelravia.torrentremote.drawer.DrawerItem;
import com.pelravia.torrentremote.drawer.DrawerItemEntry;
import com.pelravia.torrentremote.io.Database;
import com.pelravia.torrentremote.io.Network;
import com.pelravia.torrentremote.settings.Settings;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import torrentclient.WebInterface;

/** The synced list, the drawer's filters and switching servers, against the stand-in. */
public class TorrentListTest extends ServerTest {
	private static final String HASH = "0123456789ABCDEF0123456789ABCDEF01234567";

	@Before
	public void addTorrents() throws Exception {
		Host.send(serverId, Network.ACTION_ADD, Uri.encode(Host.magnet(HASH, "debian.iso")));
		// SETPROPS with s=label and v=linux sets the label of the torrent with HASH. This later
		// gives the drawer a linux entry with a count of 1.
		Host.send(serverId, Network.ACTION_SETPROPS, HASH + "&s=label&v=linux");
		// The 1536-byte torrent file appears in its row as 1.5KB, since 1536 / 1024 = 1.5.
		new Network(app, serverId).postTorrentFile(Uri.fromFile(Host.torrentFile("music", 1536)), app);
	}

	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.flush();
		return activity;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int statusImage(MainActivity activity) {
		// This compares the resource id the drawable was created from, so the test checks which
		// status image was set rather than its pixels.
		return shadowOf(((ImageView) activity.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId();
	}

	private static ListView torrentList(MainActivity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	@Test
	public void refreshFillsTheListAndShowsConnected() {
		MainActivity activity = launch();
		assertEquals("Connected", text(activity.getWindow().getDecorView(), R.id.statusText));
		assertEquals(R.drawable.status_green, statusImage(activity));

		ListView list = torrentList(activity);
		assertEquals(2, list.getAdapter().getCount());
		// This marks the second row, music, as complete on the server. Only after the next refresh
		// does the row show progress 100, zero speeds and an empty eta, which TorrentTest shows is
		// filled only while downloading.
		web.complete(((Torrent) list.getAdapter().getItem(1)).getHash());
		Host.nextRefresh();

		View row = list.getAdapter().getView(1, null, list);
		assertEquals("music", text(row, R.id.name));
		assertEquals("1.5KB", text(row, R.id.size));
		assertEquals("0B/s", text(row, R.id.downSpeed));
		assertEquals("0B/s", text(row, R.id.upSeed));
		assertEquals("", text(row, R.id.eta));
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());
		assertEquals("debian.iso", text(list.getAdapter().getView(0, null, list), R.id.name));
	}

	@Test
	public void wrongPasswordShowsRed() {
		// Only the password in this server's preferences is overwritten, so the status line shows
		// the login error and the image turns red.
		app.getSharedPreferences("server_" + serverId, 0).edit().putString("password", "wrong").commit();
		MainActivity activity = launch();
		assertEquals("Username or password error", text(activity.getWindow().getDecorView(), R.id.statusText));
		assertEquals(R.drawable.status_red, statusImage(activity));
	}

	@Test
	public void serverDownShowsItsError() throws Exception {
		// This binds a free port and closes it at once, leaving a port with nothing listening, so
		// the connection is refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		app.getSharedPreferences("server_" + serverId, 0).edit().putString("port", String.valueOf(closedPort)).commit();
		MainActivity activity = launch();
		assertTrue(text(activity.getWindow().getDecorView(), R.id.statusText).contains("refused"));
		assertEquals(R.drawable.status_red, statusImage(activity));
	}

	@Test
	public void drawerCountsAndFilters() {
		MainActivity activity = launch();
		web.complete(((Torrent) torrentList(activity).getAdapter().getItem(1)).getHash());
		Host.nextRefresh();

		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View view = drawer.getAdapter().getView(i, null, drawer);
			DrawerItem item = (DrawerItem) drawer.getAdapter().getItem(i);
			// Each drawer row is turned into a string: sections go in brackets, and entries show
			// their title, then the counter if it is visible and the icon id if one is set
			// (getIcon above -1).
			String row = item.isSection() ? "[" + text(view, R.id.list_item_section_text) + "]" : text(view, R.id.title);
			if (!item.isSection() && ((DrawerItemEntry) item).getCounterVisibility())
				row += " " + text(view, R.id.counter);
			if (!item.isSection() && ((DrawerItemEntry) item).getIcon() > -1)
				row += " icon=" + ((DrawerItemEntry) item).getIcon();
			rows.add(row);
		}
		// After music completes, one torrent is downloading and one is seeding. The label section
		// lists unlabelled and linux with one torrent each.
		assertEquals("[All torrents 2, [Status], Downloading 1 icon=" + R.drawable.tstatus_downloading
				+ ", Seeding 1 icon=" + R.drawable.tstatus_seeding + ", [Label], unlabelled 1, linux 1, [Settings], Server settings icon="
				+ R.drawable.ic_settings_light + ", Speed limits icon=" + R.drawable.ic_speedlimit_light + ", App settings icon="
				+ R.drawable.ic_settings_light + "]", rows.toString());

		// Rows are clicked by the index of their rendered string, so the test does not rely on
		// fixed positions. The chosen filter's label becomes the action bar title.
		drawer.performItemClick(null, rows.indexOf("linux 1"), 0);
		Host.nextRefresh();
		assertEquals("linux", activity.getSupportActionBar().getTitle());
		assertEquals(1, torrentList(activity).getAdapter().getCount());
		assertEquals("debian.iso", ((Torrent) torrentList(activity).getAdapter().getItem(0)).getName());

		drawer.performItemClick(null, rows.indexOf("unlabelled 1"), 0);
		Host.nextRefresh();
		assertEquals("unlabelled", activity.getSupportActionBar().getTitle());
		assertEquals("music", ((Torrent) torrentList(activity).getAdapter().getItem(0)).getName());
	}

	@Test
	public void switchingServersShowsThatServersTorrents() throws Exception {
		// A second interface on another free port. It is stopped in finally, so a failed assertion
		// does not leave it running.
		WebInterface other = new WebInterface(0, "admin", "secret");
		try {
			int otherId = Host.addServer(app, "Office", other.getPort(), "admin", "secret");
			// Replacing every 0 in HASH with F gives office.iso a hash distinct from debian.iso.
			Host.send(otherId, Network.ACTION_ADD, Uri.encode(Host.magnet(HASH.replace('0', 'F'), "office.iso")));
			MainActivity activity = launch();
			ActionBar actionBar = activity.getSupportActionBar();
			// With two servers, the action bar shows a list navigation. Index 0 is Home, whose two
			// torrents are listed first.
			assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
			assertEquals(2, torrentList(activity).getAdapter().getCount());

			actionBar.setSelectedNavigationItem(1);
			Host.nextRefresh();
			// Choosing index 1 switches to Office and stores its id as the last server. A
			// restarted activity reads that id and selects index 1 again.
			assertEquals(otherId, new Settings(app).getLastServerId());
			assertEquals(1, torrentList(activity).getAdapter().getCount());
			assertEquals("office.iso", ((Torrent) torrentList(activity).getAdapter().getItem(0)).getName());

			activity.finish();
			MainActivity restarted = launch();
			assertEquals(1, restarted.getSupportActionBar().getSelectedNavigationIndex());
			assertEquals("office.iso", ((Torrent) torrentList(restarted).getAdapter().getItem(0)).getName());
			// Office's single torrent is also stored in the database under otherId, found here
			// with empty text and no filter.
			assertEquals(1, new Database(app).getTorrents("", Database.FilterBy.NONE, otherId).size());
		} finally {
			other.stop();
		}
	}
}
