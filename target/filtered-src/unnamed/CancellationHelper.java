package unnamed;

import android.os.Build;
import android.os.CancellationSignal;

/** holds a lazily created android CancellationSignal.
 */

public final class CancellationHelper {
    public Object cancellationSignal; // android.os.CancellationSignal, never created below API 16
    public boolean cancelRequested;
    public boolean canceled;

    public final boolean isCanceled() {
        synchronized (this) {
            return canceled;
        }
    }

    /**
     * Returns null below API 16. Otherwise it makes one signal lazily under the lock and returns
     * that same signal every time.
     */
    public final Object getCancellationSignal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return null;

        Object sg;
        synchronized (this) {
            if (cancellationSignal == null) {
                cancellationSignal = new CancellationSignal();
                // A cancel recorded before the signal existed is applied at once, so late callers
                // still see it.
                if (canceled) ((CancellationSignal) cancellationSignal).cancel(); // check request
            }
            sg = cancellationSignal;
		}
		return sg;
	}

}
