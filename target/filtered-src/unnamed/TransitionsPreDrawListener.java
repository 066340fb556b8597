package unnamed;

import android.transition.Transition;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Map;

final class TransitionsPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final View rootView;
	final Transition exitTransition;
	final ArrayList exitTargets;
	final Transition enterTransition;
	final ArrayList enterTargets;
	final Transition sharedTransition;
	final ArrayList sharedTargets;
	final Map sharedNames;
	final ArrayList excludedTargets;
	final Transition excludeTransition;
	final View excludedView;

	TransitionsPreDrawListener(View rootView, Transition exitTransition, ArrayList exitTargets, Transition enterTransition, ArrayList enterTargets, Transition sharedTransition, ArrayList sharedTargets, Map sharedNames, ArrayList excludedTargets, Transition excludeTransition, View excludedView) {
		this.rootView = rootView;
		this.exitTransition = exitTransition;
		this.exitTargets = exitTargets;
		this.enterTransition = enterTransition;
		this.enterTargets = enterTargets;
		this.sharedTransition = sharedTransition;

		this.sharedTargets = sharedTargets;
		this.sharedNames = sharedNames;
		this.excludedTargets = excludedTargets;
		this.excludeTransition = excludeTransition;
		this.excludedView = excludedView;
	}

	@Override
	public boolean onPreDraw() {
		// One-shot listener that undoes the temporary target and name changes before the frame
		// draws.
		rootView.getViewTreeObserver().removeOnPreDrawListener(this);
		if (exitTransition != null) {
			TransitionUtils.removeTargets(exitTransition, exitTargets);
		}
		if (enterTransition != null) {
			TransitionUtils.removeTargets(enterTransition, enterTargets);
		}
		if (sharedTransition != null) {
			TransitionUtils.removeTargets(sharedTransition, sharedTargets);
		}
		// Puts each view's transition name back to its key.
		for (Object o : sharedNames.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			View view = (View) entry.getValue();
			view.setTransitionName((String) entry.getKey());
		}
		// Unlike the other transitions, excludeTransition is used without a null check and must be
		// set.
		int numExcludedTargets = excludedTargets.size();
		for (int i = 0; i < numExcludedTargets; i++) {
			excludeTransition.excludeTarget((View) excludedTargets.get(i), false);
		}
		excludeTransition.excludeTarget(excludedView, false);
		return true;
	}
}
