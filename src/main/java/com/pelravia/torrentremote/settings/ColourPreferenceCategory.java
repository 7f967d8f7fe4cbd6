/*
 * Draws preference category headers whose title colour follows the "darktheme" boolean in the
 * default shared preferences, white when it is on and black otherwise. The constructors only keep
 * the context, which onCreateView later uses to read that setting and the colour resources.
 */
package com.pelravia.torrentremote.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ColourPreferenceCategory extends PreferenceCategory {
	
	Context context = null;

	public ColourPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public ColourPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ColourPreferenceCategory(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected  View onCreateView(ViewGroup parent) {
	    // The superclass view is used as the title TextView, and the colour is picked each time a
	    // view is created, so a theme change shows once the header is built again.
	    TextView categoryTitle = (TextView)super.onCreateView(parent);
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("darktheme", false)) {
			categoryTitle.setTextColor(context.getResources().getColor(android.R.color.white));
		} else {
			categoryTitle.setTextColor(context.getResources().getColor(android.R.color.black));
		}
	    return categoryTitle;
	}

}
