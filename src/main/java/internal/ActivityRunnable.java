package internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * Work an activity posts for later: kind 0 recreates it after its skin changed; kind 1, after destruction on API 25
 * and lower, clears the input method manager's views that still point at the destroyed activity, so it can be
 * collected.
 */
public final class ActivityRunnable implements Runnable {
	private final Activity activity;
	private final int kind;

	public ActivityRunnable(Activity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override public void run() {
		if (kind == 0) {
			if (!activity.isFinishing() && !activity.isDestroyed()) activity.recreate();
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		for (String name : new String[]{"mCurRootView", "mServedView", "mNextServedView"}) {
			try {
				Field f = InputMethodManager.class.getDeclaredField(name);
				f.setAccessible(true);
				Object v = f.get(imm);
				if (v instanceof View && ((View) v).getContext() == activity) f.set(imm, null);
			} catch (Throwable t) {
				Log.w("ActivityRunnable", name, t);
			}
		}
	}
}
