package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Forwards auto-mirroring to the wrapped drawable.
 */
class DrawableWrapper extends WrappedDrawable {

	DrawableWrapper(final Drawable dr) {
		super(dr);
	}

	/**
	 * Both mirroring calls delegate, so the wrapper always reports the wrapped drawable's state.
	 */
	@Override
	public void setAutoMirrored(final boolean mirrored) {
		drawable.setAutoMirrored(mirrored);
	}

	@Override
	public boolean isAutoMirrored() {
		return drawable.isAutoMirrored();
	}
}
