package misc;

import android.os.Handler;
import android.os.Looper;

/** The main thread's handler for the app's delayed tasks. */
public class DelayedHandler extends Handler {
	public DelayedHandler() {
		super(Looper.getMainLooper());
	}
}
