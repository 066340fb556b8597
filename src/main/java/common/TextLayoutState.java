package common;

import android.content.res.ColorStateList;

/**
 * The text view params one scene gives: colors, backgrounds, compound drawable and its tint, and
 * the int params, Integer.MIN_VALUE where the scene gives none.
 */
public class TextLayoutState implements Cloneable {
	public ColorStateList textColors;
	public ColorStateList tint;
	public DrawableSpec background;
	public DrawableSpec backgroundDrawable;
	public DrawableSpec drawable;
	public int maxLines = Integer.MIN_VALUE;
	public int gravity = Integer.MIN_VALUE;
	public int textAlignment = Integer.MIN_VALUE;
	public int drawablePadding = Integer.MIN_VALUE;
	public int drawableHeightAttr = Integer.MIN_VALUE;
	public int drawablePosition = Integer.MIN_VALUE;
	public int drawableFlipped = Integer.MIN_VALUE;

	@Override public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
