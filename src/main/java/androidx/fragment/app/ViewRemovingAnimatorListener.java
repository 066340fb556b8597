/*
 * Finishes a removal animation by ending the container's transition for the view and clearing the
 * fragment's stored animator; if an animator was stored and the view has already left the
 * container, the fragment moves to its post-animation state.
 */
package androidx.fragment.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

final class ViewRemovingAnimatorListener extends AnimatorListenerAdapter {
	ViewRemovingAnimatorListener(FragmentManagerImpl manager, ViewGroup container, View view, Fragment fragment) {
		this.manager = manager;
		this.container = container;
		this.view = view;
		this.fragment = fragment;
	}
	@Override
	public final void onAnimationEnd(Animator animator) {
		container.endViewTransition(view);
		// The passed animator is replaced by the fragment's stored one, so a second end callback
		// finds null and does not move the state again.
		animator = fragment.getAnimator();
		fragment.setAnimator(null);
		if (animator != null && container.indexOfChild(view) < 0)
			manager.moveToState(fragment, fragment.getStateAfterAnimating(), 0, 0, false);
	}
	final ViewGroup container;
	final View view;
	final Fragment fragment;
	final FragmentManagerImpl manager;
}
