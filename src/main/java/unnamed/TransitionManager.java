/*
 * Coordinates one layout transition of a list at a time. The begin methods create or take a
 * ListClickHandler and call its onItemClick, which calls back into prepare to store the target,
 * set active and start the list's layout transition. runTransition then either drives a
 * TransitionAnimator or finishes at once. finishTransition swaps the current and next layout
 * states when going forward, or aborts, then clears the active transition and notifies the
 * listener and the hooks. A new transition may take over only when the running one is
 * Interruptible and enabled.
 */
package unnamed;

import android.graphics.Point;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class TransitionManager {
	@NonNull final PowerList list;
	/**
	 * Listener set by prepare or prepareTransition; finishTransition calls its onBegin, then its
	 * onEnd, and then clears it.
	 */
	@Nullable private TransitionListener delegate;
	/**
	 * Target fields are set in prepare and cleared together by clearState.
	 */
	@Nullable private LayoutItem targetLayout;
	@Nullable private ItemProvider targetProvider;
	@Nullable private TouchEventHandler targetTouchHandler;
	@Nullable public TransitionHooks transitionHooks;
	/**
	 * Created lazily by getAnimator and reused by later transitions.
	 */
	@Nullable private TransitionAnimator transitionAnimator;
	/** active visual transition only */ @Nullable public ListClickHandler transition;
	/** true while a transition is running */ public boolean active;
	public boolean interruptible;
	/**
	 * After getAnimator runs, both fields hold the same AccelerateDecelerateInterpolator instance.
	 */
	private Interpolator accelerateRoot, interpolatorRoot;
	/**
	 * In/out array for the hooks' createTransition, reused on every call.
	 */
	protected int[] tmpInts = new int[2];

	public TransitionManager(@NonNull final PowerList list) { this.list = list; }

	public final void applyState(@NonNull LayoutItem engine, @NonNull ItemProvider provider, @NonNull TouchEventHandler touchHandler) {
		final PowerList list = this.list;
		final ItemProvider previous = list.layoutState.provider;
		// The new provider is attached before the previous one is released; the empty-state update
		// is told whether a previous provider existed that was not an EmptyScene.
		provider.attach(list);
		list.layoutState.provider = provider;
		if(previous != null) previous.release();
		list.updateEmptyState(previous != null && !(previous instanceof EmptyScene));
		list.setLayoutEngineRaw(engine);
		list.setTouchHandlerRaw(touchHandler);
	}


	public final void clearState() {
		// Only the target fields are reset; active, transition and delegate are left as they are.
		targetLayout = null;
		targetProvider = null;
		targetTouchHandler = null;
	}

	/** Begins a transition of the given class.
	 * @param transitionClass : the type of the started transition
	 * @param target : the target layout state, resolved through {@link #transitionHooks} if null
	 * @param interruptible : if cancelable while running
	 * @param listener : receives onBegin and onEnd
	 * @return If the transition has started*/
	public final boolean beginTransition(@NonNull Class transitionClass, @Nullable TransitionTarget target, int clicked, int id, boolean interruptible, boolean animate, @Nullable TransitionListener listener) {
		return doBeginTransition(transitionClass, null, target, clicked, id, interruptible, animate, listener);
	}

	/** Begins the given transition instance. */
	public final boolean beginTransitionFor(@NonNull ListClickHandler transition) {
		return doBeginTransition(transition.getClass(), transition, null, -1, -1, false, true, null);
	}

	private boolean doBeginTransition(@NonNull Class transitionClass, @Nullable ListClickHandler transition, @Nullable TransitionTarget target, int clicked, int id, boolean interruptible,
			boolean animate, @Nullable TransitionListener listener) {
		final PowerList list = this.list;
		if (active && !canInterrupt()) return false;
		// A stored transition, the active flag or a nonzero list transition state each refuse a
		// new start, even after the interrupt check passes.
		if ((this.transition != null) || active || (list.getTransitionState() != 0)) return false;
		if(target == null && ListClickHandler.TransitionMarker.class.isAssignableFrom(transitionClass)) {
			// the hooks resolve the target and may adjust clicked and id
			int[] tmp = tmpInts; tmp[0] = clicked; tmp[1] = id;
			if(transitionHooks != null) target = transitionHooks.createTransition(transitionClass, transition, tmp);
			// A -1 written back by the hooks keeps the caller's value.
			if(tmp[0] != -1) clicked = tmp[0];
			if(tmp[1] != -1) id = tmp[1];
			if(target == null) return false;
		}

		try {
			// The class needs an accessible no-argument constructor; failures are logged and the
			// method returns false.
			if(transition == null) transition = (ListClickHandler) UiUtils.assertNonNull(transitionClass.newInstance());
			// The handler is stored only when onItemClick starts, and the hooks hear of the start
			// before it is stored.
			if (transition.onItemClick(list, target, clicked, id, interruptible, animate, listener)) {
				if (transitionHooks != null) transitionHooks.onTransitionStart(transition, interruptible, animate);
				this.transition = transition;
				return true;
			}
		} catch (InstantiationException | IllegalAccessException e) { Log.e("PowerListTransitionManager", "", e); }
		return false;
	}

	/** Lets {@link #transition} handle a fling while active */
	public final boolean fling(final float velocity, final float ratio) {
		ListClickHandler transition = this.transition;
		// The fling reaches the stored transition's onLongTap only while active.
		return (transition != null) && active ? transition.onLongTap(list, velocity, ratio) : false;
	}

	/** Sets the target state of a transition and prepares the target layout.
	 * @return true if the transition was prepared */
	final boolean prepare(TransitionTarget target, boolean forward, boolean interruptible, boolean animate, @Nullable TransitionListener listener) {
		PowerList list = this.list;
		boolean prepared = false;
		final LayoutItem layout = target.layout;
		final ItemProvider provider = target.provider;
		final TouchEventHandler touchHandler = target.touchHandler;
		if(!active || canInterrupt()) {
			delegate = listener;
			targetLayout = layout;
			targetProvider = provider;
			targetTouchHandler = touchHandler;
			active = true;
			this.interruptible = interruptible;

			final LayoutItem engine = list.getLayoutEngine();
			final ItemProvider currentProvider = list.getProvider();
			final LayoutItem nextLayout = targetLayout;
			final ItemProvider nextProvider = targetProvider;
			// Example of the overlap test: a current range of 10–20 and a mapped next range of
			// 12–25 overlap, so the next layout is laid out at the current rounded position. A
			// mapped range of 30–40 does not overlap and is not laid out.
			if((nextLayout != null) && (nextProvider != null)) {
				if(currentProvider == nextProvider) {
					// map the visible range of the current layout onto the target layout
					int[] coords = UiUtils.sTmpInts2;
					coords[0] = engine.startIndex;
					coords[1] = engine.endIndex;
					engine.canScrollTo(coords);
					final int start = coords[0], end = coords[1];
					coords[0] = nextLayout.startIndex;
					coords[1] = nextLayout.endIndex;
					nextLayout.measureRange(start, end, coords);
					final int nextStart = coords[0], nextEnd = coords[1];

					if((nextStart >= start) && (nextStart <= end)
							|| (start >= nextStart) && (start <= nextEnd)) {
						int count = nextProvider.getCount();
						Point point = engine.getRoundedPosition();
						nextLayout.layoutChildren(nextStart, nextEnd, count, point.x, point.y, list);
						prepared = true;
					}
				}
				list.beginLayoutTransition(nextLayout, nextProvider, prepared, forward, animate);
			}
			// Once the guard passes, the result is always true; the overlap result only reaches
			// beginLayoutTransition.
			prepared = true;
		}
		return prepared;
	}


	/** Starts a transition on the list itself.
	 * @param listener : callback to be set for #onBegin and #onEnd */
	public final boolean prepareTransition(boolean forward, @Nullable TransitionListener listener, boolean animate) {
		boolean prepared = false;
		if((!active || canInterrupt()) && list.startTransition(forward, animate)) {
			delegate = listener;
			if(listener != null) {
				list.getLayoutEngine();
			}
			// No target layout or provider is set here, so finishing keeps the current touch
			// handler.
			targetTouchHandler = list.getTouchHandler();
			active = true;
			prepared = true;
		}
		return prepared;
	}

	private boolean canInterrupt() {
		return (transition instanceof ListClickHandler.Interruptible) && ((ListClickHandler.Interruptible) transition).isEnabled();
	}

	public final void animateTo(boolean forward, boolean commit, boolean animate, float velocity) {
		runTransition(forward, commit, false, animate, velocity, 0);
	}

	/** Runs the active transition to its end, animated or immediately. */
	public final void runTransition(boolean forward, boolean commit, boolean onCancel, boolean animate, float velocity, float offset) {
		if(!active) {
			// Calling without an active transition logs a stack trace and does nothing.
			Log.e("PowerListTransitionManager", "", new Exception());
			return;
		}

		// The scroll listener is released and any running animation is cancelled before a new one
		// starts; each start acquires the listener again, and finishTransition releases it.
		if(list.scrollAnimationListener != null) list.scrollAnimationListener.release();
		if(transitionAnimator != null) transitionAnimator.cancel();

		if(commit) {
			if(forward) {
				final PowerList list = this.list;
				if(list.transitionState != 0 && list.transitionState != 3) {
					list.prepareLayoutState(list.nextLayoutState, true, true);
				}
				if(offset != 0) startAnimator(onCancel, animate, velocity, offset);
				else startAnimator(onCancel, animate, velocity, offset);
			} else {
				final TransitionAnimator animator = getAnimator();
				animator.forward = false;
				animator.accelerate = animate;

				float ratio = list.getLayoutTransitionRatio();
				animator.interpolator = animate ? accelerateRoot : interpolatorRoot;
				if(offset < 0) {
					// A negative offset is clamped to between -8 and -3.5, so -10 becomes -8 and
					// -1 becomes -3.5.
					animator.fling(UiUtils.clampFloat(offset, -8f, -3.5f), velocity, ratio, false);
				} else {
					// Velocity is read as seconds here: 0.3 gives 300 ms, with 100 ms passed as a
					// third of it.
					long time = (int) (1000.0f * velocity + 0.5f);
					animator.startWithOptions(time, false, true, ratio, time / 3);
				}
				if (list.scrollAnimationListener != null) list.scrollAnimationListener.acquire();
			}
		} else {
			// Without commit, the transition finishes at once and onCancel is passed as the commit
			// argument.
			finishTransition(forward, onCancel, false, animate);
		}
	}

	/** Called when a transition has completed or was cancelled, swaps in the next layout state if committed. */
	final void finishTransition(boolean forward, boolean commit, boolean force, boolean animated) {
		// The listener's onBegin runs before any state is swapped.
		if(delegate != null) delegate.onBegin(list, forward);

		if(forward) {
			final PowerList list = this.list;
			final TouchEventHandler nextTouchHandler = targetTouchHandler;
			if(list.transitionState != 0) {
				PowerList.LayoutState current = list.layoutState;
				// The two state objects trade places, so the old current state is reused as the
				// next state and marked unprepared.
				PowerList.LayoutState next = list.layoutState = list.nextLayoutState;
				list.nextLayoutState = current;
				list.nextLayoutState.prepared = false;
				ItemTable items = next.items;
				// A committed next state must carry its item table.
				if(items == null) throw new AssertionError();
				list.itemRing = items;
				if(list.layoutState.items != null) PowerList.resetItemTransitions(list.layoutState.items.items);
				if(list.layoutState.engine != null) PowerList.resetItemTransitions(list.layoutState.engine.getChildren());
				list.finishTransition(false, commit, force);
				list.setTouchHandlerRaw(nextTouchHandler == null ? PowerList.NULL_TOUCH_HANDLER : nextTouchHandler);

				list.prepareLayoutState(list.layoutState, false, force);
				list.updateEmptyState(true);
			}
		} else {
			list.abortTransition(force);
		}
		if(targetLayout != null) clearState();
		// The handler is captured before it is cleared, so the hooks receive it after the
		// listener's onEnd and the layout commit.
		final ListClickHandler finishedTransition = transition;
		active = false;
		interruptible = false;
		transition = null;
		if(delegate != null) {delegate.onEnd(list, forward); delegate = null; }
		list.commitLayout(true, true);

		if (finishedTransition != null && transitionHooks != null) transitionHooks.onTransitionFinish(finishedTransition, list, forward, force, animated);

		if (list.scrollAnimationListener != null) list.scrollAnimationListener.release();
	}

	/**
	 * The interpolators are created together with the animator, so they stay null until the first
	 * call.
	 */
	private TransitionAnimator getAnimator() {
		if(transitionAnimator == null) {
			final TransitionAnimator animator = transitionAnimator = new TransitionAnimator();
			accelerateRoot = new AccelerateDecelerateInterpolator();
			interpolatorRoot = accelerateRoot;
			animator.interpolator = interpolatorRoot;
		}
		return transitionAnimator;
	}

	private void startAnimator(boolean forward, boolean accelerate, float duration, float velocity) {
		final TransitionAnimator animator = getAnimator();
		animator.forward = forward;
		animator.accelerate = accelerate;

		float ratio = list.getLayoutTransitionRatio();
		animator.interpolator = accelerate ? accelerateRoot : interpolatorRoot;
		if(velocity > 0) {
			// Positive velocities are clamped to between 1/duration and 8; a duration of 0.25
			// gives a lower bound of 4.
			animator.fling(UiUtils.clampFloat(velocity, 1f / duration, 8f), duration, ratio, true);
		} else {
			// Without velocity, the duration is converted from seconds to milliseconds, so 0.5
			// gives 500 ms.
			animator.startWithOptions((int) (1000.0f * duration + 0.5f), true, true, ratio, 100L);
		}
		if (list.scrollAnimationListener != null) list.scrollAnimationListener.acquire();
	}

	final class TransitionAnimator extends FlingAnimator {

		public boolean accelerate;

		public boolean forward;

		public TransitionAnimator() {}

		@Override
		protected final void onUpdate(double t) {TransitionManager.this.list.setTransitionRatio((float) t); }

		@Override protected final void onEnd(boolean commit) {
			// The animator's end flag is passed as the first argument of finishTransition and its
			// forward field as the second, with force always true.
			TransitionManager.this.finishTransition(commit, forward, true, accelerate);
		}
	}

	public static class NoOpListener implements TransitionListener {
		@Override public final void onBegin(final @NonNull PowerList list, final boolean forward) {}
		@Override public void onEnd(final @NonNull PowerList list, final boolean commited) {}
	}

	public interface TransitionListener {
		public void onEnd(final @NonNull PowerList list, final boolean forward);
		public void onBegin(final @NonNull PowerList list, final boolean forward);
	}

	/**
	 * Immutable triple of layout, provider and touch handler that a transition moves the list to.
	 */
	public static final class TransitionTarget {
		@NonNull public final LayoutItem layout;
		@NonNull public final ItemProvider provider;
		@NonNull public final TouchEventHandler touchHandler;
		public TransitionTarget(@NonNull LayoutItem layout, @NonNull ItemProvider provider, @NonNull TouchEventHandler touchHandler) {
			this.layout = layout;
			this.provider = provider;
			this.touchHandler = touchHandler;
		}
	}

	/** Resolves transition targets and gets notified on transition start and finish. */
	public interface TransitionHooks {
		/**
		 * The hook may overwrite the clicked and id positions in inOutPos; a null result stops the
		 * transition from starting.
		 */
		@Nullable public TransitionTarget createTransition(@NonNull Class transitionClass, ListClickHandler transition, @NonNull int[] inOutPos);
		public void onTransitionFinish(@NonNull ListClickHandler handler, @NonNull PowerList list, boolean forward, boolean commit, boolean animate);
		public void onTransitionStart(@NonNull ListClickHandler handler, boolean interruptible, boolean animate);
	}
}
