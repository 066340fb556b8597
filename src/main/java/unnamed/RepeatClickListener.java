/*
 * Repeats a callback while a view stays pressed after a long click. onLongClick records the start
 * time, resets the counter and posts this runnable, and run calls the listener and reposts itself
 * every intervalMs while the view is pressed. A touch up or cancel, or a key up of Enter or D-pad
 * center, removes pending runs and, if a sequence started, fires one final call with count -1 and
 * clears startTime. It starts only as the view's long-click listener and stops only through its
 * touch or key callbacks.
 */
package unnamed;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;

public final class RepeatClickListener implements View.OnLongClickListener, View.OnTouchListener, View.OnKeyListener, Runnable {

	@NonNull private final View targetView;
	@NonNull private final OnRepeatListener callback;
	private long intervalMs;

	/**
	 * Zero means no repeat sequence is running, which keeps a second up event from sending another
	 * final call.
	 */
	private long startTime;
	private int repeatCount;

	public RepeatClickListener(@NonNull View v, int intervalMs, @NonNull OnRepeatListener listener) {
		targetView = v;
		this.intervalMs = intervalMs;
		callback = listener;
	}

	@Override
	public final void run() {
		fireRepeat(false);

		if (targetView.isPressed()) {
			targetView.postDelayed(this, intervalMs);
		}
	}

	private void fireRepeat(boolean last) {
		final long now = SystemClock.elapsedRealtime();

		// Duration is the time since the long click: a start at 1000 ms and now at 1350 ms gives
		// 350. The count is 0 on the first run, then 1, and so on, or -1 for the final call.
		callback.onRepeat(targetView, (int)(now - startTime), last ? -1 : repeatCount++);
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					targetView.removeCallbacks(this);

					if (startTime != 0) {
						fireRepeat(true);

						startTime = 0;
					}
					break;
			}
		}

		return false;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			targetView.removeCallbacks(this);

			if (startTime != 0) {
				fireRepeat(true);

				startTime = 0;
			}
		}

		return false;
	}

	@Override
	public final boolean onLongClick(View v) {
		startTime = SystemClock.elapsedRealtime();
		repeatCount = 0;
		targetView.post(this);

		return true;
	}

	public interface OnRepeatListener {
		/**
		 * If loopCount == -1, then it's the last run. Clean Up time.
		 */
		public void onRepeat(@NonNull View v, int duration, int loopCount);
	}
}
