/*
 * Starts MainActivity with no server stored and checks the dialog it shows. Yes stores a server
 * named Default and opens SettingsActivity on that server's ServerFragment; no stores nothing and
 * starts nothing.
 */
package com.pelravia.torrentremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.pelravia.torrentremote.io.Database;
import com.pelravia.torrentremote.io.Server;
import com.pelravia.torrentremote.settings.ServerFragment;
import com.pelravia.torrentremote.settings.SettingsActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first start, with no server yet. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	private MainActivity activity;
	private AlertDialog dialog;

	@Before
	public void startWithoutServer() {
		// This class has no ServerTest base, so the host is set up here directly and no server
		// exists.
		Host.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.flush();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first dialog must be the no-server message, or the button clicks below would act on
		// some other dialog.
		assertEquals(activity.getString(R.string.noserver), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void yesAddsDefaultServerAndOpensItsSettings() {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.flush();

		ArrayList<Server> servers = new Database(activity).getServers();
		assertEquals(1, servers.size());
		assertEquals("Default", servers.get(0).getName());
		// The activity is not launched by itself; the recorded intent is used below to build the
		// settings screen.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		Fragment shown = settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(shown instanceof ServerFragment);
		// The fragment edits the preferences file server_<id>, the same file Server reads its
		// connection settings from.
		assertEquals("server_" + servers.get(0).getId(), ((ServerFragment) shown).getPreferenceManager().getSharedPreferencesName());
		assertEquals("Default", settings.getTitle());
	}

	@Test
	public void noLeavesWithoutServer() {
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.flush();

		assertEquals(0, new Database(activity).getServers().size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
