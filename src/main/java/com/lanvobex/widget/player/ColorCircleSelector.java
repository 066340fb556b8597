/*
 * Draws a grid of color circles from an int array resource and lets the user pick one by tapping
 * or dragging. onMeasure counts the rows and the widest row, shrinks the circles when they do not
 * fit the width, and spreads the columns with a gap. onDraw and selectAtPoint walk the same array
 * with the same row-break rules, so all three must stay in step. The selection is held as a color
 * plus an optional resource id. It is seeded from a parent ColorSelectionListener on attach and
 * reported back to that listener when a touch picks a different cell.
 */
package com.lanvobex.widget.player;

import common.ColorSelectionListener;
import common.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.lanvobex.widget.base.NonOverlappingView;

/**
 * colors: array of ARGB, ids of colors or specials: 0 and 1.
 * 0 means no color, i.e new row for next entry
 * 1 means transparent color with a stroke, i.e. - unset/clear/reset
 */
public class ColorCircleSelector extends NonOverlappingView {

	/**
	 * Never null: it is empty when the resource is missing or has no entries.
	 */
	public final int[] colors;
	/**
	 * The same resource read as typed entries, so entry i may carry a color resource id. It is
	 * null when colors is empty.
	 */
	public final TypedArray colorArrayRes;

	public ColorSelectionListener listener;

	public final int padding;
	public float gap;
	public int circleSize;
	public final int defaultSize;

	public final Paint fillPaint, ringPaint;

	public final int ringColor;
	public final int ringWidth;

	public final int selectedRingColor;
	public final int selectedRingWidth;

	public int selectedColor;
	public int selectedResId;

	public int rowCount;
	public int columnCount;
	public boolean dragging;


	public ColorCircleSelector(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public ColorCircleSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		// The indices below are positions within StyleableAttrs.colorCircleSelector.
		final TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.colorCircleSelector, defStyleAttr, defStyleRes);

		final int colorsArrayRes = ta.getResourceId(0, 0);
		int[] r = colorsArrayRes != 0? context.getResources().getIntArray(colorsArrayRes) : null;

		if(r != null && r.length != 0) {
			colorArrayRes = context.getResources().obtainTypedArray(colorsArrayRes);
		} else {
			r = new int[0];
			colorArrayRes = null; // if empty - ignore
		}
		colors = r;

