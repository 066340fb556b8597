package com.lanvobex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

public class TextViewWithBg extends TextView {
	private float pivotXFraction;
	private float pivotYFraction;
	private Drawable background;
	private float density;
	private boolean remeasureRequested;
	private boolean centerBaseline;

	public TextViewWithBg(Context context) {
		super(context);
		loadAttributes(context, null);
	}

	public TextViewWithBg(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	public TextViewWithBg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs);
	}


	private void loadAttributes(Context context, AttributeSet attrs) {
		Resources res = context.getResources();
		density = res.getDisplayMetrics().density;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithBg, 0, 0);
		background = a.getDrawable(0);

	    // Fractions resolve against a base of 1, so "50%" gives 0.5; the 0.5 default centers the
	    // pivot.
	    pivotXFraction = a.getFraction(1, 1, 1, 0.5f);
	    pivotYFraction = a.getFraction(2, 1, 1, 0.5f);

	    centerBaseline = a.getBoolean(3, false);

		a.recycle();
	}

	@Override
	public int getBaseline() {
		// With centerBaseline set, a 48px-tall view reports a baseline of 24.
		return (centerBaseline) ? getHeight() / 2 : super.getBaseline();
	}

	/**
	 * Divides by display density: at density 2, 30px of translation reads as 15dp.
	 */
	public float getTranslationX_dp() {
		return getTranslationX() / density;
	}

	public float getTranslationY_dp() {
		return getTranslationY() / density;
	}

	public void setTranslationX_dp(float translationX ) {
		setTranslationX(translationX * density);
	}

	public void setTranslationY_dp(float translationY) {
		setTranslationY(translationY * density);
	}

	public void noop() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Line backgrounds are drawn before super.onDraw so the text paints over them.
		if (background != null) {
			Layout layout = getLayout();
			int len = getLineCount();
			for (int i = 0; i < len; i++) {
				// Bottom adds both vertical paddings while top adds none, so each box grows
				// downward by the full vertical padding.
				int top = layout.getLineTop(i);
				int bot = layout.getLineTop(i + 1) + getPaddingTop() + getPaddingBottom(); // top is relative only to text, not to padding/component
				// Adding 0.5f before the int cast rounds line edges to the nearest pixel; the
				// right edge also widens by the horizontal padding.
				int left = (int) (layout.getLineLeft(i) + 0.5f);
				int right = (int) (layout.getLineRight(i) + 0.5f) + getPaddingLeft() + getPaddingRight();
				background.setBounds(left, top, right, bot );
				background.draw(canvas);
			}
		}

		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed) {
			// Pivot follows the fraction of the new size, e.g. 0.5 of a 200px width gives 100.5;
			// it is recomputed only when bounds change.
			setPivotX(pivotXFraction * (right - left) + 0.5f);
			setPivotY(pivotYFraction * (bottom - top) + 0.5f);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	// When flagged, remeasures and relays out in place at the current size without requesting layout from parents
	@Override
	public void requestLayout() {
		if (!remeasureRequested) {
			super.requestLayout();
		} else {
			// Cleared first so only this single request bypasses the parents.
			remeasureRequested = false;
			forceLayout();
			// Exact specs at the current size keep the measured size unchanged, so layout can
			// reuse the existing bounds.
			measure(getWidth() | MeasureSpec.EXACTLY, getHeight() | MeasureSpec.EXACTLY);
			layout(getLeft(), getTop(), getRight(), getBottom());
		}
	}
}
