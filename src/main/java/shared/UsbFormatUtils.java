package shared;

import android.view.View;
import android.view.ViewParent;

import com.lanvobex.widget.base.SceneFastLayout;

/** Finds the scenes a view lives in. */
public final class UsbFormatUtils {
	/** The scenes of the layout itself, or null when it is no scene layout */
	public static ViewAnimatorHolder getSceneFor(View layout) {
		return layout instanceof SceneFastLayout ? ((SceneFastLayout)layout).sceneDelegate : null;
	}

	/** The scenes of the nearest scene layout around the view (itself included), or null */
	public static ViewAnimatorHolder findSceneFor(View view) {
		View v = view;
		while(v != null) {
			if(v instanceof SceneFastLayout) return ((SceneFastLayout)v).sceneDelegate;
			final ViewParent p = v.getParent();
			v = p instanceof View ? (View)p : null;
		}
		return null;
	}
}