		defaultSize = ta.getDimensionPixelSize(1, 100);
		circleSize = defaultSize;
		padding = ta.getDimensionPixelSize(6, 100);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);

		ringColor = ta.getColor(3, 0xFFFF0000);
		ringWidth = ta.getDimensionPixelSize(2, 1);

		selectedRingColor = ta.getColor(5, 0xFFFF0000);
		selectedRingWidth = ta.getDimensionPixelSize(4, 1);

		// Only the attribute array is recycled here; colorArrayRes is kept for drawing and
		// selection.
		ta.recycle();
	}

	@Override public final void onAttachedToWindow() {
		super.onAttachedToWindow();

		if(listener == null) {
			final ViewParent parent = getParent();
			if(parent instanceof ColorSelectionListener) {
				listener = (ColorSelectionListener)parent;
			}
		}
		if(listener != null) {
			int sc = listener.getSelectedColor();
			// A listener color of 0 maps to the special entry 1, so the clear circle shows as
			// selected.
			if(sc == 0) {
				sc = 1;
			}
			if(selectedColor != sc) {
				selectedColor = sc;
			}

			final int srid  = listener.getSelectedResId();
			if(selectedResId != srid) {
				selectedResId = srid;
			}
		}
	}

	@Override public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final float radius = circleSize / 2f;
		// The first circle's center sits one padding plus one radius from the top-left. With
		// padding 8 and size 40, that is (28, 28).
		float x = padding + radius, y = padding + radius;
		final float startX = x;

		int col = 0;
		for(int i = 0, colorsLength = colors.length; i < colorsLength; i++) {
			int color = colors[i];
			int colorRes = 0;
			if(colorArrayRes != null && i < colorArrayRes.length()) {
				colorRes = colorArrayRes.getResourceId(i, 0);
			}

			if(color == 0) { // color 0 starts a new row
				// A leading 0 or a run of consecutive 0 entries adds no empty row, because col is
				// still 0.
				if(col != 0) {
					x = startX;
					col = 0;
					y += circleSize + padding * 2;
				}
				continue;
			}

			// Entry 1 draws only its ring, with no fill.
			if(color != 1) {
				if((color & 0xff000000) == 0) { // fix alpha, set opq if alpha not set
					color |= 0xff000000;
				}
				fillPaint.setColor(color);
				canvas.drawCircle(x, y, radius, fillPaint);
			}

			// A resource id match wins. A plain color comparison counts only when no resource id
			// is selected.
			final boolean selected = (colorRes != 0 && colorRes == selectedResId) || (selectedResId == 0 && selectedColor == color);

			final float strokeWidth = selected? selectedRingWidth : ringWidth;
			ringPaint.setStrokeWidth(strokeWidth);
			ringPaint.setColor(selected? selectedRingColor : ringColor);
			// Adding half the stroke to the radius puts the ring just outside the fill.
			canvas.drawCircle(x, y, radius + strokeWidth / 2, ringPaint);

			x += circleSize + gap;

			col++;
			// columnCount is the widest row, so this wrap only fires at the end of a longest row.
			// Because col is reset, a 0 entry that follows adds no extra row.
			if(col == columnCount) {
				x = startX;
				col = 0;
				y += circleSize + padding * 2;
			}
		}
	}

	@Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// Resetting to defaultSize on every pass means an earlier shrink does not carry over.
		int minCellSize = circleSize = defaultSize;

		int minWidth = padding * 2 + minCellSize;
		int columns = 0, maxCols = 0, rows = 1;
		for(int i = 0, colorsLength = colors.length; i < colorsLength; i++) {
			int color = colors[i];
			if(color == 0) {
				if(columns != 0) {
					columns = 0;
					rows++;
				}
				continue;
			}

			columns++;
			if(columns > maxCols) {
				maxCols = columns;
			}
		}

		int h = minWidth;
		// Example with padding 8 and default size 40, so minWidth is 56: width 300 over 5 columns
		// gives maxFit 60, and the size stays 40. Width 250 gives maxFit 50, and the circles
		// shrink to 34.
		final int maxFit = (int)Math.floor((float)width / maxCols);
		if(maxFit < minWidth) {
			circleSize = Math.max(maxFit - padding * 2, 1);
			minCellSize = padding * 2 + circleSize;
			h = minCellSize;
		}

		// Spreads the leftover width between the columns. For width 300 above, (300 - 16 - 200) /
		// 4 = 21.
		gap =  Math.max(0, (float)(width - padding * 2 - maxCols * circleSize) / (maxCols - 1));

		columnCount = maxCols;
		rowCount = rows;

		final int ringHeight = Math.max(selectedRingWidth, ringWidth);
		// The height is one cell per row, plus the thicker of the two ring widths.
		final int height = h * rows + ringHeight;
		setMeasuredDimension(width, height);
	}

	@Override public final boolean onTouchEvent(MotionEvent event) {
		if(!isEnabled()) {
			return false;
		}

		final float x = event.getX();
		final float y = event.getY();

		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Stops the parent from intercepting, so a drag across the grid keeps selecting.
				getParent().requestDisallowInterceptTouchEvent(true);
				selectAtPoint(x, y);
				dragging = true;
				break;

			case MotionEvent.ACTION_MOVE:
				if(dragging) {
					selectAtPoint(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				getParent().requestDisallowInterceptTouchEvent(false);
				if(dragging) {
					dragging = false;
				}
				break;
		}

		// Returns true for every action while enabled, so this view keeps the whole gesture.
		return true;
	}

	public final void selectAtPoint(float x, float y) {
		int col = -1;
		// Column 0 spans the padding, one circle and half a gap. Each later column is circleSize +
		// gap wide, and the result is clamped to the last column. With padding 8, size 40 and gap
		// 21, x up to 58.5 is column 0, and x 100 gives floor(41.5 / 61) + 1 = 1. A point past the
		// width stays at -1, and one left of 0 goes negative.
		float maxX = padding + circleSize;
		maxX += gap / 2;
		if(x >= 0 && x <= maxX) {
			col = 0;
		} else if(x < getWidth()) {
			col = (int)Math.floor(((float)x - maxX) / (circleSize + gap)) + 1;
			if(col >= columnCount) {
				col = columnCount - 1;
			}
		}

		int row = -1;
		// Rows step by circleSize plus twice the padding, the same step onDraw uses. A y past the
		// height leaves row at -1.
		float maxY = padding + circleSize + padding;
		if(y >= 0 && y <= maxY) {
			row = 0;
		} else if(y <= getHeight()) {
			row = (int)Math.floor(((float)y - maxY) / (padding * 2 + circleSize)) + 1;
			if(row >= rowCount) {
				row = rowCount - 1;
			}
		}

		int cellRow = 0, cellCol = 0;
		int selectedColor = 0;
		int selectedColorIndex = -1;
		int selectedRes = 0;
		TypedArray colorsArrayRes =  colorArrayRes;
		if(col >= 0 && row >= 0) {
			// Repeats onDraw's row rules to find the entry at (row, col). A cell past the end of a
			// short row matches nothing, so selectedColor stays 0.
			for(int i = 0, colorsLength = colors.length; i < colorsLength; i++) {
				int color = colors[i];
				if(color == 0) {
					if(cellCol != 0) {
						cellCol = 0;
						cellRow++;
					}
					continue;
				}
				if(cellRow == row && cellCol == col) {
					if(color != 1 && (color & 0xff000000) == 0) { // fix alpha
						color |= 0xff000000;
					}
					selectedColor = color;
					selectedColorIndex = i;

					if(colorsArrayRes != null && i < colorsArrayRes.length()) {
						selectedRes = colorsArrayRes.getResourceId(i, 0);
					}
					break;
				}
				cellCol++;
				if(cellCol == columnCount) {
					cellCol = 0;
					cellRow++;
				}
			}
		}

		// Only a pick with a nonzero value that differs in color or in resource id changes the
		// state and notifies the listener.
		if(selectedColor != 0 && selectedColor != this.selectedColor || selectedRes != 0 && selectedRes != this.selectedResId) {
			this.selectedColor = selectedColor;
			this.selectedResId = selectedRes;
			invalidate();

			if(listener != null) {
				// The special entry 1 is reported to the listener as color 0.
				if(selectedColor == 1) {
					selectedColor = 0;
				}
				int colorResId = 0;
				if(colorsArrayRes != null && selectedColorIndex >= 0 && selectedColorIndex < colorsArrayRes.length()) {
					try {
						colorResId = colorsArrayRes.getResourceId(selectedColorIndex, 0);
					} catch(Throwable ignored) {
					}
				}
				listener.onColorSelected(this, selectedColor, colorResId);
			}
		}
	}
}
