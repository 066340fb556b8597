package _u5c5;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * The layout params of com.lanvobex.widget.base.FastLayout: the given size, margins and gravity,
 * the sibling anchors (-1 none, a view id, or -2 the window inset), the flags that steer the
 * placement, and what the layout resolved for the child in its last pass.
 */
public class FastLayoutParams extends ViewGroup.MarginLayoutParams {
	/** The android attributes read from a layout or a style, in ascending id order */
	private static final int[] ATTRS = {
			android.R.attr.layout_width, android.R.attr.layout_height, android.R.attr.layout_gravity,
			android.R.attr.layout_margin, android.R.attr.layout_marginLeft, android.R.attr.layout_marginTop,
			android.R.attr.layout_marginRight, android.R.attr.layout_marginBottom,
			android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.maxWidth, android.R.attr.maxHeight,
	};
	static {
		Arrays.sort(ATTRS);
	}

	public int gravity;
	public int layoutFlags;
	public int stateFlags;

	public int leftAnchor = -1, topAnchor = -1, rightAnchor = -1, bottomAnchor = -1;
	public View leftAnchorView, topAnchorView, rightAnchorView, bottomAnchorView;
	public float horizontalBias, verticalBias, rightBias, bottomBias;

	public int visibilityAnchorId = -1;
	public int groupId;
	public View groupView;
	public int mirrorId;
	public View mirrorView;
	/** Index 0..3 of the layout's anchor group, -1 for none */
	public int anchorGroup = -1;

	public int minWidth, minHeight;
	public int maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;
	public float widthRatio, heightRatio;
	public float weight;
	public float scale = 1f;
	public float textScale = 1f;

	/** Resolved in the last pass: margins, edges, outer edges and the pass itself */
	public int resolvedLeft, resolvedTop, resolvedRight, resolvedBottom;
	public int left, top, right, bottom;
	public int outRight, outBottom;
	public int layoutPass;

	public FastLayoutParams(int width, int height) {
		super(width, height);
	}

	public FastLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}

	public FastLayoutParams(Context c, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(WRAP_CONTENT, WRAP_CONTENT);
		final TypedArray a = c.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes);
		width = a.getLayoutDimension(index(android.R.attr.layout_width), WRAP_CONTENT);
		height = a.getLayoutDimension(index(android.R.attr.layout_height), WRAP_CONTENT);
		gravity = a.getInt(index(android.R.attr.layout_gravity), 0);
		final int margin = a.getDimensionPixelSize(index(android.R.attr.layout_margin), -1);
		if(margin >= 0) {
			setMargins(margin, margin, margin, margin);
		} else {
			setMargins(a.getDimensionPixelSize(index(android.R.attr.layout_marginLeft), 0),
					a.getDimensionPixelSize(index(android.R.attr.layout_marginTop), 0),
					a.getDimensionPixelSize(index(android.R.attr.layout_marginRight), 0),
					a.getDimensionPixelSize(index(android.R.attr.layout_marginBottom), 0));
		}
		minWidth = a.getDimensionPixelSize(index(android.R.attr.minWidth), 0);
		minHeight = a.getDimensionPixelSize(index(android.R.attr.minHeight), 0);
		maxWidth = a.getDimensionPixelSize(index(android.R.attr.maxWidth), Integer.MAX_VALUE);
		maxHeight = a.getDimensionPixelSize(index(android.R.attr.maxHeight), Integer.MAX_VALUE);
		a.recycle();
	}

	private static int index(int attr) {
		return Arrays.binarySearch(ATTRS, attr);
	}
}
