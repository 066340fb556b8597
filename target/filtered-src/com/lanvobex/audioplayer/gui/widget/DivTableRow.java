package com.lanvobex.audioplayer.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TableRow;

import com.lanvobex.audioplayer.gui.R;

/**
 * TableRow with horizontal divider
 *
 */
public class DivTableRow extends TableRow {
	private Drawable divider;
	private boolean horDividerVisible;

	public DivTableRow(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.divTableRowStyle);
	}

	public DivTableRow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DivTableRow, defStyleAttr, 0);
		divider = a.getDrawable(R.styleable.DivTableRow_divider);
		a.recycle();
	}

	public DivTableRow(Context context, Drawable divider) {
		super(context);
		this.divider = divider;
	}

	/**
	 * Unlike the table setters, this invalidates even when the value is unchanged.
	 */
	public void setHorDividerVisible(boolean visible) {
		horDividerVisible = visible;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the divider overlays them along the top edge. It spans the
		// full row width and is as tall as the drawable's intrinsic height.
		super.dispatchDraw(canvas);
		if(horDividerVisible && divider != null) {
			divider.setBounds(0, 0, getWidth(), divider.getIntrinsicHeight());
			divider.draw(canvas);
		}
	}
}
