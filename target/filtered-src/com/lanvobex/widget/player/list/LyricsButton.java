package com.lanvobex.widget.player.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.lanvobex.widget.base.FastButton;

public final class LyricsButton extends FastButton {
	public boolean hidden;
	
	public LyricsButton(Context context, AttributeSet attrs) { this(context, attrs, 0, 0); }
	
	public LyricsButton(Context context, AttributeSet attrs, int defStyle, int defStyleIres) {
		super(context, attrs, defStyle, defStyleIres);
	}
	
	/**
	 * Hidden only skips drawing. The button still takes its space in layout.
	 */
	@Override public final void onDraw(Canvas canvas) {
		if(hidden) {
			return;
		}
		super.onDraw(canvas);
	}

	/**
	 * Whether an enabled change asks for a layout depends on hidden.
	 */
	@Override public final boolean layoutOnEnabledChange() {
		return hidden;
	}
}
