package common;

import android.graphics.Rect;
import android.util.TypedValue;

/**
 * Shared values of the main thread.
 */
public final class DefaultPrefValues {
	/** One TypedValue reused by the main-thread resource lookups. */
	public static final TypedValue tempTypedValue = new TypedValue();
	/** Rects reused by the main-thread layout code. */
	public static final Rect tempRect = new Rect();
	public static final Rect tempRect2 = new Rect();
}
