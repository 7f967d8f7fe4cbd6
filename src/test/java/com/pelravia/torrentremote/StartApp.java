/*
 * Launches MainActivity the way the launcher icon does, then prints the action bar title, the
 * status text and one line per torrent row. If a dialog is open, it also prints the dialog's
 * message and both button labels.
 */
package com.pelravia.torrentremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its launcher icon does, with Robolectric as the host, and prints what the
 * screen shows. Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Host.start();
		// This uses the intent the package manager returns for the app's own package, so the
		// activity receives the same intent a launcher tap would give it.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		Host.flush();

		System.out.println("== " + activity.getSupportActionBar().getTitle());
		System.out.println("status: " + ((TextView) activity.findViewById(R.id.statusText)).getText());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Torrent t = (Torrent) list.getAdapter().getItem(i);
			System.out.println("row: " + t.getName() + " " + t.getFormattedSize() + " " + t.getStatus());
		}
		// Only the newest alert dialog is checked. If none was created, or it has been dismissed,
		// nothing is printed for it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
					+ "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}
	}
}
