package shared;

import android.view.Window;

/**
 * A window callback set in front of the window's own one; wrapped is the callback it stands in front of, put back
 * when the wrapper is no longer needed.
 */
public abstract class WindowCallbackWrapper implements Window.Callback {
	public final Window.Callback wrapped;

	public WindowCallbackWrapper(Window.Callback wrapped) {
		this.wrapped = wrapped;
	}
}
