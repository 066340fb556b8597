/*
 * Lays out a row of items around a current position mPos, sized from the bounds after content
 * insets, offsets and margins are removed. Each item is shifted, scaled, rotated and faded by z,
 * its fractional distance from the settle point. Scroll state reaches the class either through
 * setSettleTransitionRaw or through precisePosition.x, which layoutRange divides by
 * getSettleSize() to get mSettleTransition. On each pass layoutRange reports range changes,
 * records up to two prominent items for item-info delivery, sets edge-status bits and the clip
 * rect, and shows or hides the two side slots. setLayoutRects must run before layout, because it
 * sets mSize, mHalfSize and mX.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

// Album art carousel layout
public class CarouselLayout extends LayoutItem implements SwipeController.ScrollSource, LayoutItem.Measurer, LayoutItem.Animator2, LayoutItem.LayoutInfoProvider, LayoutItem.PositionTracker, LayoutItem.ChildInfoReceiver, LayoutItem.Dismissable,
		LayoutItem.Tag, LayoutItem.OffsetAware, LayoutItem.Sticky, LayoutItem.Recyclable {

	/**
	 * Items laid out on each side of the position once the settle point is a full item or more
	 * away; the constructor raises values below 1 to 1.
	 */
	private final int mNeighborCount;         // Neighbor items that need to be layouted
	/**
	 * Fraction of the shorter available side used as the item size.
	 */
	private final float mSizeRatio;           // Max size ratio of current item
	private final int mGravity;
	/**
	 * Copied from mPos by clear(); applyItemLayout shifts the item at this position vertically by
	 * mSettleOffset item sizes.
	 */
	protected int mLastPos;
	/**
	 * Passed to setScene for every laid-out item.
	 */
	protected int mStyle;
	/**
	 * Current item; setRange clamps it into 0..count-1, while setSettleTransitionRaw stores it
	 * unclamped.
	 */
	public int mPos;
	private final int mLeftMargin;
	private final int mTopMargin;
	private final int mRightMargin;
	private final int mBottomMargin;
	/**
	 * Offsets inset the whole layout area; the margins above add further space around the item
	 * inside that area.
	 */
	private final int mLeftOffset;
	private final int mTopOffset;
	private final int mRightOffset;
	private final int mBottomOffset;
	/**
	 * Upper bound on item size plus margins; zero or negative disables the cap.
	 */
	private final int mMaxSize;
	private final boolean mFillWidth;
	private final boolean mFillHeight;
	/**
	 * True only after onSettle(true, true); onSettleChanged clears it for any state other than 3,
	 * and it gates onSettleTransition.
	 */
	private boolean mInteractive;
	/**
	 * Vertical shift in units of mSize, applied only to the item at mLastPos.
	 */
	private float mSettleOffset;
	/**
	 * Both force flags are set only by forceSides, and they let layoutRange show a side slot at
	 * the matching edge.
	 */
	private boolean mForceLeft;
	private boolean mForceRight;
	/**
	 * Multiplier of mSize that gives the distance between neighboring item origins at zoom 1.
	 */
	private final float mSpacing;
	/**
	 * Scale reached at |z| = 2: scale is 1 - |z| * (1 - mMaxScale) / 2, so with 0.6 an item one
	 * step away is drawn at 0.8.
	 */
	private final float mMaxScale;
	/**
	 * Settle offset relative to getSettleSize()
	 */
	protected float mSettleTransition;
	private final float mScaleX;  // rotation Y amount per item offset
	private final float mScaleY;  // translation Y amount per item offset

	/**
	 * Starts as the rounded item size from computeItemSize and can be replaced through
	 * setMaxOvershoot.
	 */
	private int mMaxOvershoot;

	/**
	 * Told after every layoutRange pass, with false when the list is empty; resetPosition detaches
	 * it.
	 */
	@Nullable
	private AlbumArtTransition mListener;

	/**
	 * Bit 1 of flags enables fill-width and bit 2 enables fill-height.
	 */
	public CarouselLayout(int neighborCount, float sizeRatio, int gravity, int maxSize, int flags, int leftOffset, int topOffset, int rightOffset, int bottomOffset, int leftMargin,
			int topMargin, int rightMargin, int bottomMargin, float scaleX, float scaleY, float spacingFactor, float maxScale) {
		if (neighborCount <= 0) {
			neighborCount = 1;
		}
		mNeighborCount = neighborCount;
		mSizeRatio = sizeRatio;
		mGravity = gravity;
		mBottomMargin = bottomMargin;
		mLeftMargin = leftMargin;
		mRightMargin = rightMargin;
		mTopMargin = topMargin;
		mBottomOffset = bottomOffset;
		mLeftOffset = leftOffset;
		mRightOffset = rightOffset;
		mTopOffset = topOffset;
		mMaxSize = maxSize;
		mFillWidth = (flags & 1) != 0;
		mFillHeight = (flags & 2) != 0;
		mScaleX = scaleX;
		mScaleY = scaleY;
		mSpacing = spacingFactor;
		mMaxScale = maxScale;

		// Slots 0 and 1 are the side slots settleItem uses at list edges; slot 2 is currentHolder,
		// which layoutRange marks cached at the start of each pass.
		mSlots[0] = new ListItem(true);
		mSlots[1] = new ListItem(true);
		currentHolder = mSlots[2] = new ListItem(true);
	}

	@Override
	public final void onChildAttrs(@Nullable AlbumArtTransition transition) {
		mListener = transition;
	}

	@Override
	public final void recycle() {
		// State 2 makes applyAlpha fade the result without changing its scale.
		mState = 2;
	}

	@Override
	public final void setTransition(float left, float top, float scale) {
		// State 4 makes applyAlpha interpolate the scale with mS.
		mState = 4;
		mTx = left;
		mTy = top;
		mS = scale;
	}

	@Override
	public final float measureItem(LayoutResult lr2, int pos) {
		// Returns the result's left edge whatever pos is.
		return lr2.left;
	}

	@Override
	public final void onSettleStart(boolean d1, int d2, int d3) {
		// Shrinks to 0.75 when d1 is set and grows to 1.25 otherwise, about the bounds center
		// shifted by d2 and d3.
		float scale = d1 ? 0.75f : 1.25f;
		setTransition(bounds.width() / 2f + d2, bounds.height() / 2f + d3, scale);
	}

	@Override
	public void setLayoutRects(int orientation, int align, int listGravity, int flexClips, int maxSize, int maxCells, int maxLanes, int maxLines) {

		super.setLayoutRects(orientation, align, listGravity, flexClips, maxSize, maxCells, maxLanes, maxLines);
		// Runs before mHalfSize and mX are set, because both derive from mSize.
		computeItemSize();

		mHalfSize = mSize / 2f;

		// Align item by horizontal
		switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			// Example: contentRect.left 10, offset 5, margin 5, bounds.left 0, size 200 gives a
			// center mX of 120.
			case Gravity.LEFT:
				mX = bounds.left + mHalfSize + contentRect.left + mLeftOffset + mLeftMargin;
				break;
			case Gravity.RIGHT:
				mX = bounds.right - contentRect.right - mRightOffset - mRightMargin - mHalfSize;
				break;
			// Any other horizontal gravity uses the raw bounds center, ignoring insets, offsets
			// and margins.
			default:
				mX = bounds.centerX();
				break;
		}
	}

	protected void computeItemSize() {
		// Calc item (cover) max size
		int w = bounds.width() - contentRect.left - contentRect.right - mLeftMargin - mRightMargin - mLeftOffset - mRightOffset;
		int h = bounds.height() - contentRect.top - contentRect.bottom - mTopMargin - mBottomMargin - mTopOffset - mBottomOffset;

		// The shorter side decides. Example: w 1000, h 600, ratio 0.8 gives 480; with mMaxSize 500
		// and vertical margins totalling 40 the cap is 460, so mSize becomes 460.
		if (w > h) {
			mSize = h * mSizeRatio; // Margins are removed above
			if (mMaxSize > 0 && mSize > mMaxSize - mTopMargin - mBottomMargin) {
				mSize = mMaxSize - mTopMargin - mBottomMargin;
			}
		} else {
			mSize = w * mSizeRatio; // Margins are removed above
			if (mMaxSize > 0 && mSize > mMaxSize - mLeftMargin - mRightMargin) {
				mSize = mMaxSize - mLeftMargin - mRightMargin;
			}
		}

		mMaxOvershoot = (int)(mSize + 0.5f);
	}

	@Override
	protected void adjustMeasureRect(Rect rect) {
		// Matches the non-fill clip rect that layoutRange builds, so measurement and clipping
		// agree.
		float left = mX - mHalfSize;
		rect.left = (int)(left + 0.5f) - mLeftMargin;
		rect.right = (int)(left + mSize + 0.5f) + mRightMargin;
		rect.top = bounds.top + contentRect.top + mTopOffset;
		rect.bottom = rect.top + mTopMargin + (int)(mSize + 0.5f) + mBottomMargin;
	}

	@Override
	public final void setRange(int pos, int count) {
		// Acts only when pos differs from mPos, and then always zeroes mSettleTransition. With
		// count 0, a non-negative pos ends as -1.
		if (mPos != pos) {
			mPos = pos;
			if (pos < 0) {
				mPos = 0;
			} else if (pos >= count) {
				mPos = count - 1;
			}
			mSettleTransition = 0;
		}
	}

	@Override
	public final void notifyLayout(int from, int to, @NonNull LayoutCallbacks callbacks, boolean followTop) {
		// Uses the current mPos as both scroll and item position and treats to as the count; from
		// is not read.
		layoutChildren(mPos, mPos, to, 0, 0, callbacks);
	}

	@Override
	public final void layoutChildren(int scrollPos, int pos, int count, int start, int end, LayoutCallbacks callbacks) {
		// Clamps mPos before the base layout runs.
		setRange(scrollPos, count);
		super.layoutChildren(scrollPos, pos, count, start, end, callbacks);
	}

	@Override
	public final void layoutRange(int prevStart, int prevEnd, int count, @NonNull LayoutCallbacks callbacks) {
		// An empty list only measures and notifies; clip rect, edge status and slots keep their
		// old values.
		if (count == 0) {
			measureChild(callbacks);
			if (mListener != null) {
				mListener.updateTransition(false);
			}
			return;
		}

		if (currentHolder != null) {
			currentHolder.setCached(true);
		}

		// Example: settle size 400 and precisePosition.x 100 give a transition of 0.25.
		mSettleTransition = (float)precisePosition.x / getSettleSize();

		// Values within ±0.0015 snap to zero so near-settled positions count as exactly settled.
		if (mSettleTransition <= 0.0015f && mSettleTransition >= -0.0015f) {
			mSettleTransition = 0;
		}

		// Clamps a local copy only; mPos itself is left as is.
		int pos = mPos;
		if (pos < 0) {
			pos = 0;
		} else if (pos >= count) {
			pos = count - 1;
		}

		int neighborCount = mNeighborCount;
		if (mSettleTransition < 1f && mSettleTransition > -1f) {
			// Only direct neighbors while within one item of the position
			neighborCount = 1;
		}

		// Example: pos 5, two neighbors, count 6 gives the range 3..5.
		int start = pos - neighborCount;
		if (start < 0) {
			start = 0;
		}
		int end = pos + neighborCount;
		if (end >= count) {
			end = count - 1;
		}

		// The callback fires only when the range differs from the previous one.
		if (start != prevStart || prevEnd != end) {
			callbacks.onRangeChanged(this, start, end);
		}

		// Candidates are rebuilt on every pass, in visiting order: farthest left neighbor first,
		// then the current item, then the right neighbors.
		firstCandidate = null;
		secondCandidate = null;
		firstWeight = 0;
		secondWeight = 0;

		// i = -neighborCount..-1
		for (int i = -neighborCount; i < 0; ++i) {
			if (pos + i >= 0 && pos + i < count) {
				considerCandidate(pos + i, i, callbacks);
			}
		}
		if (pos < count) {
			considerCandidate(pos, 0, callbacks);

			for (int i = 1; i <= neighborCount; ++i) {
				if (pos + i >= count) {
					break;
				}
				considerCandidate(pos + i, i, callbacks);
			}
		}

		// Edge bits: at the last item, 16 when roundedPosition.x is in 0..1 and 32 when it is
		// negative; at the first item, 2 above 1 and 1 in 0..1. With a single item both checks run
		// and the first-item result overwrites the other.
		lastLayoutStatus = 0;
		if (mPos == count - 1) {
			if (roundedPosition.x >= 0 && roundedPosition.x <= 1) {
				lastLayoutStatus = 16;
			} else if (roundedPosition.x < 0) {
				lastLayoutStatus = 32;
			}
		}

		if (mPos == 0) {
			if (roundedPosition.x > 1) {
				lastLayoutStatus = 2;
			} else if (roundedPosition.x >= 0 && roundedPosition.x <= 1) {
				lastLayoutStatus = 1;
			}
		}

		// The clip spans either the full content area or just the current item, per fill flag; its
		// top is the same in both cases.
		final Rect rect = clipRect;

		if (mFillWidth) {
			rect.left = bounds.left + contentRect.left + mLeftOffset;
			rect.right = bounds.right - contentRect.right - mRightOffset;
		} else {
			float left = mX - mHalfSize;
			rect.left = (int)(left + 0.5f) - mLeftMargin;
			rect.right = (int)(left + mSize + 0.5f) + mRightMargin;
		}

		if (mFillHeight) {
			rect.top = bounds.top + contentRect.top + mTopOffset;
			rect.bottom = bounds.bottom - contentRect.bottom - mBottomOffset;
		} else {
			rect.top = bounds.top + contentRect.top + mTopOffset;
			rect.bottom = rect.top + mTopMargin + (int)(mSize + 0.5f) + mBottomMargin;
		}

		// Make sure back and front slots hidden (when edge is reached)
		if (lastLayoutStatus == 2) {
			// Past the first item, slot 0 is laid out one step left under the placeholder position
			// -1000; past the last item, slot 1 goes one step right as -2000.
			if (mForceLeft) {
				settleItem(UiUtils.assertNonNull(mSlots[0]), -1, -1000, callbacks);
				mSlots[1].setCached(true);
			} else {
				mSlots[1].setCached(true);
				mSlots[0].setCached(true);
			}
		} else if (lastLayoutStatus == 32 && mForceRight) {
			settleItem(UiUtils.assertNonNull(mSlots[1]), 1, -2000, callbacks);
			mSlots[0].setCached(true);
		} else {
			mSlots[1].setCached(true);
			mSlots[0].setCached(true);
		}

		// A local copy is read once for both the null check and the call.
		AlbumArtTransition listener = mListener;
		if (listener != null) {
			listener.updateTransition(true);
		}
	}

	// Find most prominent item for ItemInfo application
	private static final float TRANSITION_IGNORE_THRESHOLD = 0.033f;
	/**
	 * Weights run from about -0.034 at z = 0 to just under 1 at the acceptance limit.
	 */
	private float firstWeight, secondWeight;
	private ListItem firstCandidate, secondCandidate;

	/**
	 * Lays out the child if callbacks supply one, then keeps at most two items whose z lies
	 * strictly within ±0.967, first found first. Example: z = 0.5 gives a weight of (0.5 - 0.033)
	 * / 0.967, about 0.483.
	 */
	private void considerCandidate(int pos, int i, LayoutCallbacks callbacks) {

		ListItem slot = callbacks.getChild(this, pos);
		if (slot != null) {
			LayoutResult metrics = slot.getOrCreateMetrics(position);
			float z = applyItemLayout(pos, i, metrics);

			if (secondCandidate == null && z > -1 + TRANSITION_IGNORE_THRESHOLD && z < 1 - TRANSITION_IGNORE_THRESHOLD) {
				if (firstCandidate == null) {
					firstCandidate = slot;
					firstWeight = (Math.abs(z) - TRANSITION_IGNORE_THRESHOLD) / (1 - TRANSITION_IGNORE_THRESHOLD);
				} else if (secondCandidate == null) {
					secondCandidate = slot;
					secondWeight = (Math.abs(z) - TRANSITION_IGNORE_THRESHOLD) / (1 - TRANSITION_IGNORE_THRESHOLD);
				}
			}
		}
	}

	/**
	 * Example: i = 1 and transition -0.25 give z = 0.75; with zoom 1, spacing 1.1 and size 400 the
	 * shift xs is 330 px, and with mMaxScale 0.6 the scale is 0.85.
	 */
	protected float applyItemLayout(int pos, int i, LayoutResult metrics) {
		float z = i + mSettleTransition;

		float baseTop = bounds.top + contentRect.top + mTopOffset + mTopMargin;
		float y = (pos == mLastPos) ? baseTop + mSettleOffset * mSize : baseTop;

		int xs = (int)(mZoomFeedback * mSpacing * z * mSize + 0.5f);
		int size = (int)(mSize + 0.5f);
		int top = Math.round(y);

		int left, right, bottom;
		// Fill-width items span the whole content width, shifted by xs.
		if (mFillWidth) {
			left = bounds.left + contentRect.left + mLeftOffset + xs;
			right = xs + (bounds.right - contentRect.right - mRightOffset);
		} else { // Relative to mX
			left = Math.round(mX - mHalfSize) - mLeftMargin;
			left += xs;
			right = left + size + mRightMargin;
		}

		if (mFillHeight) {
			top = bounds.top + contentRect.top + mTopOffset;
			bottom = bounds.bottom - contentRect.bottom - mBottomOffset;
		} else {
			bottom = top + size + mBottomMargin;
		}

		metrics.setRect(left, top, right, bottom);

		float tmp = Math.abs(z);
		float scale = 1.0f - tmp * ((1.0f - mMaxScale) / 2);
		scale *= mZoomFeedback;

		// On API 28 and above, a non-finite or negative scale is logged with a stack trace and
		// replaced by 1; below that it passes through unchanged.
		if (Build.VERSION.SDK_INT >= 28) {
			if (!Float.isFinite(scale) || scale < 0) {
				Log.e("AALayoutEngine", "ratio=" + z + " scale=" + scale + " mMaxScale=" + mMaxScale + " mZoomFeedback=" + mZoomFeedback, new Exception());
				scale = 1;
			}
		}

		metrics.setScene(mStyle);
		metrics.setScaleX(scale);
		metrics.setScaleY(scale);

		float rotY = mScaleX * z;
		float yTranslation = mScaleY * z;

		// Fields are written and their dirty bits (4 and 0x10) set only when the value changes.
		if (metrics.rotation != yTranslation) {
			metrics.rotation = yTranslation;
			metrics.dirtyBits |= 4;
		}

		if (metrics.rotY != rotY) {
			metrics.rotY = rotY;
			metrics.dirtyBits |= 0x10;
		}

		float alpha = (1 - tmp) * mZoomFeedback;
		// Alpha below 0.05 becomes 0, and the rest is rescaled so 1 still maps to 1. Example: z =
		// 0.75 gives (0.25 - 0.05) / 0.95, about 0.21.
		alpha = alpha < 0.05f ? 0f : (alpha - 0.05f) * (1f / (1f - 0.05f));

		metrics.setAlpha(alpha);

		return z;
	}

	@Override
	public float getSettleTransition() {
		return mSettleTransition;
	}

	@Override
	public void setSettleTransitionRaw(int pos, float transition) {
		// A negative position is ignored entirely, leaving all state unchanged.
		if (pos < 0) {
			return;
		}

		mPos = pos;

		// Snap tiny transitions to zero
		if (transition <= 0.0015f && transition >= -0.0015f) {
			transition = 0;
		}

		mSettleTransition = transition;

		// Keeps the pixel position consistent with the transition. Example: transition 0.5 and
		// settle size 400 give 200.
		precisePosition.x = getSettleSize() * transition;
		roundedPosition.x = (int)Math.round(precisePosition.x);
	}

	@Override
	public float getSettleSize() {
		// Example: size 400 and spacing 1.1 give 440 px per item.
		return mSize * mSpacing;
	}

	private final float dampingFactor = 0.2f;

	@Override
	public int getPos() {
		return mPos;
	}

	private static final int COVERFLOW_EDGE_THRESHOLD = 0x22;

	@Override
	public final void clear() {
		// Records the settled position, so the vertical settle offset then applies to that item.
		if (mLastPos != mPos) {
			mLastPos = mPos;
		}
	}

	// not including margins
	protected float mSize;

	protected float mHalfSize;

	protected float mX;

	@Override
	public int getOvershoot() {
		// 0x22 combines edge bits 2 and 32, so overshoot is reported only when pulled past the
		// first or the last item.
		return (lastLayoutStatus & COVERFLOW_EDGE_THRESHOLD) != 0 ? roundedPosition.x : 0;
	}

	@Override
	public int getMaxOvershoot() {
		return mMaxOvershoot;
	}

	@Override
	public void setMaxOvershoot(int value) {
		mMaxOvershoot = value;
	}

	@Override
	public final boolean canScrollTo(@NonNull int[] to) {
		to[0] = mPos;
		to[1] = mPos;
		if (mSettleTransition > 0) {
			to[0]--;
		} else if (mSettleTransition < 0) {
			to[1]++;
		}
		return true;
	}

	@Override
	public final void fillSizes(int sourcePos, int to, @NonNull int[] p) {
		// sourcePos and to are not read.
		canScrollTo(p);
	}

	/**
	 * Multiplies spacing, scale and alpha in applyItemLayout; setOffset sets it together with
	 * mZoom, which getOffset reports.
	 */
	protected float mZoomFeedback = 1f;
	private float mZoom = 1f;

	@Override
	public final void applyAlpha(@NonNull LayoutResult lr, float ratio, boolean last) {
		// State 1 shrinks by 1 - ratio (ratio 0.25 multiplies the scale by 0.75), 2 leaves the
		// scale, 4 interpolates toward mS, and any other state returns before the fade.
		switch (mState) {
			case 1: {
				float scale = 1 - ratio;
				lr.setScaleX(lr.scaleX * scale);
				lr.setScaleY(lr.scaleY * scale);
			}
			break;
			case 2:
				break;
			case 4: {
				float scale = PowerList.lerpFloat(ratio, 1, mS);
				lr.setScaleX(lr.scaleX * scale);
				lr.setScaleY(lr.scaleY * scale);
			}
			break;
			default:
				return;
		}
		lr.setAlpha(PowerList.lerpFloat(ratio, lr.alpha, 0));
	}

	@Override
	public void resetPosition() {
		// Zeroes the transition while keeping mPos, which also resets both x positions.
		super.resetPosition();
		roundedPosition.y = 0;
		precisePosition.y = 0;
		mSettleOffset = 0f;
		setSettleTransitionRaw(mPos, 0);
		mListener = null;
	}

	@Override
	public final void setOffset(float s, boolean pause) {
		// Same API 28 guard as in applyItemLayout: a non-finite or negative zoom becomes 1.
		if (Build.VERSION.SDK_INT >= 28) {
			if (!Float.isFinite(s) || s < 0) {
				s = 1;
			}
		}
		mZoom = s;
		mZoomFeedback = s;
	}

	@Override
	public final float getOffset() {
		return mZoom;
	}

	// Side slots used at list edges

	@NonNull
	protected ListItem[] mSlots = new ListItem[3];
	// Dismiss/uncue state
	private int mState = 0;
	private float mS; // Scale
	/**
	 * Transition target point for cue up
	 */
	private float mTy, mTx;
	private float mDragOffset;

	protected float flingFriction = 0.2f;
	public final int getStyle() {
		return mStyle;
	}

	public final void setStyle(int style) {
		mStyle = style;
	}

	@Override
	public final void measureItems(@NonNull int[] positions, boolean preWeight) {
		for (int i = 0; i < positions.length; i++) {
			int pos = positions[i] + (preWeight ? 1 : 0);
			positions[i] = (int)(pos * mSize * mMaxScale + 0.5f);
		}
	}

	@Override
	public final void fillLayoutInfo(int pos, int scrollY, @NonNull Margins out) {
		// Overwrites the first two entries of a shared static array.
		int[] positions = UiUtils.sTmpInts2;
		positions[0] = mPos; // from
		positions[1] = scrollY; // to

		measureItems(positions, false);

		int top, bottom;
		bottom = positions[1];
		top = (int)(mSize * mMaxScale + 0.5f); // Max size top
		int scrollOffset;

		// At an edge the overshoot adjusts top, and also the scroll offset when it is negative.
		// Elsewhere the offset subtracts the transition. Example: 720 - round(0.25 * 400 * 0.6) =
		// 660.
		if ((lastLayoutStatus & COVERFLOW_EDGE_THRESHOLD) != 0) { // at list edge (first/last item)
			scrollOffset = positions[0];
			if (roundedPosition.x < 0) {
				top += roundedPosition.x;
				scrollOffset -= roundedPosition.x;
			} else {
				top -= roundedPosition.x;
			}
		} else {
			scrollOffset = (positions[0] - (int)(mSettleTransition * mSize * mMaxScale + 0.5f));
		}

		out.bottom = bottom;
		out.top = top;
		out.gravity = 0;
		out.left = 0;
		out.right = 0;
		// The flags field carries the scroll offset in pixels.
		out.flags = scrollOffset;
	}

	@Override
	public final boolean applyItemInfos(@NonNull ItemInfoReceiver.ItemInfo[] infos) {
		boolean success = true;
		int done = 0;
		if (firstCandidate != null) {
			View v = firstCandidate.getView();
			if (v instanceof ItemInfoReceiver) {
				((ItemInfoReceiver)v).onItemInfo(infos[done++]);
				infos[0].ratio = firstWeight;
			}
		}

		if (secondCandidate != null) {
			View v = secondCandidate.getView();
			if (v instanceof ItemInfoReceiver) {
				((ItemInfoReceiver)v).onItemInfo(infos[done]);
				infos[done].ratio = secondWeight;
			} else {
				success = false;
			}
		} else {
			success = false;
		}
		return success;
	}

	@Override
	public final void onItemInfo(@NonNull ItemInfoReceiver.ItemInfo info) {
		ListItem item = null;
		if (firstCandidate != null && secondCandidate == null) {
			item = firstCandidate;
		} else if (firstCandidate == null) {
			info.aaType = 0;
			return;
		} else {
			// The smaller weight wins, which is the candidate nearer to z = 0.
			item = Math.abs(firstWeight) < Math.abs(secondWeight) ? firstCandidate : secondCandidate;
		}

		View v = item.getView();
		if (v instanceof ItemInfoReceiver) {
			((ItemInfoReceiver)v).onItemInfo(info);
		} else {
			info.aaType = 0;
		}
	}

	@Override
	@NonNull
	public final ListItem[] getChildren() {
		// Returns the live array, so callers see and can change the same slots.
		return mSlots;
	}

	public final void forceSides() {
		mForceLeft = true;
		mForceRight = true;
	}

	/**
	 * Binds the item to the placeholder position before laying it out, then replaces alpha with a
	 * steeper ramp on 1 - |z|: 0 below 0.35, 1 above 0.6, linear between. Example: a value of 0.5
	 * gives 0.6.
	 */
	private void settleItem(@NonNull ListItem item, int offset, int pos, LayoutCallbacks callbacks) {
		callbacks.onChildUpdate(position, item, pos);
		LayoutResult metrics = item.getOrCreateMetrics(position);
		float r = applyItemLayout(pos, offset, metrics);
		float a = 1 - Math.abs(r);
		if (a < 0.35f) {
			a = 0.0f;
		} else if (a > 0.6f) {
			a = 1.0f;
		} else {
			a = (a - 0.35f) / (0.6f - 0.35f);
		}
		metrics.setAlpha(a);
	}

	@Override
	public final void setSpeed(float speed) {
		// Stores speed and sets pendingSettle, which blocks onSettleTransition until cancel()
		// clears it.
		mDragOffset = speed;
		mSettleOffset = -speed;
		pendingSettle = true;
	}

	private boolean pendingSettle;

	@Override
	public final void cancel() {
		pendingSettle = false;
	}

	@Override
	public final float getSpeed() {
		return mDragOffset;
	}

	@Override
	public final float getAlpha() {
		return mSize;
	}

	@Override
	public final void onStateChanged(boolean hasScrolled, int scrollState) {
		// ignore
	}

	@Override
	public final void onSettle(boolean settled, boolean commit) {
		mInteractive = settled && commit;
	}

	@Override
	public final void onSettleTransition(float t, boolean cancel) {
		// Follows the settle transition only while interactive and with no pending speed-driven
		// offset.
		if (mInteractive && !cancel && !pendingSettle) {
			mSettleOffset = t;
		}
	}

	@Override
	public final void onSettleChanged(boolean settle, int settleState) {
		if (settleState != 3) {
			mInteractive = false;
		}
	}
}
