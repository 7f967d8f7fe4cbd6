/*
 * Drives the speed-limit dialog end to end under Robolectric: each test builds MainActivity, taps
 * the drawer row that shows the dialog, and checks what the dialog reads from the test server and
 * what its OK button writes back through Network. Every UI step is followed by Host.flush before
 * its results are read. The server, its id and the app context come from the ServerTest base, and
 * the last two tests change the stored password to force failures.
 */
package com.pelravia.torrentremote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;

import com.pelravia.torrentremote.Host;
import com.pelravia.torrentremote.MainActivity;
import com.pelravia.torrentremote.R;
import com.pelravia.torrentremote.ServerTest;
import com.pelravia.torrentremote.io.Network;

import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The drawer's speed limits, read from and sent to the stand-in. */
public class SpeedLimitTest extends ServerTest {

	/** Taps the drawer's "speed limits" row. */
	private static SpeedLimitDialog open() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.flush();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// The speed-limits row is picked as the second-to-last adapter item, so a drawer row added
		// after it would shift this index.
		drawer.performItemClick(null, drawer.getAdapter().getCount() - 2, 0);
		Host.flush();
		return (SpeedLimitDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	@Test
	public void dialogShowsTheLimitsAndOkSendsThem() throws Exception {
		// The server is seeded directly, without the app; max_dl_rate is not sent, so the dialog
		// is expected to show it as unlimited.
		Host.send(serverId, Network.ACTION_SETSETTINGS, "s=max_ul_rate&v=50&s=max_ul_rate_seed&v=10&s=max_ul_rate_seed_flag&v=true");
		SpeedLimitDialog dialog = open();
		SpeedLimitDialog.SpeedLimitPreferences limits = dialog.speedLimits;
		assertEquals("50", limits.globalUploadLimit.getSummary());
		assertEquals(app.getString(R.string.unlimited), limits.globalDownloadLimit.getSummary());
		assertEquals("10", limits.alternateUploadLimit.getSummary());
		assertTrue(limits.getMaxUlRateSeedFlagChecked());

		limits.globalDownloadLimit.setText("200");
		limits.setMaxUlRateSeedFlagChecked(false);
		dialog.okButton.performClick();
		Host.flush();
		// A fresh Network reads the settings back, and a TreeMap sorts them by key so the string
		// compare does not hang on the server's order; the two untouched upload limits must come
		// back as well as the two edits.
		TreeMap<String, String> sent = new TreeMap<String, String>(new Network(app, serverId).getSpeedSettings());
		assertEquals("{max_dl_rate=200, max_ul_rate=50, max_ul_rate_seed=10, max_ul_rate_seed_flag=false}", sent.toString());
	}

	@Test
	public void serverFlagOffShowsOffAndAFailedSaveSaysSo() {
		// The local preference is set to true first, so the unchecked box proves the dialog takes
		// the flag from the server rather than from this preference.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("max_ul_rate_seed_flag", true).commit();
		SpeedLimitDialog dialog = open();
		assertFalse(dialog.speedLimits.getMaxUlRateSeedFlagChecked());

		// The password changes only after the dialog is open, so loading succeeded and only the
		// save meets the refused credentials.
		app.getSharedPreferences("server_" + serverId, 0).edit().putString("password", "wrong").commit();
		dialog.okButton.performClick();
		Host.flush();
		assertEquals("Failed to set settings", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordReadsNoSettings() {
		app.getSharedPreferences("server_" + serverId, 0).edit().putString("password", "wrong").commit();
		// getSpeedSettings yields null rather than throwing when the server refuses the
		// credentials.
		assertNull(new Network(app, serverId).getSpeedSettings());
	}
}
