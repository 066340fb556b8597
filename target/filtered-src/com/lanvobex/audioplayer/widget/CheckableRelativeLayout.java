package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.widget.TagHolder;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	
	private boolean widenEnabled;

	private int extraWidth;

	private boolean checked;

	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttributes(context, attrs, 0);
	}
	
	/**
	 * Without attributes, initAttributes is skipped, so widening stays off and extraWidth stays 0.
	 */
	public CheckableRelativeLayout(Context context) {
		super(context);
	}
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableRelativeLayout, defStyle, 0);
		// Reads index 0 of the styleable; widening is off when the attribute is absent.
		widenEnabled = a.getBoolean(0, false);
		a.recycle();

		final Resources res = context.getResources();
		extraWidth = res.getDimensionPixelSize(R.dimen.btn_extra_width);
	}
	
	public void setChecked(boolean checked, final View parent) {
		// Bit 4 of the background drawable level marks the checked item
		final Drawable background = getBackground();
		// The level is updated on every call, even when the checked state does not change.
		if (background != null) {
			int level = background.getLevel();
			// Other level bits are kept: level 3 becomes 7 when checked and returns to 3 when
			// cleared.
			level = checked ? level | 4 : level & ~4;
			background.setLevel(level);
		}

		// The icon and the field change only on a real transition. The icon is shown only if the
		// parent is an IconSource with a nonzero icon.
		if (this.checked != checked) {
			final Object tag = getTag();
			if (tag instanceof TagHolder) {
				final View v = ((TagHolder) tag).checkIcon;
				if (v instanceof ImageView) {
					// Show the check icon provided by the parent while checked
					if (checked) {
						if (parent instanceof IconSource) {
							IconSource icons = (IconSource) parent;
							final int checked_icon = icons.getIconRes();
							if (checked_icon != 0) {
								((ImageView) v).setImageResource(checked_icon);
								v.setVisibility(View.VISIBLE);
							}
						}
					} else {
						v.setVisibility(View.GONE);
					}
				}
			}

			this.checked = checked;
		}
	}
	
	@Override
	public void setChecked(boolean checked) {
		setChecked(checked, (View) getParent());
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With widening on, the height spec is ignored. Height is measured from the width spec
		// plus extraWidth, keeping the width spec's mode.
		super.onMeasure(widthMeasureSpec, widenEnabled ? widthMeasureSpec + extraWidth : heightMeasureSpec);
	}
}
