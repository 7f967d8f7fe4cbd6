/*
 * Unit tests of Torrent's static size formatting, of the status text with its trailing percentage
 * dropped, and of the eta text. torrent() builds a Torrent with only its status and eta set.
 */
package com.pelravia.torrentremote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The formatting and status rules that the list rows and the drawer's status groups rest on. */
public class TorrentTest {

	private static Torrent torrent(String status, int eta) {
		Torrent torrent = new Torrent("HASH");
		torrent.setStatus(status);
		torrent.setEta(eta);
		return torrent;
	}

	@Test
	public void sizeStepsUpOnlyAbove1024AndStopsAtGB() {
		// Exactly 1024 stays in bytes, and only values above it step up: for example, 1536 / 1024
		// = 1.5KB. GB is the largest unit, so 2048 GB stays in GB.
		assertEquals("1024B", Torrent.formatSize(1024));
		assertEquals("1.5KB", Torrent.formatSize(1536));
		assertEquals("2.25MB", Torrent.formatSize(2.25 * 1024 * 1024));
		assertEquals("2048GB", Torrent.formatSize(2048d * 1024 * 1024 * 1024));
	}

	@Test
	public void statusLosesItsPercentage() {
		assertEquals("Downloading", torrent("Downloading 12.5 %", 0).getStatus());
		assertEquals("Paused", torrent("Paused", 0).getStatus());
	}

	@Test
	public void etaOnlyWhileDownloadingAndLeavesOutZeroUnits() {
		// 3725 s = 1 h + 2 min + 5 s. For 2 days + 61 s, the zero hours are left out. The eta is
		// empty when it is zero or when the status is not downloading.
		assertEquals("1 hour, 2 mins, 5 secs", torrent("Downloading 3.0 %", 3725).getFormattedEta());
		assertEquals("2 days, 1 min, 1 sec", torrent("Downloading", 2 * 86400 + 61).getFormattedEta());
		assertEquals("", torrent("Downloading", 0).getFormattedEta());
		assertEquals("", torrent("Seeding", 3725).getFormattedEta());
	}
}
