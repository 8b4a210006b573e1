package com.dalverex.nebesht.ui;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.dashtestani.R;

/** Text colours of list rows for the day and night looks. */
public class Theme {

	/** At night the screens lay colorOverlay over the background, so row text turns light. */
	public static void applyTheme(Context context, TextView textView, boolean nightMode) {
		// Night text reuses R.color.windowBackground, so changing that colour also changes night
		// row text.
		textView.setTextColor(ContextCompat.getColor(context,
				nightMode ? R.color.windowBackground : R.color.textPrimary));
	}
}
