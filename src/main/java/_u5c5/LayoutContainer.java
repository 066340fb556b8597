package _u5c5;

import android.util.AttributeSet;
import android.view.ViewGroup;

/** A layout whose children's params can be made from attributes with a default style. */
public interface LayoutContainer {
	ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs, int defStyleAttr, int defStyleRes);
}
