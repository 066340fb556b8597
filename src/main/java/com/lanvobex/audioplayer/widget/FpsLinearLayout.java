/*
 * A LinearLayout that times its own layout, measure and child drawing with System.nanoTime and
 * logs the averages in milliseconds. Each override adds the elapsed time and bumps a count, then
 * calls logAverages, which logs once enough samples have built up and then starts a fresh window.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class FpsLinearLayout extends LinearLayout {
	private long layoutTotalNanos;
	private int layoutCount;

	private long drawTotalNanos;
	private int drawCount;

	private long measureTotalNanos;
	private int measureCount;

	public FpsLinearLayout(Context context) {
		super(context);
	}

	public FpsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FpsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private void logAverages() {
		// Logs only after more than 10 layouts and draws and more than 1 measure, then resets all
		// six totals so each log line covers a new window.
		if (layoutCount > 10 && drawCount > 10 && measureCount > 1) {
			float avgLayout = 1f * layoutTotalNanos / layoutCount;
			float avgMeasure = 1f * measureTotalNanos / measureCount;
			float avgDraw = 1f * drawTotalNanos / drawCount;

			// Nanoseconds divided by 1,000,000 gives milliseconds; for example, 25,000,000 ns over
			// 12 layouts is about 2.08 ms.
			Log.w("FpsLinearLayout", "layout avg=" + avgLayout / 1000000 + " measure avg=" + avgMeasure / 1000000 + " draw avg=" + avgDraw / 1000000);

			layoutCount = 0;
			drawCount = 0;
			layoutTotalNanos = 0;
			drawTotalNanos = 0;
			measureCount = 0;
			measureTotalNanos = 0;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		long ns = System.nanoTime();
		super.onLayout(changed, l, t, r, b);
		// Only the superclass call is timed, not the counter update or the logging.
		layoutTotalNanos += System.nanoTime()-ns;

		layoutCount++;

		logAverages();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		long ns = System.nanoTime();

		// dispatchDraw covers the drawing of the children.
		super.dispatchDraw(canvas);
		drawTotalNanos += System.nanoTime()-ns;
		drawCount++;

		logAverages();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		long ns = System.nanoTime();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureTotalNanos += System.nanoTime()-ns;
		measureCount++;

		logAverages();
	}
}
