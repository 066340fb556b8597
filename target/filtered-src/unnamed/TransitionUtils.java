package unnamed;

import android.graphics.Rect;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TransitionUtils {

	/**
	 * null passes through, and any other object must be a Transition.
	 */
	public static Object cloneTransition(Object transition) {
		Transition copy = null;
		if (transition != null) {
			copy = ((Transition) transition).clone();
		}
		return copy;
	}

    public static void excludeTarget2(Object transition, View view, boolean exclude) {
        ((Transition) transition).excludeTarget(view, exclude);
    }

	public static void setEpicenterToView(Object transitionObject, View view) {
		Transition transition = (Transition) transitionObject;
		// Bounds are taken once, now. The epicenter does not follow the view if it moves later.
		final Rect epicenter = getBoundsOnScreen(view);
		transition.setEpicenterCallback(new Transition.EpicenterCallback() {
			@Override
			public Rect onGetEpicenter(Transition transition) {
				return epicenter;
			}
		});
	}

	/**
	 * Replaces target views in transition with the new targets.
	 */
	@SuppressWarnings("unchecked")
	public static void replaceTransitionTargets(Object transitionObject, View view, Map namedViews,
	                                            ArrayList transitioningViews) {
		TransitionSet transition = (TransitionSet) transitionObject;
		transitioningViews.clear();
		transitioningViews.addAll(namedViews.values());
		// The target list is cleared and rebuilt from the named views.
		List<View> targets = transition.getTargets();
		targets.clear();
		int count = transitioningViews.size();
		for (int i = 0; i < count; i++) {
			View view1 = (View) transitioningViews.get(i);
			int startSize = targets.size();
			// Only entries before startSize are checked, so a view is compared against earlier
			// passes, not this one.
			if (!containsView(targets, view1, startSize)) {
				targets.add(view1);
				// Also add children to ensure Transitions that capture visibility
				// work properly since they don't use target info directly.
				for (int j = startSize; j < targets.size(); j++) {
					View target = targets.get(j);
					if (target instanceof ViewGroup) {
						ViewGroup parent = (ViewGroup) target;
						int childCount = parent.getChildCount();
						for (int k = 0; k < childCount; k++) {
							View child = parent.getChildAt(k);
							if (!containsView(targets, child, startSize)) {
								targets.add(child);
							}
						}
					}
				}
			}
		}
		// view is added after the named views and their subtrees.
		transitioningViews.add(view);
		addTargets(transition, transitioningViews);
	}

	/**
	 * Returns true if targets contains view before endIndex.
	 */
	private static boolean containsView(List targets, View view, int endIndex) {
		for (int i = 0; i < endIndex; i++) {
			if (targets.get(i) == view) {
				return true;
			}
		}
		return false;
	}

	static Rect getBoundsOnScreen(View view) {
		final Rect epicenter = new Rect();
		final int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		epicenter.set(loc[0], loc[1], loc[0] + view.getWidth(),
				loc[1] + view.getHeight());
		return epicenter;
	}

	/**
	 * Collects visible leaf views and transition groups under the given view.
	 */
	@SuppressWarnings("unchecked")
	static void collectVisibleTargets(ArrayList transitioningViews, View container) {
		if (container.getVisibility() == View.VISIBLE) {
			if (container instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) container;
				if (parent.isTransitionGroup()) {
					transitioningViews.add(parent);
				} else {
					final int count = parent.getChildCount();
					for (int i = 0; i < count; i++) {
						View child = parent.getChildAt(i);
						collectVisibleTargets(transitioningViews, child);
					}
				}
			} else {
				transitioningViews.add(container);
			}
		}
	}

	/**
	 * Adds views with transition names from the child hierarchy.
	 */
	@SuppressWarnings("unchecked")
	public static void collectNamedViews(Map namedViews, View view) {
		if (view.getVisibility() == View.VISIBLE) {
			String transitionName = view.getTransitionName();
			if (transitionName != null) {
				namedViews.put(transitionName, view);
			}
			if (view instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) view;
				final int count = parent.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = parent.getChildAt(i);
					collectNamedViews(namedViews, child);
				}
			}
		}
	}

	/**
	 * Removes views from transitions whose targets are exactly these views.
	 */
	public static void removeTargets(Object transitionObject, ArrayList views) {
		Transition transition = (Transition) transitionObject;
		if (transition instanceof TransitionSet) {
			TransitionSet set = (TransitionSet) transition;
			int numTransitions = set.getTransitionCount();
			for (int i = 0; i < numTransitions; i++) {
				Transition child = set.getTransitionAt(i);
				removeTargets(child, views);
			}
		} else if (!hasEmptyTargetFilters(transition)) {
			List<View> targets = transition.getTargets();
			if (targets != null && targets.size() == views.size() &&
					targets.containsAll(views)) {
				for (int i = views.size() - 1; i >= 0; i--) {
					transition.removeTarget((View) views.get(i));
				}
			}
		}
	}

	public static void addTargets(Object transitionObject, ArrayList views) {
		Transition transition = (Transition) transitionObject;
		if (transition instanceof TransitionSet) {
			TransitionSet set = (TransitionSet) transition;
			int numTransitions = set.getTransitionCount();
			for (int i = 0; i < numTransitions; i++) {
				Transition child = set.getTransitionAt(i);
				addTargets(child, views);
			}
		} else if (!hasEmptyTargetFilters(transition) && isNullOrEmpty(transition.getTargets())) {
			int size = views.size();
			for (int i = 0; i < size; i++) {
				transition.addTarget((View) views.get(i));
			}
		}
	}

	/**
	 * True when any id, name or type target is set. Such transitions are left alone by addTargets
	 * and removeTargets.
	 */
	private static boolean hasEmptyTargetFilters(Transition transition) {
		return !isNullOrEmpty(transition.getTargetIds()) ||
				!isNullOrEmpty(transition.getTargetNames()) ||
				!isNullOrEmpty(transition.getTargetTypes());
	}

	private static boolean isNullOrEmpty(List list) {
		return list == null || list.isEmpty();
	}



	public static final class ViewRef {
		public View view;
	}

	public interface ViewProvider {
		View getView();
	}
}
