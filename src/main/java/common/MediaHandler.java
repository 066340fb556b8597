package common;

import android.os.Handler;
import android.os.Looper;

/** The media button receiver's handler: what is the message it sends itself, async whether its messages skip sync barriers. */
public final class MediaHandler extends Handler {
	public final int what;
	public final boolean async;

	public MediaHandler(Looper looper, int what, boolean async) {
		super(looper);
		this.what = what;
		this.async = async;
	}
}
