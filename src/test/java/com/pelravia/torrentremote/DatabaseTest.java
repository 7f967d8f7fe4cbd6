/*
 * Checks that Database.addTorrents stores a server's full list on each call. Rows are updated by
 * hash, rows missing from the new list are removed, and an empty list clears that server. Rows
 * with the same hash on different servers stay apart, and a torrent with no label or status still
 * forms one drawer group.
 */
package com.pelravia.torrentremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelravia.torrentremote.io.Database;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Database.addTorrents' mark and sweep, keyed by hash and server. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private final Database db = new Database(RuntimeEnvironment.getApplication());

	private static Torrent torrent(String hash, String name) {
		Torrent torrent = new Torrent(hash);
		torrent.setName(name);
		torrent.setStatus("Paused");
		torrent.setLabel("");
		return torrent;
	}

	@Test
	public void refreshUpdatesKeptTorrentsAndSweepsTheRest() {
		db.addTorrents(Arrays.asList(torrent("A", "first"), torrent("B", "second")), 1);
		db.addTorrents(Collections.singletonList(torrent("B", "renamed")), 1);

		assertEquals(1, db.getCount(1));
		assertNull(db.getTorrent("A", 1));
		assertEquals("renamed", db.getTorrent("B", 1).getName());

		// An empty list is still a full refresh, so every row of server 1 is removed.
		db.addTorrents(Collections.<Torrent>emptyList(), 1);
		assertEquals(0, db.getCount(1));
	}

	@Test
	public void sameHashOnAnotherServerIsItsOwnRow() {
		db.addTorrents(Collections.singletonList(torrent("A", "one")), 1);
		db.addTorrents(Collections.singletonList(torrent("A", "two")), 2);

		assertEquals("two", db.getTorrent("A", 2).getName());
		assertEquals("one", db.getTorrent("A", 1).getName());
		assertEquals(1, db.getTorrents("", Database.FilterBy.NONE, 2).size());
		// Server 3 has no rows, so its query comes back empty.
		assertEquals(0, db.getTorrents("", Database.FilterBy.NONE, 3).size());
	}

	@Test
	public void drawerGroupsTorrentsWithNoLabelOrStatus() {
		// A bare Torrent, with no name, status or label set, covers the empty case.
		db.addTorrents(Collections.singletonList(new Torrent("A")), 1);
		assertEquals(1, db.getDrawerLabels(Database.FilterBy.LABEL, 1).size());
		assertEquals(1, db.getDrawerLabels(Database.FilterBy.STATUS, 1).size());
	}
}
