package unnamed;

import android.graphics.Rect;
import android.transition.Transition;

final class ViewRefEpicenterCallback extends Transition.EpicenterCallback {
	final TransitionUtils.ViewRef viewRef;
	private Rect epicenter;

	ViewRefEpicenterCallback(TransitionUtils.ViewRef viewRef) {
		this.viewRef = viewRef;
	}

	@Override
	public Rect onGetEpicenter(Transition transition) {
		// Bounds are taken once, on the first call after the view is set. Until then the epicenter
		// is null.
		if (epicenter == null && viewRef.view != null) epicenter = TransitionUtils.getBoundsOnScreen(viewRef.view);
		return epicenter;
	}
}
