package unnamed;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;

public abstract class TouchHandlerBase extends OverScrollHandler {
	@NonNull protected final PowerList list;
	/** True while a snap or fling still moves the list; refreshed by updateScrolling. */
	protected boolean scrolling;

	public TouchHandlerBase(@NonNull final PowerList list) {
		super(list);
		this.list = list;
	}

	@Override protected final void onSnapStart() {
		// The same flags are cleared in reset, and in onSnapEnd once scrolling stops.
		list.addInteractivityFlags(28);
	}

	/**
	 * Snaps when the transition target is past either end of the layout transition.
	 */
	protected final void checkEdgeOverscroll() {
		// Float values are compared exactly, so the snap happens only at a true end. For example,
		// ratio 1 with target 1.2 snaps.
		if ((list.layoutTransitionRatio == 1f && list.transitionTarget > 1f) || (list.layoutTransitionRatio == 0f && list.transitionTarget < 0f)) {
			snapToNearest();
		}
	}

	@Override
	protected boolean canHandle(final boolean aggressive) {
		return list.isTouchAllowed();
	}

	@Override
	public void reset() {
		super.reset();
		if (released) released = false;
		updateScrolling();
		list.removeInteractivityFlags(28);
		list.updateLayoutEnabled();
	}

	protected final void updateScrolling() {
		scrolling = animating || flinging;
	}

	@Override
	protected void onSnapEnd() {
		updateScrolling();
		if (!scrolling) {
			list.removeInteractivityFlags(28);
			list.updateLayoutEnabled();
		}
	}
}
