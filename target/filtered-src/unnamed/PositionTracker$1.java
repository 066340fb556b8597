package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PositionTracker$1 extends BroadcastReceiver {
	PositionTracker tracker;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing "pos" extra reads as 0. pos is always overwritten; lastPos and
		// lastUpdateMillis change only while listening.
		int pos = intent.getIntExtra("pos", 0);
		PositionTracker t = tracker;
		int v = pos;
		t.pos = v;
		boolean b = t.listening;
		if (b) {
			t.lastUpdateMillis = System.currentTimeMillis();
			t.lastPos = t.pos;
		}
	}
}
