package shared;

import android.view.MotionEvent;
import android.view.View;

/** Hands the touches of a dialog frame to the dialog, by kind (0: the frame's own touches). */
public final class DialogTouchListener implements View.OnTouchListener {
	public final int kind;
	public final TouchListener listener;

	public DialogTouchListener(int kind, TouchListener listener) {
		this.kind = kind;
		this.listener = listener;
	}

	@Override public boolean onTouch(View v, MotionEvent event) {
		return kind == 0 && listener.onDialogTouch(event);
	}
}
