package unnamed;

import android.content.Context;

import org.eclipse.jdt.annotation.NonNull;

public final class GridLayout extends SwipeController {
	public GridLayout(final Context context, @NonNull final SwipeController.ScrollSource scrollSource) {
		super(context, scrollSource);
	}

	/**
	 * No dampening - the difference is returned unchanged
	 */
	@Override
	protected final float dampen(final float diff, final int maxPosition, final int minPosition) {
		// The position bounds are ignored, so the diff is never limited at either end.
		return diff;
	}
}
