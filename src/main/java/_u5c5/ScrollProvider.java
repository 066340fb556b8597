package _u5c5;

import android.view.WindowInsets;

/** A parent that hands its window insets down to the layouts inside it. */
public interface ScrollProvider {
	WindowInsets getWindowInsets();
}
