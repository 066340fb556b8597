package unnamed;

import android.transition.Transition;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

final class NamedViewsPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final View rootView;
	final Transition transition;
	final View target;
	final TransitionUtils.ViewProvider viewProvider;
	final Map sourceNames;
	final Map namedViews;
	final ArrayList targets;

	NamedViewsPreDrawListener(View rootView, Transition transition, View target,
							  TransitionUtils.ViewProvider viewProvider, Map sourceNames,  Map namedViews, ArrayList targets) {
		this.rootView = rootView;
		this.transition = transition;
		this.target = target;
		this.viewProvider = viewProvider;
		this.sourceNames = sourceNames;
		this.namedViews = namedViews;
		this.targets = targets;
	}



	@Override
	@SuppressWarnings("unchecked")
	public boolean onPreDraw() {

		// Removes itself first, so it runs only for the next frame.
		rootView.getViewTreeObserver().removeOnPreDrawListener(this);
		if (transition != null) {
			// The placeholder target is dropped before the real targets are added.
			transition.removeTarget(target);
		}
		View fragmentView = viewProvider.getView();
		if (fragmentView != null) {
			// Find the views with the target transition names and give them
			// back the source transition names.
			if (!sourceNames.isEmpty()) {
				TransitionUtils.collectNamedViews(namedViews, fragmentView);
				// Keeps only views whose names are sourceNames values. Each one is then renamed to
				// its key.
				namedViews.keySet().retainAll(sourceNames.values());
				for (Map.Entry entry : (Set<Map.Entry>) sourceNames.entrySet()) {
					String targetName = (String) entry.getValue();
					View view = (View) namedViews.get(targetName);
					if (view != null) {
						view.setTransitionName((String) entry.getKey());
					}
				}
			}
			if (transition != null) {

				TransitionUtils.collectVisibleTargets(targets, fragmentView);
				// Named views are kept out of the general targets so they are not targeted twice,
				// and target is added back.
				targets.removeAll(namedViews.values());
				targets.add(target);
				TransitionUtils.addTargets(transition, targets);
			}
		}
		// Returning true lets this frame draw.
		return true;
	}
}
