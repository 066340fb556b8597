package _u5c5;

import android.view.View;

/** Hears a view's scroll position change. */
public interface ScrollListener {
	void onScrolled(View view, int l, int t, int oldl, int oldt);
}
