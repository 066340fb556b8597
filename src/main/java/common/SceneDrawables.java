package common;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * What a text view keeps while it animates from one scene's params to the next: the changed-flags,
 * the values it comes from and goes to, and the drawables that fade.
 */
public class SceneDrawables {
	public int flags;
	public float alphaTrack;
	public int colorFrom, colorTo;
	public int alphaFrom, alphaTo;
	public Drawable backgroundSpecDrawable;
	public Drawable drawable;
	public Drawable textDrawable;
	public DrawableSpec drawableSpecOut;
	public int drawableMode;
	public int tintMode;
	public int lineCountFrom, gravityFrom, textAlignmentFrom, paddingFrom, drawablePaddingFrom, drawablePositionFrom;
	public boolean flippedFrom;
	public Rect boundsRect, boundsRectOut;
	public int drawableXOut, drawableYOut;
}
