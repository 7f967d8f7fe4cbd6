/*
 * Tests the settings screens and the Settings and Database classes they write to. The helpers
 * drive SettingsActivity as a user would: open() builds it and flushes Host, and shown() returns
 * the fragment in android.R.id.content. click() taps a preference by its key through the root
 * adapter, edit() also fills an EditTextPreference and confirms it, and name() types into the
 * latest alert's view and confirms. Each server's connection is kept in its own preferences file
 * named server_<id>, which tests read directly alongside the Database rows.
 */
package com.pelravia.torrentremote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.pelravia.torrentremote.Host;
import com.pelravia.torrentremote.MainActivity;
import com.pelravia.torrentremote.R;
import com.pelravia.torrentremote.Utils;
import com.pelravia.torrentremote.drawer.DrawerItemEntry;
import com.pelravia.torrentremote.io.Database;
import com.pelravia.torrentremote.io.Network;
import com.pelravia.torrentremote.io.Server;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import torrentclient.WebInterface;

/** A server's connection settings, the servers list, app settings and the database upgrade. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() {
		Host.start();
	}

	private static SettingsActivity open(Intent intent) {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		Host.flush();
		return activity;
	}

	private static Fragment shown(SettingsActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the preference with this key in the fragment's list. */
	private static void click(Fragment fragment, String key) {
		PreferenceScreen screen = ((PreferenceFragment) fragment).getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		// Every row whose key matches is clicked, and if no row has the key, nothing is clicked.
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((Preference) adapter.getItem(i)).getKey()))
				screen.onItemClick(null, null, i, 0);
		Host.flush();
	}

	/** Taps an EditTextPreference, types the value and presses OK. */
	private static void edit(Fragment fragment, String key, String value) {
		click(fragment, key);
		((EditTextPreference) ((PreferenceFragment) fragment).findPreference(key)).getEditText().setText(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.flush();
	}

	private static void name(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.flush();
	}

	@Test
	public void serverFragmentKeepsTheConnectionThatNetworkUses() throws Exception {
		WebInterface web = new WebInterface(0, "admin", "secret");
		try {
			// The server row is created first so its id can be passed to the fragment through
			// ServerFragment.DATABASEID, together with the addserver flag and the name.
			int id = (int) new Database(app).addServer(new Server("Home"));
			Fragment fragment = shown(open(new Intent(app, SettingsActivity.class).putExtra("addserver", true)
					.putExtra(ServerFragment.DATABASEID, id).putExtra(ServerFragment.NAME, "Home")));
			edit(fragment, "server", "127.0.0.1");
			edit(fragment, "port", String.valueOf(web.getPort()));
			edit(fragment, "username", "admin");
			edit(fragment, "password", "secret");

			PreferenceFragment preferences = (PreferenceFragment) fragment;
			assertEquals("127.0.0.1", preferences.findPreference("server").getSummary());
			assertEquals(String.valueOf(web.getPort()), preferences.findPreference("port").getSummary());
			assertEquals("admin", preferences.findPreference("username").getSummary());
			// The password summary stays null so the password is not displayed, yet its value is
			// still stored in server_<id>.
			assertNull(preferences.findPreference("password").getSummary());
			SharedPreferences file = app.getSharedPreferences("server_" + id, 0);
			assertEquals("secret", file.getString("password", null));
			// The username also reaches the Database row. A Network built with the same id
			// connects to the interface and reads its empty torrent list.
			assertEquals("admin", new Database(app).getServer(id).getUsername());
			assertEquals(0, new Network(app, id).getTorrents().size());
		} finally {
			web.stop();
		}
	}

	@Test
	public void serverListOpensAddsRenamesAndRemoves() throws Exception {
		Database db = new Database(app);
		int home = (int) db.addServer(new Server("Home"));
		SettingsActivity activity = open(new Intent(app, SettingsActivity.class));
		click(shown(activity), "servers");
		ServerList list = (ServerList) shown(activity);

		// This adds Office from the menu, then long-presses row 0 and picks item 0 to rename Home
		// to House. Afterwards the database lists both names.
		shadowOf(activity).clickMenuItem(R.id.action_addserver);
		name("Office");
		ListView rows = list.getListView();
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		name("House");
		assertEquals("[House, Office]", db.getServers().toString());
		assertEquals(2, rows.getAdapter().getCount());

		// Item 1 of the long-press menu removes the row at position 1, Office, from both the
		// database and the list.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("[House]", db.getServers().toString());
		assertEquals(1, rows.getAdapter().getCount());

		// Tapping the remaining row opens ServerFragment on the server_<home> file, which keeps
		// the id Home was given, with the new name as its title.
		rows.performItemClick(null, 0, 0);
		Host.flush();
		Fragment server = shown(activity);
		assertTrue(server instanceof ServerFragment);
		assertEquals("server_" + home, ((ServerFragment) server).getPreferenceManager().getSharedPreferencesName());
		assertEquals("House", activity.getTitle());
	}

	@Test
	public void darkThemeRestartsTheScreensWithIt() {
		// The main screen is set up and paused before the theme changes, so it can be resumed
		// afterwards to see how it reacts.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
		SettingsActivity settings = open(new Intent(app, SettingsActivity.class));
		click(shown(settings), "darktheme");

		// Toggling darktheme finishes the settings screen and starts a new one. Opening the intent
		// it started gives the dark icon attribute and white category text.
		assertTrue(settings.isFinishing());
		SettingsActivity restarted = open(shadowOf(settings).getNextStartedActivity());
		assertEquals(R.drawable.ic_settings_dark, Utils.getResIdFromAttribute(restarted, R.attr.ic_settings));
		TextView category = (TextView) ((PreferenceFragment) shown(restarted)).getPreferenceScreen().getRootAdapter().getView(0, null, null);
		assertEquals(Color.WHITE, category.getCurrentTextColor());

		// On resume, the paused main screen also finishes and starts again. In the new one, the
		// last two drawer entries, speed limits and then app settings, carry dark icons.
		main.resume();
		assertTrue(main.get().isFinishing());
		MainActivity dark = Robolectric.buildActivity(MainActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		ListView drawer = (ListView) dark.findViewById(R.id.left_drawer);
		DrawerItemEntry appSettings = (DrawerItemEntry) drawer.getAdapter().getItem(drawer.getAdapter().getCount() - 1);
		assertEquals(R.drawable.ic_speedlimit_dark, ((DrawerItemEntry) drawer.getAdapter().getItem(drawer.getAdapter().getCount() - 2)).getIcon());
		assertEquals(R.drawable.ic_settings_dark, appSettings.getIcon());
	}

	@Test
	public void recreatedScreenShowsOneFragment() {
		// Recreating the activity must leave exactly one fragment, not add a second one on top of
		// the restored one.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup().recreate();
		assertEquals(1, settings.get().getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void refreshRateSetsTheServiceInterval() throws Exception {
		SettingsActivity settings = open(new Intent(app, SettingsActivity.class));
		click(shown(settings), "refreshrate");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.displayTime)).setProgress(2);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.flush();
		assertEquals(2, new Settings(app).getInt("refreshrate", 0));

		WebInterface web = new WebInterface(0, "admin", "secret");
		try {
			int id = Host.addServer(app, "Home", web.getPort(), "admin", "secret");
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Host.flush();
			// The torrent is added after the first load, so only a later timed refresh can show
			// it.
			Host.send(id, Network.ACTION_ADD, Uri.encode(Host.magnet("0123456789ABCDEF0123456789ABCDEF01234567", "x")));
			ListView list = (ListView) main.findViewById(android.R.id.list);
			// The list is still empty at 4900 ms and holds the torrent 100 ms later, so with
			// refreshrate 2 the refresh falls between 4900 and 5000 ms.
			shadowOf(Looper.getMainLooper()).idleFor(4900, TimeUnit.MILLISECONDS);
			Host.flush();
			assertEquals(0, list.getAdapter().getCount());
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Host.flush();
			assertEquals(1, list.getAdapter().getCount());
		} finally {
			web.stop();
		}
	}

	@Test
	public void upgradeMakesTheOldSettingsServerOne() {
		// This builds a version 12 database file with a torrents table and one row, and puts the
		// connection values in the app-wide preferences rather than in any server file.
		File path = app.getDatabasePath("torrentDB");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE torrents (_id INTEGER PRIMARY KEY, hash TEXT)");
		old.execSQL("INSERT INTO torrents (hash) VALUES ('OLD')");
		old.setVersion(12);
		old.close();
		new Settings(app).prefs.edit().putString("server", "nas.local").putString("port", "8080")
				.putString("username", "admin").putString("password", "secret").commit();

		// Opening Database upgrades the file: the old connection becomes server 1 with its address
		// and port, and its password moves to server_1. The old torrent row is not counted for
		// server 1.
		Database db = new Database(app);
		List<Server> servers = db.getServers();
		assertEquals(1, servers.size());
		assertEquals(1, servers.get(0).getId());
		assertEquals("nas.local", servers.get(0).getAddress());
		assertEquals("8080", servers.get(0).getPort());
		assertEquals("secret", app.getSharedPreferences("server_1", 0).getString("password", null));
		assertEquals(0, db.getCount(1));
	}

	@Test
	public void firstRunFlagsAndLastServerDefault() {
		Settings settings = new Settings(app);
		// firstRun(key, false) reports a first run without using it up, so the next firstRun(key)
		// still returns true and uses it, and later calls return false. openDrawer follows the
		// same true-then-false pattern, and the last server id defaults to 1 and persists across
		// new Settings instances.
		assertTrue(settings.firstRun("x", false));
		assertTrue(settings.firstRun("x"));
		assertFalse(settings.firstRun("x"));
		assertTrue(settings.openDrawer());
		assertFalse(settings.openDrawer());
		assertEquals(1, settings.getLastServerId());
		settings.setLastServerId(3);
		assertEquals(3, new Settings(app).getLastServerId());
	}
}
