/*
 * Routes touch gestures on a list into its transition manager. A fling first tries to begin a
 * forward or reverse transition, drags go to the manager's fling handling, and offsets either move
 * the transition or set the alpha of the current layout engine when that engine is AlphaAware.
 */
package unnamed;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;

/** Touch handler that starts transitions on scroll flings and drives the alpha offset of {@link LayoutItem.AlphaAware} layouts. */
public class ScrollTransition extends TouchHandlerBase implements TouchEventHandler.OverscrollHost {
	public ScrollTransition(@NonNull PowerList list) {
		super(list); }

	@Override
	protected final boolean canHandle(boolean fling) {
		// The fling flag does not affect the answer; a gesture this handler already owns keeps
		// being handled even when touch moves are no longer allowed.
		return list.isTouchMoveAllowed() || (list.getActiveTouchInteractivity() == this);
	}

	@Override
	protected final boolean canFling(boolean forward) { // this acts as a "pre-fling", which may start the transition
		// With a null target, the manager asks its hooks for one only when the class is a
		// transition marker; it returns false while any transition is running or the list's
		// transition state is nonzero.
		return list.transitionManager.beginTransition(forward ? TransitionHandler.ForwardTransition.class : TransitionHandler.ReverseTransition.class, null, -1, -1, true, true, null);
	}

	@Override
	protected final void onOffsetChanged(float offset) {
		list.moveTransitionBy(-offset);
	}

	@Override
	protected final void onDrag(float velocity, float offset) {
		// The manager acts on the drag only while a transition is active.
		list.transitionManager.fling(velocity, offset);
		checkEdgeOverscroll();
	}

	@Override
	public final boolean onFlingStart(float velocity, float offset, boolean accelerate) {
		// When not accelerating, the offset is negated before clamping.
		return setOffset(clampOffset(!accelerate ? -offset : offset), true, false);
	}

	@Override
	protected final void onDragMove(float offset, float accDelta) {
		if(accDelta != 0) { // finger moved
			// The sign of the movement picks the direction, so a negative delta passes true;
			// unless a fling is running, the base drag handling is skipped for this move.
			startAnimation((accDelta < 0), true);
			if(!flinging) return;
		}
		super.onDragMove(offset, accDelta);
	}

	@Override
	protected final boolean setOffset(float offset, boolean animate, boolean commit) {
		final LayoutItem engine = list.layoutState.engine;
		if(engine instanceof LayoutItem.AlphaAware) {
			((LayoutItem.AlphaAware) engine).setAlpha(-offset, animate);
			if(commit) list.commitLayout(true, true);
			return true;
		}
		return false;
	}

	@Override
	protected final float getSpringDistance() { // 0 if neither layout is alpha aware
		// The current engine is read first, then the next one; an alpha of 0.4 yields a distance
		// of -0.4.
		return (list.layoutState.engine instanceof LayoutItem.AlphaAware)
				? -((LayoutItem.AlphaAware) list.layoutState.engine).getAlpha()
						: (list.nextLayoutState.engine instanceof LayoutItem.AlphaAware)
								? -((LayoutItem.AlphaAware) list.nextLayoutState.engine).getAlpha()
										: 0f;
	}

}
