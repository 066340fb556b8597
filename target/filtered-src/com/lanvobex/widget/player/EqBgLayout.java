package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Plain LinearLayout subclass. It adds nothing beyond the inherited constructors.
 */
public class EqBgLayout extends LinearLayout {
	public EqBgLayout(Context context) {
		super(context);
	}

	public EqBgLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EqBgLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
