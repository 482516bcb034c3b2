package com.SK.cfp.view.fixedlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that holds one bordered cell group of a quote row (layout fixedrowvertical_quote).
 */
public class BorderLinearLayout extends LinearLayout {

	public BorderLinearLayout(Context context) {
		super(context);
	}

	public BorderLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
