package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * Represents a bullet for bulleted lists. It might be used in two flavors: bullets display a dot (showBullet=true)
 * and indent (showBullet=false)
 */
public final class BulletSpan implements LeadingMarginSpan {

    // static common variables
    private static Path circlePath = null;

    // variables controlled by the style
    private final int gap;
    private final boolean useCustomColor;
    private final int color;
    private final int radius;
    private final boolean showBullet;

    @SuppressWarnings("unused")
	public BulletSpan() {
        gap = 2;
        useCustomColor = false;
        color = 0;
        radius = 3;
        showBullet = true;
    }

    /**
     * Sizes are rounded to the nearest pixel. With pointToPx 2.0, the gap is 2 and the radius is
     * 8, giving an 18 px margin. This form only indents and draws no dot.
     */
    public BulletSpan(float pointToPx) {
        gap = (int)(1 * pointToPx + 0.5f);
        useCustomColor = false;
        color = 0;
        radius = (int)(4 * pointToPx + 0.5f);
        showBullet = false;
    }

    @Override
    public final int getLeadingMargin(boolean first) {
        // The margin reserves the bullet's diameter plus the gap.
        return 2 * radius + gap;
    }

    @Override
    public final void drawLeadingMargin(Canvas canvas, Paint paint,
                                        int x, int dir,
                                        int top, int baseline, int bottom,
                                        CharSequence text, int start, int end,
                                        boolean first, Layout l) {
        if (!showBullet)
            return;

        // The dot is drawn only on the first line of the span, not on wrapped lines.
        if (((Spanned) text).getSpanStart(this) != start)
            return;

        // The paint is shared with text drawing, so its style and color are saved here and
        // restored below.
        Paint.Style style = paint.getStyle();
        int oldColor = 0;

        if (useCustomColor) {
            oldColor = paint.getColor();
            paint.setColor(color);
        }

        paint.setStyle(Paint.Style.FILL);

        if (canvas.isHardwareAccelerated()) {
            if (circlePath == null) {
                circlePath = new Path();

                // The circle is built at the origin, and the canvas is translated before drawing,
                // so one path serves every position.
                circlePath.addCircle(0.0f, 0.0f, radius, Path.Direction.CW);
            }

            canvas.save();
            // dir is -1 for right-to-left text, so the center sits one radius inside the margin
            // edge in either direction.
            canvas.translate(x + dir * radius, (top + bottom) / 2.0f);
            canvas.drawPath(circlePath, paint);
            canvas.restore();
        } else {
            canvas.drawCircle(x + dir * radius, (top + bottom) / 2.0f, radius, paint);
        }

        if (useCustomColor)
            paint.setColor(oldColor);

        paint.setStyle(style);
    }
}
