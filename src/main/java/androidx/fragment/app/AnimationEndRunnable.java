/*
 * Posted once an animation ends; if the fragment is still marked as animating away, it clears that
 * mark and moves the fragment to its saved post-animation state.
 */
package androidx.fragment.app;

final class AnimationEndRunnable implements Runnable {

	AnimationEndRunnable(AnimationEndListener owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.fragment.getAnimatingAway() != null) {
			owner.fragment.setAnimatingAway(null);
			owner.manager.moveToState(owner.fragment, owner.fragment.getStateAfterAnimating(), 0, 0, false);
		}
	}

	final AnimationEndListener owner;
}
