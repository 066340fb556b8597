package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reference-counted. Only the first lock() and the matching last unlock() change the activity's
 * requested orientation.
 */
public final class OrientationLock {
	@NonNull
	private final Activity activity;
	private int savedOrientation;
	private int lockCount;

	public OrientationLock(@NonNull Activity activity) {
		this.activity = activity;
	}

	@Nullable
	public static OrientationLock from(Context context) {
		Activity activity = NullChecks.findActivity(context);
		if (activity instanceof OrientationLockProvider) {
			return ((OrientationLockProvider)activity).getOrientationLock();
		} else {
			return null;
		}
	}

	public final boolean lock() {
		boolean changed = ++lockCount == 1;
		if (changed) {
			// Saves the orientation requested before the first lock so the last unlock can restore
			// it.
			savedOrientation = activity.getRequestedOrientation();
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
		return changed;
	}

	public final boolean unlock() {
		boolean changed = false;
		if (lockCount == 1) {
			lockCount = 0;
			changed = true;
			activity.setRequestedOrientation(savedOrientation);
		} else if (lockCount > 0) {
			lockCount--;
		}
		return changed;
	}

	public interface OrientationLockProvider {
		@NonNull
		OrientationLock getOrientationLock();
	}
}
