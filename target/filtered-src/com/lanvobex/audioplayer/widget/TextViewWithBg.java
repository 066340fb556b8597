package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import unnamed.UiUtils;

/**
 * Simply wraps {@link TextView} in order to allow {@link #onDraw(Canvas) onDraw} background for individual multiline lines
 *
 */
@Deprecated
public class TextViewWithBg extends TextView {
	/**
	 * Drawn behind each text line
	 */
	private Drawable background;
	private float pivotXFraction;
	private float pivotYFraction;
	private boolean needsRelayout;
	private boolean centerBaseline;

	public TextViewWithBg(final Context context) {
		super(context);
		loadAttributes(context, null);
	}

	public TextViewWithBg(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	public TextViewWithBg(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs);
	}

	public TextViewWithBg(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		loadAttributes(context, attrs);
	}

	private void loadAttributes(final Context context, final AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithBg, 0, 0);
		background = a.getDrawable(0);

		// With base 1 the value is a fraction of the view size. It defaults to 0.5, the center.
		pivotXFraction = a.getFraction(1, 1, 1, 0.5f);
		pivotYFraction = a.getFraction(2, 1, 1, 0.5f);
		centerBaseline = a.getBoolean(3, false);
		a.recycle();
	}

	@Override
	public int getBaseline() {
		// With centerBaseline, baseline alignment in a parent uses the vertical middle.
		return centerBaseline ? getHeight() / 2 : super.getBaseline();
	}

	public float getTranslationX_dp() {
		return getTranslationX() / UiUtils.density;
	}

	public float getTranslationY_dp() {
		return getTranslationY() / UiUtils.density;
	}

	public void jasi2169teamuret() {
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (background != null) {
			final Layout l = getLayout();
			final int lineCount = getLineCount();
			for (int i = 0; i < lineCount; i++) {
				final int top = l.getLineTop(i);
				final int bottom = l.getLineTop(i + 1) + getPaddingTop() + getPaddingBottom();

				final int left = (int)(l.getLineLeft(i) + 0.5f);
				final int right = (int)(l.getLineRight(i) + 0.5f) + getPaddingLeft() + getPaddingRight();

				background.setBounds(left, top, right, bottom);

				background.draw(canvas);
			}
		}

		// Backgrounds are drawn first so the text paints over them.
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// The pivot is only recomputed when bounds change. Example: width 200 at 0.5 gives
			// 100.5.
			setPivotX(pivotXFraction * (right - left) + 0.5f);
			setPivotY(pivotYFraction * (bottom - top) + 0.5f);
		}
	}

	@Override
	public void requestLayout() {
		if (!needsRelayout)
			super.requestLayout();
		else {
			// One-shot path that re-measures and lays out at the current size without asking the
			// parent.
			needsRelayout = false;
			forceLayout();
			measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			layout(getLeft(), getTop(), getRight(), getBottom());
		}
	}

	public void setTranslationX_dp(final float x) {
		setTranslationX(x * UiUtils.density);
	}

	public void setTranslationY_dp(final float y) {
		setTranslationY(y * UiUtils.density);
	}
}
