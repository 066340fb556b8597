/*
 * Measures and positions children in one pass. Each child's bounds come from its FlexLayoutParams:
 * anchors to sibling edges or window insets, fractions of the layout size, gravity within the
 * layout or a group anchor, and flex weights. All placement happens in onMeasure. Children flagged
 * flexible go through a two-scan weight pass first, and every other child is then resolved by
 * layoutChild, which lays out its anchors first and stores the bounds in the params' result
 * fields. A shared cursor and right/bottom bound on the layout let the flip, reset and wrap flags
 * chain children into rows or columns. onLayout only copies the stored results to the children.
 * The accumulated scroll ranges give both the measured size and the scroll-range queries, and
 * layoutPass stamps mark which children were placed in the current measure.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.FlingController;
import unnamed.OnInterceptTouchListener;
import unnamed.OnScrollChangedListener;
import unnamed.OverscrollTarget;
import unnamed.PostDrawListener;

/**
 * ViewGroup that places its children by gravity, by anchors to sibling edges or window insets, by fractions of its
 * size and by flex weights, optionally flowing consecutive children one after another.
 */

public class FastLayout extends ViewGroup implements OnInterceptTouchListener.HasOnInterceptTouchListener
		, FlingController.ScrollingSizeProvider {
	/**
	 * Per-child rules read from XML or copied, plus output fields written during measure. The
	 * result edges are what onLayout applies, and the cached anchor views save a lookup by id on
	 * each pass as long as they still match.
	 */
	public static class FlexLayoutParams extends MarginLayoutParams {

		/**
		 * For an anchor id, -1 means no anchor, a positive value is a sibling id, and -2 means the
		 * matching window inset edge when the layout implements WindowInsetsProvider. Any other
		 * value falls back to the cursor or bound. A gravity of 0 takes the default branch of the
		 * position helpers, which places the child at the left and top.
		 */
		public int
				gravity = 0
				, leftAnchorId = -1
				, topAnchorId = -1
				, rightAnchorId = -1
				, bottomAnchorId = -1
				, baselineAnchorId = -1
				;
		/**
		 * 0 means no group anchor. Otherwise gravity is applied inside that sibling's result
		 * bounds whenever the sibling is found and not gone.
		 */
		public int groupAnchorId = 0;

		/**
		 * Bit set of the F_ constants. F_IS_VIEW_GONE is not a rule: it is rewritten from the
		 * child's visibility on every measure.
		 */
		public int flags;

		/**
		 * Read only when the matching F_ANCHOR_ bit is set. The ratio is multiplied by the inner
		 * size and added to the start position. For example, leftRatio 0.25 with an inner width of
		 * 328 and a cursor at 16 gives a left of 82 + 16 = 98, plus the left margin.
		 */
		public float topRatio, leftRatio, rightRatio, bottomRatio;

		/**
		 * Used only under F_WIDTH_FRACTION: the exact width is the inner width times the fraction,
		 * rounded, minus the horizontal margins.
		 */
		public float widthFraction;
		public float heightFraction;

		/**
		 * Caps every width computed for this child, including weight shares, anchored spans and
		 * aspect-derived sizes. MAX_VALUE means no cap.
		 */
		public int maxWidth = Integer.MAX_VALUE;
		public int maxHeight = Integer.MAX_VALUE;

		/**
		 * Multiplies the per-child share of the space left on a flexible axis. It is read only
		 * when F_WEIGHT is set.
		 */
		protected float flexWeight;
		/**
		 * Under F_FLEX_SCALE, a span fixed by two edges is divided by flexScale before measuring.
		 * The measured size is multiplied by it again when the child is positioned by gravity or
		 * from its right or bottom edge. Example: flexScale 2 and an anchored span of 300 give an
		 * exact spec of 150.
		 */
		protected float flexScale;
		protected float inverseFlexScale;

		/**
		 * During measure, resultRight and resultBottom first hold the measured width and height.
		 * They are overwritten with the final edges once the child is placed, and onLayout passes
		 * all four to child.layout.
		 */
		public int resultLeft;
		public int resultRight;
		public int resultTop;
		public int resultBottom;

		/**
		 * Layout pass in which the view was last positioned
		 */
		protected int layoutFlags;

		/**
		 * Cached sibling lookups, refreshed by id whenever the cached view's parent or id no
		 * longer matches.
		 */
		protected View topAnchorView;
		protected View bottomAnchorView;
		protected View leftAnchorView;
		protected View rightAnchorView;

		/**
		 * View whose bounds gravity is applied within, instead of the layout bounds
		 */
		protected View groupAnchorView;
		/**
		 * View that must be visible for the anchors of this view to apply
		 */
		protected View baselineAnchorView;

		public FlexLayoutParams(int width, int height) {
			super(width, height);
		}

		/**
		 * Only width and height come from the source. Flex rules keep their defaults and anchors
		 * stay at -1; generateLayoutParams copies margins separately.
		 */
		public FlexLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		/**
		 * Copies the rules but not the results, the layout stamp or the cached anchor views. The
		 * gone bit is dropped so that visibility is read again on the next measure.
		 */
		public FlexLayoutParams(FlexLayoutParams source) {
			super(source);
			this.gravity = source.gravity;

			this.leftAnchorId = source.leftAnchorId;
			this.topAnchorId = source.topAnchorId;
			this.rightAnchorId = source.rightAnchorId;
			this.bottomAnchorId = source.bottomAnchorId;

			this.topRatio = source.topRatio;
			this.leftRatio = source.leftRatio;
			this.rightRatio = source.rightRatio;
			this.bottomRatio = source.bottomRatio;

			this.widthFraction = source.widthFraction;
			this.heightFraction = source.heightFraction;

			this.maxWidth = source.maxWidth;
			this.maxHeight = source.maxHeight;

			this.baselineAnchorId = source.baselineAnchorId;

			this.groupAnchorId = source.groupAnchorId;

			this.flexScale = source.flexScale;
			this.inverseFlexScale = source.inverseFlexScale;

			this.flexWeight = source.flexWeight;

			this.flags = source.flags & ~F_IS_VIEW_GONE;
		}

		/**
		 * Starts from 0×0, so width and height come only from the attributes handled here. Each
		 * case index is a position in the styleable array, and only attributes actually present
		 * are visited.
		 */
		public FlexLayoutParams(Context c, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			super(0, 0);

			final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.r, defStyleAttr, defStyleRes);

			final int N = a.getIndexCount();


			int marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;
			// Integer.MIN_VALUE marks a relative margin that was not given, and -1 marks a missing
			// uniform margin, so an explicit 0 can still be told apart.
			int marginStart = Integer.MIN_VALUE;
			int marginEnd = Integer.MIN_VALUE;
			int margin = -1;

			for (int i = 0; i < N; i++) {
				final int attr = a.getIndex(i);

				switch (attr) {
					case 0: // gravity
						// A gravity attribute without an integer value falls back to TOP | LEFT.
						gravity = a.getInt(attr, -1);
						if (gravity == -1) {
							gravity = Gravity.TOP | Gravity.LEFT;
						}
						break;
					case 1: // width
						width = a.getLayoutDimension(attr, 0);
						break;
					case 2: // height
						height = a.getLayoutDimension(attr, 0);
						break;

					case 3: // margin
						margin = a.getLayoutDimension(attr, -1);
						break;
					case 4: // left margin
						marginLeft = a.getLayoutDimension(attr, 0);
						break;
					case 5: // top margin
						marginTop = a.getLayoutDimension(attr, 0);
						break;
					case 6: // right margin
						marginRight = a.getLayoutDimension(attr, 0);
						break;
					case 7: // bottom margin
						marginBottom = a.getLayoutDimension(attr, 0);
						break;

					case 8: // start margin
						marginStart = a.getLayoutDimension(attr, Integer.MIN_VALUE);
						break;
					case 9: // end margin
						marginEnd = a.getLayoutDimension(attr, Integer.MIN_VALUE);
						break;

					case 10:
						// With base and parent base both 1, the fraction comes back as a plain
						// factor, so "50%" yields 0.5.
						widthFraction = a.getFraction(attr, 1, 1, -1);
						flags |= F_WIDTH_FRACTION;
						break;
					case 11:
						heightFraction = a.getFraction(attr, 1, 1, -1);
						flags |= F_HEIGHT_FRACTION;
						break;

					case 12:
						maxWidth = a.getDimensionPixelSize(attr, Integer.MAX_VALUE);
						break;
					case 13:
						maxHeight = a.getDimensionPixelSize(attr, Integer.MAX_VALUE);
						break;
					case 14:
						// Only the aspect bits of the integer are kept, so the attribute cannot
						// set unrelated flags. The flex and flip attributes below are masked the
						// same way.
						this.flags |= a.getInteger(attr, 0) & F_MASK_ASPECT;
						break;
					case 15:
						this.flags |= a.getInteger(attr, 0) & F_MASK_FLEX;
						break;
					case 16:
						// F_WEIGHT is set whenever the attribute is present, even with a weight of
						// 0, which puts the child in the weighted scan.
						flexWeight = a.getFloat(attr, 0);
						this.flags |= F_WEIGHT;
						break;

					case 17:
						// Returns a sibling id or an integer marker. A fraction value instead
						// fills the matching ratio field and sets the edge's F_ANCHOR_ flag.
						leftAnchorId = readAttrValue(a, attr, F_ANCHOR_LEFT);
						break;
					case 18:
						topAnchorId = readAttrValue(a, attr, F_ANCHOR_TOP);
						break;
					case 19:
						rightAnchorId = readAttrValue(a, attr, F_ANCHOR_RIGHT);
						break;
					case 20:
						bottomAnchorId = readAttrValue(a, attr, F_ANCHOR_BOTTOM);
						break;


					case 21:
						// These four attributes write the same anchor id fields as the ones above,
						// and additionally request alignment to the anchor's same edge instead of
						// its opposite edge.
						rightAnchorId = a.getResourceId(attr, -1);
						if (rightAnchorId != -1) {
							flags |= F_ANCHOR_RIGHT_RIGHT;
						}
						break;
					case 22:
						bottomAnchorId = a.getResourceId(attr, -1);
						if (bottomAnchorId != -1) {
							flags |= F_ANCHOR_BOTTOM_BOTTOM;
						}
						break;
					case 23:
						leftAnchorId = a.getResourceId(attr, -1);
						if (leftAnchorId != -1) {
							flags |= F_ANCHOR_LEFT_LEFT;
						}
						break;
					case 24:
						topAnchorId = a.getResourceId(attr, -1);
						if (topAnchorId != -1) {
							flags |= F_ANCHOR_TOP_TOP;
						}
						break;

					case 25: {
						// 0 is the "no group anchor" default tested in layoutChild.
						groupAnchorId = a.getResourceId(attr, 0);
						break;
					}
					case 26:
						this.flags |= a.getInteger(attr, 0) & F_MASK_FLIP;
						break;

					case 27:
						baselineAnchorId = a.getResourceId(attr, -1);
						break;
					case 28:
						if (a.getBoolean(attr, false)) {
							this.flags |= F_SKIP_GONE_ANCHOR;
						}
						break;
					case 29:
						// The inverse is stored once so that layoutChild can multiply anchored
						// spans instead of dividing.
						flexScale = a.getFloat(attr, 1f);
						inverseFlexScale = 1f / flexScale;
						this.flags |= F_FLEX_SCALE;
						break;
					case 30:
						if (a.getBoolean(attr, false)) {
							this.flags |= F_NO_MEASURE_SIZE;
						}
						break;
					case 31:
						// The flag is set whenever the attribute is present, whatever its value.
						this.flags |= F_REVERSE_MEASURE;
						break;
					default:
						break;
				}
			}

			// The TypedArray goes back to the pool here and must not be read afterwards.
			a.recycle();

			// A non-negative uniform margin overrides every per-side and relative margin.
			if (margin >= 0) {
				setMargins(margin, margin, margin, margin);
			} else {
				// When either relative margin was given, both are passed on (an absent one as
				// Integer.MIN_VALUE) and the per-side margins go through setMargins. Otherwise the
				// fields are written directly.
				if (marginStart != Integer.MIN_VALUE || marginEnd != Integer.MIN_VALUE) {
					setMarginStart(marginStart);
					setMarginEnd(marginEnd);
					setMargins(marginLeft, marginTop, marginRight, marginBottom);
				} else {
					this.leftMargin = marginLeft;
					this.topMargin = marginTop;
					this.rightMargin = marginRight;
					this.bottomMargin = marginBottom;
				}
			}
		}

		@Override
		protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
			// A missing width or height defaults to 0 here instead of being required.
			this.width = a.getLayoutDimension(widthAttr, 0);
			this.height = a.getLayoutDimension(heightAttr, 0);
		}

		/**
		 * Tries a resource reference first. A fraction value fills the ratio for the edge named by
		 * Flag, and anything else is read as a plain integer, such as the -2 inset marker.
		 */
		private int readAttrValue(TypedArray a, int attr, int Flag) {
			int v = a.getResourceId(attr, -1);
			if (v == -1) {
				// Not a resource id: either a fraction of the layout size or a plain integer id
				TypedValue value = a.peekValue(attr);
				if (value != null && value.type == TypedValue.TYPE_FRACTION) {
					// With both bases at 1 the raw fraction is returned, so "25%" becomes 0.25.
					float fraction = TypedValue.complexToFraction(value.data, 1, 1);
					switch (Flag) {
						case F_ANCHOR_LEFT:
							leftRatio = fraction;
							break;
						case F_ANCHOR_TOP:
							topRatio = fraction;
							break;
						case F_ANCHOR_RIGHT:
							rightRatio = fraction;
							break;
						case F_ANCHOR_BOTTOM:
							bottomRatio = fraction;
							break;
						default:
							// Callers pass only the four F_ANCHOR_ edge flags.
							throw new RuntimeException();
					}
					flags |= Flag;
				} else {
					v = a.getInteger(attr, -1);
				}
			}
			return v;
		}

		@Override
		public String toString() {
			// Debug text combining the rule fields with the last result edges.
			return super.toString() + " gravity=0x" + Integer.toHexString(gravity) + " attachLeft=" + leftAnchorId
					+ " attachTop=" + topAnchorId + " attachRight=" + rightAnchorId + " attachBottom=" + bottomAnchorId
					+ " flags=0x" + Integer.toHexString(flags) + " flexH=" + ((flags & F_MASK_FLEX_H) != 0)
					+ " flexV=" + ((flags & F_MASK_FLEX_V) != 0) + " flexWeight=" + flexWeight
					+ " gravity=0x" + Integer.toHexString(gravity)
					+ " l_w=" + width + " l_h=" + height
					+ " margins=[" + leftMargin + ", " + topMargin + ", " + rightMargin + ", " + bottomMargin + "]"
					+ " l=" + resultLeft + " t=" + resultTop + " r=" + resultRight + " b=" + resultBottom
					;
		}
	}

	/** Left position is a fraction of the layout width */
	public static final int F_ANCHOR_LEFT = 0x1;
	/** Right position is a fraction of the layout width */
	public static final int F_ANCHOR_RIGHT = 0x2;
	/** Top position is a fraction of the layout height */
	public static final int F_ANCHOR_TOP = 0x4;
	/** Bottom position is a fraction of the layout height */
	public static final int F_ANCHOR_BOTTOM = 0x8;
	/**
	 * The width comes from widthFraction instead of the width attribute.
	 */
	public static final int F_WIDTH_FRACTION = 0x10;
	public static final int F_HEIGHT_FRACTION = 0x20;

	/**
	 * The child is kept in flexChildren and placed by the weight scans, chained along this axis by
	 * the cursor.
	 */
	public static final int F_MASK_FLEX_H = 0x400;
	public static final int F_MASK_FLEX_V = 0x800;
	public static final int F_MASK_FLEX = F_MASK_FLEX_H | F_MASK_FLEX_V;
	public static final int F_WEIGHT = 0x1000;
	/**
	 * Set during measure for children whose visibility is GONE. onLayout skips these children, and
	 * the anchor logic reads this bit to see whether an anchor is gone.
	 */
	public static final int F_IS_VIEW_GONE = 0x2000;
	/** Flexible children are measured in reverse order on the first pass */
	public static final int F_REVERSE_MEASURE = 0x4000;
	/**
	 * WRAP_CONTENT dimensions are measured as UNSPECIFIED
	 */
	public static final int F_NO_MEASURE_SIZE = 0x8000;

	/**
	 * Aligns this edge with the same edge of the anchor instead of attaching it to the anchor's
	 * opposite edge.
	 */
	public static final int F_ANCHOR_LEFT_LEFT = 0x10000;
	public static final int F_ANCHOR_RIGHT_RIGHT = 0x20000;
	public static final int F_ANCHOR_TOP_TOP = 0x40000;
	public static final int F_ANCHOR_BOTTOM_BOTTOM = 0x80000;

	/** Exact width is derived from the exact height */
	public static final int F_WIDTH_FROM_HEIGHT = 0x100000;
	/** Exact height is derived from the exact width */
	public static final int F_HEIGHT_FROM_WIDTH = 0x200000;
	public static final int F_MASK_ASPECT = F_WIDTH_FROM_HEIGHT | F_HEIGHT_FROM_WIDTH;

	/** A gone anchor is ignored and the view is placed from the layout cursor */
	public static final int F_SKIP_GONE_ANCHOR = 0x400000;
	/**
	 * Enables the flexScale handling of anchored sizes and gravity offsets.
	 */
	public static final int F_FLEX_SCALE = 0x800000;

	/** Horizontal cursor or bound moves past this view */
	public static final int F_FLIP_H = 0x1000000;
	/** Vertical cursor or bound moves past this view */
	public static final int F_FLIP_V = 0x2000000;
	/** Horizontal cursor or bound on the aligned side is reset */
	public static final int F_RESET_H = 0x4000000;
	/** Vertical cursor or bound on the aligned side is reset */
	public static final int F_RESET_V = 0x8000000;
	/** Horizontal cursor and bound are both reset */
	public static final int F_RESET_H_ALL = 0x10000000;
	/** Vertical cursor and bound are both reset */
	public static final int F_RESET_V_ALL = 0x20000000;
	/** Wrap to the next row or column when the space runs out */
	public static final int F_FLIP_WRAP = 0x40000000;
	/**
	 * Covers the seven flip, reset and wrap bits from 0x1000000 up to 0x40000000. Any of them
	 * makes layoutChild update the cursor or bounds after placing the child.
	 */
	public static final int F_MASK_FLIP = 0x7f000000;


	/**
	 * Incremented on every requestLayout or forceLayout, and again by onMeasure when the specs
	 * change. Children stamped with an older value count as not laid out.
	 */
	public int layoutPass = 1;
	/**
	 * Pass used by the last completed measure. If it equals layoutPass, nothing has requested
	 * layout since then.
	 */
	protected int lastLayoutPass = -1;

	protected int measuredWidthCache;
	protected int measuredHeightCache;

	@Nullable
	private OnInterceptTouchListener interceptTouchListener;

	/**
	 * Start position for the next child that has no edge rule. Flexible children and the flip
	 * flags move it, and it is reset to the padding start before each measure stage.
	 */
	public int cursorX;
	public int cursorY;
	/**
	 * Specs of the last completed measure, compared against the new specs to reuse the cached
	 * size.
	 */
	protected int lastWidthSpec;
	protected int lastHeightSpec;
	/**
	 * Padded inner bounds captured at the start of measure. The reset flags return the cursor and
	 * bounds to these values.
	 */
	public int baseLeft, baseTop, baseBottom, baseRight;
	/**
	 * Current right limit used for MATCH_PARENT, WRAP_CONTENT, right anchors and gravity.
	 * Integer.MIN_VALUE means the width is unspecified and there is no limit; bottomBound works
	 * the same vertically.
	 */
	public int rightBound;
	public int bottomBound;
	/**
	 * Furthest right and bottom extent reached by any child, margins included. End padding is
	 * added at the end of measure, and the result becomes both the content size and the scroll
	 * range.
	 */
	public int horizontalScrollRange;
	public int verticalScrollRange;

	/**
	 * Children whose params had a flex bit when they were added, in the order they were added,
	 * which can differ from child order when a view is inserted at an index. The list is created
	 * on the first such child.
	 */
	@Nullable
	protected ArrayList flexChildren;

	@Nullable
	private OverscrollTarget computeScrollSupport;

	@Nullable
	private OnScrollChangedListener scrollChangedListener;

	@Nullable
	private PostDrawListener postDrawListener;

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	public void requestLayout() {
		// Bumping the pass invalidates the measure cache and makes every child's stamp stale, so
		// the next measure lays out all children again.
		layoutPass++;
		super.requestLayout();
	}

	@Override
	public void forceLayout() {
		// Same invalidation as requestLayout, for a forced layout.
		layoutPass++;
		super.forceLayout();
	}


	public FastLayout(Context context) {
		this(context, null, 0, 0);
	}

	public FastLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FastLayout(Context context, AttributeSet attrs, int defaults, int defaultsStyle) {
		super(context, attrs, defaults, defaultsStyle);
	}

	public void setComputeScrollSupport(OverscrollTarget computeScrollSupport) {
		this.computeScrollSupport = computeScrollSupport;
	}

	@Nullable
	public OverscrollTarget getComputeScrollSupport() {
		return computeScrollSupport;
	}

	@Override
	public void setOnInterceptTouchListener(OnInterceptTouchListener listener) {
		this.interceptTouchListener = listener;
	}

	@Override
	public OnInterceptTouchListener getOnInterceptTouchListener() {
		return interceptTouchListener;
	}

	/**
	 * Interception is delegated entirely to the listener. Without a listener, touches are never
	 * intercepted.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		OnInterceptTouchListener interceptTouchListener = this.interceptTouchListener;
		if (interceptTouchListener != null) {
			return interceptTouchListener.onInterceptTouchEvent(this, ev);
		}
		return false;
	}

	public void setOnScrollChangedListener(OnScrollChangedListener scrollChangedListener) {
		this.scrollChangedListener = scrollChangedListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollChangedListener != null) {
			// The listener runs after the framework has handled the scroll change.
			scrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		if (layoutPass == lastLayoutPass) {
			// Layout pass is not changed since last measure, which means child states are the same - no layout requests
			if (widthMeasureSpec == lastWidthSpec && heightMeasureSpec == lastHeightSpec) {
				setMeasuredDimension(measuredWidthCache, measuredHeightCache);
				return;
			}
			// An exact spec equal to the cached size gives the same result only when the previous
			// specs were exact too, so the whole scan is skipped then.
			if (widthMode == MeasureSpec.EXACTLY && widthSize == measuredWidthCache
					&& heightMode == MeasureSpec.EXACTLY && heightSize == measuredHeightCache
					&& MeasureSpec.getMode(lastWidthSpec) == MeasureSpec.EXACTLY
					&& MeasureSpec.getMode(lastHeightSpec) == MeasureSpec.EXACTLY) {
				setMeasuredDimension(measuredWidthCache, measuredHeightCache);
				return;
			}

			// The specs differ, so the pass is bumped. Otherwise, children stamped with the old
			// pass would be treated as already laid out and keep positions computed for the old
			// specs.
			layoutPass++;
		}

		final int leftBound = getPaddingLeft();
		final int rightPadding = getPaddingRight();
		final int topBound = getPaddingTop();
		final int bottomPadding = getPaddingBottom();

		int childWidthSize, childHeightSize, childWidthMode, childHeightMode;
		// Children are offered the inner size as an upper limit unless the layout is unspecified.
		// Example: an exact width of 360 with padding 16 + 16 gives childWidthSize 328 in AT_MOST
		// mode.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			childWidthSize = 0;
			childWidthMode = MeasureSpec.UNSPECIFIED;
		} else {
			childWidthMode = MeasureSpec.AT_MOST;
			childWidthSize = widthSize - leftBound - rightPadding;
			if (childWidthSize < 0) {
				childWidthSize = 0;
			}
		}
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			childHeightSize = 0;
			childHeightMode = MeasureSpec.UNSPECIFIED;
		} else {
			childHeightMode = MeasureSpec.AT_MOST;
			childHeightSize = heightSize - topBound - bottomPadding;
			if (childHeightSize < 0) {
				childHeightSize = 0;
			}
		}

		int rightBound;
		// The bound is the inner right edge, clamped so it never lies left of the left padding.
		// Integer.MIN_VALUE marks an unspecified width, and getChildWidthSpec and layoutChild then
		// avoid stretching to it.
		if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
			rightBound = widthSize - rightPadding;
			if (rightBound < leftBound) {
				rightBound = leftBound;
			}
		} else { // UNSPECIFIED
			rightBound = Integer.MIN_VALUE;
		}

		int bottomBound;
		if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
			bottomBound = heightSize - bottomPadding;
			if (bottomBound < topBound) {
				bottomBound = topBound;
			}
		} else { // UNSPECIFIED
			bottomBound = Integer.MIN_VALUE;
		}


		// Captured after any bump, so every child placed during this measure gets the same stamp.
		final int lastLayoutPass = this.layoutPass;

		int minimumWidth = getSuggestedMinimumWidth();
		final int minimumHeight = getSuggestedMinimumHeight();

		// Starts from the suggested minimum without end padding, because padding is added back
		// once all children are placed. For example, a minimum of 0 with 16 of padding gives
		// max(0, -16) = 0.
		horizontalScrollRange = minimumWidth - rightPadding;
		if (horizontalScrollRange < 0) {
			horizontalScrollRange = 0;
		}
		verticalScrollRange = minimumHeight - bottomPadding;
		if (verticalScrollRange < 0) {
			verticalScrollRange = 0;
		}

		// An exact size keeps the content at least as large as the inner area, so the scroll range
		// never shrinks below the view.
		if (widthMode == MeasureSpec.EXACTLY) {
			if (childWidthSize > horizontalScrollRange) {
				horizontalScrollRange = childWidthSize;
			}
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			if (childHeightSize > verticalScrollRange) {
				verticalScrollRange = childHeightSize;
			}
		}

		// All cursors and bounds start at the padded edges, and the base copies keep those values
		// for the reset flags.
		cursorX = leftBound;
		cursorY = topBound;
		this.rightBound = rightBound;
		this.bottomBound = bottomBound;
		baseLeft = leftBound;
		baseTop = topBound;
		baseRight = rightBound;
		baseBottom = bottomBound;


		// The flexible scans run only if at least one child had a flex bit when it was added.
		if (flexChildren != null) {
			ArrayList<View> flexChildren = this.flexChildren;
			final int childCount = flexChildren.size();
			int flexVCount = 0, flexHCount = 0;
			if (childCount > 0) {
				// FIRST SCAN PASS: measure and place children without weight, count the visible weighted ones
				final boolean isReverseOrder = (((FlexLayoutParams)flexChildren.get(0).getLayoutParams()).flags
						& F_REVERSE_MEASURE) != 0;
				if (isReverseOrder) {
					for (int i = childCount - 1; i >= 0; i--) {
						View child = flexChildren.get(i);
						final FlexLayoutParams lp = (FlexLayoutParams)child.getLayoutParams();
						final int flags = lp.flags;
						// Unweighted flexible children are measured at the current cursor and
						// advance it immediately. Weighted children are only counted here, so they
						// can share whatever space the others leave.
						if ((flags & F_WEIGHT) == 0) {
							measureAndPlaceChild(child, lp, childWidthSize, childWidthMode, childHeightSize, childHeightMode);
						} else {
							// Gone weighted children are marked but not counted, so they take no
							// share.
							if (child.getVisibility() == GONE) {
								lp.flags = flags | F_IS_VIEW_GONE;
							} else {
								lp.flags = flags & ~F_IS_VIEW_GONE;
								if ((flags & F_MASK_FLEX_V) != 0) {
									flexVCount++;
								}
								if ((flags & F_MASK_FLEX_H) != 0) {
									flexHCount++;
								}
							}
						}
					}
				} else {
					for (int i = 0; i < childCount; i++) {
						View child = flexChildren.get(i);
						final FlexLayoutParams lp = (FlexLayoutParams)child.getLayoutParams();
						final int flags = lp.flags;
						if ((flags & F_WEIGHT) == 0) {
							measureAndPlaceChild(child, lp, childWidthSize, childWidthMode, childHeightSize, childHeightMode);
						} else {
							if (child.getVisibility() == GONE) {
								lp.flags = flags | F_IS_VIEW_GONE;
							} else {
								lp.flags = flags & ~F_IS_VIEW_GONE;
								if ((flags & F_MASK_FLEX_V) != 0) {
									flexVCount++;
								}
								if ((flags & F_MASK_FLEX_H) != 0) {
									flexHCount++;
								}
							}
						}
					}
				}
			}

			// Converts the cursor to the space already used. Example: padding 16 and a cursor at
			// 136 mean 120 is used; with 328 available, 208 remains, so two horizontally flexible
			// weighted children get 104 each.
			int newCursorX = cursorX;
			int newCursorY = cursorY;

			// Space already used by the first pass
			newCursorX -= leftBound;
			newCursorY -= topBound;


			// Remaining space is shared by the weighted children
			int horizontalFlexibleSpace = childWidthSize - newCursorX;
			int verticalFlexibleSpace = childHeightSize - newCursorY;
			if (horizontalFlexibleSpace < 0) {
				horizontalFlexibleSpace = 0;
			}
			if (verticalFlexibleSpace < 0) {
				verticalFlexibleSpace = 0;
			}
			// Counts are floored at 1 so the per-child share is always defined, even on an axis
			// with no weighted children.
			if (flexHCount <= 0) {
				flexHCount = 1;
			}
			if (flexVCount <= 0) {
				flexVCount = 1;
			}
			float flexWPerChild = (float)horizontalFlexibleSpace / flexHCount;
			float flexHPerChild = (float)verticalFlexibleSpace / flexVCount;


			// Measure the weighted children with their share of the remaining space
			if (flexVCount > 0 || flexHCount > 0) {
				for (int i = 0; i < childCount; i++) {
					View child = flexChildren.get(i);
					final FlexLayoutParams lp = (FlexLayoutParams)child.getLayoutParams();
					if ((lp.flags & F_WEIGHT) == 0) {
						continue;
					}
					// The gone bit is cleared and then set again from the current visibility.
					int flags = lp.flags & ~F_IS_VIEW_GONE;
					lp.flags = flags;

					final int left;
					final int top;
					final int bottom;
					final int right;
					final boolean childVisible;
					if (child.getVisibility() == GONE) {
						childVisible = false;

						flags |= F_IS_VIEW_GONE;
						lp.flags = flags;

						bottom = right = top = left = 0;
					} else {
						childVisible = true;
						left = lp.leftMargin;
						top = lp.topMargin;
						bottom = lp.bottomMargin;
						right = lp.rightMargin;
					}

					// The cursor does not move in this loop, so every weighted child is measured
					// from the same start position.
					final int startX = cursorX;
					final int startY = cursorY;

					final int rb = this.rightBound;
					final int bb = this.bottomBound;

					final int childWidth;
					final int childHeight;
					if (childVisible) {
						int childWidthSpec;
						// The weight share applies only on a flexible axis of a bounded, non-zero
						// layout. It uses the layout's own mode, so an exact parent gives an exact
						// child size and an AT_MOST parent only an upper limit.
						if (childWidthMode != MeasureSpec.UNSPECIFIED && childWidthSize != 0 && (flags & F_MASK_FLEX_H) != 0) {
							// Check/prevent horizontal flex overflow
							int width = (int)(lp.flexWeight * flexWPerChild + 0.5f) - left - right;
							if (width > lp.maxWidth) {
								width = lp.maxWidth;
							} else if (width < 0) {
								width = 0;
							}
							childWidthSpec = MeasureSpec.makeMeasureSpec(width, widthMode);
						} else {
							childWidthSpec = getChildWidthSpec(child, lp, childWidthSize, childWidthMode, left + right, flags, startX, rb);
						}

						int childHeightSpec;
						if (childHeightMode != MeasureSpec.UNSPECIFIED && childHeightSize != 0 && (flags & F_MASK_FLEX_V) != 0) {
							// Check/prevent vertical flex overflow
							int height = (int)(lp.flexWeight * flexHPerChild + 0.5f) - top - bottom;
							if (height > lp.maxHeight) {
								height = lp.maxHeight;
							} else if (height < 0) {
								height = 0;
							}
							childHeightSpec = MeasureSpec.makeMeasureSpec(height, heightMode);
						} else {
							childHeightSpec = getChildHeightSpec(child, lp, childHeightSize, childHeightMode, top + bottom, flags, startY, bb);
						}

						measureChild(child, lp, flags, childWidthSpec, childHeightSpec);
						childWidth = child.getMeasuredWidth();
						childHeight = child.getMeasuredHeight();
					} else {
						childWidth = 0;
						childHeight = 0;
					}

					// Measured sizes are kept in the result fields until the child is placed
					lp.resultRight = childWidth;
					lp.resultBottom = childHeight;

					// On a non-flexible axis the child does not chain, so it only widens the
					// scroll range, measured from the base edge.
					if ((flags & F_MASK_FLEX_H) == 0) {
						final int cw = childWidth + left + right + baseLeft;
						if (cw > horizontalScrollRange) {
							horizontalScrollRange = cw;
						}
					}
					if ((flags & F_MASK_FLEX_V) == 0) {
						final int ch = top + childHeight + bottom + baseTop;
						if (ch > verticalScrollRange) {
							verticalScrollRange = ch;
						}
					}
				}
			}

			// The cursor after the first scan may reach beyond any range recorded so far.
			if (cursorX > horizontalScrollRange) {
				horizontalScrollRange = cursorX;
			}
			if (cursorY > verticalScrollRange) {
				verticalScrollRange = cursorY;
			}


			// Reset cursors for layout scan
			cursorX = leftBound;
			cursorY = topBound;


			// SECOND SCAN PASS: place the flexible children one after another or by gravity
			for (int i = 0; i < childCount; i++) {
				FlexLayoutParams lp = (FlexLayoutParams)flexChildren.get(i).getLayoutParams();
				final int flags = lp.flags;
				final boolean childIsNotGone = (flags & F_IS_VIEW_GONE) == 0;

				final int left;
				final int top;
				final int bottom;
				final int right;
				// Gone children keep their flag and use zero margins, so they take no space in the
				// chain.
				if (!childIsNotGone) {
					left = top = bottom = right = 0;

					lp.flags |= F_IS_VIEW_GONE;
				} else {
					left = lp.leftMargin;
					top = lp.topMargin;
					bottom = lp.bottomMargin;
					right = lp.rightMargin;
				}

				// Reads the measured size stored by either scan before the result fields are
				// overwritten with edges.
				final int childWidth = lp.resultRight;
				final int childHeight = lp.resultBottom;

				boolean widthFlex = (flags & F_FLEX_SCALE) != 0;

				// On a flexible axis, children chain: left = cursor + margin, and the cursor moves
				// past the right margin. Example: cursor 16, margin 8, width 104 gives left 24 and
				// right 128, and the next child starts at 128 plus the right margin.
				if ((flags & F_MASK_FLEX_H) != 0) {
					lp.resultLeft = left + cursorX;
					lp.resultRight = lp.resultLeft + childWidth;
					cursorX = right + lp.resultRight;
				} else {
					// On the other axis, gravity places the child between the padding start and
					// the scroll range reached so far; group anchors are not used here.
					lp.resultLeft = computeHorizontalPosition(lp, lp.gravity, childWidth, leftBound, horizontalScrollRange,
							childIsNotGone, null, widthFlex);
					lp.resultRight = lp.resultLeft + childWidth;
				}

				if ((flags & F_MASK_FLEX_V) != 0) {
					lp.resultTop = cursorY + top;
					lp.resultBottom = lp.resultTop + childHeight;
					cursorY = lp.resultBottom + bottom;
				} else {
					lp.resultTop = computeVerticalPosition(lp, lp.gravity, childHeight, topBound, verticalScrollRange,
							childIsNotGone, null, widthFlex);
					lp.resultBottom = lp.resultTop + childHeight;
				}

				lp.layoutFlags = lastLayoutPass; // mark as layed out

				if (cursorX > horizontalScrollRange) {
					horizontalScrollRange = cursorX;
				}
				if (cursorY > verticalScrollRange) {
					verticalScrollRange = cursorY;
				}
			}
			// The third pass starts again from the padding, so that anchors and gravity are
			// resolved from the layout edges rather than from the end of the flexible chain.
			cursorX = leftBound;
			cursorY = topBound;
		}

		// THIRD PASS: layout the remaining children together with the anchors they depend on
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			final FlexLayoutParams lp = (FlexLayoutParams)child.getLayoutParams();
			if (lp.layoutFlags != lastLayoutPass) { // layout child and its deps
				// Anchors are laid out recursively, so cyclic anchors may overflow the stack
				try {
					layoutChild(child, lp, childWidthSize, childWidthMode, childHeightSize, childHeightMode, lastLayoutPass);
				} catch (StackOverflowError e) {
					// The error is logged and the loop moves on, so one cyclic anchor chain does
					// not fail the whole measure.
					Log.e("FastLayout", "failed child=" + child + " me=" + this, e);
				}
			}
		}

		// End padding is added back to turn the extent of the children into the content size.
		horizontalScrollRange += rightPadding;
		verticalScrollRange += bottomPadding;

		final int maxWidth;
		final int maxHeight;
		if (minimumWidth > horizontalScrollRange) {
			maxWidth = minimumWidth;
		} else {
			maxWidth = horizontalScrollRange;
		}
		if (minimumHeight > verticalScrollRange) {
			maxHeight = minimumHeight;
		} else {
			maxHeight = verticalScrollRange;
		}

		// The size goes through resolveSizeAndState against the incoming spec, and the full value
		// is cached for reuse.
		measuredWidthCache = resolveSizeAndState(maxWidth, widthMeasureSpec, 0);
		measuredHeightCache = resolveSizeAndState(maxHeight, heightMeasureSpec, 0);


		// These are stored only after a complete measure, so the cache check compares against a
		// finished result.
		this.lastLayoutPass = lastLayoutPass;
		lastWidthSpec = widthMeasureSpec;
		lastHeightSpec = heightMeasureSpec;

		setMeasuredDimension(measuredWidthCache, measuredHeightCache);
	}

	/**
	 * Measures one unweighted flexible child at the current cursor and stores its size in
	 * resultRight and resultBottom. On a flexible axis it advances the cursor by the size plus
	 * margins: cursor 16, margins 4 + 4 and width 100 give 124. Otherwise it only widens the
	 * scroll range from the base edge.
	 */
	private void measureAndPlaceChild(View child, FlexLayoutParams params, int widthSize, int childWidthMode,
			int heightSize, int childHeightMode) {
		int flags = params.flags & ~F_IS_VIEW_GONE;
		params.flags = flags;

		final int left;
		final int top;
		final int bottom;
		final int right;
		boolean childIsNotGone;
		if (child.getVisibility() == GONE) {
			childIsNotGone = false;
			left = top = bottom = right = 0;
			flags |= F_IS_VIEW_GONE;
			params.flags = flags;
		} else {
			childIsNotGone = true;
			left = params.leftMargin;
			top = params.topMargin;
			bottom = params.bottomMargin;
			right = params.rightMargin;
		}

		final int startX = cursorX;
		final int startY = cursorY;

		final int rb = rightBound;
		final int bb = bottomBound;

		final int childWidth;
		final int childHeight;
		if (childIsNotGone) {
			measureChild(child, params, flags,
					getChildWidthSpec(child, params, widthSize, childWidthMode, left + right, flags, startX, rb),
					getChildHeightSpec(child, params, heightSize, childHeightMode, top + bottom, flags, startY, bb));

			childWidth = child.getMeasuredWidth();
			childHeight = child.getMeasuredHeight();
		} else {
			childWidth = 0;
			childHeight = 0;
		}

		params.resultRight = childWidth;
		params.resultBottom = childHeight;


		// Flexible children move the cursor, others only extend the scroll range
		if ((flags & F_MASK_FLEX_H) != 0) {
			cursorX = childWidth + left + right + cursorX;
		} else {
			final int cw = childWidth + left + right + baseLeft;
			if (cw > horizontalScrollRange) {
				horizontalScrollRange = cw;
			}
		}
		if ((flags & F_MASK_FLEX_V) != 0) {
			cursorY = top + childHeight + bottom + cursorY;
		} else {
			final int ch = top + childHeight + bottom + baseTop;
			if (ch > verticalScrollRange) {
				verticalScrollRange = ch;
			}
		}
	}

	/**
	 * Priority is: fraction, explicit size, MATCH_PARENT, WRAP_CONTENT; any other value throws.
	 * Example: an inner width of 328 with fraction 0.5 gives 164, minus margins of 8, so 156
	 * exact. MATCH_PARENT fills from the start position to the current bound exactly when one
	 * exists. WRAP_CONTENT offers the same span in the incoming mode.
	 */
	private static int getChildWidthSpec(View child, FlexLayoutParams params, int widthSize, int childWidthMode, int leftRight,
			int flags, int startX, int rb) {
		int childTargetSize;
		if ((flags & F_WIDTH_FRACTION) != 0) {
			childTargetSize = (int)(widthSize * params.widthFraction + 0.5f) - leftRight;
			childWidthMode = MeasureSpec.EXACTLY;
		} else if (params.width >= 0) {
			childTargetSize = params.width;
			childWidthMode = MeasureSpec.EXACTLY;
		} else if (params.width == LayoutParams.MATCH_PARENT) {
			if (rb != Integer.MIN_VALUE) {
				childWidthMode = MeasureSpec.EXACTLY;
				childTargetSize = rb - startX - leftRight;
			} else {
				// With no bound, the incoming size and mode (0 and UNSPECIFIED) are passed on
				// minus margins.
				childTargetSize = widthSize - leftRight;
			}
		} else {
			if (params.width != LayoutParams.WRAP_CONTENT) {
				throw new RuntimeException("bad width=" + params.width + " for child=" + child);
			}
			childTargetSize = rb - startX - leftRight;
			// F_NO_MEASURE_SIZE lets a wrapping child ignore the available space entirely.
			if ((flags & F_NO_MEASURE_SIZE) != 0) {
				childWidthMode = MeasureSpec.UNSPECIFIED;
			}
		}
		// The cap is applied before the clamp, and a negative result becomes 0 rather than an
		// invalid spec.
		if (childTargetSize > params.maxWidth) {
			childTargetSize = params.maxWidth;
		}

		return MeasureSpec.makeMeasureSpec(childTargetSize >= 0 ? childTargetSize : 0, childWidthMode);
	}

	/**
	 * Mirrors getChildWidthSpec vertically, using the height fraction, height, bottom bound and
	 * top position.
	 */
	private static int getChildHeightSpec(View child, FlexLayoutParams params, int heightSize, int childHeightMode, int topBottom,
			int flags, int startY, int bb) {
		int childTargetSize;
		if ((flags & F_HEIGHT_FRACTION) != 0) {
			childTargetSize = (int)(heightSize * params.heightFraction + 0.5f) - topBottom;
			childHeightMode = MeasureSpec.EXACTLY;
		} else if (params.height >= 0) {
			childTargetSize = params.height;
			childHeightMode = MeasureSpec.EXACTLY;
		} else if (params.height == LayoutParams.MATCH_PARENT) {
			if (bb != Integer.MIN_VALUE) {
				childHeightMode = MeasureSpec.EXACTLY;
				childTargetSize = bb - startY - topBottom;
			} else {
				childTargetSize = heightSize - topBottom;
			}
		} else {
			if (params.height != LayoutParams.WRAP_CONTENT) {
				throw new RuntimeException("bad height=" + params.height + " for child=" + child);
			}
			childTargetSize = bb - startY - topBottom;
			if ((flags & F_NO_MEASURE_SIZE) != 0) {
				childHeightMode = MeasureSpec.UNSPECIFIED;
			}
		}
		if (childTargetSize > params.maxHeight) {
			childTargetSize = params.maxHeight;
		}

		return MeasureSpec.makeMeasureSpec(childTargetSize >= 0 ? childTargetSize : 0, childHeightMode);
	}

	/**
	 * Places one child for the current pass. Left, top, right and bottom are resolved in turn,
	 * each from a sibling anchor (laid out first, recursively), a window inset, a ratio, or the
	 * cursor and bounds. Integer.MAX_VALUE in left or top means "position by gravity".
	 * Integer.MIN_VALUE in left or top means "derive from the far edge minus the size".
	 * Integer.MIN_VALUE in right or bottom means "derive from the near edge plus the size". The
	 * child is then measured, its results are stored, the scroll range is widened and the flip
	 * flags update the cursor and bounds for later children.
	 */
	public final void layoutChild(View child, FlexLayoutParams lp, int widthSize, int widthMode, int heightSize, int hegithMode,
			int currentLayoutPass) {
		final boolean childIsNotGone;
		final int leftMargin, topMargin, bottomMargin, rightMargin;
		// Visibility is re-read on every layout, because anchors decide how to attach by checking
		// this gone bit.
		int flags = lp.flags & ~F_IS_VIEW_GONE;
		lp.flags = flags;
		if (child.getVisibility() == GONE) {
			flags |= F_IS_VIEW_GONE;
			lp.flags = flags;
			childIsNotGone = false;

			leftMargin = topMargin = bottomMargin = rightMargin = 0;
		} else {
			childIsNotGone = true;
			leftMargin = lp.leftMargin;
			topMargin = lp.topMargin;
			bottomMargin = lp.bottomMargin;
			rightMargin = lp.rightMargin;
		}

		// Cursor and bounds as they were before any anchor got laid out
		final int startX = cursorX;
		final int startY = cursorY;
		final int rb = rightBound;
		final int bb = bottomBound;

		int childLeft, childTop, childRight, childBottom;
		// Records which edges are fixed. Right and bottom start as false, because their branches
		// set them only when a rule succeeds.
		boolean childHasBaseLeft, childHasBaseTop, childHasBaseRight = false, childHasBaseBottom = false;

		/* ---- LEFT ---- */
		if (lp.leftAnchorId != -1) {
			childHasBaseLeft = true;
			if (lp.leftAnchorId > 0) {
				View anchor = lp.leftAnchorView;
				// The cached anchor is looked up again if it left this layout or its id changed.
				if (anchor == null || anchor.getParent() != this || anchor.getId() != lp.leftAnchorId) {
					anchor = findChildViewById(lp.leftAnchorId);
					lp.leftAnchorView = anchor;
				}

				if (anchor != null) {
					FlexLayoutParams anchorLp = (FlexLayoutParams)anchor.getLayoutParams();
					// The anchor is laid out first so its result edges belong to this pass. Anchor
					// cycles recurse until the stack overflows, which onMeasure catches.
					if (anchorLp.layoutFlags != currentLayoutPass) {
						layoutChild(anchor, anchorLp, widthSize, widthMode, heightSize, hegithMode, currentLayoutPass);
					}
					// Example of attaching after the anchor: anchor right 200, anchor right margin
					// 8 and child left margin 4 give a left of 212. A gone anchor is attached at
					// its stored right edge without its margin, or, under F_SKIP_GONE_ANCHOR, the
					// child starts from the cursor.
					if ((flags & F_ANCHOR_LEFT_LEFT) != 0) { // align with anchor left
						childLeft = anchorLp.resultLeft + leftMargin;
					} else if ((anchorLp.flags & F_IS_VIEW_GONE) == 0) { // attach from left to anchor right
						childLeft = anchorLp.resultRight + anchorLp.rightMargin + leftMargin;
					} else if ((flags & F_SKIP_GONE_ANCHOR) == 0) {
						childLeft = anchorLp.resultRight + leftMargin;
					} else {
						childLeft = startX + leftMargin;
					}
				} else {
					// An anchor id with no matching child falls back to the cursor.
					childLeft = startX + leftMargin;
				}
			} else if (lp.leftAnchorId == -2 && this instanceof WindowInsetsProvider) {
				WindowInsets insets = ((WindowInsetsProvider)this).getLastWindowInsets();
				if (insets != null) {
					childLeft = insets.getSystemWindowInsetLeft() + leftMargin;
				} else {
					childLeft = startX + leftMargin;
				}
			} else {
				childLeft = startX + leftMargin;
			}
		} else if ((flags & F_ANCHOR_LEFT) != 0) {
			childHasBaseLeft = true;
			childLeft = (int)(widthSize * lp.leftRatio) + startX + leftMargin;
		} else {
			// No left rule yet. The 0 is a placeholder that the right-edge branch replaces with a
			// sentinel.
			childHasBaseLeft = false;
			childLeft = 0;
		}

		/* ---- TOP ---- */
		if (lp.topAnchorId != -1) {
			childHasBaseTop = true;
			if (lp.topAnchorId > 0) {
				View anchor = lp.topAnchorView;
				if (anchor == null || anchor.getParent() != this || anchor.getId() != lp.topAnchorId) {
					anchor = findChildViewById(lp.topAnchorId);
					lp.topAnchorView = anchor;
				}

				if (anchor != null) {
					FlexLayoutParams anchorLp = (FlexLayoutParams)anchor.getLayoutParams();
					if (anchorLp.layoutFlags != currentLayoutPass) {
						layoutChild(anchor, anchorLp, widthSize, widthMode, heightSize, hegithMode, currentLayoutPass);
					}

					if ((flags & F_ANCHOR_TOP_TOP) != 0) { // align with anchor top
						childTop = anchorLp.resultTop + topMargin;
					} else if ((anchorLp.flags & F_IS_VIEW_GONE) == 0) { // attach from top to anchor bottom
						childTop = anchorLp.resultBottom + anchorLp.bottomMargin + topMargin;
					} else if ((flags & F_SKIP_GONE_ANCHOR) == 0) {
						// A gone anchor has zero height, so its stored top and bottom coincide.
						childTop = anchorLp.resultTop + topMargin;
					} else {
						childTop = startY + topMargin;
					}
				} else {
					childTop = startY + topMargin;
				}
			} else if (lp.topAnchorId == -2 && this instanceof WindowInsetsProvider) {
				WindowInsets insets = ((WindowInsetsProvider)this).getLastWindowInsets();
				if (insets != null) {
					childTop = insets.getSystemWindowInsetTop() + topMargin;
				} else {
					childTop = startY + topMargin;
				}
			} else {
				childTop = startY + topMargin;
			}
		} else if ((flags & F_ANCHOR_TOP) != 0) {
			childHasBaseTop = true;
			childTop = (int)(heightSize * lp.topRatio) + startY + topMargin;
		} else {
			childHasBaseTop = false;
			childTop = 0;
		}

		/* ---- RIGHT ---- */
		if (lp.rightAnchorId != -1) {
			// The labelled block lets each successful rule break out. Falling through reaches the
			// fallback to the right bound.
			rightResolved:
			{
				if (lp.rightAnchorId > 0) {
					View anchor = lp.rightAnchorView;
					if (anchor == null || anchor.getParent() != this || anchor.getId() != lp.rightAnchorId) {
						anchor = findChildViewById(lp.rightAnchorId);
						lp.rightAnchorView = anchor;
					}

					if (anchor != null) {
						FlexLayoutParams anchorLp = (FlexLayoutParams)anchor.getLayoutParams();
						if (anchorLp.layoutFlags != currentLayoutPass) {
							layoutChild(anchor, anchorLp, widthSize, widthMode, heightSize, hegithMode, currentLayoutPass);
						}

						if ((flags & F_ANCHOR_RIGHT_RIGHT) != 0) { // align with anchor right
							childRight = anchorLp.resultRight - rightMargin;
							childHasBaseRight = true;
							break rightResolved;
						}
						if ((anchorLp.flags & F_IS_VIEW_GONE) == 0) { // attach from right to anchor left
							childRight = anchorLp.resultLeft - anchorLp.leftMargin - rightMargin;
							childHasBaseRight = true;
							break rightResolved;
						}
						if ((flags & F_SKIP_GONE_ANCHOR) == 0) {
							childRight = anchorLp.resultLeft - rightMargin;
							childHasBaseRight = true;
							break rightResolved;
						}
					}
				} else if (lp.rightAnchorId == -2 && this instanceof WindowInsetsProvider) {
					WindowInsets insets = ((WindowInsetsProvider)this).getLastWindowInsets();
					if (insets != null) {
						childRight = rb - insets.getSystemWindowInsetRight() - rightMargin;
						childHasBaseRight = true;
						break rightResolved;
					}
				}

				// Fallback: the right edge sits at the bound minus the margin. With no bound, the
				// child instead starts at the cursor and takes its measured width.
				if (rb != Integer.MIN_VALUE) {
					childRight = rb - rightMargin;
					childHasBaseRight = true;
				} else {
					childLeft = startX + leftMargin;
					childHasBaseLeft = true;
					childRight = Integer.MIN_VALUE;
				}
			}
			// An edge rule on the right with no left rule marks the left to be derived from the
			// right minus the width. Example: right 300 and width 100 give left 200.
			if (lp.leftAnchorId == -1 && (flags & F_ANCHOR_LEFT) == 0 && !childHasBaseLeft) {
				childLeft = Integer.MIN_VALUE;
			}
		} else if ((flags & F_ANCHOR_RIGHT) != 0) {
			childRight = (int)(widthSize * lp.rightRatio) + startX - rightMargin;
			childHasBaseRight = true;
			if (lp.leftAnchorId == -1 && (flags & F_ANCHOR_LEFT) == 0) {
				childLeft = Integer.MIN_VALUE;
			}
		} else {
			if (lp.leftAnchorId == -1 && (flags & F_ANCHOR_LEFT) == 0) {
				// With no horizontal rule, an unbounded layout starts the child at the cursor,
				// unless a group anchor with horizontal gravity is set. Otherwise gravity decides
				// the position.
				if (rb == Integer.MIN_VALUE && (lp.groupAnchorId == 0 || (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0)) {
					childHasBaseLeft = true;
					childLeft = startX + leftMargin;
				} else {
					childLeft = Integer.MAX_VALUE; // positioned by gravity
				}
			}
			// The right edge is then taken from left plus width.
			childRight = Integer.MIN_VALUE;
		}

		/* ---- BOTTOM ---- */
		if (lp.bottomAnchorId != -1) {
			bottomResolved:
			{
				if (lp.bottomAnchorId > 0) {
					View anchor = lp.bottomAnchorView;
					if (anchor == null || anchor.getParent() != this || anchor.getId() != lp.bottomAnchorId) {
						anchor = findChildViewById(lp.bottomAnchorId);
						lp.bottomAnchorView = anchor;
					}

					if (anchor != null) {
						FlexLayoutParams anchorLp = (FlexLayoutParams)anchor.getLayoutParams();
						if (anchorLp.layoutFlags != currentLayoutPass) {
							layoutChild(anchor, anchorLp, widthSize, widthMode, heightSize, hegithMode, currentLayoutPass);
						}
						if ((flags & F_ANCHOR_BOTTOM_BOTTOM) != 0) { // align with anchor bottom
							childBottom = anchorLp.resultBottom - bottomMargin;
							childHasBaseBottom = true;
							break bottomResolved;
						}
						if ((anchorLp.flags & F_IS_VIEW_GONE) == 0) { // attach from bottom to anchor top
							childBottom = anchorLp.resultTop - anchorLp.topMargin - bottomMargin;
							childHasBaseBottom = true;
							break bottomResolved;
						}
						if ((flags & F_SKIP_GONE_ANCHOR) == 0) {
							childBottom = anchorLp.resultTop - bottomMargin;
							childHasBaseBottom = true;
							break bottomResolved;
						}
					}
				} else if (lp.bottomAnchorId == -2 && this instanceof WindowInsetsProvider) {
					WindowInsets insets = ((WindowInsetsProvider)this).getLastWindowInsets();
					if (insets != null) {
						childBottom = bb - insets.getSystemWindowInsetBottom() - bottomMargin;
						childHasBaseBottom = true;
						break bottomResolved;
					}
				}

				if (bb != Integer.MIN_VALUE) {
					childBottom = bb - bottomMargin;
					childHasBaseBottom = true;
				} else {
					// With no bottom bound, the top is moved back to the cursor, and the height
					// comes from measurement.
					childTop = startY + topMargin;
					childHasBaseTop = true;
					childBottom = Integer.MIN_VALUE;
				}
			}
			if (lp.topAnchorId == -1 && (flags & F_ANCHOR_TOP) == 0 && !childHasBaseTop) {
				childTop = Integer.MIN_VALUE;
			}
		} else if ((flags & F_ANCHOR_BOTTOM) != 0) {
			childBottom = (int)(heightSize * lp.bottomRatio) + startY - lp.bottomMargin;
			childHasBaseBottom = true;
			if (lp.topAnchorId == -1 && (flags & F_ANCHOR_TOP) == 0) {
				childTop = Integer.MIN_VALUE;
			}
		} else if (lp.topAnchorId == -1 && (flags & F_ANCHOR_TOP) == 0) {
			// Same choice as for the horizontal axis: start at the cursor when unbounded and no
			// vertical group gravity is set, otherwise position by gravity.
			if (bb == Integer.MIN_VALUE && (lp.groupAnchorId == 0 || (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0)) {
				childHasBaseTop = true;
				childTop = startY + topMargin;
				childBottom = Integer.MIN_VALUE;
			} else {
				childTop = Integer.MAX_VALUE; // positioned by gravity
				childBottom = Integer.MIN_VALUE;
			}
		} else {
			// A top rule exists, so the bottom is taken from the top plus the height.
			childBottom = Integer.MIN_VALUE;
		}

		/* ---- SIZE ---- */

		final boolean widthFlexFactor = (lp.flags & F_FLEX_SCALE) != 0;

		final int childWidth;
		final int childHeight;
		if (childIsNotGone) {
			int childWidthSpec;
			// When both edges are fixed, the child is measured exactly to the span between them,
			// capped and clamped. Example: left 24 and right 224 give 200; with flexScale 2 the
			// spec is 100 exact.
			if (childHasBaseLeft && childHasBaseRight) {
				int width = childRight - childLeft;
				if (width > lp.maxWidth) {
					width = lp.maxWidth;
				} else if (width < 0) {
					width = 0;
				}
				childWidthSpec = MeasureSpec.makeMeasureSpec(
						widthFlexFactor ? (int)(width * lp.inverseFlexScale + 0.5f) : width, MeasureSpec.EXACTLY);
			} else {
				childWidthSpec = getChildWidthSpec(child, lp, widthSize, widthMode, leftMargin + rightMargin, flags, startX, rb);
			}

			int childHeightSpec;
			if (childHasBaseTop && childHasBaseBottom) {
				int height = childBottom - childTop;
				if (height > lp.maxHeight) {
					height = lp.maxHeight;
				} else if (height < 0) {
					height = 0;
				}
				childHeightSpec = MeasureSpec.makeMeasureSpec(
						widthFlexFactor ? (int)(height * lp.inverseFlexScale + 0.5f) : height, MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = getChildHeightSpec(child, lp, heightSize, hegithMode, topMargin + bottomMargin, flags, startY, bb);
			}
			// Goes through measureChild, so aspect flags can still override one of the two specs.
			measureChild(child, lp, flags, childWidthSpec, childHeightSpec);

			childWidth = child.getMeasuredWidth();
			childHeight = child.getMeasuredHeight();


			// With a scale, the stored bounds span the measured, unscaled size from the resolved
			// left and top.
			if (widthFlexFactor) {
				if (childHasBaseLeft && childHasBaseRight) {
					childRight = childLeft + childWidth;
				}
				if (childHasBaseTop && childHasBaseBottom) {
					childBottom = childTop + childHeight;
				}
			}
		} else {
			childWidth = 0;
			childHeight = 0;
		}

		final int gravity = lp.gravity;

		// Without a visible baseline view the anchors are dropped and gravity positions the child
		final int baselineAnchorId = lp.baselineAnchorId;
		if (baselineAnchorId != -1) {
			View baselineAnchor = lp.baselineAnchorView;
			if (baselineAnchor == null || baselineAnchor.getId() != baselineAnchorId || baselineAnchor.getParent() != this) {
				baselineAnchor = findChildViewById(baselineAnchorId);
			}
			if (baselineAnchor == null || baselineAnchor.getVisibility() == GONE) {
				// Only axes that had an edge rule are reset. An axis already positioned by gravity
				// keeps its values.
				if ((flags & (F_ANCHOR_LEFT | F_ANCHOR_RIGHT)) != 0 || lp.leftAnchorId != -1 || lp.rightAnchorId != -1) {
					childLeft = Integer.MAX_VALUE;
					childRight = Integer.MIN_VALUE;
				}
				if ((flags & (F_ANCHOR_TOP | F_ANCHOR_BOTTOM)) != 0 || lp.topAnchorId != -1 || lp.bottomAnchorId != -1) {
					childTop = Integer.MAX_VALUE;
					childBottom = Integer.MIN_VALUE;
				}
			}
		}

		/* ---- GRAVITY POSITIONING ---- */

		FlexLayoutParams groupAnchorLp;
		// A group anchor that is missing or gone is ignored, and gravity then works within the
		// cursor and bounds instead.
		if (lp.groupAnchorId == 0) {
			groupAnchorLp = null;
		} else {
			View groupAnchor = lp.groupAnchorView;
			if (groupAnchor == null || groupAnchor.getParent() != this) {
				groupAnchor = findChildViewById(lp.groupAnchorId);
			}

			if (groupAnchor != null && groupAnchor.getVisibility() != View.GONE) {
				groupAnchorLp = (FlexLayoutParams)groupAnchor.getLayoutParams();
				if (groupAnchorLp.layoutFlags != currentLayoutPass) {
					// The group anchor is laid out first so its result edges are current when
					// gravity reads them.
					layoutChild(groupAnchor, groupAnchorLp, widthSize, widthMode, heightSize, hegithMode, currentLayoutPass);
				}
			} else {
				groupAnchorLp = null;
			}
		}

		// Both edges are still sentinels, so gravity sets both of them.
		if (childLeft == Integer.MAX_VALUE && childTop == Integer.MAX_VALUE) { // calculate ALL positions
			childLeft = computeHorizontalPosition(lp, gravity, childWidth, startX, rb, childIsNotGone, groupAnchorLp,
					widthFlexFactor);

			childTop = computeVerticalPosition(lp, gravity, childHeight, startY, bb, childIsNotGone, groupAnchorLp,
					widthFlexFactor);
		} else { // At least one position was resolved beforehand via anchors. Need to calc remaining
			if (childLeft == Integer.MAX_VALUE) {
				childLeft = computeHorizontalPosition(lp, gravity, childWidth, startX, rb, childIsNotGone, groupAnchorLp,
						widthFlexFactor);
			} else if (childLeft == Integer.MIN_VALUE) { // placed from the right edge
				// The offset uses the scaled width, but the stored right is the left plus the
				// measured width. Without a scale: right 300 and width 100 give left 200 and right
				// 300.
				childLeft = childRight - (widthFlexFactor ? (int)(childWidth * lp.flexScale + 0.5f) : childWidth);
				childRight = childLeft + childWidth;
			}

			if (childTop == Integer.MAX_VALUE) {
				childTop = computeVerticalPosition(lp, gravity, childHeight, startY, bb, childIsNotGone, groupAnchorLp,
						widthFlexFactor);
			} else if (childTop == Integer.MIN_VALUE) { // placed from the bottom edge
				childTop = childBottom - (widthFlexFactor ? (int)(childHeight * lp.flexScale + 0.5f) : childHeight);
				childBottom = childTop + childHeight;
			}
		}

		// Fills any right or bottom edge that was left to be derived from the size.
		if (childRight == Integer.MIN_VALUE) {
			childRight = childLeft + childWidth;
		}
		if (childBottom == Integer.MIN_VALUE) {
			childBottom = childTop + childHeight;
		}

		// Set values
		lp.resultLeft = childLeft;
		lp.resultRight = childRight;
		lp.resultTop = childTop;
		lp.resultBottom = childBottom;
		// Stamps the child so that other children anchoring to it during this pass do not lay it
		// out again.
		lp.layoutFlags = currentLayoutPass;

		// Gone children do not widen the scroll range and do not move the cursor or bounds.
		if (childIsNotGone) {
			final int childScrollHRight = childRight + rightMargin;
			if (childScrollHRight > horizontalScrollRange) {
				horizontalScrollRange = childScrollHRight;
			}
			final int childScrollVBottom = childBottom + bottomMargin;
			if (childScrollVBottom > verticalScrollRange) {
				verticalScrollRange = childScrollVBottom;
			}

			if ((flags & F_MASK_FLIP) != 0) {
				// Whether the child is positioned from the left/top rather than from the right/bottom
				final boolean alignedLeft = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT
						&& (lp.leftAnchorId != -1 || (flags & F_ANCHOR_LEFT) != 0
						|| lp.rightAnchorId == -1 && (flags & F_ANCHOR_RIGHT) == 0);
				final boolean alignedTop = (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM
						&& (lp.topAnchorId != -1 || (flags & F_ANCHOR_TOP) != 0
						|| lp.bottomAnchorId == -1 && (flags & F_ANCHOR_BOTTOM) == 0);

				boolean flippedHorizontally = false;
				// RESET_H_ALL restores both the cursor and the bound. RESET_H restores only the
				// side the child is aligned to. FLIP_H moves that side past the child: a
				// left-aligned child pushes the cursor to its right edge plus margin. A
				// right-aligned child pulls the bound to its left minus margin; for example, left
				// 250 and margin 8 give a bound of 242.
				if ((flags & F_RESET_H_ALL) != 0) {
					rightBound = baseRight;
					cursorX = baseLeft;
				} else if ((flags & F_RESET_H) != 0) {
					if (alignedLeft) {
						cursorX = baseLeft;
					} else {
						rightBound = baseRight;
					}
				} else if ((flags & F_FLIP_H) != 0) {
					if (alignedLeft) {
						cursorX = childScrollHRight;
					} else {
						rightBound = childLeft - leftMargin;
					}
					flippedHorizontally = true;
				}

				// Same rules as the horizontal ones, applied to cursorY and bottomBound.
				if ((flags & F_RESET_V_ALL) != 0) {
					bottomBound = baseBottom;
					cursorY = baseTop;
				} else if ((flags & F_RESET_V) != 0) {
					if (alignedTop) {
						cursorY = baseTop;
					} else {
						bottomBound = baseBottom;
					}
				} else if ((flags & F_FLIP_V) != 0) {
					if (alignedTop) {
						cursorY = childScrollVBottom;
					} else {
						bottomBound = childTop - topMargin;
					}
				}

				// Wrapping applies to the axis that flipped horizontally, and otherwise to the
				// vertical flow. A 2-pixel tolerance counts a nearly full row as full. Example:
				// base 16 and width 328 wrap once the cursor reaches 342, returning it to 16 and
				// moving the vertical cursor below this child.
				if ((flags & F_FLIP_WRAP) != 0) {
					if (flippedHorizontally) {
						// Horizontal flow: wrap to the next row when out of space
						if (alignedLeft) {
							if (cursorX >= baseLeft + widthSize - 2) {
								cursorX = baseLeft;
								if (alignedTop) {
									cursorY = childScrollVBottom;
								} else {
									bottomBound = childTop - topMargin;
								}
							}
						} else if (rightBound <= cursorX - 2) {
							rightBound = baseRight;
							if (alignedTop) {
								cursorY = childScrollVBottom;
							} else {
								bottomBound = childTop - topMargin;
							}
						}
					} else if (alignedTop) {
						// Vertical flow: wrap to the next column when out of space
						if (cursorY >= baseTop + heightSize - 2) {
							cursorY = baseTop;
							if (alignedLeft) {
								cursorX = childScrollHRight;
							} else {
								rightBound = childLeft - leftMargin;
							}
						}
					} else if (bottomBound <= cursorY - 2) {
						bottomBound = baseBottom;
						if (alignedLeft) {
							cursorX = childScrollHRight;
						} else {
							rightBound = childLeft - leftMargin;
						}
					}
				}
			}
		}
	}

	/**
	 * Aspect flags turn an exact size on one axis into the same exact size on the other, adding
	 * the child's padding on that axis. Example: an exact width of 200 with vertical padding 8 + 8
	 * gives a height of 216, then capped at maxHeight. F_HEIGHT_FROM_WIDTH is checked first, so it
	 * wins when both flags are set.
	 */
	private static void measureChild(View child, FlexLayoutParams lp, int flags, int widthSpec, int heightSpec) {
		if ((flags & F_MASK_ASPECT) != 0) {
			if ((flags & F_HEIGHT_FROM_WIDTH) != 0) {
				if (MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY) {
					int size = MeasureSpec.getSize(widthSpec) + child.getPaddingTop() + child.getPaddingBottom();
					heightSpec = (size > lp.maxHeight ? lp.maxHeight : size) | MeasureSpec.EXACTLY;
				}
			} else if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
				int size = MeasureSpec.getSize(heightSpec) + child.getPaddingLeft() + child.getPaddingRight();
				widthSpec = (size > lp.maxWidth ? lp.maxWidth : size) | MeasureSpec.EXACTLY;
			}
		}
		child.measure(widthSpec, heightSpec);
	}

	/**
	 * Uses the group anchor's result edges when one is given, and otherwise the start position and
	 * bound. Example for centring: bases 16 and 344 with width 100 give (328 − 100) / 2 + 16 =
	 * 130, then left margin minus right margin. Gone children ignore margins.
	 */
	private static int computeHorizontalPosition(FlexLayoutParams lp, int gravity, int childWidth, int cursorX,
			int rightBound, boolean childIsNotGone, FlexLayoutParams groupAnchorLp, boolean widthFlex) {
		int childLeft;
		final int leftBase;
		final int rightBase;
		if (groupAnchorLp != null) {
			leftBase = groupAnchorLp.resultLeft;
			rightBase = groupAnchorLp.resultRight;
		} else {
			leftBase = cursorX;
			rightBase = rightBound;
		}

		if (widthFlex) {
			// The scaled width is used only to compute the offset, and the caller's stored width
			// stays unscaled.
			childWidth = (int)(childWidth * lp.flexScale + 0.5f);
		}

		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				if (childIsNotGone) {
					childLeft = (rightBase - leftBase - childWidth) / 2 + leftBase + lp.leftMargin - lp.rightMargin;
				} else {
					childLeft = (rightBase - leftBase) / 2 + leftBase;
				}
				break;
			case Gravity.RIGHT:
				if (childIsNotGone) {
					childLeft = rightBase - childWidth - lp.rightMargin;
				} else {
					childLeft = rightBase;
				}
				break;
			case Gravity.NO_GRAVITY:
			case Gravity.LEFT:
			default:
				if (childIsNotGone) {
					childLeft = leftBase + lp.leftMargin;
				} else {
					childLeft = leftBase;
				}
				break;
		}
		return childLeft;
	}

	/**
	 * Mirrors computeHorizontalPosition for top, center and bottom gravity.
	 */
	private static int computeVerticalPosition(FlexLayoutParams lp, int gravity, int childHeight, int cursorY, int bottomBound,
			boolean childIsNotGone, FlexLayoutParams groupAnchorLp, boolean widthFlex) {
		int childtop;
		final int topBase;
		final int bottomBase;
		if (groupAnchorLp != null) {
			topBase = groupAnchorLp.resultTop;
			bottomBase = groupAnchorLp.resultBottom;
		} else {
			topBase = cursorY;
			bottomBase = bottomBound;
		}


		if (widthFlex) {
			childHeight = (int)(childHeight * lp.flexScale + 0.5f);
		}

		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				if (childIsNotGone) {
					childtop = topBase + (bottomBase - topBase - childHeight) / 2 + lp.topMargin - lp.bottomMargin;
				} else {
					childtop = (bottomBase - topBase) / 2 + topBase;
				}
				break;
			case Gravity.BOTTOM:
				if (childIsNotGone) {
					childtop = bottomBase - childHeight - lp.bottomMargin;
				} else {
					childtop = bottomBase;
				}
				break;
			case Gravity.NO_GRAVITY:
			case Gravity.TOP:
			default:
				if (childIsNotGone) {
					childtop = topBase + lp.topMargin;
				} else {
					childtop = topBase;
				}
				break;
		}
		return childtop;
	}

	/**
	 * Finds a direct child by its id.
	 *
	 * @param id the view's id
	 * @return The view if found or null otherwise
	 */
	@Nullable
	public final View findChildViewById(int id) {
		// Searches direct children only, in child order, and returns the first match.
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childAt = getChildAt(i);
			if (childAt.getId() == id) {
				return childAt;
			}
		}

		return null;
	}

	/**
	 * Same search as findChildViewById, but throws an AssertionError carrying the id in hex
	 * instead of returning null.
	 */
	@NonNull
	public final View requireChildById(int id) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childAt = getChildAt(i);
			if (childAt.getId() == id) {
				return childAt;
			}
		}

		throw new AssertionError("0x" + Integer.toHexString(id));
	}

	/**
	 * The bounds passed in are ignored. Every position was computed during onMeasure, so this only
	 * applies the stored results, skipping children marked gone.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View childChild = getChildAt(i);
			final FlexLayoutParams lp = (FlexLayoutParams)childChild.getLayoutParams();
			if ((lp.flags & F_IS_VIEW_GONE) != 0) {
				continue;
			}

			childChild.layout(lp.resultLeft, lp.resultTop, lp.resultRight, lp.resultBottom);
		}
	}

	public void setOnPostDrawListener(@Nullable PostDrawListener postDrawListener) {
		this.postDrawListener = postDrawListener;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The listener runs after the children are drawn, so whatever it draws appears on top of
		// them.
		super.dispatchDraw(canvas);
		if (postDrawListener != null) {
			postDrawListener.onPostDraw(canvas, this);
		}
	}

	@Override
	public int getVerticalScrollingSize() {
		// Returns the ranges from the last measure, end padding included.
		return verticalScrollRange;
	}

	@Override
	public int getHorizontalScrollingSize() {
		return horizontalScrollRange;
	}

	@Override
	public int computeVerticalScrollRange() {
		return verticalScrollRange;
	}

	@Override
	public int computeHorizontalScrollRange() {
		return horizontalScrollRange;
	}

	/**
	 * When an OverscrollTarget is set, it may adjust the framework's extent before the value is
	 * returned.
	 */
	@Override
	protected int computeVerticalScrollExtent() {
		if (computeScrollSupport != null) {
			return computeScrollSupport.computeVerticalScrollExtent(super.computeVerticalScrollExtent());
		}
		return super.computeVerticalScrollExtent();
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		if (computeScrollSupport != null) {
			return computeScrollSupport.computeHorizontalScrollExtent(super.computeHorizontalScrollExtent());
		}
		return super.computeHorizontalScrollExtent();
	}

	/**
	 * A negative scroll is reported as 0, so the offset never goes below the start of the range.
	 */
	@Override
	protected int computeVerticalScrollOffset() {
		final int scrollY = getScrollY();
		return scrollY < 0 ? 0 : scrollY;
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		final int scrollX = getScrollX();
		return scrollX < 0 ? 0 : scrollX;
	}

	@Override
	public void onViewAdded(View child) {
		final ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp instanceof FlexLayoutParams) {
			int flags;
			if ((flags = ((FlexLayoutParams)lp).flags) != 0 && (flags & F_MASK_FLEX) != 0) {
				ArrayList children = flexChildren;
				if (children == null) {
					flexChildren = children = new ArrayList();
				}
				children.add(child);
			}
		}
		super.onViewAdded(child);
	}

	@Override
	public void onViewRemoved(View child) {
		final ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp instanceof FlexLayoutParams) {
			int flags;
			if ((flags = ((FlexLayoutParams)lp).flags) != 0 && (flags & F_MASK_FLEX) != 0) {
				if (flexChildren != null) {
					flexChildren.remove(child);
				}
			}
		}
		super.onViewRemoved(child);
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	public FlexLayoutParams createLayoutParams(AttributeSet attrs) {
		return new FlexLayoutParams(getContext(), attrs, 0, 0);
	}

	@Override
	public boolean checkLayoutParams(LayoutParams p) {
		return p instanceof FlexLayoutParams;
	}

	@Override
	public LayoutParams generateLayoutParams(LayoutParams layoutParams) {
		// The static type selects the ViewGroup.LayoutParams constructor here, so only the size
		// and, when present, the margins carry over. Flex rules start at their defaults.
		FlexLayoutParams lp = new FlexLayoutParams(layoutParams);
		if (layoutParams instanceof MarginLayoutParams) {
			MarginLayoutParams mlp = (MarginLayoutParams)layoutParams;
			lp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
		}
		return lp;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return createLayoutParams(attrs);
	}


	/**
	 * Implemented by subclasses to supply inset values for -2 anchors. A null result makes those
	 * anchors fall back to the cursor or bound.
	 */
	public interface WindowInsetsProvider {
		@Nullable
		WindowInsets getLastWindowInsets();
	}
}
