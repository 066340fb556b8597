package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastCheckBoxOnly;
import com.lanvobex.widget.player.list.TextItemView;

public class VisPanelFrameItemView extends TextItemView {
	
	FastCheckBoxOnly ratingCheckBox;
	
	public VisPanelFrameItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		animOnClick = true;
	}
	@Override
	public final void setupChild(int id, View child) {
		switch (id) {
			// ratingCheckBox stays null until a check_box child is set up. bindItemView calls it
			// unconditionally, so the layout must contain one.
			case R.id.check_box: ratingCheckBox = (FastCheckBoxOnly) child; break;
		}
	}
}
