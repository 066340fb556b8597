/*
 * A text view that can draw an arrow outside its own bounds toward an anchor rectangle, and that
 * can take its text from an HTML string attribute. The constructor reads arrow sizes, colours and
 * the HTML from styled attributes and builds a fill and a stroke paint. It converts the HTML with
 * ResourceDrawableGetter, which resolves image sources to drawable resources. Each draw rebuilds
 * the arrow path with its tip at the origin, translates the tip to the anchor centre, rotates the
 * stem toward this view's centre, paints the arrow, and then draws the text. The anchor comes from
 * setAnchorViewRect, which HelpLayout calls after placing the view; until then all four anchor
 * fields are zero.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.pixplicity.htmlcompat.HtmlCompat;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.OutlineProviders;
import unnamed.UiUtils;

public class Help extends TextView {

	/**
	 * All values are in pixels: head width, head height, how far the stem's shoulders rise into
	 * the head, and stem width.
	 */
	private float arrowWidth, arrowHeight, arrowStemHeight, arrowStemWidth;
	private @NonNull Paint strokePaint;
	private Paint fillPaint;
	/**
	 * The anchor rectangle is relative to this view's top-left corner, so its centre can lie
	 * outside the view.
	 */
	private int anchorX, anchorY, anchorWidth, anchorHeight;
	private Path arrowPath;
	private boolean drawArrow;

	public Help(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Outline clipping is turned off so the arrow painted beyond the bounds is not cut away.
		setClipToOutline(false);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.help, 0, 0);
		arrowWidth = a.getDimensionPixelSize(1, 32);
		arrowHeight = a.getDimensionPixelSize(2, 32);
		arrowStemHeight = a.getDimensionPixelSize(3, 0);
		arrowStemWidth = a.getDimensionPixelSize(5, 8);
		drawArrow = a.getBoolean(6, true);
		String html = a.getString(9);

		final int strokeWidth = a.getDimensionPixelSize(4, 2);
		final int color = a.getColor(7, Color.RED);
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(color);

		final int strokeColor = a.getColor(8, Color.BLUE);
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(strokeColor);

		// A tint of 0 leaves HTML images in their own colours; ResourceDrawableGetter skips
		// tinting for 0.
		final int tintColor = a.getColor(0, 0);

		arrowPath = new Path();

		// The TypedArray is recycled only after every value has been copied into fields or locals.
		a.recycle();

		if (html != null) {
			// Images in this HTML get the shared tint and an alignment value of 1, whereas
			// HtmlTextView passes 0.
			setText(HtmlCompat.null__3(context, html, 0, new ResourceDrawableGetter(context, tintColor, 1)));
		}

		if (Build.VERSION.SDK_INT >= 28) setOutlineProvider(OutlineProviders.BACKGROUND_OUTLINE);
	}

	/**
	 * Resolves an HTML image source by treating it as a drawable resource name in the app's own
	 * package. Only the application context is kept, not the context passed in.
	 */
	static final class ResourceDrawableGetter implements HtmlCompat.enum_ {

		private Context context;
		private int tint;
		private int alignment;

		public ResourceDrawableGetter(Context context, int tint, int alignment) {
			this.context = context.getApplicationContext();
			this.tint = tint;
			this.alignment = alignment;
		}

		@Override
		@Nullable
		public final Drawable null__3(String source, int[] alignmentRetVal) {
			// Only a non-empty source is looked up, and for such a source the alignment slot is
			// written even when no drawable is found.
			if (UiUtils.isNotEmpty(source)) {
				alignmentRetVal[0] = alignment;
				final int resId = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
				// getIdentifier returns 0 for an unknown name, and that case ends in null.
				if (resId != 0) {
					Drawable drawable = context.getDrawable(resId);
					if (tint != 0) drawable.setTint(tint);

					// Setting the bounds to the intrinsic size gives the text layout a measurable
					// image.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					return drawable;
				}
			}
			return null;
		}
	}

	public void setAnchorViewRect(int anchorX, int anchorY, int anchorWidth, int anchorHeight) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.anchorWidth = anchorWidth;
		this.anchorHeight = anchorHeight;
	}
	
	
	/**
	 * Returning false tells the framework that it may apply view alpha directly without an
	 * offscreen layer.
	 */
	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	public void draw(Canvas canvas) {
		if (drawArrow) {
			float x = getWidth() / 2f;
			float y = getHeight() / 2f;

			final float anchorCenterX = anchorX + anchorWidth / 2f;
			final float anchorCenterY = anchorY + anchorHeight / 2f;

			System.nanoTime();

			x = getWidth() / 2f;
			y = getHeight() / 2f;

			float sx = anchorX + anchorWidth / 2f;
			float sy = anchorY + anchorHeight / 2f;
			// len is the distance between the two centres and becomes the full length of the path.
			// Measured from the tip at the anchor centre, the stem then reaches back to this
			// view's centre. For example, centres 300 px apart give a path 300 px long.
			float len = UiUtils.distance(x, y, sx, sy);

			arrowPath.reset();
			arrowPath.moveTo(0, 0);
			final float w = arrowStemWidth ;
			final float h = len;
			arrowPath.moveTo(0, 0);
			// The head runs from the tip to arrowWidth wide at arrowHeight, and the stem shoulders
			// sit at arrowHeight minus arrowStemHeight. With the defaults of 32, 32, 0 and 8 the
			// head is a plain 32-by-32 triangle with an 8-wide stem.
			arrowPath.lineTo(-arrowWidth / 2, arrowHeight);
			arrowPath.lineTo(-w / 2, arrowHeight- arrowStemHeight);
			arrowPath.lineTo(-w / 2, h);
			arrowPath.lineTo(w / 2, h);
			arrowPath.lineTo(w / 2, arrowHeight - arrowStemHeight);
			arrowPath.lineTo(arrowWidth / 2, arrowHeight);
			arrowPath.lineTo(0, 0);
			arrowPath.close();

			// save and restore keep the clip and the transform from reaching super.draw.
			canvas.save();

			if (Build.VERSION.SDK_INT >= 28) {
				canvas.clipOutRect(0, 0, getMeasuredWidth(), getMeasuredHeight());
			} else { // clip out the view's own bounds
				// The result is a frame around the view, widened by len on each side. The tip is
				// at most len from the view's centre, so it falls inside that frame, while the
				// stem's part inside the view is cut away.
				canvas.clipRect(-len, -len, getMeasuredWidth() + len, len + getMeasuredHeight());
				canvas.clipRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), Region.Op.DIFFERENCE);
			}

			// Angle between the (0, -100) vector and the vector from the view's center to the anchor's center
			float vx = anchorCenterX - x;
			float vy = anchorCenterY - y;
			float vx1 = 0 * vy - vx * -100;
			float vy1 = 0 * vx + -100 * vy;
			// This works out to atan2(vx, -vy). An anchor straight above (vx 0, vy -200) gives 0,
			// so the downward stem already points at the view. An anchor to the right (vx 200, vy
			// 0) gives π/2, a 90° clockwise turn that points the stem left, back toward the view.
			float angle = (float) Math.atan2(vx1, vy1);
			
			// Translating first puts the tip on the anchor centre, and the rotation then pivots
			// the arrow around that point.
			canvas.translate(anchorCenterX, anchorCenterY);
			canvas.rotate((float) (angle * 57.29577951308232)); // radians to degrees
			
			canvas.drawPath(arrowPath, fillPaint);
			// The stroke is painted after the fill so the outline sits on top.
			canvas.drawPath(arrowPath, strokePaint);
			canvas.restore();
		}

		// The text is drawn last, so it lies above the arrow.
		super.draw(canvas);
	}
}
