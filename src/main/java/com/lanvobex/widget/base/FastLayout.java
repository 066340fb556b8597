/*
 * Measures and places every child during the measure pass, stores each child's final edges in its
 * FastLayoutParams, and leaves onLayout only to copy them. onMeasure resets a cursor (rowLeft,
 * rowTop, contentRight, contentBottom), the scroll ranges and the available space, then walks the
 * children in order. layoutChild resolves margins, sibling anchors, window insets, bias, gravity
 * and mirror bounds, measures the child, and calls applyAnchorBounds to move the cursor and grow
 * the scroll ranges. The first child with weight flags hands the rest of the weighted run to
 * layoutWeightedChildren. A layoutPass counter, bumped by requestLayout and forceLayout, marks
 * children already placed in the current pass and lets onMeasure reuse its cached size.
 */
package com.lanvobex.widget.base;

import _u5c5.AnchorGroup;
import _u5c5.BehaviorUtils;
import _u5c5.ContentAware;
import common.DefaultPrefValues;
import _u5c5.DimenResolver;
import common.ErrorLog;
import _u5c5.FastLayoutParams;
import _u5c5.InsetsCompat;
import _u5c5.LayoutContainer;
import _u5c5.SceneLayoutHost;
import _u5c5.ScrollBehaviorBase;
import _u5c5.ScrollListener;
import _u5c5.ScrollProvider;
import _u5c5.SpanDrawableHost;
import _u5c5.StateBusAware;
import _u5c5.TouchAware;
import _u5c5.TouchInterceptor;
import common.WeakRefStack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.widget.TopNavSceneFastLayout;
import com.lanvobex.utils.AUtils;

public class FastLayout extends ViewGroup implements StateBusAware, TouchAware, ScrollProvider, LayoutContainer {
	/**
	 * MeasureSpec.getMode of an all-ones int keeps every mode bit, so this is the mode mask that
	 * applyMode and layoutWeightedChildren use to split a spec into its size bits and its mode
	 * bits.
	 */
	public static final int measureModeMask = MeasureSpec.getMode(-1);

	/**
	 * Static scratch rectangle that layoutChild fills with a child's content insets; every
	 * instance shares it, so its values are only meaningful inside one layoutChild call.
	 */
	public static final RectF tempRectF = new RectF();
	
	/** Maximum height of content */
	public int verticalScrollRange;
	/** Maximum width of content */
	public int horizontalScrollRange;
	public int contentRight; // right limit of the current row
	/**
	 * Width from the last full measure; onMeasure reuses it while the pass and specs are
	 * unchanged.
	 */
	public int measuredWidthCache;
	/**
	 * When set, its scrollDelta shrinks the reported scroll extent on the axis named by its
	 * scrollAxis.
	 */
	public ScrollBehaviorBase scrollHost;
	/**
	 * Width spec of the last full measure, compared in onMeasure's cache check together with
	 * lastHeightSpec.
	 */
	public int lastWidthSpec;
	public int layoutRight; // right of the layout, never changes
	public int layoutBottom; // bottom of the layout, never changes
	public int layoutLeft; // left of the layout, never changes
	/**
	 * Space still free in the current row, reduced by applyAnchorBounds when flag bit 0x80000000
	 * is set and never allowed below zero; layoutChild copies it before adjusting it for insets or
	 * padding.
	 */
	public int availWidth;
	public int availHeight;
	/**
	 * Reused list of weighted children; layoutWeightedChildren fills it at the start of a call and
	 * clears it before returning.
	 */
	public WeakRefStack horizontalChildren;
	/**
	 * Children assigned to an anchor group during the pass; onMeasure shifts them into place after
	 * the measured size is set and then empties the list.
	 */
	public WeakRefStack verticalChildren;
	/**
	 * Created on first use with four slots, indexed by lp.anchorGroup; indexes outside 0..3 are
	 * ignored.
	 */
	public AnchorGroup[] anchorGroups;
	/**
	 * Held as Object and cast to ScrollListener when a scroll change is reported.
	 */
	public Object scrollListener;
	/**
	 * Window inset values filled by ensureInsets together with insetLeft.
	 */
	public int insetTop;
	public int insetRight;
	public int insetBottom;
	/**
	 * When set, getWindowInsets returns it without asking the parent.
	 */
	public WindowInsets windowInsets;
	public int rowTop; // top of the current row
	/**
	 * Drawn on top of the children after they are dispatched.
	 */
	public ScrollBehaviorBase decorator;
	/**
	 * DimenResolver for symbolic sizes, looked up once from the nearest SceneLayoutHost ancestor
	 * and cleared on detach.
	 */
	public DimenResolver cachedScene;
	public int maxRowBottom; // max bottom of laid out rows
	/**
	 * When set, decides whether touch events are taken from the children.
	 */
	public TouchInterceptor touchInterceptor;
	public int measuredHeightCache;
	public int contentBottom; // bottom limit of the current row
	public int rowLeft; // left of the current row
	public int lastHeightSpec;
	public int rowTopStart; // top of the layout, never changes
	/**
	 * Incremented by requestLayout and forceLayout; a child whose lp.layoutPass equals it has
	 * already been placed in this pass and is skipped.
	 */
	public int layoutPass = 1;
	/**
	 * Pass of the last full measure; starting at -1 means the first onMeasure can never take the
	 * cached path.
	 */
	public int lastLayoutPass = -1;
	/** Integer.MIN_VALUE until the insets are resolved */
	public int insetLeft = Integer.MIN_VALUE;

	public FastLayout(Context context) {
		this(context, null, 0, 0);
	} // FastLayout

