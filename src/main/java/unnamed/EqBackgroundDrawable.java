/*
 * Drawable that draws an optional fill, two guide lines at the padded top and bottom, and a middle
 * line. The constructor reads paddings, colors, stroke width and an optional dash pattern from
 * styled attributes into two paints. onBoundsChange rebuilds both paths each time the bounds
 * change, and draw only replays the fill and the paths, so the paths stay empty until bounds are
 * first set.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvobex.audioplayer.R;

public final class EqBackgroundDrawable extends Drawable {
	private final Paint linePaint = new Paint();
	private final Paint fillPaint = new Paint();
	
	/**
	 * Paint for the top and bottom lines, while linePaint draws the middle one.
	 */
	private final Paint secondLinePaint;
	
	private Path topPath;
	private Path middlePath;
	
	private int paddingLeft;
	private int paddingTop;
	private int middleOffset;
	private int paddingBottom;
	
	public EqBackgroundDrawable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(0xFFA3D3FF);
		linePaint.setStrokeWidth(3);
		
		// Copied after linePaint is configured, so it inherits anti-aliasing, stroke style and
		// width, and only the color needs changing.
		secondLinePaint = new Paint(linePaint);
		secondLinePaint.setColor(0x55A3D3FF);
		
		fillPaint.setColor(Color.TRANSPARENT);
		topPath = new Path();
		middlePath = new Path();
		
		
		// Attributes are read by index within this styleable: 0 to 3 are offsets, 4 to 6 colors, 7
		// the dash string, 8 the dash phase and 9 the stroke width.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.n, defStyleAttr, defStyleRes);
		
		paddingLeft = a.getDimensionPixelOffset(0, 0);
		paddingTop = a.getDimensionPixelOffset(1, 0);
		middleOffset = a.getDimensionPixelOffset(2, 0);
		paddingBottom = a.getDimensionPixelOffset(3, 0);
		
		// These styled colors replace the ones set above, defaulting to opaque white when the
		// attribute is absent.
		secondLinePaint.setColor(a.getColor(4, 0xffffffff));
		linePaint.setColor(a.getColor(5, 0xffffffff));
		
		float lineWidth = a.getDimensionPixelSize(9, 3);
		linePaint.setStrokeWidth(lineWidth);
		secondLinePaint.setStrokeWidth(lineWidth);
		
		fillPaint.setColor(a.getColor(6, 0x00000000));
		
		// The dash string holds comma-separated lengths in dp. Each is scaled by display density,
		// so "4,2" at density 2 gives intervals of 8 and 4 pixels.
		final String dashStrings = a.getString(7);
		if(!TextUtils.isEmpty(dashStrings)) {
			final String[] intervals = dashStrings.split(",");
			final float[] dashIntervals = new float[intervals.length];
			
			{
				final float density = context.getResources().getDisplayMetrics().density;
				for(int i = 0; i < intervals.length; i++) {
					try {
						// An entry that fails to parse is logged and stays 0 in the interval
						// array, so the pattern keeps its length.
						dashIntervals[i] = Float.parseFloat(intervals[i]) * density;
					} catch(Exception e) {
						Log.e("EqBgDrawable", "", e);
					}
				}
			}
			
			float phase = a.getDimensionPixelOffset(8, 0);
			// One effect is shared by both paints, so all three lines use the same dash pattern
			// and phase.
			final DashPathEffect effect = new DashPathEffect(dashIntervals, phase);
			linePaint.setPathEffect(effect);
			secondLinePaint.setPathEffect(effect);
		}
		
		a.recycle();
	}
	
	public final void draw(Canvas c) {
		// The top byte of the ARGB color is its alpha. A fully transparent fill, the default,
		// skips the rectangle draw.
		int alpha = fillPaint.getColor() >>> 24;
		if(alpha != 0) {
			// Draw fill
			c.drawRect(getBounds(), fillPaint);
		}
		
		// Draw middle line
		c.drawPath(middlePath, linePaint);
		
		// Draw top and bottom
		c.drawPath(topPath, secondLinePaint);
	}
	
	protected final void onBoundsChange(Rect bounds) {
		// Each line starts at the padded left edge and spans the full bounds width from there.
		int l = bounds.left + paddingLeft;
		int r = l + bounds.width();
		int y = bounds.top + paddingTop;
		topPath.reset();
		topPath.moveTo(l, y);
		topPath.lineTo(r, y);
		y = bounds.bottom - paddingBottom;
		topPath.moveTo(l, y);
		topPath.lineTo(r, y);
		
		// The middle line sits halfway between the padded top and bottom, then shifts by
		// middleOffset. For top 0, bottom 100, paddingTop 10, paddingBottom 20 and offset 5: (80 -
		// 10) / 2 + 0 + 10 + 5 = 50, using integer division.
		y = (bounds.bottom - paddingBottom - (bounds.top + paddingTop)) / 2 + bounds.top + paddingTop + middleOffset;
		middlePath.reset();
		middlePath.moveTo(l, y);
		middlePath.lineTo(r, y);
	}
	
	public final int getOpacity() {
		return 0;
	}
	
	
	public final void setAlpha(int alpha) {}
	public final void setColorFilter(ColorFilter cf) {}
}
