package support;

import android.util.TypedValue;

/**
 * Holds values shared by lookups made on the main thread.
 */
public final class DefaultPrefValues {
	private DefaultPrefValues() {
	}

	/** One TypedValue reused by attribute lookups on the main thread: the same one as common.DefaultPrefValues.tempTypedValue. */
	public static final TypedValue sharedValue = common.DefaultPrefValues.tempTypedValue;
}
