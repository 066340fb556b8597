package shared;

import android.app.Activity;

/**
 * A step posted to run later on the main thread. Kind 11: the main screen's delayed step after its content is set,
 * which brings the window's show-when-locked state in line with the lock screen (LockScreenHelper.refreshLock).
 */
public final class PhaseRunnable implements Runnable {
	private final int kind;
	private final Object target;

	public PhaseRunnable(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override public void run() {
		if (kind == 11 && target instanceof LockScreenHost && !((Activity)target).isFinishing()) {
			((LockScreenHost)target).getLockScreenHelper().refreshLock();
		}
	}
}
