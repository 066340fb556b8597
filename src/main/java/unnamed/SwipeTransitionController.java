/*
 * Turns swipe drags on the list into layout transitions between its current and next layout
 * engines. canFling captures the current engine and begins a forward or reverse transition, and
 * drag moves push that transition along. On release, onDrag picks the finishing direction from
 * velocity or progress. setOffset writes offsets to the captured engine and its paired engine, and
 * the captured engine is dropped on reset or when a snap ends.
 */
package unnamed;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;

public class SwipeTransitionController extends TouchHandlerBase implements TouchEventHandler.FlingTarget {
	protected boolean reversed;	// Swipe direction setting; compared with the list's reversed flag while dragging
	private LayoutItem transitionEngine;
	
	public SwipeTransitionController(@NonNull PowerList list) {
		super(list);
	}

	@Override
	public final boolean fling(boolean reversed) {
		this.reversed = reversed;
		return super.fling(reversed);
	}

	@Override
	protected final boolean canFling(final boolean backward) {
		transitionEngine = list.getLayoutEngine();
		return list.transitionManager.beginTransition(backward ? TransitionHandler.ReverseTransition.class : TransitionHandler.ForwardTransition.class, null, -1, -1, true, true, null);
	}
	
	@Override protected final void onOffsetChanged(float delta) {
		list.moveTransitionBy(delta);
	}

	@Override protected final float applyResistance(float dist) {
		return PowerList.dampOvershoot(dist);
	}

	@Override
	protected final boolean canHandle(boolean backward) {
		return list.isTouchMoveAllowed()
				|| (list.getActiveTouchInteractivity() == this)
				|| (list.isTouchAllowed() && (list.getModalState() == 1));
	}

	@Override
	protected final void onDragMove(float pos, float movement) {
		if(movement != 0) {
			boolean forward = movement > 0;
			// The direction flips when the stored swipe setting differs from the list's. With
			// reversed false and list.reversed true, movement +5 gives forward true, so backward =
			// !forward = false.
			boolean backward = reversed != list.reversed? !forward: forward;
			startAnimation(backward, true);
			if(flinging) {
				super.onDragMove(pos, movement);
			}
		} else {
			super.onDragMove(pos, movement);
		}
	}
	
	@Override
	public final boolean onFlingStart(float what, float pos, boolean forward) {
		float to;
		// Outside 0..1 the overshoot is damped. For example, pos 1.2 moving forward gives to = 0.2
		// and p = dampOvershoot(0.2), and setOffset(-p) then hands the engine 1 + p. Inside the
		// range nothing moves if pos equals what; otherwise the offset resets to 0.
		if(pos > 1) {
			to = pos - 1;
		} else if(pos < 0) {
			to = -pos;
			forward = !forward;
		} else {
			if(pos == what) return false;
			else return setOffset(0, true, false);
		}

		float p = PowerList.dampOvershoot(to);

		to = forward? p + 1: 1 - p;

		return setOffset(1 - to, true, false);
	}

	@Override
	protected final void onDrag(float fling, float pos) {
		PowerList list = this.list;
		// Velocity is converted to density-independent units before the 500 threshold. At density
		// 2, a velocity of 1200 becomes 600 and uses direction, while 800 becomes 400 and falls
		// back to progress > 0.3.
		fling /= list.getResources().getDisplayMetrics().density;

		boolean listReversed = list.reversed;
		list.getActiveTouchInteractivity();

		final float progress = list.getLayoutTransitionRatio();
		boolean forward;
		if(Math.abs(fling) < 500) {
			forward = progress > 0.3f;
			pos = 0;
		} else {
			boolean backward = fling > 0;
			if(backward) forward = listReversed;
			else forward = !listReversed;

			if(listReversed != backward) {
				pos = -pos;
			}
		}

		// The extra velocity is a quarter of pos and is zeroed near the target end: above 0.8
		// going forward, below 0.2 going backward.
		float v = pos / 4;
		if(forward) {
			if(progress > 0.8f) v = 0;
		} else {
			if(progress < 0.2f) v = 0;
		}
		
		list.getTransitionManager().runTransition(forward, true, false, true, list.getManualCancelAnimTimeS(), v);
		if((list.layoutTransitionRatio == 1) && (list.transitionTarget > 1) || (list.layoutTransitionRatio == 0) && (list.transitionTarget < 0)) {
			snapToNearest();
		}

	}

	@Override
	public final void reset() {
		super.reset();
		transitionEngine = null;
	}

	@Override
	protected final void onSnapEnd() {
		super.onSnapEnd();
		transitionEngine = null;
	}

	@Override
	protected final float getSpringDistance() {
		LayoutItem engine = transitionEngine;
		// Yields 0 when the captured engine is null or not offset-aware.
		return 1 - (engine instanceof LayoutItem.OffsetAware? ((LayoutItem.OffsetAware)engine).getOffset(): 1);
	}

	@Override
	protected final boolean setOffset(float progress, final boolean animate, boolean usePixels) {
		// The paired engine is whichever of layoutState and nextLayoutState the captured engine is
		// not; if it matches neither, only the captured engine moves. Returns false and changes
		// nothing when the captured engine is null or not offset-aware.
		float pos = 1 - progress;
		boolean handled;
		LayoutItem engine = transitionEngine;
		if(handled = engine instanceof LayoutItem.OffsetAware) {
			((LayoutItem.OffsetAware)engine).setOffset(pos, animate);

			PowerList list = this.list;
			LayoutItem paired = null;
			if(engine == list.layoutState.engine) {
				paired = list.nextLayoutState.engine;
			} else if(engine == list.nextLayoutState.engine) {
				paired = list.layoutState.engine;
			}
			if(paired instanceof LayoutItem.OffsetAware) {
				((LayoutItem.OffsetAware)paired).setOffset(pos, animate);
			}
			if(usePixels) {
				list.commitLayout(true, true);
			}
		}
		return handled;
	}
}
