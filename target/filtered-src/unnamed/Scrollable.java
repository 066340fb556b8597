package unnamed;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Scroll target moved by deltas, with or without committing; its scroller may be null.
 */
public interface Scrollable extends TouchTarget {

	public abstract void commitScroll(float x, float y, boolean basedOnScroll);

	@Nullable
	public abstract FlingController getScroller();

	public abstract void onScrollAnimEnded();

	public abstract void onScrollStart();

	public abstract void scrollBy(float x, float y, int type);

	public abstract void scrollBy(float x, float y, boolean commit);

	public abstract boolean scrollByNoCommit(float x, float y, boolean commit);

	/**
	 * Callbacks to finish or stop a nested scroll.
	 */
	public static interface NestedScrollCallback {
		public void onNestedScrollFinished();

		public void stopNestedScroll();
	}

}