	public FastLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	} // FastLayout

	public FastLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	} // FastLayout
	
	/**
	 * A child counts as hidden when it is GONE, or when its flags have bit 0x80 set and its
	 * content is empty: a ContentAware child reports that itself, and a TextView is empty when its
	 * length is zero. INVISIBLE children are not hidden, and any other view is hidden only when
	 * GONE.
	 */
	public static boolean isHidden(View child, int childFlags) {
		return child.getVisibility() == View.GONE 
				|| ((childFlags & 0x80) != 0
				&& (child instanceof ContentAware 
						? ((ContentAware)child).isContentEmpty() 
						: (child instanceof TextView && ((TextView)child).length() == 0)));
	} // isHidden
	
	/**
	 * Returns the left edge for a box of the given width inside left..right by horizontal gravity.
	 * Centered: left 0, right 100, width 40 gives 30, and with margins 10 and 4 the result is 30 +
	 * 10 - 4 = 36. RIGHT gives right - width - marginRight. A hidden child ignores width and
	 * margins and gets the midpoint (50 here) or the bare edge.
	 */
	public static int horizontalPosition(final int gravity, final int width, final int left, int right, final boolean hidden, final boolean ignoreMargins, 
			final int marginLeft, final int marginRight) {
		switch(gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.CENTER_HORIZONTAL:
			if(hidden) return (right - left) / 2 + left;
			final int centerLeft = (right - left - width) / 2 + left;
			return ignoreMargins ? centerLeft : marginLeft - marginRight + centerLeft;
		case Gravity.RIGHT:
			if(!hidden) {
				right -= width;
				if(!ignoreMargins) right -= marginRight;
			}
			return right;
		default: 
			return !hidden && !ignoreMargins ? left + marginLeft : left;
		}
	} // horizontalPosition
	
	/**
	 * Vertical counterpart of horizontalPosition. With BOTTOM gravity, top 0, bottom 200, height
	 * 50 and a bottom margin of 8, the top is 200 - 50 - 8 = 142; centered with no margins it is
	 * (200 - 0 - 50) / 2 = 75.
	 */
	public static int verticalPosition(final int gravity, final int height, final int top, int bottom, final boolean hidden, final boolean ignoreMargins, 
			final int marginTop, final int marginBottom) {
		switch(gravity & Gravity.VERTICAL_GRAVITY_MASK) {
		case Gravity.CENTER_VERTICAL:
			if(hidden) return (bottom - top) / 2 + top;
			final int centerTop = (bottom - top - height) / 2 + top;
			return ignoreMargins ? centerTop : marginTop - marginBottom + centerTop;
		case Gravity.BOTTOM:
			if(!hidden) {
				bottom -= height;
				if(!ignoreMargins) bottom -= marginBottom;
			}
			return bottom;
		default: 
			return !hidden && !ignoreMargins ? top + marginTop : top;
		}
	} // verticalPosition

	/** Builds a measure spec, optionally scaling the size */
	public static int applyMode(int measureSize, int measureMode, final boolean applyScale, final float scale) {
		// The scaled size is rounded half up: 100 at scale 1.25 gives (int)(125 + 0.5) = 125.
		final int size = applyScale ? (int)(measureSize * scale + 0.5f) : measureSize;
		final int mask = FastLayout.measureModeMask;
		// Masking keeps the size below the mode bits and the mode inside them, so a large size
		// cannot change the mode.
		return size & ~mask | measureMode & mask;
	} // applyMode

	/** Measures the child, deriving one side from the exact size of the other if requested by flags */
	public static void measureChild(View child, FastLayoutParams lp, int flags, int parentWidth, int widthSpec, int parentHeight, int heightSpec, int bounds) {
		// Flag 0x200000 derives the height from an exact width, and otherwise flag 0x100000
		// derives the width from an exact height. The derivation is skipped when the bounds bits
		// already pin both edges of that axis: 10 for top and bottom, 5 for left and right.
		// Example: an exact width of 120 with top and bottom padding of 8 gives a height of 136,
		// which a maxHeight of 100 lowers to 100 and which is then capped at the parent height
		// minus the vertical margins.
		if((flags & 0x300000) != 0) {
			if((flags & 0x200000) != 0) {
				if((bounds & 0xa) != 10 && MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY) {
					int height = MeasureSpec.getSize(widthSpec) + child.getPaddingTop() + child.getPaddingBottom();
					if(height > lp.maxHeight) height = lp.maxHeight;
					else if(height < lp.minHeight) height = lp.minHeight;
					final int maxHeight = parentHeight - lp.resolvedTop - lp.resolvedBottom;
					// OR-ing the size with EXACTLY builds the exact spec directly.
					heightSpec = (height > maxHeight ? maxHeight : height) | MeasureSpec.EXACTLY;
				}
			} else if((bounds & 5) != 5 && MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
				int width = MeasureSpec.getSize(heightSpec) + child.getPaddingLeft() + child.getPaddingRight();
				if(width > lp.maxWidth) width = lp.maxWidth;
				else if(width < lp.minWidth) width = lp.minWidth;
				final int maxWidth = parentWidth - lp.resolvedLeft - lp.resolvedRight;
				widthSpec = (width > maxWidth ? maxWidth : width) | MeasureSpec.EXACTLY;
			}
		}
		child.measure(widthSpec, heightSpec);
	} // measureChild

	@Override public WindowInsets getWindowInsets() {
		// The stored insets take priority; otherwise a ScrollProvider parent is asked, and that
		// request can climb a chain of such parents. With neither, null is returned and the
		// platform's root insets are not consulted.
		final WindowInsets insets = windowInsets;
		if(insets != null) return insets;
		
		final ViewParent vp = getParent();
		if(vp instanceof ScrollProvider) return ((ScrollProvider)vp).getWindowInsets();
		
		return null;
	} // getWindowInsets

	@Override public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof FastLayoutParams;
	} // checkLayoutParams
	
	@Override public final int computeHorizontalScrollExtent() {
		final ScrollBehaviorBase scroller = scrollHost;
		if(scroller != null) {
			final int srcExtent = super.computeHorizontalScrollExtent();
			// Only a scroller whose scrollAxis is 0 reduces the horizontal extent, by the absolute
			// size of its scrollDelta.
			return scroller.scrollAxis == 0 ? srcExtent - Math.abs(scroller.scrollDelta) : srcExtent;
		}
		return super.computeHorizontalScrollExtent();
	} // computeHorizontalScrollExtent
	
	@Override public final int computeHorizontalScrollOffset() {
		final int offs = getScrollX();
		// Negative scroll positions are reported as offset 0.
		return offs < 0 ? 0 : offs;
	} // computeHorizontalScrollOffset

	@Override public final int computeHorizontalScrollRange() {
		// The range is the content width computed by onMeasure, which includes the right padding.
		return horizontalScrollRange;
	} // computeHorizontalScrollRange
	
	@Override public final int computeVerticalScrollExtent() {
		final ScrollBehaviorBase scroller = scrollHost;
		if(scroller != null) {
			final int srcExtent = super.computeVerticalScrollExtent();
			// Only a scroller whose scrollAxis is 4096 reduces the vertical extent, by the
			// absolute size of its scrollDelta.
			return scroller.scrollAxis == 4096 ? srcExtent - Math.abs(scroller.scrollDelta) : srcExtent;
		}
		return super.computeVerticalScrollExtent();
	} // computeVerticalScrollExtent

	@Override public final int computeVerticalScrollOffset() {
		final int offs = getScrollY();
		return offs < 0 ? 0 : offs;
	} // computeVerticalScrollOffset

	@Override public final int computeVerticalScrollRange() {
		// The range is the content height computed by onMeasure, which includes the bottom
		// padding.
		return verticalScrollRange;
	} // computeVerticalScrollRange

	/** @return true if the child is a visible weighted child which is measured later */
	public final boolean measureWeightedChild(View child, FastLayoutParams lp, int childFlags, int parentWidth, int parentWidthSpec, 
			int parentHeight, int parentHeightSpec) {
		// Clears the hidden markers 0x2000 and 0x8000 from the last pass. A hidden child then gets
		// 0x2000, plus 0x8000 when stateFlags bit 8 is clear, and 0x8000 means its margins are
		// dropped.
		lp.layoutFlags = childFlags & ~0xa000;

		final boolean hidden = isHidden(child, childFlags);
		final boolean withMargins;
		if(hidden) {
			if((lp.stateFlags & 8) != 0) {
				lp.layoutFlags |= 0x2000;
				withMargins = true;
			} else {
				lp.layoutFlags |= 0xa000;
				withMargins = false;
			}
		} else withMargins = true;
		
		// Children with bit 0x1000 are left for step 2 of layoutWeightedChildren; returning true
		// only for visible ones means that only they count toward the per-weight share.
		if((childFlags & 0x1000) != 0) return !hidden;
		
		final int layoutFlags = lp.layoutFlags;
		final int flags = layoutFlags & ~0xa000;
		// For a child measured now, the hidden markers are removed from lp again; only the local
		// copy and withMargins carry them into the code below.
		lp.layoutFlags = flags;
		if(!withMargins) {
			lp.resolvedLeft = 0;
			lp.resolvedTop = 0;
			lp.resolvedBottom = 0;
			lp.resolvedRight = 0;
		} else {
			lp.resolvedLeft = resolveMargin(lp.leftMargin);
			lp.resolvedTop = resolveMargin(lp.topMargin);
			lp.resolvedBottom = resolveMargin(lp.bottomMargin);
			lp.resolvedRight = resolveMargin(lp.rightMargin);
		}
		
		// The cursor is copied once so that both spec calls see the same bounds.
		final int rowL = this.rowLeft;
		final int rowT = this.rowTop;
		final int conR = contentRight;
		final int conB = contentBottom;
		
		final int childWidth, childHeight;
		if(!hidden) {
			// The passed parent modes are the child modes from onMeasure (AT_MOST or UNSPECIFIED),
			// and bounds 0 leaves measureChild free to derive one side from the other.
			measureChild(child, lp, flags, parentWidth, childWidthSpec(lp, parentWidth, parentWidthSpec, flags, rowL, conR, false, child), 
					parentHeight, childHeightSpec(lp, parentHeight, parentHeightSpec, flags, rowT, conB, false), 0);
			childWidth = child.getMeasuredWidth();
			childHeight = child.getMeasuredHeight();
		} else {
			childHeight = 0;
			childWidth = 0;
		}
		// right/bottom keep the measured size until the child is positioned
		lp.right = childWidth;
		lp.bottom = childHeight;
		
		final int outerChildWidth = lp.resolvedLeft + childWidth + lp.resolvedRight;
		// A child flowing horizontally (0x400) moves rowLeft by its outer width, so the space left
		// for the weighted children shrinks. Any other child only grows the horizontal range:
		// layoutLeft 16, margins 4 and 4 and width 100 make the range at least 124.
		if((layoutFlags & 0x400) != 0) this.rowLeft += outerChildWidth;
		else if(layoutLeft + outerChildWidth > horizontalScrollRange) horizontalScrollRange = layoutLeft + outerChildWidth;
		
		final int outerChildHeight = lp.resolvedTop + childHeight + lp.resolvedBottom;
		// Vertical counterpart: a child with 0x800 moves rowTop, and any other child grows
		// verticalScrollRange from rowTopStart. False is returned because this child is already
		// measured.
		if((layoutFlags & 0x800) != 0) {
			this.rowTop += outerChildHeight;
			return false;
		}
		if(rowTopStart + outerChildHeight > verticalScrollRange) verticalScrollRange = rowTopStart + outerChildHeight;
		return false;
	} // measureWeightedChild
	
	@Override public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		final ScrollBehaviorBase d = decorator;
		// The decorator is drawn after super.dispatchDraw, so it is painted over every child.
		if(d != null) d.drawDecoration(canvas);
	} // dispatchDraw

	/** Accumulates scroll ranges and moves the row bounds according to the child flags */
	public final void applyAnchorBounds(FastLayoutParams lp, int flags, int startLeft, int endRight, int availableWidth, int availableHeight, int width, int height) {
		// Flag 0x800000 turns on row wrapping and forces the horizontal advance below (0x1000000).
		// When a width is known and the child is wider than startLeft..endRight, it moves to the
		// start of a new row at maxRowBottom. Example: startLeft 300, endRight 360 and width 100
		// leave only 60, so the child wraps to layoutLeft plus its left margin, or to layoutRight
		// for RIGHT gravity.
		if((flags & 0x800000) != 0) {
			flags |= 0x1000000;
			if(availableWidth > 0 && endRight - startLeft < width) { // doesn't fit, move to the next row
				if((lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT) {
					rowLeft = layoutLeft;
					lp.left = rowLeft + lp.resolvedLeft;
					lp.right = lp.left + width;
				} else {
					contentRight = layoutRight;
					lp.right = contentRight - lp.resolvedRight;
					lp.left = lp.right - width;
				}
				final int newRowTop = maxRowBottom;
				lp.top = lp.resolvedTop + newRowTop;
				lp.bottom = lp.top + height;
				rowTop = newRowTop;
			}
			// maxRowBottom tracks the lowest row bottom, including the bottom margin unless flag
			// 0x80000 drops margins, so the next wrap starts below every child in the current row.
			final int rowBottom = lp.bottom + ((flags & 0x80000) == 0 ? lp.resolvedBottom : 0);
			if(rowBottom > maxRowBottom) maxRowBottom = rowBottom;
		}

		final int right = lp.right;
		final int outerRight;
		// Integer.MIN_VALUE marks an edge that is still unknown; such an edge neither grows the
		// range nor gives an outer edge, so outerRight falls back to 0.
		if(right != Integer.MIN_VALUE) {
			outerRight = lp.resolvedRight + right;
			if(outerRight > horizontalScrollRange) horizontalScrollRange = outerRight;
		} else outerRight = 0;
		
		final int bottom = lp.bottom;
		final int outerBottom;
		if(bottom != Integer.MIN_VALUE) {
			outerBottom = ((flags & 0x80000) == 0 ? lp.resolvedBottom : 0) + bottom;
			if(outerBottom > verticalScrollRange) verticalScrollRange = outerBottom;
		} else outerBottom = 0;
		
		// The cursor is only touched when a bit outside 0x77ffff is set; with none of them, the
		// child leaves the row state unchanged.
		if((flags & ~0x77ffff) != 0) {
			final boolean withMargins = (flags & 0x80000) == 0;
			// A child counts as left-aligned unless its gravity is RIGHT and it is pinned only
			// from the right, either by a right anchor or by flag 2 without a left anchor or flag
			// 1; topAligned follows the same rule vertically.
			final boolean leftAligned = (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT
					&& (lp.leftAnchor != -1 || (flags & 1) != 0 || lp.rightAnchor == -1 && (flags & 2) == 0);
			final boolean topAligned = (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM
					&& (lp.topAnchor != -1 || (flags & 4) != 0 || lp.bottomAnchor == -1 && (flags & 8) == 0);
			
			final boolean horizontal;
			// 0x10000000 resets both row edges to the layout edges, 0x4000000 resets only the
			// aligned side, and 0x1000000 moves the aligned side past the child. Moving the side
			// means rowLeft goes to the child's outer right, or contentRight goes before its outer
			// left when the child is right-aligned.
			if((flags & 0x10000000) != 0) {
				contentRight = layoutRight;
				rowLeft = layoutLeft;
				horizontal = false;
			} else if((flags & 0x4000000) != 0) {
				if(leftAligned) rowLeft = layoutLeft;
				else contentRight = layoutRight;
				horizontal = false;
			} else if((flags & 0x1000000) != 0) {
				final boolean fromLeft;
				if(leftAligned) {
					rowLeft = withMargins ? outerRight : right;
					fromLeft = true;
				} else {
					contentRight = lp.left - (withMargins ? lp.resolvedLeft : 0);
					fromLeft = false;
				}
				// With 0x80000000 the child's width is also taken from availWidth: width 80 with
				// margins 8 and 8 lowers 300 to 204. With margins dropped, only the margin on the
				// aligned side is subtracted. The result never goes below zero.
				if((flags & 0x80000000) != 0) {
					availWidth -= width;
					if(withMargins) availWidth -= lp.resolvedLeft + lp.resolvedRight;
					else availWidth -= fromLeft ? lp.resolvedLeft : lp.resolvedRight;
					if(availWidth < 0) availWidth = 0;
				}
				horizontal = true;
			} else horizontal = false;
			
			// Vertical counterpart of the horizontal block, using 0x20000000, 0x8000000 and
			// 0x2000000 on rowTop, contentBottom and availHeight.
			if((flags & 0x20000000) != 0) {
				contentBottom = layoutBottom;
				rowTop = rowTopStart;
			} else if((flags & 0x8000000) != 0) {
				if(topAligned) rowTop = rowTopStart;
				else contentBottom = layoutBottom;
			} else if((flags & 0x2000000) != 0) {
				final boolean fromTop;
				if(topAligned) {
					rowTop = withMargins ? outerBottom : bottom;
					fromTop = true;
				} else {
					contentBottom = lp.top - (withMargins ? lp.resolvedTop : 0);
					fromTop = false;
				}
				if((flags & 0x80000000) != 0) {
					availHeight -= height;
					if(withMargins) availHeight -= lp.resolvedTop + lp.resolvedBottom;
					else availHeight -= fromTop ? lp.resolvedTop : lp.resolvedBottom;
					if(availHeight < 0) availHeight = 0;
				}
			}
			
			// When moving horizontally, a row within 2 px of its end counts as full: with
			// layoutLeft 0 and availableWidth 320, a rowLeft of 319 reaches 318. rowLeft then
			// restarts at layoutLeft and rowTop moves below this child, or contentBottom moves
			// above it for bottom-aligned children. A vertical column wraps the same way in the
			// other axis.
			if((flags & 0x40000000) != 0) { // start a new row/column once the current one is filled
				final int left = lp.left;
				final int outerLeft = lp.resolvedLeft + left;
				final int top = lp.top;
				final int outerTop = lp.resolvedTop + top;
				if(horizontal) {
					if(leftAligned) {
						if(rowLeft >= layoutLeft + availableWidth - 2) {
							rowLeft = layoutLeft;
							if(topAligned) {
								rowTop = withMargins ? outerBottom : bottom;
								return;
							}
							contentBottom = withMargins ? outerTop : top;
							return;
						}
					} else if(contentRight <= rowLeft - 2) {
						contentRight = layoutRight;
						if(topAligned) {
							rowTop = withMargins ? outerBottom : bottom;
							return;
						}
						contentBottom = withMargins ? outerTop : top;
						return;
					}
				} else {
					if(topAligned) {
						if(rowTop >= rowTopStart + availableHeight - 2) {
							rowTop = rowTopStart;
							if(leftAligned) {
								rowLeft = withMargins ? outerRight : right;
								return;
							}
							contentRight = withMargins ? outerLeft : left;
							return;
						}
					} else if(contentBottom <= rowTop - 2) {
						contentBottom = layoutBottom;
						if(leftAligned) {
							rowLeft = withMargins ? outerRight : right;
							return;
						}
						contentRight = withMargins ? outerLeft : left;
					}
				}
			}
		}
	} // applyAnchorBounds
	
	public final boolean ensureInsets() {
		// Insets are read at most once per measure, because onMeasure resets insetLeft to
		// Integer.MIN_VALUE. Callers test insetLeft first and call this only while it holds that
		// value.
		if(insetLeft != Integer.MIN_VALUE) return true;
		
		final WindowInsets i = getWindowInsets();
		// With no insets, the fields become zero, which also marks them resolved for the rest of
		// the pass; only this call returns false.
		if(i == null) {
			this.insetBottom = 0;
			this.insetRight = 0;
			this.insetTop = 0;
			this.insetLeft = 0;
			return false;
		}

		final int sdk = Build.VERSION.SDK_INT;
		// API 30 and later read system bars plus display cutout, ignoring visibility; API 29 reads
		// the system window insets as an Insets object; older versions use the per-side getters.
		if(sdk >= 30) {
			final Insets insets = i.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			this.insetLeft = InsetsCompat.getLeft(insets);
			this.insetTop = InsetsCompat.getTop(insets);
			this.insetRight = InsetsCompat.getRight(insets);
			this.insetBottom = InsetsCompat.getBottom(insets);
		} else if(sdk >= 29) {
			final Insets insets = i.getSystemWindowInsets();
			this.insetLeft = InsetsCompat.getLeft(insets);
			this.insetTop = InsetsCompat.getTop(insets);
			this.insetRight = InsetsCompat.getRight(insets);
			this.insetBottom = InsetsCompat.getBottom(insets);
		} else {
			//noinspection deprecation
			this.insetLeft = i.getSystemWindowInsetLeft();
			this.insetTop = i.getSystemWindowInsetTop();
			this.insetRight = i.getSystemWindowInsetRight();
			this.insetBottom = i.getSystemWindowInsetBottom();
		}
		return true;
	} // ensureInsets

	@Override public final void forceLayout() {
		// Bumping the pass makes onMeasure skip its cache and makes every child's stored pass
		// stale, so each child is placed again.
		layoutPass++;
		super.forceLayout();
	} // forceLayout

	/** 
	 * @param top content top
	 * @param bottom exclusive content bottom or Integer.MIN_VALUE
	 */
	public int childHeightSpec(FastLayoutParams lp, int parentHeight, int heightMode, int flags, int top, int bottom, boolean applyScale) {
		// Flag 0x20 sizes by ratio: a parentHeight of 801 at heightRatio 0.5 gives (int)(400.5 +
		// 0.5) = 401, minus the vertical margins unless stateFlags bit 0x400000 is set, as an
		// exact spec. Otherwise lp.height from 0 to 65535 is exact, MATCH_PARENT and WRAP_CONTENT
		// follow the remaining space, and any other value is a symbolic size resolved by the
		// scene.
		final int verticalMargins = lp.resolvedTop + lp.resolvedBottom;
		int heightSize;
		if((flags & 0x20) != 0) {
			heightSize = (int)(parentHeight * lp.heightRatio + 0.5f);
			if((lp.stateFlags & 0x400000) == 0) heightSize -= verticalMargins;
			heightMode = MeasureSpec.EXACTLY;
		} else {
			heightSize = lp.height;
			
			if(heightSize < 0 || heightSize > 65535) {
				if(heightSize == ViewGroup.LayoutParams.MATCH_PARENT) {
					// With an unbounded bottom the passed mode (AT_MOST or UNSPECIFIED) is kept
					// and the parent height minus margins becomes its size; with a known bottom
					// the space from top to bottom is exact.
					if(bottom == Integer.MIN_VALUE) {
						heightSize = parentHeight - verticalMargins;
					} else {
						heightSize = bottom - top - verticalMargins;
						heightMode = MeasureSpec.EXACTLY;
					}
				} else if(heightSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
					// 0x3fffffff is the largest size that fits below the two mode bits. With a
					// known bottom the remaining space is the limit, counting margins unless flag
					// 0x40 is set, and stateFlags bit 4 switches the mode to UNSPECIFIED.
					if(bottom == Integer.MIN_VALUE) heightSize = 0x3fffffff;
					else heightSize = bottom - top - ((flags & 0x40) != 0 ? 0 : verticalMargins);
					if((lp.stateFlags & 4) != 0) heightMode = MeasureSpec.UNSPECIFIED;
				} else { // symbolic dimension
					DimenResolver resolver = cachedScene;
					if(resolver == null) {
						// The resolver comes from the nearest SceneLayoutHost ancestor, else
						// DimenResolver.DEFAULT, and is cached in cachedScene until the view is
						// detached.
						final SceneLayoutHost host = (SceneLayoutHost)AUtils.findParentOfClass(this, SceneLayoutHost.class, null);
						if(host != null) resolver = ((TopNavSceneFastLayout)host).dimenResolver;
						else resolver = DimenResolver.DEFAULT;
						cachedScene = resolver;
					}
					heightSize = resolver.resolve(heightSize);
					heightMode = MeasureSpec.EXACTLY;
				}
			} else {
				heightMode = MeasureSpec.EXACTLY;
			}
		}

		final int size;
		// maxHeight is checked before minHeight, so a minHeight above maxHeight wins; a negative
		// result that passes both checks becomes 0.
		if(heightSize > lp.maxHeight) size = lp.maxHeight;
		else if(heightSize < lp.minHeight) size = lp.minHeight;
		else size = heightSize >= 0 ? heightSize : 0;
		
		return applyMode(size, heightMode, applyScale, lp.scale);
	} // childHeightSpec
	
	@Override public final void getDrawingRect(Rect outRect) {
		super.getDrawingRect(outRect);
		// The rect is shifted by the view's translation, truncated to whole pixels, so focus
		// rectangles follow a translated view.
		outRect.offset((int)getTranslationX(), (int)getTranslationY());
	} // getDrawingRect

	public int getStateBusId() {
		// The view id doubles as the state bus id.
		return getId();
	} // getStateBusId

	/** 
	 * @param left content start 
	 * @param right exclusive content end or Integer.MIN_VALUE
	 */
	public int childWidthSpec(FastLayoutParams lp, int parentWidth, int widthMode, int flags, int left, int right, boolean applyScale, View child) {
		// Mirrors childHeightSpec for width, using flag 0x10, widthRatio and stateFlags bit
		// 0x200000. With flag 0x800000, WRAP_CONTENT is measured against the full parent width
		// minus margins, not the space left in the row, so applyAnchorBounds can decide whether
		// the child fits or must wrap.
		int horizontalMargins = lp.resolvedLeft + lp.resolvedRight;
		int widthSize;
		if((flags & 0x10) != 0) {
			widthSize = (int)(parentWidth * lp.widthRatio + 0.5f);
			if((lp.stateFlags & 0x200000) == 0) widthSize -= horizontalMargins;
			widthMode = MeasureSpec.EXACTLY;
		} else {
			widthSize = lp.width;
			
			if(widthSize < 0 || widthSize > 65535) {
				if(widthSize == ViewGroup.LayoutParams.MATCH_PARENT) {
					if(right == Integer.MIN_VALUE) {
						widthSize = parentWidth - horizontalMargins;
					} else {
						widthSize = right - left - horizontalMargins;
						widthMode = MeasureSpec.EXACTLY;
					}
				} else if(widthSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
					if((flags & 0x40) != 0) horizontalMargins = 0;
					if((flags & 0x800000) != 0) widthSize = parentWidth - horizontalMargins;
					else if(right == Integer.MIN_VALUE) widthSize = 0x3fffffff;
					else widthSize = right - left - horizontalMargins;
					if((lp.stateFlags & 4) != 0) widthMode = MeasureSpec.UNSPECIFIED;
				} else { // symbolic dimension
					// Symbolic widths lie outside -65535..65535; any other negative width that is
					// neither MATCH_PARENT nor WRAP_CONTENT, such as -5, throws here.
					if(widthSize <= 65535 && widthSize >= -65535) {
						throw new RuntimeException("bad width=" + widthSize + " for child=" + child);
					}
					DimenResolver resolver = cachedScene;
					if(resolver == null) {
						final SceneLayoutHost host = (SceneLayoutHost)AUtils.findParentOfClass(this, SceneLayoutHost.class, null);
						if(host != null) resolver = ((TopNavSceneFastLayout)host).dimenResolver;
						else resolver = DimenResolver.DEFAULT;
						cachedScene = resolver;
					}
					widthSize = resolver.resolve(widthSize);
					widthMode = MeasureSpec.EXACTLY;
				}
			} else {
				widthMode = MeasureSpec.EXACTLY;
			}
		}

		// maxWidth is applied first and minWidth second, so minWidth wins when they conflict.
		if(widthSize > lp.maxWidth) widthSize = lp.maxWidth;
		final int minWidth = lp.minWidth;
		return applyMode(widthSize < minWidth ? minWidth : widthSize, widthMode, applyScale, lp.scale);
	} // childWidthSpec
	
	@Override public boolean hasOverlappingRendering() {
		// Returning false lets the platform apply alpha to this view without an offscreen layer.
		return false;
	} // hasOverlappingRendering

	public final View findChildById(final int itemId) {
		// Scans only direct children and returns the first with a matching id, or null.
		final int count = getChildCount();
		for(int i = 0; i < count; i++) {
			final View v = getChildAt(i);
			if(v.getId() == itemId) return v;
		}
		return null;
	} // findChildById

	public final View findChildViewById(int childId) {
		// Same linear scan over direct children; anchors, groups and mirrors use this one to
		// refresh their cached views.
		final int count = getChildCount();
		for(int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if(child.getId() == childId) return child;
		}
		return null;
	} // findChildViewById
	
	@SuppressWarnings("unchecked") public final <T extends View> T requireChildById(int resId) {
		// Throws an AssertionError naming the resource when no direct child has the id, so callers
		// never get null.
		final int count = getChildCount();
		for(int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if(child.getId() == resId) return (T)child;
		}
		throw new AssertionError(AUtils.getResourceNameForView(this, resId));
	} // requireChildById
	
	@Override public FastLayoutParams generateLayoutParams(AttributeSet attrs) {
		// Child params from XML are always FastLayoutParams, with no default style attribute or
		// resource.
		return new FastLayoutParams(getContext(), attrs, 0, 0);
	} // generateLayoutParams

	@Override public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
		// If the current pass has already been measured, a new layout is requested, because
		// inset-relative children depend on values read during that measure; a pending measure
		// picks the new insets up by itself.
		if(lastLayoutPass == layoutPass) {
			requestLayout();
		}
		return super.onApplyWindowInsets(windowInsets);
	} // onApplyWindowInsets

	@Override public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dropping the resolver makes a later attach under another host look it up again.
		cachedScene = null;
	} // onDetachedFromWindow
	
	@Override public boolean onInterceptTouchEvent(MotionEvent ev) {
		final TouchInterceptor t = touchInterceptor;
		// Without an interceptor, touches are never taken from the children.
		if(t != null) return t.onInterceptTouch(ev);
		return false;
	} // onInterceptTouchEvent

	@Override public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// Every position was computed in onMeasure; outRight and outBottom are the left and top
		// plus the clamped, unscaled size, while lp.right and lp.bottom may hold a scaled size
		// used for placing siblings. GONE children are not laid out.
		final int childCount = getChildCount();
		for(int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if(child.getVisibility() != View.GONE) {
				final FastLayoutParams lp = (FastLayoutParams)child.getLayoutParams();
				child.layout(lp.left, lp.top, lp.outRight, lp.outBottom);
			}
		}
	} // onLayout

	@Override public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int currentPass = this.layoutPass;
		// Within the same pass, identical specs, or exact specs that equal the cached size, reuse
		// the last result. Any other request bumps layoutPass, so every child's stored pass
		// becomes stale and all of them are measured again.
		if(currentPass == lastLayoutPass) {
			if(widthMeasureSpec == lastWidthSpec && heightMeasureSpec == lastHeightSpec) {
				setMeasuredDimension(measuredWidthCache, measuredHeightCache);
				return;
			} 
			if(widthMode == MeasureSpec.EXACTLY && width == measuredWidthCache && heightMode == MeasureSpec.EXACTLY && height == measuredHeightCache) {
				setMeasuredDimension(measuredWidthCache, measuredHeightCache);
				return;
			}
			this.layoutPass = currentPass + 1;
		}

		final int leftPadding = getPaddingLeft();
		final int rightPadding = getPaddingRight();
		final int topPadding = getPaddingTop();
		final int bottomPadding = getPaddingBottom();
		
		int availableWidth;
		final int childWidthMode;
		// An UNSPECIFIED side leaves zero available space and passes UNSPECIFIED to children; a
		// bounded side offers the space inside the padding as AT_MOST, even when this layout
		// itself is exact.
		if(widthMode == MeasureSpec.UNSPECIFIED) {
			availableWidth = 0;
			childWidthMode = MeasureSpec.UNSPECIFIED;
		} else {
			availableWidth = width - leftPadding - rightPadding;
			if(availableWidth < 0) availableWidth = 0;
			childWidthMode = MeasureSpec.AT_MOST;
		}
		
		int availableHeight; 
		final int childHeightMode;
		if(heightMode == MeasureSpec.UNSPECIFIED) {
			availableHeight = 0;
			childHeightMode = MeasureSpec.UNSPECIFIED;
		} else {
			availableHeight = height - topPadding - bottomPadding;
			if(availableHeight < 0) availableHeight = 0;
			childHeightMode = MeasureSpec.AT_MOST;
		}
		
		int right;
		// Integer.MIN_VALUE marks an unbounded content edge for the rest of the pass; a bounded
		// edge is never allowed to fall before the start padding.
		if(widthMode != MeasureSpec.AT_MOST && widthMode != MeasureSpec.EXACTLY) {
			right = Integer.MIN_VALUE;
		} else {
			right = width - rightPadding;
			if(right < leftPadding) right = leftPadding;
		}
		int bottom;
		if(heightMode != MeasureSpec.AT_MOST && heightMode != MeasureSpec.EXACTLY) {
			bottom = Integer.MIN_VALUE;
		} else {
			bottom = height - bottomPadding;
			if(bottom < topPadding) bottom = topPadding;
		}
		
		final int pass = this.layoutPass;
		final int minWidth = getSuggestedMinimumWidth();
		final int minHeight = getSuggestedMinimumHeight();
	
		// The ranges start from the suggested minimum without the end padding, which is added back
		// after the children: a minWidth of 200 with right padding 16 starts at 184 and ends at
		// 200 when no child reaches further.
		if((horizontalScrollRange = minWidth - rightPadding) < 0) horizontalScrollRange = 0;
		if((verticalScrollRange = minHeight - bottomPadding) < 0) verticalScrollRange = 0;
		maxRowBottom = topPadding;
		// An exact size makes the range cover at least the space inside the padding.
		if(widthMode == MeasureSpec.EXACTLY && availableWidth > horizontalScrollRange) horizontalScrollRange = availableWidth;
		if(heightMode == MeasureSpec.EXACTLY && availableHeight > verticalScrollRange) verticalScrollRange = availableHeight;
		rowLeft = leftPadding;
		rowTop = topPadding;
		contentRight = right;
		contentBottom = bottom;
		layoutLeft = leftPadding;
		rowTopStart = topPadding;
		layoutRight = right;
		layoutBottom = bottom;
		this.availWidth = availableWidth;
		this.availHeight = availableHeight;
		// Marks the insets unresolved so they are read again at most once during this pass.
		this.insetLeft = Integer.MIN_VALUE;
		
		boolean hasWeighted = false;

		final int childCount = getChildCount();
		for(int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			final FastLayoutParams lp = (FastLayoutParams)child.getLayoutParams();
			// Children placed earlier in this pass, as anchors, groups or mirrors of earlier
			// siblings or by the weighted run, are skipped.
			if(lp.layoutPass == pass) continue;
			
			try {
				// The first child with weight bits 0xc00 hands all weighted children from here on
				// to layoutWeightedChildren, once per pass; that call stamps them with the pass,
				// so later ones are skipped by the check above.
				if((lp.layoutFlags & 0xc00) != 0 && !hasWeighted) {
					layoutWeightedChildren(i, widthMode, heightMode, childWidthMode, childHeightMode, availableWidth, availableHeight, leftPadding, topPadding, pass);
					hasWeighted = true;
					continue;
				}
				layoutChild(child, lp, childWidthMode, childHeightMode, pass, 0);
			} catch(StackOverflowError e) { // layout cycles?
				Log.e("FastLayout", "failed child=" + child + " me=" + this, e);
			}
		}
		
		// The end padding removed at the start is added back, so the ranges become full content
		// sizes.
		final int contentWidth = horizontalScrollRange + rightPadding;
		horizontalScrollRange = contentWidth;
		final int contentHeight = verticalScrollRange + bottomPadding;
		verticalScrollRange = contentHeight;
		
		final int targetHeight = minHeight > contentHeight ? minHeight : contentHeight;
		// resolveSizeAndState fits the content size, at least the suggested minimum, to the
		// incoming spec.
		measuredWidthCache = resolveSizeAndState(minWidth > contentWidth ? minWidth : contentWidth, widthMeasureSpec, 0);
		final int finalHeight = measuredHeightCache = resolveSizeAndState(targetHeight, heightMeasureSpec, 0);
		// The pass and specs are recorded only after a full measure, and the cache check at the
		// top compares against them.
		lastLayoutPass = pass;
		lastWidthSpec = widthMeasureSpec;
		lastHeightSpec = heightMeasureSpec;
		setMeasuredDimension(measuredWidthCache, finalHeight);
		
		// position children assigned to anchor groups
		final WeakRefStack grouped = verticalChildren; 
		if(grouped != null) {
			final int count = grouped.size;
			if(count != 0) {
				final AnchorGroup[] groups = anchorGroups;
				if(groups != null) {
					final Rect tempRect = DefaultPrefValues.tempRect;
					for(int i = 0; i < count; i++) {
						final FastLayoutParams lp = (FastLayoutParams)((View)grouped.items[i]).getLayoutParams(); 
						
						final int anchorGroupIndex = lp.anchorGroup;
						// Group indexes outside 0..3 and empty slots are skipped.
						if(anchorGroupIndex < 0 || anchorGroupIndex >= 4) continue;
						final AnchorGroup group = groups[anchorGroupIndex];
						if(group == null) continue;
						
						int gravity = group.gravity;
						if(gravity == 0) { // first child of the group sets the cursor
							gravity = lp.gravity;
							group.gravity = gravity;
							// With stateFlags bit 0x800000 the horizontal gravity bits are
							// removed, so the group is laid out vertically below even when its
							// first child has horizontal gravity.
							if((lp.stateFlags & 0x800000) != 0) gravity &= ~Gravity.HORIZONTAL_GRAVITY_MASK;
							
							final Rect bounds = (Rect)group.bounds;
							// A mirrored first child replaces the group bounds with its mirror
							// view's edges; if the mirror view is missing, this child is skipped.
							if(lp.mirrorId > 0) {
								final View mirrorView = lp.mirrorView;
								if(mirrorView == null) continue;
								final FastLayoutParams mirrorLp = (FastLayoutParams)mirrorView.getLayoutParams(); 
								bounds.set(mirrorLp.left, mirrorLp.top, mirrorLp.right, mirrorLp.bottom); 
							}
							// Gravity.apply places a box of the group's summed size inside the
							// bounds, and its top-left corner starts the cursor: bounds 0..400
							// wide with a group width of 120 and centered gravity give a cursorX
							// of 140.
							Gravity.apply(gravity, group.width, group.height, bounds, tempRect, 0);
							group.cursorX = tempRect.left;
							group.cursorY = tempRect.top; 
							group.gravity = gravity;
						}
						
						final boolean ignoreMargins = (lp.stateFlags & 0x10) != 0;
						
						// Members are placed one after another from the cursor, keeping their
						// width and their laid-out width. With cursorX 140, margins 6 and 6 and
						// width 50, the child spans 146..196 and the cursor moves to 202.
						if((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0) {
							final int childWidth = lp.right - lp.left;
							final int outWidth = lp.outRight - lp.left;
							final int left = group.cursorX + (ignoreMargins ? 0 : lp.resolvedLeft);
							lp.left = left;
							final int childRight = lp.right = childWidth + left;
							lp.outRight = left + outWidth; 
							group.cursorX = childRight + (ignoreMargins ? 0 : lp.resolvedRight);
						} else if((gravity & Gravity.VERTICAL_GRAVITY_MASK) != 0) {
							final int childHeight = lp.bottom - lp.top;
							final int outHeight = lp.outBottom - lp.top;
							final int top = group.cursorY + (ignoreMargins ? 0 : lp.resolvedTop);
							lp.top = top;
							final int childBottom = lp.bottom = childHeight + top;
							lp.outBottom = top + outHeight; 
							group.cursorY = childBottom + (ignoreMargins ? 0 : lp.resolvedBottom);
						}
					}
					// The list is emptied and each group is reset, so the next pass rebuilds the
					// sizes and bounds from scratch.
					grouped.clear();
					for(int i = 0; i < groups.length; i++) {
						final AnchorGroup group = groups[i];
						if(group != null) {
							group.width = 0;
							group.height = 0;
							group.gravity = 0;
							group.boundsSet = false;
						}
					}
				}
			}
		}
	} // onMeasure

	@Override public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		final Object callback = scrollListener;
		// Only a listener that was set is told about the change.
		if(callback != null) ((ScrollListener)callback).onScrolled(this, l, t, oldl, oldt);
	} // onScrollChanged

	@Override public final void onViewRemoved(View child) {
		// Clears the removed child's cached sibling references. Other children that still point at
		// it check the parent and id of their cached view before using it.
		final ViewGroup.LayoutParams params = child.getLayoutParams();
		if(params instanceof FastLayoutParams) {
			final FastLayoutParams lp = (FastLayoutParams)params;
			lp.leftAnchorView = null;
			lp.topAnchorView = null;
			lp.rightAnchorView = null;
			lp.bottomAnchorView = null;
			lp.groupView = null;
			lp.mirrorView = null;
		}
		super.onViewRemoved(child);
	} // onViewRemoved

	/** Margins outside of +-65535 are symbolic dimensions resolved by the scene */
	public final int resolveMargin(int margin) {
		// Example: a margin of 24 is returned as is; only values outside -65535..65535 are
		// symbolic and go through the scene's resolver.
		if(margin <= 65535 && margin >= -65535) return margin;
		
		DimenResolver resolver = cachedScene;
		if(resolver == null) {
			final SceneLayoutHost host = (SceneLayoutHost)AUtils.findParentOfClass(this, SceneLayoutHost.class, null);
			if(host != null) resolver = ((TopNavSceneFastLayout)host).dimenResolver;
			else resolver = DimenResolver.DEFAULT;
			cachedScene = resolver;
		}
		return resolver.resolve(margin);
	} // resolveMargin

	public final void layoutChild(final View child, final FastLayoutParams lp, final int widthMode, final int heightMode, final int pass, final int deep) {
		// childWidth and childHeight start as the minimum sizes and act as the lower clamp after
		// measuring.
		int childHeight = lp.minHeight;
		// Anchors, groups and mirrors call this method recursively; beyond 16 levels the child is
		// reported and left without a pass stamp, so it can be tried again when the loop in
		// onMeasure reaches it.
		if(deep > 16) {
			ErrorLog.report("FastLayout", "layoutChild CYCLE deep=" + deep + " child=" + child + " lp=" + lp + " me=" + this);
			return;
		}
		
		final int groupId = lp.groupId;
		int childWidth = lp.minWidth;
		final int mirrorId = lp.mirrorId;
		
		// The group view is placed before this child; the cached view is used only while it is
		// still this layout's child and still has the expected id.
		if(groupId != 0) {
			View group = lp.groupView;
			if(group == null || group.getParent() != this || group.getId() != groupId) {
				group = findChildViewById(groupId);
				lp.groupView = group;
			}
			if(group != null) {
				final FastLayoutParams groupLp = (FastLayoutParams)group.getLayoutParams();
				if(groupLp.layoutPass != pass) layoutChild(group, groupLp, widthMode, heightMode, pass, deep + 1);
			}
		}
		
		// Hidden markers are set the same way as in measureWeightedChild; siblings that anchor to
		// this child read 0x2000 to tell whether it is hidden.
		final int originalFlags = lp.layoutFlags;
		final int childFlags = originalFlags & ~0xa000;
		lp.layoutFlags = childFlags;
		
		final boolean hidden = isHidden(child, childFlags);
		final boolean withMargins;
		if(hidden) {
			if((lp.stateFlags & 8) != 0) {
				lp.layoutFlags |= 0x2000;
				withMargins = true;
			} else {
				lp.layoutFlags |= 0xa000;
				withMargins = false;
			}
		} else withMargins = true;
		
		final int stateFlags = lp.stateFlags;
		final int resolvedLeftMargin, resolvedRightMargin, resolvedTopMargin, resolvedBottomMargin; 
		if(withMargins) {
			if((stateFlags & 0x30000) != 0 && !hidden) { // margins are measured from the content instead of the padding edge
				final RectF bounds = FastLayout.tempRectF;
				// A SpanDrawableHost child is treated as a FastTextView. When it has a drawable,
				// the side named by drawablePosition (0 left, 1 top, 2 right) uses compoundPadding
				// plus baselineShift in place of that side's padding, and -2 and -1 set only the
				// horizontal values.
				if(child instanceof SpanDrawableHost) {
					final FastTextView textView = (FastTextView)child;
					final float baseShift = textView.baselineShift;
					if(textView.getDrawableSpec() != null) {
						switch(textView.drawablePosition) {
						case -2:
							bounds.left = baseShift; bounds.right = 0f; bounds.top = 0f; bounds.bottom = 0f;
							break;
						case -1:
							bounds.left = textView.getPaddingLeft() + baseShift; bounds.right = textView.getPaddingRight();
							break;
						case 0:
							bounds.left = textView.compoundPadding + baseShift; bounds.right = textView.getPaddingRight(); bounds.top = textView.getPaddingTop(); bounds.bottom = textView.getPaddingBottom();
							break;
						case 1:
							bounds.left = textView.getPaddingLeft(); bounds.right = textView.getPaddingRight(); bounds.top = textView.compoundPadding + baseShift; bounds.bottom = textView.getPaddingBottom();
							break;
						case 2:
							bounds.left = textView.getPaddingLeft(); bounds.right = textView.compoundPadding + baseShift; bounds.top = textView.getPaddingTop(); bounds.bottom = textView.getPaddingBottom();
							break;
						}
					} else {
						bounds.left = textView.getPaddingLeft();
						bounds.right = textView.getPaddingRight();
						bounds.top = textView.getPaddingTop();
						bounds.bottom = textView.getPaddingBottom();
					}
				} else {
					bounds.left = child.getPaddingLeft();
					bounds.right = child.getPaddingRight();
					bounds.top = child.getPaddingTop();
					bounds.bottom = child.getPaddingBottom();
				}
				
				// Bit 0x10000 subtracts the scaled left and right insets from the margins so they
				// count from the content: a margin of 16 with an inset of 6 at textScale 1.5
				// becomes 16 - 9 = 7. Bit 0x20000 does the same vertically.
				if((stateFlags & 0x10000) != 0) {
					resolvedLeftMargin = resolveMargin(lp.leftMargin) - Math.round(bounds.left * lp.textScale);
					resolvedRightMargin = resolveMargin(lp.rightMargin) - Math.round(bounds.right * lp.textScale);
				} else {
					resolvedLeftMargin = resolveMargin(lp.leftMargin);
					resolvedRightMargin = resolveMargin(lp.rightMargin);
				}
				
				if((stateFlags & 0x20000) != 0) {
					resolvedTopMargin = resolveMargin(lp.topMargin) - Math.round(bounds.top * lp.textScale);
					resolvedBottomMargin = resolveMargin(lp.bottomMargin) - Math.round(bounds.bottom * lp.textScale);
				} else {
					resolvedTopMargin = resolveMargin(lp.topMargin); 
					resolvedBottomMargin = resolveMargin(lp.bottomMargin);
				}
			} else {
				resolvedLeftMargin = resolveMargin(lp.leftMargin);
				resolvedRightMargin = resolveMargin(lp.rightMargin);
				resolvedTopMargin = resolveMargin(lp.topMargin);
				resolvedBottomMargin = resolveMargin(lp.bottomMargin);
			}
		} else {
			resolvedLeftMargin = 0;
			resolvedBottomMargin = 0;
			resolvedRightMargin = 0;
			resolvedTopMargin = 0;
		}
		lp.resolvedLeft = resolvedLeftMargin;
		lp.resolvedTop = resolvedTopMargin;
		lp.resolvedRight = resolvedRightMargin;
		lp.resolvedBottom = resolvedBottomMargin;
		
		int left = rowLeft;
		int top = rowTop;
		int right = contentRight;
		int bottom = contentBottom;
		int availableWidth = availWidth;
		int availableHeight = availHeight;
		
		if((stateFlags & ~0xffffff) != 0) { // bounds relative to window insets or parent padding
			// The top four stateFlags bits shrink the bounds by the window insets, one side per
			// bit; insets are read only when one of them is set.
			if((stateFlags & 0xf0000000) != 0 && (insetLeft != Integer.MIN_VALUE || ensureInsets())) {
				if((stateFlags & 0x10000000) != 0) {
					left += insetLeft; availableWidth -= insetLeft;
				}
				if((stateFlags & 0x40000000) != 0) {
					right -= insetRight; availableWidth -= insetRight;
				}
				if((stateFlags & 0x20000000) != 0) {
					top += insetTop; availableHeight -= insetTop;
				}
				if((stateFlags & 0x80000000) != 0) {
					bottom -= insetBottom; availableHeight -= insetBottom;
				}
			}
			
			// Bits 0x1000000 to 0x8000000 extend the bounds outward over this layout's padding on
			// the matching side, giving the child that space too.
			if((stateFlags & 0xf000000) != 0) {
				if((stateFlags & 0x1000000) != 0) {
					final int horizontalPadding = getPaddingLeft();
					left -= horizontalPadding; availableWidth += horizontalPadding;
				}
				if((stateFlags & 0x2000000) != 0) {
					final int verticalPadding = getPaddingTop();
					top -= verticalPadding; availableHeight += verticalPadding;
				}
				if((stateFlags & 0x4000000) != 0) {
					final int horizontalPadding = getPaddingRight();
					right += horizontalPadding; availableWidth += horizontalPadding;
				}
				if((stateFlags & 0x8000000) != 0) {
					final int verticalPadding = getPaddingBottom();
					bottom += verticalPadding; availableHeight += verticalPadding;
				}
			}

			if(availableWidth < 0) availableWidth = 0;
			if(availableHeight < 0) availableHeight = 0;
		}
		
		// bit 1 - left defined, 2 - top defined, 4 - right defined, 8 - bottom defined
		final int leftBounds;
		final int leftAnchor = lp.leftAnchor;
		// A leftAnchor above 0 is a sibling id, -2 is the left window inset, and other values use
		// the cursor. The anchor is placed first so its edges are final for this pass.
		if(leftAnchor != -1) {
			if(leftAnchor > 0) {
				View anchorView = lp.leftAnchorView;
				if(anchorView == null || anchorView.getParent() != this || anchorView.getId() != leftAnchor) {
					anchorView = findChildViewById(leftAnchor);
					lp.leftAnchorView = anchorView;
				}

				if(anchorView != null) {
					final FastLayoutParams anchorLp = (FastLayoutParams)anchorView.getLayoutParams();
					if(anchorLp.layoutPass != pass) layoutChild(anchorView, anchorLp, widthMode, heightMode, pass, deep + 1);
					
					// stateFlags bit 0x100 aligns to the anchor's left edge and moves into it by
					// horizontalBias: an anchor spanning 100..300 with bias 0.25 and a margin of 8
					// gives 8 + 100 + 50 = 158.
					if((lp.stateFlags & 0x100) != 0) { // align to the anchor left, optionally biased inside it
						final float bias = lp.horizontalBias;
						if(bias != 0f) {
							final int anchorLeft = anchorLp.left;
							lp.left = lp.resolvedLeft + anchorLeft + (int)((anchorLp.right - anchorLeft) * bias + 0.5f);
						} else lp.left = anchorLp.left + lp.resolvedLeft;
					} else if((anchorLp.layoutFlags & 0x2000) == 0) { // anchor is visible
						// A visible anchor places this child after the anchor's right margin. A
						// hidden anchor places it at the anchor's right without that margin,
						// unless flag 0x400000 sends it back to the cursor.
						lp.left = anchorLp.right + anchorLp.resolvedRight + lp.resolvedLeft;
					} else if((originalFlags & 0x400000) == 0) lp.left = anchorLp.right + lp.resolvedLeft;
					else lp.left = left + lp.resolvedLeft;
				} else lp.left = left + lp.resolvedLeft;
			} else if(leftAnchor == -2 && (insetLeft != Integer.MIN_VALUE || ensureInsets())) lp.left = insetLeft + lp.resolvedLeft;
			else lp.left = left + lp.resolvedLeft;
			leftBounds = 1;
		} else if((originalFlags & 1) == 0) {
			lp.left = 0;
			leftBounds = 0;
		} else {
			lp.left = left + (int)(availableWidth * lp.horizontalBias) + lp.resolvedLeft;
			leftBounds = 1;
		}

		final int topBounds;
		final int topAnchor = lp.topAnchor;
		// Vertical counterpart of the left anchor, using stateFlags bit 0x400 and verticalBias. A
		// hidden anchor places this child at the anchor's top, not its bottom.
		if(topAnchor != -1) {
			if(topAnchor > 0) {
				View anchorView = lp.topAnchorView;
				if(anchorView == null || anchorView.getParent() != this || anchorView.getId() != topAnchor) {
					anchorView = findChildViewById(topAnchor);
					lp.topAnchorView = anchorView;
				}

				if(anchorView != null) {
					final FastLayoutParams anchorLp = (FastLayoutParams)anchorView.getLayoutParams();
					if(anchorLp.layoutPass != pass) layoutChild(anchorView, anchorLp, widthMode, heightMode, pass, deep + 1);
					
					if((lp.stateFlags & 0x400) != 0) {
						final float bias = lp.verticalBias;
						if(bias != 0f) {
							final int anchorTop = anchorLp.top;
							lp.top = lp.resolvedTop + anchorTop + (int)((anchorLp.bottom - anchorTop) * bias + 0.5f);
						} else lp.top = anchorLp.top + lp.resolvedTop;
					} else if((anchorLp.layoutFlags & 0x2000) == 0) { // anchor is visible
						lp.top = anchorLp.bottom + anchorLp.resolvedBottom + lp.resolvedTop;
					} else if((originalFlags & 0x400000) == 0) lp.top = anchorLp.top + lp.resolvedTop;
					else lp.top = top + lp.resolvedTop;
				} else lp.top = top + lp.resolvedTop;
			} else if(topAnchor == -2 && (insetLeft != Integer.MIN_VALUE || ensureInsets())) lp.top = insetTop + lp.resolvedTop;
			else lp.top = top + lp.resolvedTop;
			topBounds = 2;
		} else if((originalFlags & 4) == 0) {
			lp.top = 0;
			topBounds = 0;
		} else {
			lp.top = top + (int)(availableHeight * lp.verticalBias) + lp.resolvedTop;
			topBounds = 2;
		}
		
		final int startBounds = leftBounds | topBounds;
		final int rightBounds;
		final int rightAnchor = lp.rightAnchor;
		// Each resolved case sets bit 4 and leaves the labelled block. Cases that fall through
		// (missing anchor, hidden anchor with flag 0x400000, unrecognised values) use the content
		// right edge; when that edge is unbounded, the child is instead pinned to the cursor at
		// its left and its right stays unknown.
		if(rightAnchor != -1) { 
			resolved: {
				if(rightAnchor > 0) {
					View anchorView = lp.rightAnchorView;
					if(anchorView == null || anchorView.getParent() != this || anchorView.getId() != rightAnchor) {
						anchorView = findChildViewById(rightAnchor);
						lp.rightAnchorView = anchorView;
					}
	
					if(anchorView != null) {
						final FastLayoutParams anchorLp = (FastLayoutParams)anchorView.getLayoutParams();
						if(anchorLp.layoutPass != pass) layoutChild(anchorView, anchorLp, widthMode, heightMode, pass, deep + 1);
	
						if((lp.stateFlags & 0x200) != 0) {
							final float bias = lp.rightBias;
							if(bias != 0f) {
								final int anchorRight = anchorLp.right;
								lp.right = anchorRight - lp.resolvedRight - (int)((anchorRight - anchorLp.left) * bias + 0.5f);
							} else lp.right = anchorLp.right - lp.resolvedRight;
							rightBounds = startBounds | 4;
							break resolved;
						}
						if((anchorLp.layoutFlags & 0x2000) == 0) { // anchor is visible
							lp.right = anchorLp.left - anchorLp.resolvedLeft - lp.resolvedRight;
							rightBounds = startBounds | 4;
							break resolved;
						}
						if((originalFlags & 0x400000) == 0) {
							lp.right = anchorLp.left - lp.resolvedRight;
							rightBounds = startBounds | 4;
							break resolved;
						}
					}
				} else if(rightAnchor != -2) {
					// -3 ties the right edge to horizontalScrollRange, the furthest right edge
					// reached by the children placed before this one.
					if(rightAnchor == -3) {
						lp.right = horizontalScrollRange - lp.resolvedRight;
						rightBounds = startBounds | 4;
						break resolved;
					}
				} else if(insetLeft != Integer.MIN_VALUE || ensureInsets()) {
					lp.right = right - insetRight - lp.resolvedRight;
					rightBounds = startBounds | 4;
					break resolved;
				}
				
				if(right == Integer.MIN_VALUE) {
					lp.left = left + lp.resolvedLeft;
					rightBounds = startBounds | 1;
					lp.right = Integer.MIN_VALUE;
				} else {
					lp.right = right - lp.resolvedRight;
					rightBounds = startBounds | 4;
				}
			}
			// When only the right edge is defined, left becomes Integer.MIN_VALUE and is later
			// derived as right minus width.
			if(lp.leftAnchor == -1 && (originalFlags & 1) == 0) lp.left = Integer.MIN_VALUE;
		} else if((originalFlags & 2) != 0) {
			// Flag 2 places the right edge at rightBias of the available width measured from the
			// cursor's left.
			lp.right = left + (int)(availableWidth * lp.rightBias) - lp.resolvedRight;
			rightBounds = startBounds | 4;
			if(lp.leftAnchor == -1 && (originalFlags & 1) == 0) lp.left = Integer.MIN_VALUE;
		} else if(lp.leftAnchor == -1 && (originalFlags & 1) == 0) {
			// With neither side defined, an unbounded width without mirror gravity pins the child
			// at the cursor. Otherwise left is set to Integer.MAX_VALUE, and that marker later
			// places the child by gravity.
			if(right == Integer.MIN_VALUE && (mirrorId <= 0 || (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0)) {
				lp.left = left + lp.resolvedLeft;
				rightBounds = startBounds | 1;
				lp.right = Integer.MIN_VALUE;
			} else { // positioned by gravity
				lp.left = Integer.MAX_VALUE;
				lp.right = Integer.MIN_VALUE;
				rightBounds = startBounds;
			}
		} else {
			lp.right = Integer.MIN_VALUE;
			rightBounds = startBounds;
		}
		final int horizontalBounds = startBounds | rightBounds;

		final int bottomBounds;
		final int bottomAnchor = lp.bottomAnchor;
		// Vertical counterpart of the right anchor: the "anchored" block ends with bit 8 set, and
		// "done" skips it. If bottom is unbounded and top is defined, the top is reset to the
		// cursor top and the bottom is left for later.
		if(bottomAnchor != -1) { 
			done: {
				anchored: {
					if(bottomAnchor > 0) {
						View anchorView = lp.bottomAnchorView;
						if(anchorView == null || anchorView.getParent() != this || anchorView.getId() != bottomAnchor) {
							anchorView = findChildViewById(bottomAnchor);
							lp.bottomAnchorView = anchorView;
						}
		
						if(anchorView != null) {
							final FastLayoutParams anchorLp = (FastLayoutParams)anchorView.getLayoutParams();
							if(anchorLp.layoutPass != pass) layoutChild(anchorView, anchorLp, widthMode, heightMode, pass, deep + 1);
		
							if((lp.stateFlags & 0x800) != 0) {
								final float bias = lp.bottomBias;
								if(bias != 0f) {
									final int anchorBottom = anchorLp.bottom;
									lp.bottom = anchorBottom - lp.resolvedBottom - (int)((anchorBottom - anchorLp.top) * bias + 0.5f);
									break anchored;
								}
								lp.bottom = anchorLp.bottom - lp.resolvedBottom;
								break anchored;
							}
							if((anchorLp.layoutFlags & 0x2000) == 0) { // anchor is visible
								lp.bottom = anchorLp.top - anchorLp.resolvedTop - lp.resolvedBottom;
								break anchored;
							}
							if((originalFlags & 0x400000) == 0) {
								lp.bottom = anchorLp.top - lp.resolvedBottom;
								break anchored;
							}
						}
					} else if(bottomAnchor == -2) {
						if(insetLeft != Integer.MIN_VALUE || ensureInsets()) {
							lp.bottom = bottom - insetBottom - lp.resolvedBottom;
							break anchored;
						}
					} else if(bottomAnchor == -3) {
						// -3 ties the bottom to verticalScrollRange, the lowest bottom reached so
						// far.
						lp.bottom = verticalScrollRange - lp.resolvedBottom;
						break anchored;
					}
					
					if(bottom == Integer.MIN_VALUE) {
						if((horizontalBounds & 2) != 0) {
							lp.top = top + lp.resolvedTop;
							bottomBounds = horizontalBounds | 2;
							lp.bottom = Integer.MIN_VALUE;
							break done;
						}
						lp.bottom = Integer.MIN_VALUE;
						bottomBounds = horizontalBounds;
						break done;
					}
					lp.bottom = bottom - lp.resolvedBottom;
				}
				bottomBounds = horizontalBounds | 8;
			}
			// When only the bottom edge is defined, top becomes Integer.MIN_VALUE and is later
			// derived as bottom minus height.
			if(lp.topAnchor == -1 && (originalFlags & 4) == 0 && (bottomBounds & 2) == 0) lp.top = Integer.MIN_VALUE;
		} else if((originalFlags & 8) != 0) {
			lp.bottom = top + (int)(availableHeight * lp.bottomBias) - lp.resolvedBottom;
			bottomBounds = horizontalBounds | 8;
			if(lp.topAnchor == -1 && (originalFlags & 4) == 0) lp.top = Integer.MIN_VALUE;
		} else if(lp.topAnchor == -1 && (originalFlags & 4) == 0) {
			if(bottom == Integer.MIN_VALUE && (mirrorId <= 0 || (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0)) {
				lp.top = top + lp.resolvedTop;
				bottomBounds = horizontalBounds | 2;
				lp.bottom = Integer.MIN_VALUE;
			} else { // positioned by gravity
				lp.bottom = Integer.MIN_VALUE;
				lp.top = Integer.MAX_VALUE;
				bottomBounds = horizontalBounds;
			}
		} else {
			lp.bottom = Integer.MIN_VALUE;
			bottomBounds = horizontalBounds;
		}
		int definedBounds = horizontalBounds | bottomBounds;
		
		// stateFlags bit 2 scales the measured size by lp.scale, and bit 1 turns off the min and
		// max clamping.
		final boolean applyScale = (stateFlags & 2) != 0;
		final boolean clampSize = (stateFlags & 1) == 0;
		
		final int scaledWidth, scaledHeight;
		if(!hidden) {
			final int widthSpec;
			// With both edges pinned, the width is exact. If clamping changes it, bit 4 is dropped
			// and right becomes unknown, so the right edge is rebuilt from the left: left 10,
			// right 500 and maxWidth 300 end with right 310.
			if((definedBounds & 5) == 5) { // both left and right are defined
				int width = lp.right - lp.left;
				if(clampSize) {
					final int maxWidth = lp.maxWidth;
					if(width > maxWidth) {
						definedBounds &= ~4;
						lp.right = Integer.MIN_VALUE;
						width = maxWidth;
					} else if(width < childWidth) {
						definedBounds &= ~4;
						lp.right = Integer.MIN_VALUE;
						width = childWidth;
					}
				}
				widthSpec = applyMode(width, MeasureSpec.EXACTLY, applyScale, lp.scale);
			} else widthSpec = childWidthSpec(lp, availableWidth, widthMode, childFlags, left, right, applyScale, child);
			
			final int heightSpec;
			if((definedBounds & 0xa) == 10) { // both top and bottom are defined
				int height = lp.bottom - lp.top;
				if(clampSize) {
					final int maxHeight = lp.maxHeight;
					if(height > maxHeight) {
						definedBounds &= ~8;
						lp.bottom = Integer.MIN_VALUE;
						height = maxHeight;
					} else if(height < childHeight) {
						definedBounds &= ~8;
						lp.bottom = Integer.MIN_VALUE;
						height = childHeight;
					}
				}
				heightSpec = applyMode(height, MeasureSpec.EXACTLY, applyScale, lp.scale);
			} else heightSpec = childHeightSpec(lp, availableHeight, heightMode, childFlags, top, bottom, applyScale);

			// definedBounds lets measureChild skip deriving a side that both of its edges already
			// fix.
			measureChild(child, lp, childFlags, availableWidth, widthSpec, availableHeight, heightSpec, definedBounds);
			
			final int measuredWidth = child.getMeasuredWidth();
			final int measuredHeight = child.getMeasuredHeight();
			
			// The final size stays within the min and max: with min 40 and max 200, a measured 250
			// becomes 200 and a measured 30 becomes 40.
			if(clampSize) {
				if(measuredWidth >= childWidth) {
					childWidth = lp.maxWidth;
					if(measuredWidth <= childWidth) childWidth = measuredWidth;
				}
				if(measuredHeight >= childHeight) {
					childHeight = lp.maxHeight;
					if(measuredHeight <= childHeight) childHeight = measuredHeight;
				}
			} else {
				childWidth = measuredWidth;
				childHeight = measuredHeight;
			}
			
			// With both edges pinned, the far edge is moved to match the scaled size, which is
			// rounded half up.
			if(applyScale) {
				final float scale = lp.scale;
				scaledWidth = (int)(childWidth * scale + 0.5f);
				scaledHeight = (int)(childHeight * scale + 0.5f);
				if((definedBounds & 5) == 5) lp.right = lp.left + scaledWidth;
				if((definedBounds & 0xa) == 10) lp.bottom = lp.top + scaledHeight;
			} else {
				scaledWidth = childWidth;
				scaledHeight = childHeight;
			}
		} else {
			scaledWidth = 0;
			scaledHeight = 0;
			childWidth = 0;
			childHeight = 0;
		}
		
		// anchors are dropped while the referenced view is missing or gone
		final int visibilityAnchorId = lp.visibilityAnchorId;
		if(visibilityAnchorId != -1) {
			final View visibilityAnchor = findChildViewById(visibilityAnchorId);
			if(visibilityAnchor == null || visibilityAnchor.getVisibility() == View.GONE) {
				// Flags 1 and 2 or any horizontal anchor lose their placement and fall back to
				// gravity; flags 4 and 8 do the same vertically.
				if((originalFlags & 3) != 0 || lp.leftAnchor != -1 || lp.rightAnchor != -1) {
					lp.left = Integer.MAX_VALUE;
					lp.right = Integer.MIN_VALUE;
				}
				if((originalFlags & 0xc) != 0 || lp.topAnchor != -1 || lp.bottomAnchor != -1) {
					lp.top = Integer.MAX_VALUE;
					lp.bottom = Integer.MIN_VALUE;
				}
			}
		}
		
		final int mirrorLeft, mirrorRight;
		// The mirror view is placed first. Layout bits 0x100 and 0x200 choose the axes whose
		// bounds are copied from it, and neither bit copies both. The copied bounds only feed
		// gravity placement below.
		if(mirrorId > 0) {
			View mirrorView = lp.mirrorView;
			if(mirrorView == null || mirrorView.getParent() != this || mirrorView.getId() != mirrorId) {
				mirrorView = findChildViewById(mirrorId);
				lp.mirrorView = mirrorView;
			}

			if(mirrorView != null) {
				final FastLayoutParams mirrorLp = (FastLayoutParams)mirrorView.getLayoutParams();
				if(mirrorLp.layoutPass != pass) layoutChild(mirrorView, mirrorLp, widthMode, heightMode, pass, deep + 1);
				
				final int layoutFlags = lp.layoutFlags;
				final int mirrorFlags = layoutFlags & 0x300;
				if(mirrorFlags != 0 && (layoutFlags & 0x100) == 0) {
					mirrorRight = right;
					mirrorLeft = left;
				} else {
					mirrorLeft = mirrorLp.left; 
					mirrorRight = mirrorLp.right;
				}
				if(mirrorFlags == 0 || (layoutFlags & 0x200) != 0) {
					top = mirrorLp.top; 
					bottom = mirrorLp.bottom;
				}
			} else {
				mirrorRight = right;
				mirrorLeft = left;
			}
		} else {
			mirrorRight = right;
			mirrorLeft = left;
		}

		final boolean ignoreMargins = (lp.stateFlags & 0x10) != 0;
		
		final int childLeft = lp.left;
		// Integer.MAX_VALUE edges are placed by gravity inside the mirror or cursor bounds. An
		// Integer.MIN_VALUE edge is derived from the far edge: right 300 and width 80 give a left
		// of 220.
		if(childLeft == Integer.MAX_VALUE && lp.top == Integer.MAX_VALUE) { // both positioned by gravity
			lp.left = horizontalPosition(lp.gravity, scaledWidth, mirrorLeft, mirrorRight, hidden, ignoreMargins, lp.resolvedLeft, lp.resolvedRight);
			lp.top = verticalPosition(lp.gravity, scaledHeight, top, bottom, hidden, ignoreMargins, lp.resolvedTop, lp.resolvedBottom);
		} else {
			if(childLeft == Integer.MAX_VALUE) {
				lp.left = horizontalPosition(lp.gravity, scaledWidth, mirrorLeft, mirrorRight, hidden, ignoreMargins, lp.resolvedLeft, lp.resolvedRight);
			} else if(childLeft == Integer.MIN_VALUE) lp.left = lp.right - scaledWidth;
			
			final int childTop = lp.top;
			if(childTop == Integer.MAX_VALUE) {
				lp.top = verticalPosition(lp.gravity, scaledHeight, top, bottom, hidden, ignoreMargins, lp.resolvedTop, lp.resolvedBottom);
			} else if(childTop == Integer.MIN_VALUE) lp.top = lp.bottom - scaledHeight;
		}
		
		// Remaining unknown far edges come from the near edge plus the scaled size.
		if(lp.right == Integer.MIN_VALUE) lp.right = lp.left + scaledWidth;
		if(lp.bottom == Integer.MIN_VALUE) lp.bottom = lp.top + scaledHeight;
		
		// Only visible children move the cursor or grow the scroll ranges.
		if(!hidden) applyAnchorBounds(lp, childFlags, left, right, availableWidth, availableHeight, scaledWidth, scaledHeight);

		// The laid-out box uses the unscaled, clamped size, while right and bottom keep the scaled
		// extent.
		lp.outRight = lp.left + childWidth;
		lp.outBottom = lp.top + childHeight;
		// Stamping the pass stops onMeasure and later anchor lookups from placing this child
		// again.
		lp.layoutPass = pass;
		
		// children of an anchor group are positioned together after all children are measured
		if(!hidden) {
			final int anchorGroup = lp.anchorGroup;
			if(anchorGroup >= 0 && anchorGroup < 4) {
				AnchorGroup[] groups = anchorGroups;
				if(groups == null) {
					groups = new AnchorGroup[4];
					anchorGroups = groups;
				}
				if(anchorGroup >= 0 && anchorGroup < 4) {
					AnchorGroup group = groups[anchorGroup];
					if(group == null) {
						group = new AnchorGroup();
						group.bounds = new Rect();
						groups[anchorGroup] = group;
					}
					// The group's bounds are taken from the cursor area when its first member is
					// placed, and onMeasure later aligns the whole group inside them.
					if(!group.boundsSet) {
						((Rect)group.bounds).set(this.rowLeft, this.rowTop, contentRight, contentBottom);
						group.boundsSet = true;
					}

					WeakRefStack grouped = this.verticalChildren;
					if(grouped == null) {
						grouped = new WeakRefStack();
						this.verticalChildren = grouped;
					}
					grouped.add(child);
					
					final boolean keepMargins = (lp.stateFlags & 0x10) != 0;
					
					// The group size is the sum of its members' sizes and margins, unless
					// stateFlags bit 0x10 drops the margins: widths 50 and 70 with margins 6 and 6
					// give 144.
					group.width = lp.right - lp.left + (keepMargins ? 0 : lp.resolvedLeft + lp.resolvedRight) + group.width;
					group.height = lp.bottom - lp.top + (keepMargins ? 0 : lp.resolvedTop + lp.resolvedBottom) + group.height;
				}
			}
		}
	} // layoutChild
	
	public final void layoutWeightedChildren(int start, int widthMode, int heightMode, int childWidthMode, int childHeightMode, 
			int availableWidth, int availableHeight, int startLeft, int startTop, int pass) {
		WeakRefStack weightedChildren = this.horizontalChildren;
		if(weightedChildren == null) {
			weightedChildren = new WeakRefStack();
			this.horizontalChildren = weightedChildren;
		} else weightedChildren.clear();
		
		final int childCount = getChildCount();
		for(; start < childCount; start++) {
			final View child = getChildAt(start);
			if((((FastLayoutParams)child.getLayoutParams()).layoutFlags & 0xc00) != 0) weightedChildren.add(child);
		}

		final int weightedCount = weightedChildren.size;
		int verticalCount = 0, horizontalCount = 0;
		
		// step 1 - measure non-weighted children, count weighted ones
		if(weightedCount > 0) {
			// If the first collected child has bit 0x4000, step 1 goes through the list in reverse
			// order.
			if((((FastLayoutParams)((View)weightedChildren.items[0]).getLayoutParams()).layoutFlags & 0x4000) != 0) {
				for(int i = weightedCount - 1; i >= 0; i--) {
					final View childi = (View)weightedChildren.items[i]; 
					final FastLayoutParams lpi = (FastLayoutParams)childi.getLayoutParams(); 
					final int childFlagsi = lpi.layoutFlags; 
					if(measureWeightedChild(childi, lpi, childFlagsi, availableWidth, childWidthMode, availableHeight, childHeightMode)) {
						if((childFlagsi & 0x800) != 0) verticalCount++;
						if((childFlagsi & 0x400) != 0) horizontalCount++;
					}
				}
			} else {
				for(int i = 0; i < weightedCount; i++) {
					final View childi = (View)weightedChildren.items[i]; 
					final FastLayoutParams lpi = (FastLayoutParams)childi.getLayoutParams(); 
					final int childFlagsi = lpi.layoutFlags; 
					if(measureWeightedChild(childi, lpi, childFlagsi, availableWidth, childWidthMode, availableHeight, childHeightMode)) {
						if((childFlagsi & 0x800) != 0) verticalCount++;
						if((childFlagsi & 0x400) != 0) horizontalCount++;
					}
				}
			}
		}

		// The share is the space left after the fixed members moved the cursor, divided by the
		// count of visible weighted children, not by a sum of weights. Example: 360 minus 60
		// leaves 300 for three children, 100 each, so a weight of 1.5 gets 150 minus its margins.
		final int remainingWidth = availableWidth - (this.rowLeft - startLeft);
		final int remainingHeight = availableHeight - (this.rowTop - startTop);
		final float widthPerWeight = (float)(remainingWidth < 0 ? 0 : remainingWidth) / (horizontalCount <= 0 ? 1 : horizontalCount);
		final float heightPerWeight = (float)(remainingHeight < 0 ? 0 : remainingHeight) / (verticalCount <= 0 ? 1 : verticalCount);
			
		// step 2 - measure weighted children
		for(int i = 0; i < weightedCount; i++) {
			final View childi = (View)weightedChildren.items[i]; 
			final FastLayoutParams lpi = (FastLayoutParams)childi.getLayoutParams(); 
			final int childFlagsi = lpi.layoutFlags;
			
			// Only children left for later in step 1 (bit 0x1000) are measured here.
			if((childFlagsi & 0x1000) == 0) continue;
			
			final float weighti = lpi.weight; 
			// The hidden-without-margins marker from step 1 zeroes the margins.
			if((childFlagsi & 0x8000) == 0) {
				lpi.resolvedLeft = resolveMargin(lpi.leftMargin);
				lpi.resolvedTop = resolveMargin(lpi.topMargin);
				lpi.resolvedBottom = resolveMargin(lpi.bottomMargin);
				lpi.resolvedRight = resolveMargin(lpi.rightMargin);
			} else {
				lpi.resolvedLeft = 0;
				lpi.resolvedTop = 0;
				lpi.resolvedBottom = 0;
				lpi.resolvedRight = 0;
			}
			
			final int rowL = this.rowLeft;
			final int rowT = this.rowTop;
			final int conR = contentRight;
			final int conB = contentBottom;
			
			final int measuredWidth, measuredHeight;
			if((childFlagsi & 0x2000) != 0) {
				measuredWidth = 0;
				measuredHeight = 0;
			} else {
				final int mask = FastLayout.measureModeMask;
				final int widthSpec;
				// The share applies only when the width is bounded (mode not UNSPECIFIED, which is
				// 0), the space is not zero and the child flows horizontally; the spec then uses
				// this layout's own width mode.
				if(childWidthMode != 0 && availableWidth != 0 && (childFlagsi & 0x400) != 0) {
					int width = (int)(widthPerWeight * weighti + 0.5f) - lpi.resolvedLeft - lpi.resolvedRight;
					if(width > lpi.maxWidth) width = lpi.maxWidth;
					else if(width < lpi.minWidth) width = lpi.minWidth;
					widthSpec = width & ~mask | widthMode & mask;
				} else widthSpec = childWidthSpec(lpi, availableWidth, childWidthMode, childFlagsi, rowL, conR, false, childi);
				
				final int heightSpec;
				if(childHeightMode != 0 && availableHeight != 0 && (childFlagsi & 0x800) != 0) {
					int height = (int)(heightPerWeight * weighti + 0.5f) - lpi.resolvedTop - lpi.resolvedBottom;
					if(height > lpi.maxHeight) height = lpi.maxHeight;
					else if(height < 0) height = 0;
					heightSpec = height & ~mask | heightMode & mask;
				} else heightSpec = childHeightSpec(lpi, availableHeight, childHeightMode, childFlagsi, rowT, conB, false);
				
				measureChild(childi, lpi, childFlagsi, availableWidth, widthSpec, availableHeight, heightSpec, 0);
				measuredWidth = childi.getMeasuredWidth();
				measuredHeight = childi.getMeasuredHeight();
			}
			// right and bottom temporarily hold the measured size, which step 3 reads back.
			lpi.right = measuredWidth;
			lpi.bottom = measuredHeight;
			
			// Children that do not flow on an axis grow that axis's scroll range directly from the
			// layout's start.
			if((childFlagsi & 0x400) == 0) {
				final int outerRight = layoutLeft + lpi.resolvedLeft + measuredWidth + lpi.resolvedRight;
				if(outerRight > horizontalScrollRange) horizontalScrollRange = outerRight;
			}
			if((childFlagsi & 0x800) == 0) {
				final int outerBottom = rowTopStart + lpi.resolvedTop + measuredHeight + lpi.resolvedBottom;
				if(outerBottom > verticalScrollRange) verticalScrollRange = outerBottom;
			}
		}
		
		// The end of the flowing run extends the ranges, then the cursor goes back to the start
		// for positioning.
		if(this.rowLeft > horizontalScrollRange) horizontalScrollRange = this.rowLeft;
		if(this.rowTop > verticalScrollRange) verticalScrollRange = this.rowTop;
		this.rowLeft = startLeft;
		this.rowTop = startTop;
		
		// step 3 - position
		for(int i = 0; i < weightedCount; i++) {
			final FastLayoutParams lpi = (FastLayoutParams)((View)weightedChildren.items[i]).getLayoutParams(); 
			final int childFlagsi = lpi.layoutFlags; 
			
			final boolean hidden = (childFlagsi & 0x2000) != 0;
			final int width = lpi.right;
			final int height = lpi.bottom;
			final boolean ignoreMargins = (lpi.stateFlags & 0x10) != 0;
			
			// Flowing children are placed one after another from startLeft: with startLeft 16,
			// margins of 4 and widths 100 and 150, they span 20..120 and 128..278. Other children
			// are placed by gravity across startLeft..horizontalScrollRange.
			if((childFlagsi & 0x400) != 0) {
				lpi.left = this.rowLeft + lpi.resolvedLeft;
				final int right = lpi.left + width;
				lpi.outRight = right;
				lpi.right = right;
				this.rowLeft = right + lpi.resolvedRight;
			} else {
				lpi.left = horizontalPosition(lpi.gravity, width, startLeft, horizontalScrollRange, hidden, ignoreMargins, lpi.resolvedLeft, lpi.resolvedRight);
				lpi.right = lpi.outRight = lpi.left + width;
			}

			if((childFlagsi & 0x800) != 0) {
				lpi.top = this.rowTop + lpi.resolvedTop;
				final int bottom = lpi.top + height;
				lpi.outBottom = bottom;
				lpi.bottom = bottom;
				this.rowTop = bottom + lpi.resolvedBottom;
			} else {
				lpi.top = verticalPosition(lpi.gravity, height, startTop, verticalScrollRange, hidden, ignoreMargins, lpi.resolvedTop, lpi.resolvedBottom);
				lpi.bottom = lpi.outBottom = lpi.top + height;
			}
			
			// Stamping the pass makes onMeasure skip every weighted child after the one that
			// started this run.
			lpi.layoutPass = pass;
			
			if(this.rowLeft > horizontalScrollRange) horizontalScrollRange = this.rowLeft;
			if(this.rowTop > verticalScrollRange) verticalScrollRange = this.rowTop;
		}
		
		// The cursor is restored to the start, so later non-weighted children lay out from the
		// layout's start edge.
		this.rowLeft = startLeft;
		this.rowTop = startTop;
		weightedChildren.clear();
	} // layoutWeightedChildren
	
	@Override public void requestChildFocus(final View child, final View focused) {
		// Only when a scrolling behavior is attached is the focused view's drawing rect passed to
		// requestChildRectangleOnScreen, before normal focus handling; the rect is a shared
		// temporary.
		if(focused != null && (ScrollingBehavior)BehaviorUtils.findBehavior(ScrollingBehavior.class, this, R.id.behavior_scrolling) != null) {
			final Rect r = DefaultPrefValues.tempRect2;
			focused.getDrawingRect(r);
			requestChildRectangleOnScreen(focused, r, false);
		}
		
		super.requestChildFocus(child, focused);
	} // requestChildFocus

	@Override public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
		// The request goes only to the scrolling behavior, and super is never called, so it does
		// not travel up to ancestors; without a behavior it returns false.
		final ScrollBehaviorBase behavior = (ScrollingBehavior)BehaviorUtils.findBehavior(ScrollingBehavior.class, this, R.id.behavior_scrolling);
		if(behavior != null) return behavior.onRequestChildRectangle(child, rectangle, immediate);
		return false;
	} // requestChildRectangleOnScreen

	@Override public void requestLayout() {
		// Bumping the pass invalidates onMeasure's cache and every child's pass stamp.
		layoutPass++;
		super.requestLayout();
	} // requestLayout
	
	@Override public final boolean shouldDelayChildPressedState() {
		// Returning false shows a child's pressed state at once, not after the delay used inside
		// scrolling containers.
		return false;
	} // shouldDelayChildPressedState

	@Override public FastLayoutParams generateLayoutParams(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		return new FastLayoutParams(getContext(), attrs, defStyleAttr, defStyleRes);
	} // generateLayoutParams

	@Override public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Any other params are converted, because checkLayoutParams accepts only FastLayoutParams.
		return new FastLayoutParams(p);
	} // generateLayoutParams
	
} // FastLayout
