/*
 * Lays out help children next to anchor views found anywhere in the window, keeping each child
 * inside this layout and clear of children placed before it. onMeasure measures each child with
 * the base class's layoutChild and resolves its anchor from a cached view, an id looked up from
 * the root view, or this layout itself. It converts the anchor's root position into this layout's
 * coordinates and asks tryPlaceAt for the requested side, then for the other sides among 0 to 2.
 * tryPlaceAt builds a rectangle, pushes it back inside the measured size, and rejects it if it
 * overlaps an earlier child. For a Help child it also passes the anchor rectangle so the arrow can
 * point at it. Padding is the padding present at construction plus the window insets obtained from
 * the parent.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.SceneFastLayout;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.Scene;
import unnamed.UiUtils;

@SuppressWarnings("javadoc")
public class HelpLayout extends SceneFastLayout implements FastLayout.WindowInsetsProvider, Scene.SceneMarker {

	/**
	 * These are scratch arrays, reused on every measure pass for the anchor's and this layout's
	 * positions in the root.
	 */
	@NonNull
	private final int[] anchorLocation = new int[2];
	@NonNull
	private final int[] rootLocation = new int[2];
	/**
	 * The padding read at construction is kept separately because onApplyWindowInsets adds insets
	 * to these base values, not to the current padding. Applying insets again therefore never
	 * stacks them.
	 */
	private int basePaddingLeft;
	private int basePaddingRight;
	private int basePaddingTop;
	private int basePaddingBottom;

	/**
	 * XML children get HelpFastLayoutParams this way, which onMeasure and tryPlaceAt cast to.
	 */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	public HelpLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Children are not clipped, so a Help child's arrow drawn outside its bounds stays
		// visible.
		setClipChildren(false);

		basePaddingLeft = getPaddingLeft();
		basePaddingRight = getPaddingRight();
		basePaddingTop = getPaddingTop();
		basePaddingBottom = getPaddingBottom();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		WindowInsets insets = getLastWindowInsets();
		// The parent's last known insets are applied again on attach; if the parent is not a
		// WindowInsetsProvider there is nothing to apply.
		if (insets != null) dispatchApplyWindowInsets(insets);
	}

	@Override
	public WindowInsets getLastWindowInsets() {
		ViewParent parent = getParent();
		return parent instanceof WindowInsetsProvider ? ((WindowInsetsProvider) parent).getLastWindowInsets() : null;
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// For example, a base top padding of 16 with a 24 px status bar inset gives a top padding
		// of 40.
		setPadding(basePaddingLeft + insets.getSystemWindowInsetLeft(),
				basePaddingTop + insets.getSystemWindowInsetTop(),
				basePaddingRight + insets.getSystemWindowInsetRight(),
				basePaddingBottom + insets.getSystemWindowInsetBottom());
		requestLayout();

		return super.onApplyWindowInsets(insets);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		final int left = getPaddingLeft();
		final int right = getPaddingRight();
		final int top = getPaddingTop();
		final int bottom = getPaddingBottom();

		final int horizontalPadding = left + right;
		final int verticalPadding = top + bottom;

		final int minWidth = getSuggestedMinimumWidth();
		// getDefaultSize takes the offered size for EXACTLY and AT_MOST and the suggested minimum
		// only for UNSPECIFIED.
		final int measuredWidth = getDefaultSize(minWidth, widthMeasureSpec);

		final int minHeight = getSuggestedMinimumHeight();
		final int measuredHeight = getDefaultSize(minHeight, heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);

		// Space available inside the padding
		int widthUsed = measuredWidth - horizontalPadding;
		// The space is clamped to 0 when the padding exceeds the measured size.
		if (widthUsed < 0) widthUsed = 0;
		int heightUsed = measuredHeight - verticalPadding;
		if (heightUsed < 0) heightUsed = 0;

		final int rightBound;
		switch (widthSpecMode) {
			case MeasureSpec.EXACTLY:
			case MeasureSpec.AT_MOST: {
				// The right edge is the offered width minus the right padding, never left of the
				// left padding; for example, width 400 with 16/16 padding gives 384.
				rightBound = Math.max(left, widthSize - right);
				break;
			}
			default: { // MeasureSpec.UNSPECIFIED:
				// Integer.MIN_VALUE is stored when the spec offers no size.
				rightBound = Integer.MIN_VALUE;
				break;
			}
		}

		final int bottomBound;
		switch (heightSpecMode) {
			case MeasureSpec.EXACTLY:
			case MeasureSpec.AT_MOST: {
				bottomBound = Math.max(top, heightSize - bottom);
				break;
			}
			default: { // MeasureSpec.UNSPECIFIED:
				bottomBound = Integer.MIN_VALUE;
				break;
			}
		}

		// Cursor, bounds and scroll ranges are base-class state, reset here before any child is
		// measured.
		horizontalScrollRange = minWidth - right;
		if (horizontalScrollRange < 0) horizontalScrollRange = 0;
		verticalScrollRange = minHeight - bottom;
		if (verticalScrollRange < 0) verticalScrollRange = 0;
		cursorX = left;
		cursorY = top;
		this.rightBound = rightBound;
		this.bottomBound = bottomBound;
		baseLeft = left;
		baseTop = top;
		baseRight = rightBound;
		baseBottom = bottomBound;

		// This layout's own root position is the origin that anchor positions are made relative
		// to.
		UiUtils.computeLocationInRoot(this, rootLocation);

		final int childCount = getChildCount();

		int layoutPass = this.layoutPass;
		main: for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			final HelpFastLayoutParams lp = (HelpFastLayoutParams) UiUtils.assertNonNull(child.getLayoutParams());
			try {
				// tryPlaceAt reads the child's size from the result bounds, so layoutChild must
				// run before any placement.
				layoutChild(child, lp, widthUsed, Integer.MIN_VALUE, heightUsed, Integer.MIN_VALUE, layoutPass);

				int[] anchorLocation = this.anchorLocation;

				View anchorView = lp.anchorView;

				if (anchorView == null) {
					// no anchor specified, just set anchorView = this if anchor id is not specified 
					if (lp.anchorId == View.NO_ID) {
						lp.anchorView = this;
						// A child anchored to this layout skips anchor placement and keeps the
						// bounds layoutChild gave it.
						continue;
					}

					// anchorView is null, but anchorId is still specified - anchorView will be searched
					anchorView = getRootView().findViewById(lp.anchorId);

					// If the id is not found in the window, the child collapses to an empty
					// rectangle at 0,0. anchorView stays null, so the search runs again on the
					// next measure.
					if (anchorView == null) {
						lp.setBounds(0, 0, 0, 0);
						lp.anchorView = null;
						continue;
					}

					// The found view is cached, so later passes skip the id search.
					lp.anchorView = anchorView;
				} else if (lp.anchorView == this) {
					// This skips children that an earlier pass anchored to this layout.
					continue;
				}
				UiUtils.computeLocationInRoot(anchorView, anchorLocation);
				// For example, an anchor at root (120, 600) with this layout at root (0, 80) gives
				// (120, 520).
				final int anchorX = anchorLocation[0] - rootLocation[0];
				final int anchorY = anchorLocation[1] - rootLocation[1];

				if (tryPlaceAt(child, lp, lp.anchorSide, i, anchorX, anchorY, anchorView)) {
					continue;
				}

				// The fallback tries sides 0, 1 and 2 in order, skipping the one already tried; on
				// success, continue main moves on to the next child.
				for (int j = 0; j < 3; j++) {
					if (lp.anchorSide == j) continue;

					if (tryPlaceAt(child, lp, j, i, anchorX, anchorY, anchorView)) {
						continue main;
					}
				}

				// nothing was found
				lp.setBounds(0, 0, 0, 0);
			} catch (StackOverflowError e) {
				// The error is logged and the loop carries on with the next child, which keeps
				// whatever bounds were last written.
				Log.e("HelpLayout", "failed child=" + child + " me=" + this, e);
			}
		}
	}

	/**
	 * Side 0 places the child above the anchor, 1 to its right, 2 below and 3 to its left, and any
	 * other value is treated as 0. On false the params are left unchanged. On true the child's
	 * bounds are committed, and a Help child gets the anchor rectangle in its own coordinates.
	 */
	private boolean tryPlaceAt(final @NonNull View child, final @NonNull HelpFastLayoutParams lp, final int side, final int i, int anchorX,
			int anchorY, final @NonNull View anchorView) {
		int left, top;

		switch (side) {
			case 0:
			default: { // top
				// With keepPosition, the coordinate along the anchor edge is taken from the
				// current result bounds instead of being centred on the anchor.
				if (lp.keepPosition) left = lp.resultLeft;
				else left = anchorX + (anchorView.getWidth() - lp.getPlacedWidth()) / 2;

				if (lp.centerOnAnchor) {
					top = anchorY + anchorView.getHeight() / 2 - lp.getPlacedHeight() - lp.bottomMargin;
				} else {
					top = anchorY - lp.getPlacedHeight() - lp.bottomMargin;
					// The anchor rectangle is shifted by half its size so that its centre, which
					// Help aims at, lands on the edge facing the child. For example, an anchor at
					// y 500 with height 40 becomes 480, and 480 + 20 = 500 is the top edge.
					anchorY -= anchorView.getHeight() / 2;
				}
				break;
			}
			case 1: { // right
				if (lp.centerOnAnchor) {
					left = anchorX + anchorView.getWidth() / 2 + lp.leftMargin;
				} else {
					left = anchorX + anchorView.getWidth() + lp.leftMargin;
					anchorX += anchorView.getWidth() / 2;
				}
				if (lp.keepPosition) top = lp.resultTop;
				else top = anchorY + (anchorView.getHeight() - lp.getPlacedHeight()) / 2;
				break;
			}
			case 2: { // bottom
				if (lp.keepPosition) left = lp.resultLeft;
				else left = anchorX + (anchorView.getWidth() - lp.getPlacedWidth()) / 2;

				if (lp.centerOnAnchor) {
					top = anchorY + anchorView.getHeight() / 2 + lp.topMargin;
				} else {
					top = anchorY + anchorView.getHeight() + lp.topMargin;
					anchorY += anchorView.getHeight() / 2;
				}
				break;
			}
			case 3: { // left
				if (lp.centerOnAnchor) {
					left = anchorX + anchorView.getWidth() / 2 - lp.getPlacedWidth() - lp.rightMargin;
				} else {
					left = anchorX - lp.getPlacedWidth() - lp.rightMargin;
					anchorX -= anchorView.getWidth() / 2;
				}
				if (lp.keepPosition) top = lp.resultTop;
				else top = anchorY + (anchorView.getHeight() - lp.getPlacedHeight()) / 2;
				break;
			}
		}

		// A negative position is replaced by the margin, not by 0, so a child at -12 with a top
		// margin of 8 ends up at 8.
		if (top < 0) top = lp.topMargin;
		if (left < 0) left = lp.leftMargin;

		int right = left + lp.getPlacedWidth();
		int bottom = top + lp.getPlacedHeight();

		// A child that spills past the right edge is pulled back to rightMargin from it; if it
		// still starts left of 0 it is too wide, and this side fails.
		if (right > getMeasuredWidth()) {
			right = getMeasuredWidth() - lp.rightMargin;
			left = right - lp.getPlacedWidth();
			if (left < 0) return false; // doesn't fit into required side
		}

		if (bottom > getMeasuredHeight()) {
			bottom = getMeasuredHeight() - lp.bottomMargin;
			top = bottom - lp.getPlacedHeight();
			if (top < 0) return false; // doesn't fit into required side
		}

		// Only children before index i are checked, because later ones have not been placed in
		// this pass; keepPosition children skip the check entirely.
		if (lp.keepPosition == false) {
			for (int j = 0; j < i; j++) {
				HelpFastLayoutParams clp = (HelpFastLayoutParams) getChildAt(j).getLayoutParams();

				// Rectangles that only touch do not count as overlapping: a right edge of 100 and
				// a left edge of 100 pass.
				if (clp.resultLeft >= right || left >= clp.resultRight) continue;
				if (clp.resultTop >= bottom || top >= clp.resultBottom) continue;
				return false;
			}
		}

		lp.setBounds(left, top, right, bottom);
		if (child instanceof Help) {
			Help helpView = (Help) child;
			// Anchor coordinates are converted to be relative to the child's top-left, which is
			// what Help.draw expects.
			helpView.setAnchorViewRect(anchorX - left, anchorY - top, anchorView.getWidth(), anchorView.getHeight());
		}

		return true;
	}

	@Override
	public final FastLayout.FlexLayoutParams createLayoutParams(AttributeSet attrs) {
		return new HelpFastLayoutParams(getContext(), attrs);
	}

	@Override
	public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only HelpFastLayoutParams are accepted, and any other params are converted through
		// generateLayoutParams(p).
		return p instanceof HelpFastLayoutParams;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new HelpFastLayoutParams(p);
	}

	/**
	 * Layout params which place the child next to an anchor view
	 */
	public static final class HelpFastLayoutParams extends FastLayout.FlexLayoutParams {

		/**
		 * anchorSide takes the side codes used by tryPlaceAt. anchorView caches the anchor that
		 * onMeasure resolves, and it becomes this layout when anchorId is NO_ID.
		 */
		public int anchorSide;
		public int anchorId;
		@Nullable
		public View anchorView;

		/** true: place the child relative to the anchor's center, otherwise - relative to the anchor's edge */
		public boolean centerOnAnchor;
		/**
		 * When true, the child keeps its current coordinate along the anchor edge and is not
		 * checked for overlap with earlier children.
		 */
		public boolean keepPosition;

		public HelpFastLayoutParams(ViewGroup.LayoutParams p) {
			super(p);
		}

		public HelpFastLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs, 0, 0);

			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.help_layout, 0, 0);
			// Without the attribute, anchorId is NO_ID, which anchors the child to the layout
			// itself.
			anchorId = a.getResourceId(0, View.NO_ID);

			anchorSide = a.getInteger(1, 0);

			centerOnAnchor = a.getBoolean(2, false);
			keepPosition = a.getBoolean(3, false);
			a.recycle();
		}

		/**
		 * The result bounds hold the child's final position in this layout and also define its
		 * size for getPlacedWidth and getPlacedHeight.
		 */
		final void setBounds(int l, int t, int r, int b) {
			resultLeft = l;
			resultTop = t;
			resultRight = r;
			resultBottom = b;
		}

		/**
		 * This is valid only after layoutChild has set the bounds, and it is 0 after setBounds(0,
		 * 0, 0, 0).
		 */
		final int getPlacedWidth() {
			return resultRight - resultLeft;
		}

		final int getPlacedHeight() {
			return resultBottom - resultTop;
		}
	}
}
