package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.lanvobex.audioplayer.R;

public class RoundKnobLayout extends RelativeLayout {

	public RoundKnobLayout(Context context) {
		super(context);
		init();
	}

	public RoundKnobLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RoundKnobLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Every constructor inflates round_and_knob and attaches its views directly as children of
	 * this layout.
	 */
	private void init() {
		final Context context = getContext();

		LayoutInflater.from(context).inflate(R.layout.round_and_knob, this, true);
	}
}
