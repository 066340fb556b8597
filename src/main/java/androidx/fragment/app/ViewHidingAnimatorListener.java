/*
 * Finishes a hide animation by ending the container's transition for the view, detaching itself
 * from the animator and setting the fragment's current view, which may differ from the view passed
 * in, to GONE.
 */
package androidx.fragment.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

final class ViewHidingAnimatorListener extends AnimatorListenerAdapter {
	ViewHidingAnimatorListener(FragmentManagerImpl manager, ViewGroup container, View view, Fragment fragment) {
		this.manager = manager;
		this.container = container;
		this.view = view;
		this.fragment = fragment;
	}
	@Override
	public final void onAnimationEnd(Animator animator) {
		// Ends the container's transition for the view, as Android requires after
		// startViewTransition.
		container.endViewTransition(view);
		// Removing itself means a later run of the same animator no longer hides the view.
		animator.removeListener(this);
		// mView may already be null by the time the animation ends.
		if (fragment.mView != null)
			fragment.mView.setVisibility(View.GONE);
	}
	final ViewGroup container;
	final View view;
	final Fragment fragment;
	final FragmentManagerImpl manager;
}
