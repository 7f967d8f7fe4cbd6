/*
 * A dialog preference that lets the user pick one entry of the times_display array with a seek
 * bar. The value it stores is the chosen position in that array, and the label beside the bar
 * shows the entry at the current position. The summary also comes from displayTimes at the stored
 * position. The position is saved only when the dialog closes with OK and the change listener
 * accepts it.
 */
package com.pelravia.torrentremote.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelravia.torrentremote.R;

public class TimeSliderPreference extends DialogPreference {
	
	SeekBar sbDisplayTime;
	TextView txtDisplayTime;
	/**
	 * Position in displayTimes, which is also the persisted int. It starts from the saved value or
	 * from the XML default.
	 */
	int displayTime;
	private static final int DEFAULT_VALUE = 1;

	String[] displayTimes;
	int[] displayTimeValues;

	public TimeSliderPreference(Context ct) {
		this(ct, null);
	}

	public TimeSliderPreference(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, android.R.attr.preferenceStyle);
	}

	public TimeSliderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		displayTimes = context.getResources().getStringArray(R.array.times_display);
		displayTimeValues = context.getResources().getIntArray(R.array.times_values);

		setDialogLayoutResource(R.layout.time_slider_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	@Override
	protected View onCreateDialogView() {
		return (super.onCreateDialogView());
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		sbDisplayTime = (SeekBar) view.findViewById(R.id.displayTime);
		// The maximum is the last index, so with four labels the bar runs from 0 to 3 and every
		// position has a label.
		sbDisplayTime.setMax(displayTimes.length - 1);

		txtDisplayTime = (TextView) view.findViewById(R.id.txtDisplayTime);

		sbDisplayTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String txtTime;
				txtTime = displayTimes[seekBar.getProgress()];
				txtDisplayTime.setText(txtTime);
			}
		});

		// A stored position at or beyond the length of times_values, such as 7 with five values,
		// falls back to DEFAULT_VALUE, which is position 1.
		if (displayTime >= displayTimeValues.length) {
			displayTime = DEFAULT_VALUE;
		}

		sbDisplayTime.setProgress(displayTime);
		String txtTime = displayTimes[displayTime];
		txtDisplayTime.setText(txtTime);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// When restoring, the saved position is read, with 1 if none exists. Otherwise the default
		// from onGetDefaultValue is used, which is the XML integer or 1.
		if (restore)
			displayTime = getPersistedInt(DEFAULT_VALUE);
		else
			displayTime = (Integer) defaultValue;

		setSummary(getSummary());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, DEFAULT_VALUE);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			displayTime = sbDisplayTime.getProgress();
			setSummary(getSummary());
			// Only when the listener returns true is the position saved and the change reported.
			if (callChangeListener(displayTime)) {
				persistInt(sbDisplayTime.getProgress());
				notifyChanged();
			}
		}
	}

	@Override
	public CharSequence getSummary() {
		return displayTimes[displayTime];
	}
}
