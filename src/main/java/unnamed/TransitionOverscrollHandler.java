/*
 * Turns touch drags and flings into speed changes on an Animator2 layout engine, taking the
 * current engine first and the pending one otherwise. Only horizontal flings are accepted, and
 * each must first start a SharedElementTransition. Offsets are softened by signed square-root
 * clamping and square resistance before they reach the animator.
 */
package unnamed;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.TouchEventHandler.ScrollableHost;
import unnamed.LayoutItem.Animator2;

public class TransitionOverscrollHandler extends TouchHandlerBase implements ScrollableHost {
	public TransitionOverscrollHandler(@NonNull PowerList list) {
		super(list);
	}

	@Override
	protected final boolean canHandle(boolean horizontal) {
		final LayoutItem layout = list.layoutState.engine;
		// Accepted when the base handler declines, or when the current engine, or a pending one if
		// none is set, is an Animator2.
		return !super.canHandle(horizontal) || (layout instanceof Animator2) || ((layout == null) && (list.nextLayoutState.engine instanceof Animator2));
	}

	@Override
	protected final boolean canFling(boolean horizontal) {
		if (!horizontal) return false;

		if (list.transitionManager.active) {
			final ListClickHandler h = list.transitionManager.transition;
			// A running transition that can be interrupted but is disabled blocks the fling.
			if ((h instanceof ListClickHandler.Interruptible) && !((ListClickHandler.Interruptible) h).isEnabled()) return false;
		}

		// A fling only goes ahead if the transition manager begins a shared-element transition.
		if (!list.transitionManager.beginTransition(SharedElementTransition.class, null, -1, -1, true, true, null)) return false;

		return true;
	}

	@Override
	protected final void onOffsetChanged(float offset) {
		list.moveTransitionBy(offset);
	}

	@Override
	public final boolean onFlingStart(float vx, float vy, boolean horizontal) {
		// Only upward velocity (negative vy) is used: its magnitude is clamped and applied as the
		// animator speed.
		return vy < 0 ? setOffset(clampOffset(-vy), true, false) : false;
	}

	@Override
	public final void onFlingEnd() {
		if (list.layoutState.engine instanceof Animator2) ((Animator2) list.layoutState.engine).cancel();
	}

	@Override
	protected final void onDragMove(float dx, float dy) {
		// A downward drag starts the animation. Until release, the animator is cancelled so the
		// finger keeps control; after release, normal drag handling resumes.
		if (dy > 0) {
			startAnimation(true, true);
			if (released) super.onDragMove(dx, dy);
			else if (list.layoutState.engine instanceof Animator2) ((Animator2) list.layoutState.engine).cancel();
		} else {
			super.onDragMove(dx, dy);
		}
	}

	@Override
	protected final float clampOffset(float newOffset) {
		return (float) UiUtils.signedSqrtScale(newOffset, 0.3, 0.3);
	}

	@Override
	protected final float applyResistance(float offset) {
		return (float) UiUtils.squareScaled(offset);
	}

	@Override
	protected final void onDrag(float offset, float speed) {
		list.transitionManager.fling(offset, speed);

		checkEdgeOverscroll();
	}

	@Override
	protected final void onSnapEnd() {
		super.onSnapEnd();
		if (list.layoutState.engine instanceof Animator2) ((Animator2) list.layoutState.engine).cancel();
	}

	@Override
	public final void reset() {
		if (list.layoutState.engine instanceof Animator2) ((Animator2) list.layoutState.engine).cancel();
		super.reset();
	}

	@Override
	protected final boolean setOffset(float offset, boolean fling, boolean hidingHost) {
		// The offset becomes the animator's speed. When the host is hiding, the list is re-laid
		// out immediately.
		if (list.layoutState.engine instanceof Animator2) {
			((Animator2) list.layoutState.engine).setSpeed(offset);
			if (hidingHost) list.commitLayout(true, true);
			return true;
		}
		return false;
	}

	@Override
	protected final float getSpringDistance() {
		// The spring distance is the current engine's speed, then the pending engine's, and 0 when
		// neither is an Animator2.
		return (list.layoutState.engine instanceof Animator2) ? ((Animator2) list.layoutState.engine).getSpeed() : (list.nextLayoutState.engine instanceof Animator2) ? ((Animator2) list.nextLayoutState.engine).getSpeed() : 0;
	}
}
