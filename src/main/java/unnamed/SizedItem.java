/*
 * Lays items out in a horizontal row, each item as wide as the bounds and stepped by that width.
 * When fixedWidth is not -1, it is used as the height of the layout rect and of each item.
 */
package unnamed;

import android.graphics.Rect;

public final class SizedItem extends CarouselLayout implements BaseTransition.Marker {
	private int fixedWidth = -1;

	public SizedItem(final int fixedWidth) {
		super(1, 1.0f, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0f, 0f, .0f, 1.0f);
		this.fixedWidth = fixedWidth;
		flingFriction = 0.4f;
	}

	@Override
	protected final void computeItemSize() {
		mSize = bounds.width();
	}

	@Override
	public final void setLayoutRects(final int left, final int top, final int right, final int bottom, int l, int t, int r, int b) {
		if (fixedWidth != -1) {
			super.setLayoutRects(left, top, right, top + fixedWidth, l, t, r, b);
		} else {
			super.setLayoutRects(left, top, right, bottom, l, t, r, b);
		}
	}

	@Override
	protected final void adjustMeasureRect(final Rect m) {
	}

	@Override
	protected final float applyItemLayout(final int position, final int indexDelta, final LayoutResult out) {
		// Example: indexDelta 2, settle 0.25, mSize 400, mX 200 and mHalfSize 200 give idx 2.25
		// and a left edge of 900; the right edge is 1300 after rounding by +0.5.
		final float idx = indexDelta + mSettleTransition;
		final float alignedMin = mX - mHalfSize;
		final float x = idx * mSize + alignedMin;
		final int heightPx = fixedWidth >= 0 ? fixedWidth : bounds.height();
		out.setRect((int) (x + 0.5f), 0, (int) (x + bounds.width() + 0.5f), heightPx);
		out.setAll(mStyle, 1f, 1f);

		return idx;
	}

	@Override
	public final float getSettleSize() {
		return mSize;
	}
}
