package common;

import android.graphics.Rect;

/** Rects reused by the main-thread drawing code. */
public final class SharedRects {
	public static final Rect containerRect = new Rect();
	public static final Rect outRect = new Rect();
}
