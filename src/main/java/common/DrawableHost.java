package common;

/** A view that shows a drawable given by resource id. */
public interface DrawableHost {
	void setDrawableResId(int resId);
}
