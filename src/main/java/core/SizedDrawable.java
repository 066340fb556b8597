package core;

import android.graphics.drawable.Drawable;

/**
 * A tintable drawable drawn at a fixed size, as an icon in a line of text.
 */
public final class SizedDrawable extends TintableDrawable {
	private final int width, height;

	public SizedDrawable(Drawable drawable, int width, int height) {
		super(drawable);
		this.width = width;
		this.height = height;
		setBounds(0, 0, width, height);
	}

	@Override public int getIntrinsicWidth() {
		return width;
	}

	@Override public int getIntrinsicHeight() {
		return height;
	}
}
