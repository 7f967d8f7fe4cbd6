/*
 * Shows a dialog for viewing and changing a server's transfer limits: global upload, global
 * download, and an alternate upload rate with its on/off flag. Attaching starts ReadSettings,
 * which fetches the current values over the network. On success it fills the nested preference
 * fragment, hides the progress bar and shows the controls. The OK button starts setSettings, which
 * copies the field values on the UI thread and sends them all in one request. The dialog closes at
 * once, and a failed send only shows a toast.
 */
package com.pelravia.torrentremote.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelravia.torrentremote.R;
import com.pelravia.torrentremote.io.Network;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import java.util.HashMap;

public class SpeedLimitDialog extends DialogFragment implements View.OnClickListener {
	
	Button okButton;
	SpeedLimitPreferences speedLimits;
	Context context;
	int serverId;
	String hash;
	FrameLayout controls;
	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serverId = getArguments().getInt("serverid");
		speedLimits = new SpeedLimitPreferences();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;

		new ReadSettings().execute(hash);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.speedlimits);
		speedLimits = new SpeedLimitPreferences();
		
		View v = inflater.inflate(R.layout.dialogspeedlimit, container, false);

		okButton = (Button) v.findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		
		controls = (FrameLayout) v.findViewById(R.id.container);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);

		// The limits screen goes into the container as a child fragment. The controls only become
		// visible after ReadSettings succeeds.
		getChildFragmentManager().beginTransaction().add(R.id.container, speedLimits).commit();
		
		return v;
	}

	public void onClick(View v) {
		new setSettings().execute();
		// dismiss runs right after execute, so the request finishes in the background, and any
		// failure toast uses the saved context.
		dismiss();
	}

	/**
	 * Holds the editable limits in a preference screen loaded from R.xml.speedlimit. ReadSettings
	 * and setSettings read and write its fields directly.
	 */
	public static class SpeedLimitPreferences extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

		EditTextPreference globalUploadLimit, alternateUploadLimit, globalDownloadLimit;
		Preference max_ul_rate_seed_flag;

		// The flag is a SwitchPreference from API 14 on, a CheckBoxPreference below
		@SuppressLint("NewApi")
		public boolean getMaxUlRateSeedFlagChecked() {
			boolean isChecked = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				isChecked = ((SwitchPreference) max_ul_rate_seed_flag).isChecked();
			} else {
				isChecked = ((CheckBoxPreference) max_ul_rate_seed_flag).isChecked();
			}
			return isChecked;
		}

		@SuppressLint("NewApi")
		public void setMaxUlRateSeedFlagChecked(boolean checked) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((SwitchPreference) max_ul_rate_seed_flag).setChecked(checked);
			} else {
				((CheckBoxPreference) max_ul_rate_seed_flag).setChecked(checked);
			}
		}

		@Override
		public void onCreate(Bundle paramBundle) {
			super.onCreate(paramBundle);
			addPreferencesFromResource(R.xml.speedlimit);

			globalUploadLimit = (EditTextPreference) findPreference("max_ul_rate");
			alternateUploadLimit = (EditTextPreference) findPreference("max_ul_rate_seed");
			globalDownloadLimit = (EditTextPreference) findPreference("max_dl_rate");
			max_ul_rate_seed_flag = findPreference("max_ul_rate_seed_flag");

			globalUploadLimit.setOnPreferenceChangeListener(this);
			alternateUploadLimit.setOnPreferenceChangeListener(this);
			globalDownloadLimit.setOnPreferenceChangeListener(this);

			// Summaries are filled once from the stored texts. After that, onPreferenceChange and
			// updateSummaries keep them current.
			updateSummaries();
		}

		public void updateSummaries() {
			setSpeedSummary(globalUploadLimit, globalUploadLimit.getText());
			setSpeedSummary(alternateUploadLimit, alternateUploadLimit.getText());
			setSpeedSummary(globalDownloadLimit, globalDownloadLimit.getText());
		}

		/**
		 * The value is shown as entered, except that "0" shows the unlimited label. For example,
		 * 50 shows "50", while 0 shows the unlimited text.
		 */
		private void setSpeedSummary(Preference preference, Object newValue) {
			String stringVal = String.valueOf(newValue);
			if (TextUtils.equals(stringVal, "0")) {
				stringVal = getString(R.string.unlimited);
			}
			preference.setSummary(stringVal);
		}

		/**
		 * Returning true keeps the edited value after the summary is updated.
		 */
		public boolean onPreferenceChange(Preference paramPreference, Object paramObject) {
			setSpeedSummary(paramPreference, paramObject);
			return true;
		}

	}

	private class ReadSettings extends AsyncTask<String, Void, Boolean> {

		HashMap<String, String> speedSettings;

		@Override
		protected Boolean doInBackground(String... args) {
			Network n = new Network(context, serverId);
			if (n.isOk()) {
				speedSettings = n.getSpeedSettings();
				if (speedSettings != null) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the progress bar and controls are left as they are, and no message is
			// shown.
			if (result) {
				progressBar.setVisibility(View.GONE);
				controls.setVisibility(View.VISIBLE);
				speedLimits.globalUploadLimit.setText(speedSettings.get("max_ul_rate"));
				speedLimits.globalDownloadLimit.setText(speedSettings.get("max_dl_rate"));
				speedLimits.alternateUploadLimit.setText(speedSettings.get("max_ul_rate_seed"));
				// The switch follows the server: on for "true", off for "false" or a missing value.
				speedLimits.setMaxUlRateSeedFlagChecked("true".equalsIgnoreCase(speedSettings.get("max_ul_rate_seed_flag")));
				speedLimits.updateSummaries();
			}
		}

	}

	private class setSettings extends AsyncTask<Void, Void, Boolean> {

		String max_ul_rate, max_dl_rate, max_ul_rate_seed, max_ul_rate_seed_flag;

		@Override
		protected void onPreExecute() {
			max_ul_rate = speedLimits.globalUploadLimit.getText();
			max_dl_rate = speedLimits.globalDownloadLimit.getText();
			max_ul_rate_seed = speedLimits.alternateUploadLimit.getText();
			if (speedLimits.getMaxUlRateSeedFlagChecked()) {
				max_ul_rate_seed_flag = "true";
			} else {
				max_ul_rate_seed_flag = "false";
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Network n = new Network(context, serverId);
			if (n.isOk()) {
				try {
					// Sends every limit in one body of repeated s=name&v=value pairs, with the
					// flag as the text "true" or "false". For example, 100, 0 and 50 with the flag
					// off give
					// s=max_ul_rate&v=100&s=max_dl_rate&v=0&s=max_ul_rate_seed&v=50&s=max_ul_rate_seed_flag&v=false.
					n.Action(Network.ACTION_SETSETTINGS, "s=max_ul_rate&v=" + max_ul_rate + "&s=max_dl_rate&v=" + max_dl_rate + "&s=max_ul_rate_seed&v=" + max_ul_rate_seed
							+ "&s=max_ul_rate_seed_flag&v=" + max_ul_rate_seed_flag);
				} catch (Exception ex) {
					// Any exception while sending is logged to Crashlytics and counts as a
					// failure.
					Crashlytics.logException(ex);
					return false;
				}
			}
			// Nothing was sent when the connection is not usable, which is a failure too.
			return n.isOk();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == false) {
				Toast.makeText(context, "Failed to set settings", Toast.LENGTH_SHORT).show();
			}
		}

	}

}
