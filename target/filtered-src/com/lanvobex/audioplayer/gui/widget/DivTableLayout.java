package com.lanvobex.audioplayer.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import com.lanvobex.audioplayer.gui.R;

/**
 * TableLayout supporting separator ("divider") drawables between cells.
 * Divides cells of the first row only and draws each divider across the whole table height.
 *
 */
public class DivTableLayout extends TableLayout {
	private Drawable divider;
	private int dividerTopInset;
	private int dividerBottomInset;

	private boolean drawDivs;
	private boolean drawLastDiv;

	

	public DivTableLayout(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.divTableLayoutStyle);
	}

	public DivTableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DivTableLayout, defStyleAttr, 0);
		divider = a.getDrawable(R.styleable.DivTableLayout_divider);
		a.recycle();
	}

	public DivTableLayout(Context context, Drawable divider) {
		super(context);
		this.divider = divider;
	}

	/**
	 * @param visible div after last cell
	 */
	public void setDrawLastDiv(boolean visible) {
		if(drawLastDiv != visible) {
			drawLastDiv = visible;
			invalidate();
		}
	}

	public void setDrawDivs(boolean visible) {
		if(drawDivs != visible) {
			drawDivs = visible;
			invalidate();
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the dividers sit on top of the cells.
		super.dispatchDraw(canvas);
		if(drawDivs && divider != null) {
			int divW = divider.getIntrinsicWidth();
			// Example: divW 6 gives half 3, so the divider spans x-3 to x+3, centred on the cell's
			// right edge. divW 1 keeps half 1, so it spans x-1 to x.
			int half = divW > 1? divW / 2 : divW; // for thin lines we do not want to divide them further 
			
			int h = getHeight();

			if(getChildCount() > 0) {
				// Only the first row sets the divider positions. It must be a DivTableRow, or the
				// cast throws.
				DivTableRow row0 = (DivTableRow) getChildAt(0);
				int childCount = row0.getChildCount();
				// A single cell keeps its divider even when drawLastDiv is off.
				if(childCount > 1 && !drawLastDiv) {
					childCount--;
				}
				int last = childCount - 1;
				for(int i = 0; i < childCount; i++) {
					View child = row0.getChildAt(i);
					int w = child.getWidth();
					// Zero-width cells, such as gone ones, get no divider.
					if(w > 0) {
						int left;
						int x = child.getLeft() + w;
						if(i == last && drawLastDiv) {
							left = x - divW; // last cell, keep the divider inside its right edge
						} else {
							left = x - half;
						}
						divider.setBounds(left, dividerTopInset, left + divW, h - dividerBottomInset);
						divider.draw(canvas);
					}
				}
			}
		}
	}
}
