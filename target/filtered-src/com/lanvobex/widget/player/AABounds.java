package com.lanvobex.widget.player;

import shared.AaLayout;
import shared.AaRect;
import shared.AaState;
import shared.AttrReader;
import shared.InsetsHelper;
import shared.Settings;
import shared.Styleable;
import shared.WindowInsetsHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;

import com.lanvobex.widget.base.InvisibleView;

/**
 * Invisible view that, when attribute 14 is set, measures itself through an AaLayout. Bits of
 * insetsFlags pad it by the window insets.
 */
public final class AABounds extends InvisibleView {
	public final AaLayout aaLayout;

	public final AaRect bounds = new AaRect();

	/** Bit 1: add the top inset, bit 2: add the left, right and bottom insets. */
	public int insetsFlags;

	public final int initialPaddingLeft, initialPaddingTop, initialPaddingRight, initialPaddingBottom;

	public AABounds(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		new AaState(false);

		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.AABounds, 0, 0);

		boolean aa = a.getBoolean(14, false);
		if(aa) {
			insetsFlags = a.getInteger(2, 0);

			AttrReader r = AttrReader.INSTANCE;
			aaLayout = new AaLayout(1, a.getFraction(0, 1, 1, 1f), a.getInt(1, 0),
					a.getDimensionPixelSize(7, 0), a.getDimensionPixelSize(13, 0),
					a.getInteger(8, 0), r.read(a, 9), r.read(a, 10), r.read(a, 11), r.read(a, 12),
					a.getDimensionPixelOffset(3, 0), a.getDimensionPixelOffset(4, 0), a.getDimensionPixelOffset(5, 0), a.getDimensionPixelOffset(6, 0),
					0, false,
					0, false,
					0, false,
					1f, 1f, a.getFloat(15, 1.75f), a.getDimensionPixelSize(16, 0));
		} else {
			aaLayout = null;
		}

		a.recycle();

		// Captured after the super constructor has applied XML padding. Inset padding is always
		// added to these base values, so repeated inset dispatches do not pile up.
		initialPaddingLeft = getPaddingLeft();
		initialPaddingTop = getPaddingTop();
		initialPaddingRight = getPaddingRight();
		initialPaddingBottom = getPaddingBottom();
	}

	@Override
	public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
		final int insetsFlag = insetsFlags;
		if(insetsFlag != 0/*DISABLED*/) {
			int t = 0, b = 0, l = 0, r = 0;

			// API 30+ includes the display cutout along with the system bars. Q and older read
			// only the system window insets.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				Insets i = WindowInsetsHelper.getInsets(insets, WindowInsetsHelper.systemBars() | WindowInsets.Type.displayCutout());

				t = InsetsHelper.top(i); b = InsetsHelper.bottom(i); l = InsetsHelper.left(i); r = InsetsHelper.right(i);
			} else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
				Insets i = insets.getSystemWindowInsets();

				t = InsetsHelper.top(i); b = InsetsHelper.bottom(i); l = InsetsHelper.left(i); r = InsetsHelper.right(i);
			} else {
				t = insets.getSystemWindowInsetTop(); b = insets.getSystemWindowInsetBottom();
				l = insets.getSystemWindowInsetLeft(); r = insets.getSystemWindowInsetRight();
			}

			int pl = initialPaddingLeft, pt = initialPaddingTop, pr = initialPaddingRight, pb = initialPaddingBottom;

			if((insetsFlag & 1) != 0) {
				// Settings.ignoreTopInset suppresses the top inset even when bit 1 is set.
				if(!Settings.ignoreTopInset.value) pt += t;
			}
			if((insetsFlag & 2) != 0) {
				if(b != 0) pb += b;

				pl += l; pr += r;
			}

			setPadding(pl, pt, pr, pb);
		}
		// Insets are passed on unconsumed whether or not padding changed.
		return super.onApplyWindowInsets(insets);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final AaLayout aa = aaLayout;
		if(aa != null) {
			final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			// Current padding, including any applied insets, constrains the layout.
			aa.measure(widthSize, heightSize, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
			final AaRect r = bounds;

			aa.getBounds(0, 0, r);

			// Left, right and bottom are trimmed by the layout's insets, but top is not. Height
			// instead adds top padding below. Example: bounds 0..400 with insetLeft 16 and
			// insetRight 16 gives width 368.
			r.right -= aa.insetRight; r.left += aa.insetLeft; r.bottom -= aa.insetBottom;

			final int measuredWidth = Math.max(0, r.width()) /* assume MeasureSpec.AT_MOST */, measuredHeight = Math.max(0, r.height()) + getPaddingTop() /* assume MeasureSpec.AT_MOST */;
			// Specs are rebuilt as AT_MOST whatever the parent's mode, so the parent size acts as
			// a cap. Measuring 500 against 400 yields 400 with MEASURED_STATE_TOO_SMALL.
			final int widthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
			final int heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);

			final int mw = resolveSizeAndState(measuredWidth, widthSpec, 0);
			final int mh = resolveSizeAndState(measuredHeight, heightSpec, 0);
			setMeasuredDimension(mw, mh);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
