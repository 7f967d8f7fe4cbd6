/*
 * Edits the connection settings of one stored server. The arguments give its database id and
 * display name, and the id selects a separate preferences file named "server_" plus that id, so
 * each server keeps its own values. After the connection layout is loaded, the fragment listens to
 * the server, port, username and password fields and copies each new value into that field's
 * summary. onResume shows the server name as the activity title.
 */
package com.pelravia.torrentremote.settings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.pelravia.torrentremote.R;
import com.github.machinarius.preferencefragment.PreferenceFragment;

public class ServerFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	
	public static final String NAME = "name";
	public static final String DATABASEID = "databaseid";
	int dbId;
	String name;
	
	EditTextPreference server, port, username, password;

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		Bundle b = getArguments();
		dbId = b.getInt(DATABASEID);
		name = b.getString(NAME);
		// Must come before addPreferencesFromResource so the loaded fields read and write this
		// server's file; for example, id 3 uses "server_3".
		getPreferenceManager().setSharedPreferencesName("server_"+dbId);
		addPreferencesFromResource(R.xml.settings_connection);
		server = (EditTextPreference) findPreference("server");
		port = (EditTextPreference) findPreference("port");
		username = (EditTextPreference) findPreference("username");
		password = (EditTextPreference) findPreference("password");
		server.setOnPreferenceChangeListener(this);
		port.setOnPreferenceChangeListener(this);
		username.setOnPreferenceChangeListener(this);
		password.setOnPreferenceChangeListener(this);
		server.setSummary(server.getText());
		port.setSummary(port.getText());
		username.setSummary(username.getText());
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(name);
	}

	/**
	 * Returning true lets the new value be saved. For the password the summary is left unchanged,
	 * so the text is never displayed, and any other key is refused with false.
	 */
	public boolean onPreferenceChange(Preference paramPreference, Object paramObject) {
		if (paramPreference.getKey().equals("server")) {
			server.setSummary((CharSequence) paramObject);
		} else if (paramPreference.getKey().equals("port")) {
			port.setSummary((CharSequence) paramObject);
		} else if (paramPreference.getKey().equals("username")) {
			username.setSummary((CharSequence) paramObject);
		} else if (paramPreference.getKey().equals("password")) {
		} else {
			return false;
		}
		return true;
	}

}
