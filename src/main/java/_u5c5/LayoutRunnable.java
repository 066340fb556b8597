package _u5c5;

import android.view.View;

import com.lanvobex.audioplayer.MainActivity;

/**
 * Layout work a view posts to run once later. Kind 18: the top navigation scene's first non-empty size, after
 * which it lays out again with the measured state.
 */
public final class LayoutRunnable implements Runnable {
	private final View view;
	private final int kind;
	private final MainActivity activity;

	public LayoutRunnable(View view, int kind, MainActivity activity) {
		this.view = view;
		this.kind = kind;
		this.activity = activity;
	}

	@Override public void run() {
		if(kind == 18 && !activity.isFinishing()) view.requestLayout();
	}
}
