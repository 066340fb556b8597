package common;

import android.view.View;

/** A view's deferred action by kind; 29 requests a layout. */
public final class ViewAction implements Runnable {
	public final int kind;
	public final View view;

	public ViewAction(int kind, View view) {
		this.kind = kind;
		this.view = view;
	}

	@Override public void run() {
		if(kind == 29) view.requestLayout();
	}
}
