/*
 * Stand-in for MoPub's banner ad view, which cannot be had here: a plain grey box that layouts
 * inflate, showing the word "Ad" once an ad is asked for. It fetches nothing.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Extends TextView to show its label, where the real view is a FrameLayout holding the ad.
 */
public class MoPubView extends TextView {

	private String adUnitId;

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd() {
		setText("Ad");
		setContentDescription("Ad " + adUnitId);
	}

	public void destroy() {
		setText("");
	}
}
