/*
 * Drives DetailsActivity against a server holding one torrent with two files. The setup reaches
 * that screen as a user does. The tests then read its labels, file rows and menu, and change file
 * priorities through the action mode. They also cover an unknown hash, no hash, and actions sent
 * before the service connects.
 */
package com.pelravia.torrentremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelravia.torrentremote.io.Network;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A torrent's details and its files' priority, against the stand-in. */
public class DetailsTest extends ServerTest {
	private DetailsActivity details;

	/** Taps the only row of the list, as the user does, and opens what that starts. */
	@Before
	public void openDetails() throws Exception {
		// 3000000000 bytes is beyond the int range, so file sizes must travel as long; it is about
		// 2.79 binary gigabytes, the value asserted below.
		new Network(app, serverId).postTorrentFile(Uri.fromFile(Host.torrentFile("album", 3000000000L, 1024)), app);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.flush();
		ListView list = (ListView) main.get().findViewById(android.R.id.list);
		list.performItemClick(null, 0, 0);
		// The row tap only asks for DetailsActivity to start; the intent is taken here and the
		// activity is built by hand.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Pausing unbinds the main screen's service, hence the fresh one for the details screen to
		// bind.
		main.pause();
		Host.newTorrentService();
		details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		Host.flush();
	}

	private String text(int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	private String file(int index) {
		// Builds a row straight from the adapter and joins its name, size, priority and progress
		// with spaces, e.g. file1.bin 1024B Normal 100.
		View row = details.filesAdapter.getView(index, null, null);
		return ((TextView) row.findViewById(R.id.textViewName)).getText() + " " + ((TextView) row.findViewById(R.id.textViewSize)).getText()
				+ " " + ((TextView) row.findViewById(R.id.textViewPriority)).getText() + " "
				+ ((ProgressBar) row.findViewById(R.id.fileProgressBar)).getProgress();
	}

	private boolean menuShows(int itemId) {
		// A fresh menu is filled by the activity's own onCreateOptionsMenu, so its visibility
		// reflects the torrent's current state.
		Menu menu = new PopupMenu(details, null).getMenu();
		details.onCreateOptionsMenu(menu);
		return menu.findItem(itemId).isVisible();
	}

	@Test
	public void showsTheTorrentItsFilesAndActsOnIt() throws Exception {
		web.complete(details.hash);
		Host.nextRefresh();
		assertEquals("album", text(R.id.title));
		assertEquals("2.79GB", text(R.id.size));
		assertEquals("0B/s", text(R.id.downSpeed));
		assertEquals("2.79GB", text(R.id.downloaded));
		assertEquals("0B", text(R.id.uploaded));
		// A complete torrent has no ETA, so that view is hidden.
		assertEquals(View.GONE, details.findViewById(R.id.eta).getVisibility());
		assertEquals(100, ((ProgressBar) details.findViewById(R.id.progress)).getProgress());
		assertEquals(View.VISIBLE, details.findViewById(R.id.listView1).getVisibility());
		assertEquals("file0.bin 2.79GB Normal 100", file(0));
		assertEquals("file1.bin 1024B Normal 100", file(1));

		assertTrue(menuShows(R.id.menu_pause));
		shadowOf(details).clickMenuItem(R.id.menu_pause);
		Host.flush();
		Host.nextRefresh();
		assertFalse(menuShows(R.id.menu_pause));
		assertTrue(menuShows(R.id.menu_resume));

		shadowOf(details).clickMenuItem(R.id.menu_delete_data);
		// Deleting with data first asks for confirmation, and the screen stays open until it is
		// given.
		assertFalse(details.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.flush();
		assertTrue(details.isFinishing());
		assertEquals(0, new Network(app, serverId).getTorrents().size());
	}

	@Test
	public void setPriorityOfTheCheckedFiles() throws Exception {
		ListView files = (ListView) details.findViewById(R.id.listView1);
		// The long-press at position 2 picks file1.bin, the row whose priority changes below, and
		// starts the action mode.
		files.getOnItemLongClickListener().onItemLongClick(files, null, 2, 0);
		assertEquals("1 selected", Host.actionMode(details).getTitle());
		Host.clickAction(details, R.id.menu_set_priority);
		// Dialog item 3 sets High and item 0 sets Skip, as the asserts show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Host.flush();
		Host.nextRefresh();
		assertEquals("file0.bin 2.79GB Normal 0", file(0));
		assertEquals("file1.bin 1024B High 0", file(1));

		files.getOnItemLongClickListener().onItemLongClick(files, null, 1, 0);
		Host.clickAction(details, R.id.menu_select_all);
		assertEquals("2 selected", Host.actionMode(details).getTitle());
		Host.clickAction(details, R.id.menu_set_priority);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.flush();
		Host.nextRefresh();
		assertEquals("file0.bin 2.79GB Skip 0", file(0));
		assertEquals("file1.bin 1024B Skip 0", file(1));
	}

	@Test
	public void unknownHashGetsNoFilesAndNoHashClosesTheScreen() {
		assertNull(new Network(app, serverId).getFiles("NOSUCHHASH"));
		assertTrue(Robolectric.buildActivity(DetailsActivity.class).create().get().isFinishing());
	}

	@Test
	public void actionsBeforeTheServiceConnectsAndAnUnknownHashDoNotCrash() {
		Intent intent = details.getIntent();
		// Built without a flush, so the service has not connected when pause is clicked; the test
		// passes as long as nothing throws.
		DetailsActivity early = Robolectric.buildActivity(DetailsActivity.class, intent).create().start().resume().get();
		shadowOf(early).clickMenuItem(R.id.menu_pause);
		details = Robolectric.buildActivity(DetailsActivity.class, new Intent(intent).putExtra(DetailsActivity.EXTRA_TORRENTHASH, "NOSUCHHASH")).setup().get();
		assertTrue(menuShows(R.id.menu_pause));
	}
}
