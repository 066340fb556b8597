package shared;

import android.view.ViewGroup;

import com.lanvobex.widget.base.DialogBehavior;

/** What a dialog's drag handling works with: the behavior, its frame, who hears the gestures, the config and the scene. */
public final class DialogLayoutHelper {
	public final DialogBehavior behavior;
	public final ViewGroup frame;
	public final GestureCallbacks callbacks;
	public final DialogConfig config;
	public ViewAnimatorHolder scene;

	public DialogLayoutHelper(DialogBehavior behavior, ViewGroup frame, GestureCallbacks callbacks, DialogConfig config) {
		this.behavior = behavior;
		this.frame = frame;
		this.callbacks = callbacks;
		this.config = config;
	}
}
