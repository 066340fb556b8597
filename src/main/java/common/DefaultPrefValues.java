package common;

import android.util.TypedValue;

/**
 * Shared values of the main thread.
 */
public final class DefaultPrefValues {
	/** One TypedValue reused by the main-thread resource lookups. */
	public static final TypedValue tempTypedValue = new TypedValue();
}
