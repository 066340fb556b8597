package shared;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * A window callback set in front of the window's own one; wrapped is the callback it stands in front of, put back
 * when the wrapper is no longer needed. Every call goes on to wrapped unless a subclass takes it; with an owner, a
 * released back key is first offered to the owner's onBackButtonIntercepted2.
 */
public class WindowCallbackWrapper implements Window.Callback {
	public final Window.Callback wrapped;

	public final BackPressHandler owner;

	public WindowCallbackWrapper(Window.Callback wrapped) {
		this(null, wrapped);
	}

	public WindowCallbackWrapper(BackPressHandler owner, Window.Callback wrapped) {
		this.owner = owner;
		this.wrapped = wrapped;
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		final BackPressHandler owner = this.owner;
		if(owner != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && owner.onBackButtonIntercepted2()) return true;
		}
		return wrapped.dispatchKeyEvent(event);
	}

	@Override public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return wrapped.dispatchKeyShortcutEvent(event);
	}

	@Override public boolean dispatchTouchEvent(MotionEvent event) {
		return wrapped.dispatchTouchEvent(event);
	}

	@Override public boolean dispatchTrackballEvent(MotionEvent event) {
		return wrapped.dispatchTrackballEvent(event);
	}

	@Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return wrapped.dispatchGenericMotionEvent(event);
	}

	@Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return wrapped.dispatchPopulateAccessibilityEvent(event);
	}

	@Override public View onCreatePanelView(int featureId) {
		return wrapped.onCreatePanelView(featureId);
	}

	@Override public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return wrapped.onCreatePanelMenu(featureId, menu);
	}

	@Override public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return wrapped.onPreparePanel(featureId, view, menu);
	}

	@Override public boolean onMenuOpened(int featureId, Menu menu) {
		return wrapped.onMenuOpened(featureId, menu);
	}

	@Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return wrapped.onMenuItemSelected(featureId, item);
	}

	@Override public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		wrapped.onWindowAttributesChanged(attrs);
	}

	@Override public void onContentChanged() {
		wrapped.onContentChanged();
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		wrapped.onWindowFocusChanged(hasFocus);
	}

	@Override public void onAttachedToWindow() {
		wrapped.onAttachedToWindow();
	}

	@Override public void onDetachedFromWindow() {
		wrapped.onDetachedFromWindow();
	}

	@Override public void onPanelClosed(int featureId, Menu menu) {
		wrapped.onPanelClosed(featureId, menu);
	}

	@Override public boolean onSearchRequested() {
		return wrapped.onSearchRequested();
	}

	@Override public boolean onSearchRequested(SearchEvent searchEvent) {
		return wrapped.onSearchRequested(searchEvent);
	}

	@Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return wrapped.onWindowStartingActionMode(callback);
	}

	@Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return wrapped.onWindowStartingActionMode(callback, type);
	}

	@Override public void onActionModeStarted(ActionMode mode) {
		wrapped.onActionModeStarted(mode);
	}

	@Override public void onActionModeFinished(ActionMode mode) {
		wrapped.onActionModeFinished(mode);
	}

	@Override public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
		wrapped.onProvideKeyboardShortcuts(data, menu, deviceId);
	}

	@Override public void onPointerCaptureChanged(boolean hasCapture) {
		wrapped.onPointerCaptureChanged(hasCapture);
	}
}
