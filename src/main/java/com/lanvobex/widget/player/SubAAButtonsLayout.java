package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.widget.base.FastLayout;

/** The row of buttons under the album art (id sub_aa_buttons) that the top navigation scene measures around. */
public class SubAAButtonsLayout extends FastLayout {
	public SubAAButtonsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
