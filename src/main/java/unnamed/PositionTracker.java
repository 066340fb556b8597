/*
 * Keeps the latest playback position from a broadcast; PositionReceiver copies each "pos" extra
 * into pos and, only while listening is true, also records it as lastPos with the wall-clock time.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * PositionReceiver writes these fields whenever its broadcast arrives.
 */
public final class PositionTracker {
	public long lastUpdateMillis;
	public int lastPos;
	public boolean listening;
	public int pos;

	public static class PositionReceiver extends BroadcastReceiver {
		/**
		 * Must be assigned before the first broadcast arrives, since onReceive writes through it
		 * without a null check.
		 */
		PositionTracker tracker;

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a "pos" extra sets the position to 0.
			int pos = intent.getIntExtra("pos", 0);
			tracker.pos = pos;
			if (tracker.listening) {
				tracker.lastUpdateMillis = System.currentTimeMillis();
				tracker.lastPos = tracker.pos;
			}
		}
	}
}
