package com.lanvobex.milk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Measures itself as a square using the smaller of the offered width and height, unless declared
 * otherwise with {@link #setSquare(boolean)}. */
public class SquareFrameLayout extends FrameLayout {
	private boolean square = true;

	public SquareFrameLayout(Context context) {
		super(context);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSquare(boolean newSquare) {
		square = newSquare;
		// Measurement depends on this flag, so a new layout pass is requested.
		requestLayout();
	}

	public boolean getSquare() {
		return square;
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (square) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			// The smaller spec, mode included, is used for both sides, e.g. 300x500 gives 300x300.
			// On a tie the width spec is used.
			int lengthSpec = w <= h ? widthMeasureSpec : heightMeasureSpec;
			super.onMeasure(lengthSpec, lengthSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
