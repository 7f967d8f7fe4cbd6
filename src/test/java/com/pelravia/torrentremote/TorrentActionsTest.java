/*
 * Tests the contextual action mode of the torrent list against three torrents, a, b and c, added
 * to the server before each test. select() enters the mode by long-pressing one row and adds
 * further rows with taps. The mode itself is reached through Host.actionMode on the list's
 * fragment, and each action runs through Host.clickAction. rows() then forces a refresh and reads
 * the list back, so assertions see the server's state rather than local edits.
 */
package com.pelravia.torrentremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.pelravia.torrentremote.io.Database;
import com.pelravia.torrentremote.io.Network;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Acting on the torrents selected in the list's action mode. */
public class TorrentActionsTest extends ServerTest {
	private ListView list;
	private Fragment fragment;

	@Before
	public void startWithThreeTorrents() throws Exception {
		for (String name : new String[] { "a", "b", "c" })
			Host.send(serverId, Network.ACTION_ADD, Uri.encode(Host.magnet(name.toUpperCase() + "0123456789ABCDEF0123456789ABCDEF0123456", name)));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.flush();
		// Tests select rows by list position, so the server's rows must be loaded into the list
		// before any test runs.
		Host.nextRefresh();
		list = (ListView) activity.findViewById(android.R.id.list);
		fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Long-presses the first position, then taps the others; returns the action mode's title. */
	private String select(int... positions) throws Exception {
		// The long press starts the action mode with the first position, and later positions are
		// added by plain item clicks. For example, select(0, 2) gives the title 2 selected.
		list.getOnItemLongClickListener().onItemLongClick(list, null, positions[0], 0);
		for (int i = 1; i < positions.length; i++)
			list.performItemClick(null, positions[i], 0);
		return Host.actionMode(fragment).getTitle().toString();
	}

	private boolean visible(int itemId) throws Exception {
		return Host.actionMode(fragment).getMenu().findItem(itemId).isVisible();
	}

	/** Name and status of each row after the next refresh, in the server's queue order. */
	private String rows() {
		Host.nextRefresh();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Torrent t = (Torrent) list.getAdapter().getItem(i);
			// Only Paused is marked. Since getStatus drops any percentage (see TorrentTest), a row
			// reads as "a paused" or just "b".
			rows.add(t.getName() + (t.getStatus().equals("Paused") ? " paused" : ""));
		}
		return rows.toString();
	}

	@Test
	public void pauseAndResumeOnlyTheSelected() throws Exception {
		assertEquals("1 selected", select(0));
		assertTrue(visible(R.id.menu_pause));
		assertFalse(visible(R.id.menu_resume));
		Host.clickAction(fragment, R.id.menu_pause);
		// Running an action ends the mode, so each later select() starts a new one.
		assertNull(Host.actionMode(fragment));
		assertEquals("[a paused, b, c]", rows());

		assertEquals("2 selected", select(0, 2));
		assertTrue(visible(R.id.menu_resume));
		Host.clickAction(fragment, R.id.menu_resume);
		assertEquals("[a, b, c]", rows());
	}

	@Test
	public void selectAllThenPause() throws Exception {
		select(1);
		Host.clickAction(fragment, R.id.menu_select_all);
		assertEquals("3 selected", Host.actionMode(fragment).getTitle());
		// Once every row is selected, the select all item is hidden.
		assertFalse(visible(R.id.menu_select_all));
		Host.clickAction(fragment, R.id.menu_pause);
		assertEquals("[a paused, b paused, c paused]", rows());
	}

	@Test
	public void queueMovesReachTheServer() throws Exception {
		// Moving c to the top gives c, a, b. Moving the first row, c, to the bottom restores a, b,
		// c. Moving b up gives b, a, c, and moving b, now first, down gives a, b, c again.
		select(2);
		Host.clickAction(fragment, R.id.menu_move_top);
		assertEquals("[c, a, b]", rows());
		select(0);
		Host.clickAction(fragment, R.id.menu_move_bottom);
		assertEquals("[a, b, c]", rows());
		select(1);
		Host.clickAction(fragment, R.id.menu_move_up);
		assertEquals("[b, a, c]", rows());
		select(0);
		Host.clickAction(fragment, R.id.menu_move_down);
		assertEquals("[a, b, c]", rows());
	}

	@Test
	public void deleteWithDataOnlyAfterConfirm() throws Exception {
		select(1);
		Host.clickAction(fragment, R.id.menu_delete_data);
		// Delete with data only opens a confirmation. The list stays unchanged until the dialog's
		// positive button is pressed, which then removes b.
		assertEquals("[a, b, c]", rows());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.flush();
		assertEquals("[a, c]", rows());

		select(0);
		// Plain delete asks for no confirmation: selecting a and deleting it leaves only c.
		Host.clickAction(fragment, R.id.menu_delete);
		assertEquals("[c]", rows());
	}

	@Test
	public void changeLabelToANewOrAnExistingOne() throws Exception {
		select(0, 1);
		Host.clickAction(fragment, R.id.menu_change_label);
		// Here, item 1 of the label chooser leads to a text prompt, where linux is typed and
		// confirmed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog newLabel = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(newLabel).getView()).setText("linux");
		newLabel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.flush();
		// rows() is called only for its refresh, so the database holds the server's labels before
		// they are read.
		rows();
		assertEquals("[unlabelled, linux]", new Database(app).getLabels(serverId).toString());

		select(2);
		Host.clickAction(fragment, R.id.menu_change_label);
		// The same position 1 now applies a label without a prompt. Once c joins a and b under
		// linux, the label list no longer contains unlabelled.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.flush();
		rows();
		assertEquals("[linux]", new Database(app).getLabels(serverId).toString());
	}
}
