package _u5c5;

import android.graphics.Insets;

/** Reads the edges of an {@link Insets}. */
public final class InsetsCompat {
	public static int getLeft(Insets insets) {
		return insets.left;
	}

	public static int getTop(Insets insets) {
		return insets.top;
	}

	public static int getRight(Insets insets) {
		return insets.right;
	}

	public static int getBottom(Insets insets) {
		return insets.bottom;
	}
}
