/*
 * Hosts the settings screens. On a fresh start it shows either the general settings fragment or,
 * when the intent extras ask to add a server, the per-server editor, which gets those extras as
 * its arguments. The general fragment puts the server list in its own place on the back stack, so
 * back returns to it. It also re-themes the activity when the dark theme switch changes. The
 * action bar's up button acts as back.
 */
package com.pelravia.torrentremote.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.pelravia.torrentremote.Application;
import com.pelravia.torrentremote.R;
import com.pelravia.torrentremote.Utils;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**	Settings activity
 * 
 */
public class SettingsActivity extends ActionBarActivity {
	
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    	
    	@Override
    	public void onResume() {
    		super.onResume();
    		getActivity().setTitle(getActivity().getString(R.string.appsettings));
    		// Each time the fragment resumes, one screen view named "SettingsFragment" is sent to
    		// the app's analytics tracker.
    		Tracker t = ((Application) getActivity().getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
    		t.setScreenName("SettingsFragment");
    		t.send(new HitBuilders.AppViewBuilder().build());
    	}
    	
		@Override
		public void onCreate(Bundle paramBundle) {
			super.onCreate(paramBundle);
			addPreferencesFromResource(R.xml.settings);
			findPreference("servers").setOnPreferenceClickListener(this);
			findPreference("darktheme").setOnPreferenceChangeListener(this);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if(preference.getKey().equals("servers")) {
				// addToBackStack(null) lets back undo the replace and bring the general settings
				// back.
				getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ServerList()).addToBackStack(null).commit();
				return true;
			}
			return false;
		}

		public boolean onPreferenceChange(Preference paramPreference, Object paramObject) {
			switch (paramPreference.getKey()) {
				case "darktheme":
					// The "themechanged" flag is written to the default preferences before Utils
					// switches the theme of the current activity.
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("themechanged", true).apply();
					Utils.changeToTheme(getActivity());
					return true;
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the views of the activity and its
		// fragments are built with it.
		Utils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
		boolean addserver = false;
		Bundle b = new Bundle();
		// When the intent has no extras, b is null and getBoolean throws. The empty catch then
		// leaves addserver false, so the general settings open.
		try {
			b = getIntent().getExtras();
			addserver = b.getBoolean("addserver", false);
		} catch (Exception e) {
		}
		// A re-created activity gets its fragments back from the saved state.
		if (savedInstanceState == null) {
			if (addserver) {
				ServerFragment f = new ServerFragment();
				f.setArguments(b);
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
			} else {
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
			}
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return false;
	}
}
