package com.lanvobex.widget;

import android.app.Activity;
import android.content.Context;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ListenerList;
import unnamed.ObjectList;
import unnamed.UiUtils;

public class BackButtonHelper implements Behavior {
	protected ListenerList mBackButtonListeners = new ListenerList(2, BackButtonListener.class);

	@Nullable
	public static BackButtonHelper from(final Context context) {
		final Activity activity = UiUtils.findActivity(context);
		// Returns null unless the context's activity implements BackButtonHost.
		return activity instanceof BackButtonHost ? ((BackButtonHost) activity).getHelper() : null;
	}

	public interface BackButtonListener {
		/**
		 * Invoked only if the object is registered to listen for back button events.
		 *
		 * @return <code>false</code> if the back button key should be pass through to other listeners,
		 * <code>true</code> if the back button key was handled and the event shouldn't pass through to other listeners.
		 */
		public boolean onBackButtonPressed();
	}

	/**
	 * Host must implement this interfaces for registering itself with the helper
	 */
	public interface BackButtonHost {
		@NonNull
		public BackButtonHelper getHelper();
	}

	/**
	 * Dispatches the back button press to the registered listeners, the last added first.
	 *
	 * @return <code>true</code> if the back button key handled and should be consumed or <code>false</code> if the key should passthrough to the
	 * default behaviour.
	 */
	public boolean onBackPressed() {
		final ObjectList list = this.mBackButtonListeners;
		boolean consume = false;
		// Walks from the end, so the most recently added listener is asked first. Dispatch stops
		// at the first listener that returns true.
		for (int i = list.size - 1; i >= 0; i--) {
			final BackButtonListener listener = ((BackButtonListener[]) list.items)[i];
			// Null slots are skipped, and the list is compacted after dispatch.
			if (listener != null && listener.onBackButtonPressed()) {
				consume = true;
				break;
			}
		}
		// Compacts even when a listener consumed the press.
		this.mBackButtonListeners.compact();
		return consume;
	}

	public void addBackButtonListener(@NonNull final BackButtonListener l) {
		mBackButtonListeners.add(l);
	}

	public void removeBackButtonListener(@NonNull final BackButtonListener l) {
		mBackButtonListeners.removeValue(l);
	}
}
