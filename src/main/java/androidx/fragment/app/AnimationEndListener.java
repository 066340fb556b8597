/*
 * Wraps an animation listener so that, after the wrapped listener sees the end, the fragment's
 * pending state change is posted to its container.
 */
package androidx.fragment.app;

import android.view.ViewGroup;
import android.view.animation.Animation;

final class AnimationEndListener extends FragmentManagerImpl.AnimationListenerWrapper {

	AnimationEndListener(FragmentManagerImpl manager, Animation.AnimationListener listener, ViewGroup container, Fragment fragment) {
		super(listener);
		this.manager = manager;
		this.container = container;
		this.fragment = fragment;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		super.onAnimationEnd(animation);
		// Posting runs the state change later on the container's queue, after this callback has
		// returned.
		container.post(new AnimationEndRunnable(this));
	}

	final FragmentManagerImpl manager;
	final ViewGroup container;
	final Fragment fragment;
}
