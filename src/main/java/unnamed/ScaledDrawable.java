/*
 * Wraps another Drawable and draws it at 70% of its own bounds, centered. onBoundsChange computes
 * the smaller centered rectangle and hands it to the wrapped drawable. Drawing, alpha, color
 * filter, opacity and intrinsic size all pass straight through, so the reported intrinsic size is
 * the wrapped one, not scaled.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public final class ScaledDrawable extends Drawable {
	private Drawable wrapped;
	private final float scale;
	/**
	 * Output rect reused by Gravity.apply on each bounds change.
	 */
	private final Rect	insetBounds				= new Rect();

	public ScaledDrawable(Drawable d) {
		wrapped = d;
		scale = 0.7f;
	}

	@Override
    protected final void onBoundsChange(Rect bounds) {
		Rect insetBounds = this.insetBounds;
		// Scaled width and height, centered inside the bounds
		int newInitialW = (int) (bounds.width() * scale + 0.5f);
		int newInitialH = (int) (bounds.height() * scale + 0.5f);
		int flags = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		// Example: bounds 200x100 give a 140x70 box centered in the bounds.
		Gravity.apply(flags, newInitialW, newInitialH, bounds, insetBounds);
		// When rounding yields a zero size, for example bounds 1x0 giving a 1x0 box, the wrapped
		// drawable gets the full bounds instead.
		if( newInitialW > 0 && newInitialH > 0){
			wrapped.setBounds(insetBounds.left,insetBounds.top,insetBounds.right,insetBounds.bottom);
		}else{
			wrapped.setBounds(bounds);
		}
	}

	@Override
	public final int getIntrinsicHeight() {
		return wrapped.getIntrinsicHeight();
	}

	@Override
	public final int getIntrinsicWidth() {
		return wrapped.getIntrinsicWidth();
	}

	@Override
	public final void draw(Canvas canvas) {
		wrapped.draw(canvas);
	}

	@Override
	public final void setAlpha(int alpha) {
		wrapped.setAlpha(alpha);
	}

	@Override
	public final void setColorFilter(ColorFilter filter) {
		wrapped.setColorFilter(filter);
	}

	@Override
	public final int getOpacity() {
		return wrapped.getOpacity();
	}
}
