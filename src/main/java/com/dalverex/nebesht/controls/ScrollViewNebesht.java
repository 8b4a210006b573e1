package com.dalverex.nebesht.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The ScrollView that holds a poem's lines; LinesFragment needs it to be the direct ScrollView
 * parent of the lines text.
 */
public class ScrollViewNebesht extends ScrollView {

	/**
	 * There is only the inflation constructor, so this view comes from layout XML.
	 */
	public ScrollViewNebesht(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
