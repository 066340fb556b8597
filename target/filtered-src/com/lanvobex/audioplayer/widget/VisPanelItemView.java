package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.FastCheckBoxOnly;
import com.lanvobex.widget.player.list.TextItemView;

/**
 * List row for one preset, exposing its like checkbox.
 */
public class VisPanelItemView extends TextItemView {
	public FastCheckBoxOnly likeCheckBox;

	public VisPanelItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		keepPressedState = true;
	}

	/**
	 * Only the like child is captured; other children are left unassigned here.
	 */
	@Override public final void assignChildView(View child, int childId) {
		if (childId == R.id.like) {
			likeCheckBox = (FastCheckBoxOnly)child;
		}
	}
}
