package com.lanvobex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ObjectList;
import unnamed.UiUtils;
import unnamed.OrientationLock;
import unnamed.FrameAnimator;
import unnamed.ClickActions;
import unnamed.ExtraStateTarget;
import unnamed.PowerListCallback;
import unnamed.EdgeGlow;
import unnamed.LayoutItem;
import unnamed.GroupLayout;
import unnamed.LayoutResult;
import unnamed.TouchHandlerBase;
import unnamed.ListScene;
import unnamed.EmptyScene;
import unnamed.Overshootable;
import unnamed.PerfBoost;
import unnamed.ScrollPositionable;
import unnamed.PositionList;
import unnamed.ListItem;
import unnamed.ItemProvider;
import unnamed.PooledItemAdapter;
import unnamed.CheckableList;
import unnamed.TransitionOverscrollHandler;
import unnamed.ScrollTransition;
import unnamed.TransitionManager;
import unnamed.SwipeTransitionController;
import unnamed.FlingController;
import unnamed.TouchEventHandler;
import unnamed.CompositeLayout;
import unnamed.Scene;
import unnamed.SceneViewGroupHelper;
import unnamed.Scrollable;
import unnamed.Margins;
import unnamed.OverScrollHandler;
import unnamed.TouchTarget;
import unnamed.ItemTable;

public class PowerList extends ViewGroup implements BackButtonHelper.BackButtonListener, ClickActions,
		LayoutItem.LayoutCallbacks, PositionList, ItemProvider.AttachOwner, ItemProvider.IndexSupportHolder,
		FlingController.OvershootStatusProvider, FlingController.OvershootListener, TouchEventHandler.ViewResolver,
		Scene.SceneMarker, Scrollable.NestedScrollCallback {
	private static Thread mainThread = null;

	/**
	 * Shared no-op handler: it is the initial touchHandler and resetLayouts puts it back, so
	 * touchHandler is never null.
	 */
	@NonNull
	public static final NullTouchHandler NULL_TOUCH_HANDLER = new NullTouchHandler();

	/**
	 * Linked through setListIndexerViewInternal, which also hands it to the scroller view and
	 * calls setList on it.
	 */
	@Nullable
	private ListIndexerView listIndexerView;
	/**
	 * Set by onSizeChanged and cleared at the end of onLayout, so the next layout pass recomputes
	 * the scroll area and resizes the glows.
	 */
	private boolean sizeChanged;
	/**
	 * Mirrors the last value given to setWillNotDraw, so updateWillNotDraw calls it only when the
	 * wanted value differs.
	 */
	boolean willNotDrawFlag;
	/**
	 * True once setupRelatedViews has looked up the ids against the root view; a real detach
	 * clears it so the next attach looks them up again.
	 */
	private boolean rootViewSetUp;
	/**
	 * Reused scratch list for releaseLayoutState's filtering of header-owned items; created on
	 * first use and cleared before each reuse.
	 */
	private ObjectList arrayPool;
	/**
	 * Last empty state passed to onEmptyStateChanged, so the callback fires only when it flips.
	 */
	private boolean empty;
	/**
	 * Direction of the running transition: moveTransitionBy uses it to pick the sign of a delta,
	 * and applyItemTransition uses it to pick the fade direction.
	 */
	public boolean reversed;
	/**
	 * Set when touchInteractivity accepted onFlingStart for a target outside 0..1; cleared, with
	 * onFlingEnd sent, once a target inside the range arrives.
	 */
	boolean transitionTouchPending;
	@Nullable
	public MoveableAbHolder moveableAb;
	/**
	 * Engine that draws over the items in onDraw; updatePositionMetrics sets or clears it from the
	 * engine's layout status bits.
	 */
	@Nullable
	public LayoutItem.Painter foregroundDecoration;
	/**
	 * External scroller view; while it is set, scrollbar toggles, scrollbar drawing and
	 * awakenScrollBars are routed to it instead of the built-in bars.
	 */
	@Nullable
	public ListScrollerView listScrollerView;
	/**
	 * Unclamped value last given to setTransitionPosition; it may lie outside 0..1 while
	 * layoutTransitionRatio stays clamped.
	 */
	public float transitionTarget;
	/**
	 * True between onAttach and onDetach of a provider; onAttach throws if it is already true, so
	 * data changes never nest.
	 */
	public boolean dataChanging;
	/**
	 * Set between onStartTemporaryDetach and onFinishTemporaryDetach; onDetachedFromWindow keeps
	 * all state while it is true.
	 */
	protected boolean temporarilyDetached;
	/**
	 * Set by onLayout and cleared by a real detach; layout calls in setLayoutEngineRaw and
	 * beginLayoutTransition, and the scroll metrics in updatePositionMetrics, only run while it is
	 * true.
	 */
	protected boolean attached;
	/**
	 * Handler started by resolve; setTransitionPosition reports overshoot to it, finishTransition
	 * resets it and clearTouchInteractivity drops it.
	 */
	@Nullable
	OverScrollHandler touchInteractivity;
	/**
	 * While true, isReleasable returns false so onAttach refuses new data changes, onDetach skips
	 * its relayout, and layout stays disabled.
	 */
	public boolean dataChangesPaused;
	@Nullable
	public ItemActionsListener itemActionsListener;
	/**
	 * Blend between the two layouts: 0 shows the current layout and 1 the next; primary items use
	 * it as is and secondary items use 1 minus it.
	 */
	public float layoutTransitionRatio;
	/**
	 * When true, a real detach keeps the engines and providers instead of calling resetLayouts.
	 */
	protected boolean dontDestroyOnDetach;
	@Nullable
	private OnPosChangedListener onPosChangedListener;
	@Nullable
	private NavStateListener navStateListener;
	/**
	 * Nesting count for beginLayoutLock and endLayoutLock; while it is above zero, requestLayout
	 * does nothing.
	 */
	private int layoutLockCount;
	/**
	 * The four glows are created in pairs by ensureHorizontalOvershoots and
	 * ensureVerticalOvershoots, and setOverScrollMode nulls all of them for OVER_SCROLL_NEVER.
	 */
	@Nullable
	private EdgeGlow topOvershoot;
	@Nullable
	private EdgeGlow bottomOvershoot;
	@Nullable
	private EdgeGlow leftOvershoot;
	@Nullable
	private EdgeGlow rightOvershoot;

	/**
	 * 0 normally and 1 while selection mode runs (set by onSelectionModeStarted and
	 * onSelectionModeEnded); any nonzero value disables layout.
	 */
	public int modalState = 0;
	/**
	 * Bit flags as the code reads them: 4 blocks touch and clicks, 8 and 0x10 block scrolling,
	 * 0x20 stops obtaining and recycling items, 0x80 is added by startTransition; any nonzero
	 * value disables layout.
	 */
	public int interactivityState = 0;
	/**
	 * Cleared through setLayoutDisabled and set again only by updateLayoutEnabled, which checks
	 * interactivityState, modalState and dataChangesPaused together.
	 */
	protected boolean layoutEnabled = true;
	/**
	 * Main item table: setLayoutEngineRaw gives it to the current slot, and a synced transition
	 * shares it with the next slot.
	 */
	@NonNull
	public ItemTable itemRing = new ItemTable();

	/**
	 * Current layout slot; its index stays 0 even when startTransition moves its contents into the
	 * next slot.
	 */
	@NonNull
	public LayoutState layoutState = new LayoutState(0);
	/**
	 * Target slot of a transition, index 1; its engine stays null when no transition runs.
	 */
	@NonNull
	public LayoutState nextLayoutState = new LayoutState(1);
	/**
	 * Indexed by an engine's position (0 or 1) to find the slot the engine is installed in; entry
	 * i always has index i.
	 */
	@NonNull
	private final LayoutState[] layoutStates = {layoutState, nextLayoutState};

	@NonNull
	public TouchEventHandler touchHandler = NULL_TOUCH_HANDLER;

	/**
	 * 0 for no transition, 1 for a synced transition sharing itemRing, 2 for an unsynced one with
	 * its own table, 3 for a self-transition where startTransition moved the engine into the next
	 * slot.
	 */
	public int transitionState = 0;
	/**
	 * Holds scrollbar metrics in Margins fields: right, left and gravity are vertical offset,
	 * extent and range; flags, top and bottom are the horizontal ones; updatePositionMetrics fills
	 * it and the scroller view shares it.
	 */
	@NonNull
	protected final Margins scrollState = new Margins();
	/**
	 * Scratch rectangle reused by findItemAt so hit testing allocates nothing.
	 */
	@NonNull
	protected final Rect hitRect = new Rect();

	/**
	 * View ids read from attributes; setupRelatedViews resolves them against the root view on the
	 * first layout after attach.
	 */
	protected int moveableAbId = View.NO_ID;
	private int listScrollerId = View.NO_ID;
	private int listIndexerId = View.NO_ID;

	/**
	 * Reapplies item metrics for both slots without running the engines' layout.
	 */
	@NonNull
	protected final Runnable updateItemsRunnable = new Runnable() {
		@Override
		public final void run() {
			updateItemsRange(countItems(layoutState), countItems(nextLayoutState));
		}
	};
	/**
	 * Runs a full relayout and commit of both slots.
	 */
	@NonNull
	protected final Runnable commitLayoutRunnable = new Runnable() {
		@Override
		public final void run() {
			commitLayout(true, true);
		}
	};
	/**
	 * Makes the moveable ab fully visible again; setMoveableAbTemporarilyHidden removes any
	 * pending post of it before each change.
	 */
	@NonNull
	final Runnable showMoveableAbRunnable = new Runnable() {
		@Override
		public final void run() {
			setMoveableAbTemporarilyHidden(false);
		}
	};

	/**
	 * Mode given to the moveable ab on setup, at each beginLayoutTransition and when it is
	 * unpinned.
	 */
	public int moveableAbDefaultState;
	protected boolean extraStateEnabled;
	/**
	 * Also serves as the bar height in bottom modes 2 and 3, and beginLayoutTransition and
	 * setLayoutEngineRaw pass it to PositionListener engines.
	 */
	public int moveableAbHeight;
	public int moveableAbMinHeight;
	public int moveableAbWidth;
	public int moveableAbMaxWidth;
	/**
	 * Colour for new EdgeGlow instances; it defaults to opaque black when the attribute is absent.
	 */
	protected int edgeEffectColor;

	@NonNull
	public final TransitionManager transitionManager;
	@NonNull
	public final CheckableList selectionManager;
	/**
	 * Acquired in onScrollStart and released in onScrollAnimEnded, so the calls must come in
	 * pairs.
	 */
	@Nullable
	public PerfBoost scrollAnimationListener;

	/**
	 * Provider and engine that resetLayouts reinstalls in the current slot after releasing the
	 * real ones.
	 */
	@NonNull
	private final ItemProvider defaultProvider;
	@NonNull
	private final ListScene defaultLayoutEngine;

	/**
	 * Logs the call stack and wraps lp; the list normally creates its own LayoutParams in
	 * addItemView and adoptView.
	 */
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
		Log.e("PowerList", "", new Exception());
		return new PowerList.LayoutParams(lp);
	}

	/**
	 * Reads styled attributes, sets scrollbar and overscroll modes, then installs an EmptyScene
	 * provider and a ListScene engine in the current slot; no layout runs yet because attached is
	 * still false.
	 */
	public PowerList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// obtainStyledAttributes is skipped when there are no attrs and no default style to read
		// from.
		if (attrs != null || defStyleAttr != 0 || defStyleRes != 0) {
			final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PowerList, defStyleAttr, defStyleRes);

			listScrollerId = ta.getResourceId(1, View.NO_ID);
			listIndexerId = ta.getResourceId(2, View.NO_ID);

			moveableAbId = ta.getResourceId(3, View.NO_ID);
			moveableAbDefaultState = ta.getInteger(5, 0);
			extraStateEnabled = ta.getBoolean(4, false);
			// The minimum and current height start out equal, and so do the width and the maximum
			// width.
			moveableAbMinHeight = moveableAbHeight = ta.getDimensionPixelSize(6, 0);
			moveableAbMaxWidth = moveableAbWidth = ta.getDimensionPixelSize(7, 0);

			edgeEffectColor = ta.getColor(0, 0xFF000000);

			ta.recycle();
		}

		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);

		this.transitionManager = new TransitionManager(this);

		this.selectionManager = new CheckableList(this);

		this.scrollAnimationListener = PerfBoost.get(getContext());

		// The provider is installed before setLayoutEngineRaw so that prepareLayoutState counts
		// its items.
		this.defaultProvider = layoutState.provider = new EmptyScene();
		this.defaultLayoutEngine = new ListScene(context);

		setLayoutEngineRaw(defaultLayoutEngine);
	}

	public PowerList(Context context, boolean immutable) {
		this(context, null, 0, 0);
	}

	public PowerList(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	/**
	 * Returning false lets the platform apply alpha to this view without an offscreen layer.
	 */
	@Override
	public final boolean hasOverlappingRendering() {
		return false;
	}

	/**
	 * The six compute methods read scrollState, so the built-in scrollbars show the metrics
	 * updatePositionMetrics stored there.
	 */
	@Override
	protected final int computeVerticalScrollOffset() {
		return scrollState.right;
	}

	@Override
	protected final int computeVerticalScrollExtent() {
		return scrollState.left;
	}

	@Override
	protected final int computeVerticalScrollRange() {
		return scrollState.gravity;
	}

	@Override
	protected final int computeHorizontalScrollOffset() {
		return scrollState.flags;
	}

	@Override
	protected final int computeHorizontalScrollExtent() {
		return scrollState.top;
	}

	@Override
	protected final int computeHorizontalScrollRange() {
		return scrollState.bottom;
	}

	/**
	 * Any Throwable is caught and logged, so this override never throws.
	 */
	@Override
	public final void setOverScrollMode(int mode) {
		try {
			// On SDK 23 and lower the body runs on every call; on newer versions it runs only when
			// the mode changes.
			if (Build.VERSION.SDK_INT <= 23 || mode != getOverScrollMode()) {
				// OVER_SCROLL_NEVER drops the glows; indicateOvershoot recreates them on demand
				// for any other mode.
				if (mode == View.OVER_SCROLL_NEVER) {
					topOvershoot = null;
					bottomOvershoot = null;
					leftOvershoot = null;
					rightOvershoot = null;
				}
				updateWillNotDraw();

				super.setOverScrollMode(mode);
			}
		}
		catch (Throwable e) {
			Log.e("PowerList", "", e);
		}
	}

	/**
	 * Restarts nested scrolling on the vertical axis when the engine's last status has bit 0x1000,
	 * the bit that selects the top and bottom glows in indicateOvershoot; otherwise on the
	 * horizontal axis.
	 */
	@Override
	public final void onNestedScrollFinished() {
		if (isNestedScrollingEnabled()) {
			if ((getLayoutEngine().getLastLayoutStatus() & 0x1000) != 0) {
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
			}
			else {
				startNestedScroll(View.SCROLL_AXIS_HORIZONTAL);
			}
		}
	}

	/**
	 * Drawing is needed when any glow is still animating, a foreground decoration exists, or
	 * built-in scrollbars are on with no external scroller; otherwise the view is marked
	 * will-not-draw.
	 */
	public final void updateWillNotDraw() {
		boolean willNotDraw = true;
		final EdgeGlow left = leftOvershoot;
		final EdgeGlow top = topOvershoot;
		final EdgeGlow bottom = bottomOvershoot;
		final EdgeGlow right = rightOvershoot;
		final boolean glowing = top != null && !top.isFinished() || bottom != null && !bottom.isFinished()
				|| left != null && !left.isFinished() || right != null && !right.isFinished();
		if (glowing || foregroundDecoration != null
				|| listScrollerView == null && (isVerticalScrollBarEnabled() || isHorizontalScrollBarEnabled())) {
			willNotDraw = false;
		}
		// The lock keeps any requestLayout raised by setWillNotDraw from reaching the parent.
		if (willNotDraw != willNotDrawFlag) {
			beginLayoutLock();
			setWillNotDraw(willNotDraw);
			endLayoutLock();
		}
	}

	/**
	 * Keeps willNotDrawFlag in step with every change, including ones made from outside this
	 * class.
	 */
	@Override
	public final void setWillNotDraw(boolean willNotDraw) {
		this.willNotDrawFlag = willNotDraw;
		super.setWillNotDraw(willNotDraw);
	}

	/**
	 * With an external scroller the setting goes to it and this view's own bars stay untouched;
	 * otherwise the drawing need is recomputed.
	 */
	@Override
	public final void setVerticalScrollBarEnabled(boolean verticalScrollBarEnabled) {
		if (listScrollerView != null) {
			listScrollerView.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
		}
		else {
			super.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
			updateWillNotDraw();
		}
	}

	@Override
	public final void setHorizontalScrollBarEnabled(boolean horizontalScrollBarEnabled) {
		if (listScrollerView != null) {
			listScrollerView.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
		}
		else {
			super.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
			updateWillNotDraw();
		}
	}

	/**
	 * While layoutLockCount is positive the list is changing its own children and applies layout
	 * itself, so the request is dropped.
	 */
	@Override
	public final void requestLayout() {
		if (layoutLockCount == 0) {
			super.requestLayout();
		}
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		sizeChanged = true;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * On the first layout after attach it resolves the related views, and returns early if not yet
	 * attached so the ids resolve against the real root.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!rootViewSetUp) {
			if (!isAttachedToWindow()) {
				return;
			}
			final View root = getRootView();
			if (root != null) {
				setupRelatedViews(root);
			}
		}
		if (getVisibility() != View.GONE) {
			// The scroll area is recomputed when bounds changed, on the first layout after attach,
			// after a size change, or when isInLayout reports a running layout pass.
			final boolean recomputeScrollArea = changed || !attached || sizeChanged || isInLayout();
			attached = true;

			if (recomputeScrollArea) {
				// attached was set just above, so only transitionState decides: during a
				// transition only the engines' rects are updated, otherwise both slots are reset,
				// laid out and committed.
				if (transitionState != 0 && attached) {
					layoutAndCommit(true, false, false);
				}
				else {
					layoutAndCommit(true, true, true);
				}
			}
			else if (changed) {
				updateItemViews();
			}

			// Glows are sized from the view size, so they are resized whenever the scroll area is
			// recomputed.
			if (recomputeScrollArea) {
				if (topOvershoot != null && bottomOvershoot != null) {
					sizeHorizontalOvershoot(topOvershoot, bottomOvershoot);
				}
				if (leftOvershoot != null && rightOvershoot != null) {
					sizeVerticalOvershoot(leftOvershoot, rightOvershoot);
				}
			}
			sizeChanged = false;
		}
	}

	/**
	 * Finds the moveable ab, the indexer and the scroller by id under root and links them to this
	 * list; an id that is not found or has the wrong type is skipped.
	 */
	public void setupRelatedViews(@NonNull View root) {
		if (moveableAbId != View.NO_ID) {
			final View abView = root.findViewById(moveableAbId);
			if (abView != null) {
				// Each call builds a new holder, so the old bar's state is dropped; the old view
				// is first deactivated if it has a background.
				final MoveableAbHolder oldAb = this.moveableAb;
				if (oldAb != null && oldAb.view.getBackground() != null) {
					oldAb.view.setActivated(false);
				}
				if (abView != null) {
					final MoveableAbHolder h = new MoveableAbHolder(abView);
					this.moveableAb = h;
					h.mode = moveableAbDefaultState;
					// visibilityState starts at 1 when the view is visible and 0 otherwise, the
					// states updateMoveableAb uses for shown and scrolled away.
					if (abView.getVisibility() == View.VISIBLE) {
						h.visibilityState = 1;
					}
					else {
						h.visibilityState = 0;
					}
					// With extraStateEnabled the extra state starts cleared; updateMoveableAb
					// later sets it only while the list is at its very top.
					if (extraStateEnabled && abView instanceof ExtraStateTarget) {
						((ExtraStateTarget)abView).setExtraState(2130773105, false);
					}
				}
				else {
					this.moveableAb = null;
				}
			}
		}
		if (listIndexerId != View.NO_ID) {
			final View liView = root.findViewById(listIndexerId);
			if (liView instanceof ListIndexerView) {
				setListIndexerViewInternal((ListIndexerView)liView);
			}
		}
		if (listScrollerId != View.NO_ID) {
			final View lsView = root.findViewById(listScrollerId);
			if (lsView instanceof ListScrollerView) {
				setListScrollerView((ListScrollerView)lsView);
			}
		}
		// Set even when some ids are missing, so lookup is not retried until the next real detach.
		rootViewSetUp = true;
	}

	/**
	 * A temporary detach keeps everything; a real detach unlinks the scroller and indexer and,
	 * unless dontDestroyOnDetach is set, releases the engines and providers through resetLayouts.
	 */
	@Override
	public void onDetachedFromWindow() {
		if (!temporarilyDetached) {
			attached = false;
			rootViewSetUp = false;
			setListScrollerView(null);
			setListIndexerViewInternal(null);
			if (!dontDestroyOnDetach) {
				resetLayouts();
			}
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The pair brackets a temporary detach so onDetachedFromWindow can tell it apart from a real
	 * one.
	 */
	@Override
	public final void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		temporarilyDetached = true;
	}

	@Override
	public final void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		temporarilyDetached = false;
	}

	/**
	 * Returning true tells the platform to delay the pressed state of children, since a touch may
	 * turn into a scroll.
	 */
	@Override
	public final boolean shouldDelayChildPressedState() {
		return true;
	}

	/**
	 * The handler's code picks the result: 0 means do not intercept, 1 means intercept, and any
	 * other value, such as the NullTouchHandler's -1, falls back to ViewGroup's default.
	 */
	@Override
	public final boolean onInterceptTouchEvent(final MotionEvent ev) {
		switch (touchHandler.onTouchMove(ev)) {
			case 0: return false;
			case 1: return true;
			default: return super.onInterceptTouchEvent(ev);
		}
	}

	/**
	 * Every event goes straight to the touch handler, whose result says whether it was consumed.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public final boolean onTouchEvent(final MotionEvent ev) {
		return touchHandler.onTouchDown(ev);
	}

	/**
	 * Logs the call stack; the byte-marker constructor gives MATCH_PARENT in both directions.
	 */
	@Override
	protected final ViewGroup.LayoutParams generateDefaultLayoutParams() {
		Log.e("PowerList", "", new Exception());
		return new LayoutParams((byte)0);
	}

	@Override
	public final ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		Log.e("PowerList", "", new Exception());
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * The only content drawn is the foreground decoration; item views draw themselves as children.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		final LayoutItem.Painter p = foregroundDecoration;
		if (p != null) {
			p.draw2(canvas, this);
		}
	}

	/**
	 * Draws the glows over everything else and redraws only the strip each animating glow covers.
	 */
	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);

		// Counts the edges that are not animating; 4 means all glows are idle
		int idleEdges;
		// idleEdges ends at 4 only when no glow drew an animating frame; each animating edge takes
		// one off, so with top and left animating it ends at 2.
		final EdgeGlow top = topOvershoot;
		if (top != null) {
			if (!top.isFinished()) {
				final int width = getWidth();

				final int restoreCount = canvas.save();
				if (top.drawEffect(canvas)) {
					idleEdges = 3;
					postInvalidateOnAnimation(0, 0, width, top.getMaxHeight());
				}
				else {
					idleEdges = 4;
				}
				canvas.restoreToCount(restoreCount);
			}
			else {
				idleEdges = 4;
			}
			// The bottom glow is checked only inside the top branch; ensureHorizontalOvershoots
			// always creates the two together.
			final EdgeGlow bottom = bottomOvershoot;
			if (bottom != null && !bottom.isFinished()) {
				final int width = getWidth();

				final int restoreCount = canvas.save();
				final int height = getHeight();

				// The translate and 180-degree rotation place the glow along the bottom edge,
				// facing up.
				canvas.translate(-width, height);
				canvas.rotate(180.0F, width, 0.0F);
				if (bottom.drawEffect(canvas)) {
					idleEdges--;
					postInvalidateOnAnimation(0, height - bottom.getMaxHeight(), width, height);
				}
				canvas.restoreToCount(restoreCount);
			}
		}
		else {
			idleEdges = 4;
		}

		// Like the bottom glow, the right glow is checked only when the left one exists, since the
		// two are created together.
		final EdgeGlow left = leftOvershoot;
		if (left != null) {
			if (!left.isFinished()) {
				final int restoreCount = canvas.save();
				final int height = getHeight();

				// Rotating by 270 degrees and shifting by the height lays the glow along the left
				// edge.
				canvas.rotate(270.0F);
				canvas.translate(-height, 0.0F);
				if (left.drawEffect(canvas)) {
					idleEdges--;
					postInvalidateOnAnimation(0, 0, left.getMaxHeight(), height);
				}
				canvas.restoreToCount(restoreCount);
			}
			final EdgeGlow right = rightOvershoot;
			if (right != null && !right.isFinished()) {
				final int restoreCount = canvas.save();
				final int width = getWidth();
				final int height = getHeight();

				// Rotating by 90 degrees and shifting by the width lays the glow along the right
				// edge.
				canvas.rotate(90.0F);
				canvas.translate(0.0F, -width);
				if (right.drawEffect(canvas)) {
					idleEdges--;
					postInvalidateOnAnimation(width - right.getMaxHeight(), 0, width, height);
				}
				canvas.restoreToCount(restoreCount);
			}
		}

		// With no glow animating, updateWillNotDraw may switch drawing off again.
		if (idleEdges == 4) {
			updateWillNotDraw();
		}
	}

	/**
	 * super is not called; the built-in scroll bars are drawn only when there is no external
	 * scroller view.
	 */
	@Override
	public final void onDrawForeground(final Canvas canvas) {
		if (listScrollerView == null) {
			onDrawScrollBars(canvas);
		}
	}

	public final int getColorEdgeEffect() {
		return edgeEffectColor;
	}

	/**
	 * With an external scroller the wake-up goes to it and false is returned, so View does not
	 * invalidate for its own bars.
	 */
	@Override
	protected final boolean awakenScrollBars(int startDelay, boolean invalidate) {
		final ListScrollerView sv = listScrollerView;
		if (sv != null) {
			sv.awakenScrollBars(startDelay, invalidate);
			return false;
		}
		return super.awakenScrollBars(startDelay, invalidate);
	}

	@Override
	protected final boolean awakenScrollBars() {
		boolean result;
		ListScrollerView sv = listScrollerView;
		if (sv != null) {
			sv.awakenScrollBars();
			result = false;
		}
		else {
			result = super.awakenScrollBars();
		}
		return result;
	}

	public final int getTransitionState() {
		return transitionState;
	}

	public final int getModalState() {
		return modalState;
	}

	/**
	 * Locks the screen orientation going from 0 to 1 and unlocks it going from 1 to 0; other
	 * changes leave the lock alone.
	 */
	public final void setModalStateNoNavAllowedUpdate(int newState) {
		switch (newState) {
			case 0:
				if (modalState == 1) {
					OrientationLock orientationLock = OrientationLock.from(getContext());
					if (orientationLock != null) {
						orientationLock.unlock();
					}
				}
				break;
			case 1:
				if (modalState == 0) {
					OrientationLock orientationLock = OrientationLock.from(getContext());
					if (orientationLock != null) {
						orientationLock.lock();
					}
				}
				break;
			default:
				break;
		}
		// A nonzero state disables layout; going back to 0 does not re-enable it, that waits for
		// updateLayoutEnabled.
		if (this.modalState != newState) {
			this.modalState = newState;
			if (layoutEnabled && newState != 0) {
				setLayoutDisabled();
			}
		}
	}

	/**
	 * During a self-transition the provider lives in the next slot, so the count comes from there.
	 */
	@Override
	public final int getCount() {
		return transitionState == 3 ? countItems(nextLayoutState) : countItems(layoutState);
	}

	/**
	 * Negative positions are ignored and others are clamped to the last item, so position 25 with
	 * 10 items asks for 9, and an empty list asks for 0.
	 */
	public final void scrollToPositionInternal(boolean nextLayout, int position, boolean smoothScroll) {
		if (position < 0) return;
		LayoutItem layoutEngine;
		int count;
		if (nextLayout || transitionState == 3) {
			layoutEngine = nextLayoutState.engine;
			count = countItems(nextLayoutState);
		}
		else {
			layoutEngine = layoutState.engine;
			count = countItems(layoutState);
		}
		final int startAt = (count > 0) ? Math.min(position, count - 1) : 0;
		if (layoutEngine != null) {
			layoutEngine.notifyLayout(startAt, count, this, smoothScroll);
		}
	}

	/**
	 * Passing a view links it to the shared scroll metrics, this list and the current indexer;
	 * passing null unlinks the current one.
	 */
	private void setListScrollerView(@Nullable ListScrollerView scrollerView) {
		if (scrollerView != null) {
			final ListScrollerView sv = scrollerView;
			sv.setSharedScrollbarOffsets(scrollState);
			sv.setTargetScrollable(this);
			sv.setListIndexerView(listIndexerView);
			listScrollerView = scrollerView;
			if (layoutState.engine != null) {
				setupListScrollerForLayout(layoutState.engine);
			}
		}
		else {
			if (listScrollerView != null) {
				final ListScrollerView sv = listScrollerView;
				sv.setSharedScrollbarOffsets(null);
				sv.setTargetScrollable(null);
				sv.setListIndexerView(null);
				listScrollerView = scrollerView;
			}
		}
	}

	@Nullable
	public final ListScrollerView getListScrollerView() {
		return listScrollerView;
	}

	/**
	 * The scroller always learns the new indexer, the old indexer is told to forget this list, and
	 * the new one is linked to it.
	 */
	private void setListIndexerViewInternal(@Nullable ListIndexerView indexerView) {
		if (listScrollerView != null) {
			listScrollerView.setListIndexerView(indexerView);
		}
		if (listIndexerView != null) {
			listIndexerView.setList(null);
		}
		listIndexerView = indexerView;
		if (indexerView != null) {
			indexerView.setList(this);
		}
	}

	/**
	 * Replaces the current engine only when no transition runs, nothing is in the next slot and
	 * the current engine is null or a ListScene; otherwise the call does nothing.
	 */
	public void setLayoutEngineRaw(final @NonNull LayoutItem layoutEngine) {
		LayoutItem oldLayoutEngine = layoutState.engine;
		if ((oldLayoutEngine == null || oldLayoutEngine instanceof ListScene)
				&& nextLayoutState.engine == null
				&& transitionState == 0) {
			// The old engine's slot is released unless the same engine is passed again or it is
			// also the next engine.
			if (oldLayoutEngine != null && oldLayoutEngine != layoutEngine) {
				if (oldLayoutEngine != nextLayoutState.engine) {
					releaseLayoutState(layoutState, true);
				}
			}
			// endIndex of -1 gives the new engine an empty range until its first layoutRange fills
			// it.
			layoutEngine.endIndex = -1;
			layoutEngine.setPosition(layoutState.index);
			if (layoutEngine instanceof LayoutItem.PositionListener) {
				((LayoutItem.PositionListener)layoutEngine).onPositionChanged(moveableAbHeight);
			}
			layoutState.prepared = false;
			layoutState.engine = layoutEngine;
			// The current slot always uses itemRing, which a later synced transition can share.
			layoutState.items = itemRing;

			prepareLayoutState(layoutState, false, false);
			// Before the first attach nothing is laid out; onLayout does it once attached.
			if (attached) {
				layoutAndCommit(true, true, true);
			}
		}
	}

	/**
	 * Detaches a slot's engine: recycles its items, removes its child views from their parents and
	 * clears the slot; items still used by the other engine's shared header are kept attached.
	 */
	private void releaseLayoutState(@NonNull LayoutState state, boolean removeItems) {
		LayoutItem oldLe = state.engine;
		// The other slot's engine decides which children and which table range must survive.
		LayoutItem nextLe = (state == nextLayoutState ? layoutState : nextLayoutState).engine;

		if (oldLe == foregroundDecoration) {
			foregroundDecoration = null;
		}

		setItemsDataChangingFor(state, removeItems);
		ListItem[] children = ItemTable.EMPTY_ITEMS;
		if (oldLe != null && nextLe != oldLe) {
			children = oldLe.getChildren();
			// When both engines are hosts sharing the same header, children that the header also
			// holds are filtered out of the removal list.
			if (nextLe != null && nextLe instanceof LayoutItem.LayoutHost && oldLe instanceof LayoutItem.LayoutHost) {
				PowerListCallback header = ((LayoutItem.LayoutHost)nextLe).getHeader();
				if (header != null && header == ((LayoutItem.LayoutHost)oldLe).getHeader()) {
					// Items owned by the shared header must survive the release
					ListItem[] headerItems = header.getItems();
					((LayoutItem.LayoutHost)oldLe).requestLayout3();
					ObjectList c = this.arrayPool;
					if (c == null) {
						c = new ObjectList(false, children.length, ListItem.class);
						this.arrayPool = c;
					}
					else {
						c.clear();
					}

					for (int i = 0; i < children.length; i++) {
						ListItem o = children[i];
						if (o == null) continue;
						boolean found = false;
						for (int j = 0; j < headerItems.length; j++) {
							if (o == headerItems[j]) {
								found = true;
								break;
							}
						}
						if (!found) {
							c.add(o);
						}
					}
					children = (ListItem[])c.items;
				}
			}
		}
		// A slot with its own table recycles all of it; a slot sharing itemRing in a synced
		// transition narrows the ring to the other engine's range; the current slot otherwise
		// recycles its items.
		if (state.items != null && state.items != itemRing) {
			recycleItems(state);
		}
		else if (nextLe != null && transitionState == 1) {
			itemRing.setRange(nextLe.startIndex, nextLe.endIndex);
		}
		else if (state == layoutState) {
			recycleItems(state);
		}

		// The lock stops each removeViewInLayout from requesting a layout while children are taken
		// out one by one.
		if (oldLe != null && children.length > 0) {
			beginLayoutLock();
			for (int i = 0, n = children.length; i < n; i++) {
				ListItem lri = children[i];
				if (lri == null) continue;
				View view = lri.getView();
				// Marking the item cached before recycling lets later lookups in obtainItem rebind
				// it instead of reusing it as live.
				lri.setCached(true);
				lri.recycle();
				if (view != null) {
					ViewGroup parent = (ViewGroup)view.getParent();
					if (parent != null) {
						parent.removeViewInLayout(view);
					}
				}
			}
			endLayoutLock();
		}

		state.items = null;
		state.engine = null;
		state.positionMapper = null;
		state.prepared = false;
		// The engine's position is reset, so lookups through layoutStates no longer find it.
		if (oldLe != null) {
			oldLe.resetPosition();
		}
	}

	/**
	 * Starts a transition from the current engine to le. With sync, both slots share itemRing and
	 * the provider must be the current one, otherwise this throws. Without sync, the next slot
	 * gets a fresh ItemTable. Does nothing when there is no current engine.
	 */
	public final void beginLayoutTransition(final @NonNull LayoutItem le, final @NonNull ItemProvider provider, final boolean sync, boolean reversed, boolean force) {
		LayoutItem oldNextLayoutEngine = nextLayoutState.engine;
		LayoutItem oldLe = layoutState.engine;
		if (oldLe == null) return;

		// A different engine waiting in the next slot is released; if it is the target or the
		// current engine, only its views' data-changing flags are cleared.
		if (oldNextLayoutEngine != null && oldNextLayoutEngine != le && oldNextLayoutEngine != oldLe) {
			releaseLayoutState(nextLayoutState, false);
		}
		else {
			setItemsDataChangingFor(nextLayoutState, false);
		}
		setNextProvider(provider);
		setItemsDataChangingFor(layoutState, false);
		setTransitionRatio(0.0F);
		transitionTarget = 0.0F;
		// transitionState is reset first so ensureCached below uses only the current engine's
		// range instead of merging the next slot's.
		transitionState = 0;

		int start = oldLe.startIndex;
		int end = oldLe.endIndex;
		if (end >= start) {
			ensureCached(layoutState, start, end);
		}
		this.reversed = reversed;
		// The lock stays held for the whole transition; finishTransition releases it.
		beginLayoutLock();

		le.setPosition(nextLayoutState.index);
		if (le instanceof LayoutItem.PositionListener) {
			((LayoutItem.PositionListener)le).onPositionChanged(moveableAbHeight);
		}
		nextLayoutState.engine = le;
		nextLayoutState.prepared = false;
		// endIndex of -1 gives the incoming engine an empty range until it is laid out.
		le.endIndex = -1;
		if (sync) {
			if (provider == null || provider != layoutState.provider) {
				throw new RuntimeException("bad provider=" + provider + " for synced");
			}
			nextLayoutState.items = itemRing;
		}
		else {
			nextLayoutState.items = new ItemTable();
		}

		// State 1 marks a synced transition that shares itemRing and state 2 one with a separate
		// table; both engines are told the new state.
		transitionState = sync ? 1 : 2;
		oldLe.onStateChanged(false, transitionState);
		le.onStateChanged(true, transitionState);

		if (attached) {
			// Only the engines' rects are set here; item placement waits for the transition to
			// move.
			layoutAndCommit(true, false, false);
		}
		// 20 is 4 plus 0x10, which blocks touch and immediate scrolls and disables layout until
		// finishTransition removes the same bits.
		addInteractivityFlags(20);

		int count = provider.getCount();
		MoveableAbHolder moveableAb = this.moveableAb;
		// The bar goes back to its default mode; an incoming engine that tracks position moves it,
		// and any other engine leaves it docked through hideMoveableAb.
		if (moveableAb != null) {
			moveableAb.mode = moveableAbDefaultState;
			if (le instanceof LayoutItem.PositionListener) {
				updateMoveableAb(le, count, false, 0.0F);
			}
			else if (moveableAb.visibilityState != 2) {
				hideMoveableAb(moveableAb);
			}
		}

		onEngineChanged(oldLe, le, force);
	}

	/**
	 * The new provider is attached before the old one is released; during a self-transition no
	 * attach is made.
	 */
	private void setNextProvider(@Nullable ItemProvider provider) {
		ItemProvider oldProvider = nextLayoutState.provider;
		if (transitionState != 3 && provider != null) {
			provider.attach(this);
		}
		nextLayoutState.provider = provider;
		if (oldProvider != null) {
			oldProvider.release();
		}
	}

	public void onLayoutStart() {
	}

	public void onLayoutEnd() {
	}

	/**
	 * Updates the selection counts, optionally stops a fling, and calls onEmptyStateChanged only
	 * when emptiness flips.
	 */
	public void updateEmptyState(boolean force) {
		selectionManager.updateCounts();
		if (force) stopScrolling();
		int count = getCount();
		boolean empty = count == 0;
		if (this.empty != empty) {
			this.empty = empty;
			onEmptyStateChanged(empty, count);
		}
	}

	public void onEmptyStateChanged(boolean empty, int count) {
	}

	public void onEngineChanged(@NonNull LayoutItem oldLe, @NonNull LayoutItem le, boolean force) {
	}

	/**
	 * Moves the current layout into the next layout slot so it can transition into itself.
	 *
	 * @return true if the transition was started
	 */
	public final boolean startTransition(boolean force, boolean skipInteractivityCall) {
		final LayoutState layoutState = this.layoutState;
		final LayoutState nextState = this.nextLayoutState;
		if (nextState.engine != null) return false;
		final LayoutItem layoutEngine = layoutState.engine;
		if (layoutEngine == null) return false;
		setTransitionRatio(0.0F);
		transitionTarget = 0.0F;

		final int nextIndex = layoutState.index;
		final int index = nextIndex == 0 ? 1 : 0;
		nextState.items = layoutState.items;
		nextState.provider = layoutState.provider;
		nextState.engine = layoutEngine;
		nextState.positionMapper = layoutState.positionMapper;
		nextState.prepared = true;

		layoutState.items = null;
		layoutState.provider = null;
		layoutState.engine = null;
		layoutState.positionMapper = null;
		layoutEngine.setPosition(index);

		transitionState = 3;

		// The lock stays held until finishTransition, and 128 is added unless the caller asked to
		// skip it; finishTransition removes 148, which covers it.
		beginLayoutLock();

		// Each item's metrics for slot 0 are copied into slot 1, so the views keep their place
		// while the engine changes slot.
		applyItemTransitions(itemRing.items, nextIndex, index);
		applyItemTransitions(layoutEngine.getChildren(), nextIndex, index);
		layoutEngine.onStateChanged(false, transitionState);

		if (!skipInteractivityCall) {
			addInteractivityFlags(128);
		}

		onEngineChanged(layoutEngine, layoutEngine, force);

		return true;
	}

	/**
	 * For each item the metrics in slot nextIndex are copied into slot newIndex, or the target is
	 * invalidated when there is nothing valid to copy.
	 */
	private static void applyItemTransitions(final @Nullable ListItem[] items, int nextIndex, int newIndex) {
		if (items == null) return;
		for (int i = items.length - 1; i >= 0; i--) {
			ListItem item = items[i];
			if (item == null) continue;
			LayoutResult a = item.getMetrics(nextIndex);
			LayoutResult b = item.getOrCreateMetrics(newIndex);
			if (a != null && !a.isInvalid()) {
				b.copyFrom(a);
			}
			else {
				b.invalidate();
			}
		}
	}

	/**
	 * Recycles every item in the slot's table and every engine child, collapses the table's range
	 * to the engine's start index and empties the engine's range with endIndex -1, so the next
	 * layout rebuilds it.
	 */
	private void recycleItems(@NonNull LayoutState state) {
		ItemTable items = state.items;
		ItemProvider provider = state.provider;
		if (items == null || provider == null) return;
		beginLayoutLock();

		final ListItem[] its = items.items;
		for (int i = its.length - 1; i >= 0; i--) {
			ListItem lri = its[i];
			if (lri != null) {
				lri.recycle();
			}
		}
		final LayoutItem le = state.engine;
		if (le != null) {
			items.setRange(le.startIndex, le.startIndex);
			items.trimToVisible();
			le.endIndex = -1;

			final ListItem[] its2 = le.getChildren();
			for (int i = its2.length - 1; i >= 0; i--) {
				ListItem lri = its2[i];
				if (lri != null) {
					lri.recycle();
				}
			}
		}

		endLayoutLock();
	}

	/**
	 * Does nothing during a data change or while 0x20 is set; the next slot is recycled only when
	 * it has its own table.
	 */
	public final void recycleLayoutItems() {
		if (dataChanging || (interactivityState & 0x20) != 0) return;
		if (layoutState.items != null) {
			recycleItems(layoutState);
		}
		if (nextLayoutState.items != null && layoutState.items != nextLayoutState.items) {
			recycleItems(nextLayoutState);
		}
	}

	/**
	 * The old handler is reset before the swap, and the new one gets this list as its touch
	 * target.
	 */
	public final void setTouchHandlerRaw(final @NonNull TouchEventHandler touchHandler) {
		if (this.touchHandler != touchHandler) {
			if (this.touchHandler != null) {
				this.touchHandler.onReset();
			}
			this.touchHandler = touchHandler;
			if (touchHandler != null) {
				touchHandler.setOverscroll(this);
			}
		}
	}

	public final void beginLayoutLock() {
		layoutLockCount++;
	}

	/**
	 * The count is clamped at zero, so an extra endLayoutLock cannot leave it negative and block
	 * requestLayout for good.
	 */
	public final void endLayoutLock() {
		layoutLockCount--;
		if (layoutLockCount < 0) {
			layoutLockCount = 0;
		}
	}

	/**
	 * Gives the slot's table the range start..end; in a synced transition the range is widened to
	 * cover the other engine too, so a range of 5..9 against the other's 3..7 gives 3..9.
	 */
	private void ensureCached(@NonNull LayoutState state, int start, int end) {
		if (transitionState == 1) {
			// Synced transitions share the ring, so keep the other layout's range too
			final int otherIndex = state.index != 0 ? 0 : 1;
			final LayoutItem other = UiUtils.nonNull(layoutStates[otherIndex].engine);
			if (other.startIndex < start) {
				start = other.startIndex;
			}
			if (other.endIndex > end) {
				end = other.endIndex;
			}
		}
		final ItemTable items = state.items;
		if (items != null) {
			items.setRange(start, end);
		}
	}

	@Override
	public final boolean onChildUpdate(int layoutIndex, @NonNull ListItem item, int position) {
		boolean bound = false;
		if (item.getView() == null) {
			final ItemProvider provider = layoutStates[layoutIndex].provider;
			if (provider != null) {
				final ListItem newItem = provider.getView(position, item);
				if (newItem != null) {
					newItem.setCached(false);
					bound = true;
				}
			}
		}
		else if (item.cached) {
			item.position = position;
			item.setCached(false);
		}
		return bound;
	}

	@Nullable
	public final ListItem findItem(@NonNull LayoutItem le, int position) {
		ListItem item;
		if (le.position == -1) {
			item = null;
		}
		else {
			final LayoutState state = UiUtils.assertNonNull(layoutStates[le.position]);
			if (position < 0) {
				final ListItem[] children = le.getChildren();
				for (int i = 0; i < children.length; i++) {
					item = children[i];
					if (item != null && !item.cached && item.position == position) {
						return item;
					}
				}
			}
			final int start = le.startIndex;
			final int end = le.endIndex;
			item = position >= start && position <= end ? obtainItem(state, position) : null;
		}
		return item;
	}

	@Override
	@NonNull
	public final ListItem getChild(@NonNull LayoutItem le, int position) {
		final LayoutState state = layoutStates[le.position];
		int start = le.startIndex;
		int end = le.endIndex;
		if (position < start || position > end) {
			if (position < start) {
				le.startIndex = position;
				start = position;
			}
			if (position > end) {
				le.endIndex = position;
				end = position;
			}
			ensureCached(state, start, end);
		}
		return UiUtils.nonNull(obtainItem(state, position));
	}

	@Nullable
	private ListItem obtainItem(@NonNull LayoutState state, int position) {
		final LayoutItem le = state.engine;
		ListItem item;
		if (le == null) {
			item = null;
		}
		else if (position >= le.startIndex && position <= le.endIndex) {
			final ItemTable items = state.items;
			if (items == null) {
				item = null;
			}
			else {
				final ListItem existing = items.getItem(position);
				if (existing != null && !existing.cached) {
					item = existing;
				}
				else {
					if ((interactivityState & 0x20) != 0) {
						return null;
					}
					// The mapper turns a list position into a provider position; the table and
					// item.position keep the list position.
					final PositionMapper mapper = state.positionMapper;
					final int providerPos;
					if (mapper != null) {
						providerPos = mapper.mapToProvider(position);
					}
					else {
						providerPos = position;
					}
					final ItemProvider provider = state.provider;
					if (provider == null) {
						return null;
					}
					// The provider may rebind the existing item or return another one; null means
					// no item, and any old view is removed.
					item = provider.getView(providerPos, existing);
					if (item == null) {
						if (existing != null) {
							removeItemView(existing);
						}
						return null;
					}
					// A new item replaces the old one in the table and its view is added before
					// the old view is removed.
					if (item != existing) {
						items.setItem(position, item);
						addItemView(item, new LayoutParams(), state.index);
						if (existing != null) {
							removeItemView(existing);
						}
					}
					else {
						if (existing == null) {
							throw new RuntimeException();
						}
						final LayoutParams lp = (LayoutParams)UiUtils.nonNull(existing.getView()).getLayoutParams();
						if (lp != null) {
							final View view = existing.getView();
							// A rebound item whose view was removed earlier is added again; one
							// still attached only has its LayoutParams pointed at the item.
							if (view != null && view.getParent() == null) {
								addItemView(existing, lp, state.index);
							}
							else {
								lp.item = item;
							}
						}
						else {
							addItemView(existing, new LayoutParams(), state.index);
						}
						item = existing;
					}
					item.setCached(false);
					final View contentView = item.view;
					// Checkable views get their checked state from the selection manager by
					// provider position.
					if (contentView instanceof ListItem.Checkable2) {
						selectionManager.updateCheckBox((ListItem.Checkable2)contentView, providerPos);
					}
				}
				item.position = position;
			}
		}
		else {
			item = null;
		}
		return item;
	}

	/**
	 * Removes an item's view inside layout, without requesting a layout, and notifies subclasses.
	 */
	private void removeItemView(ListItem item) {
		final View view = item.getView();
		if (view != null) {
			removeViewInLayout(view);
			notifyItemRemoved(item);
		}
	}

	/** An item's view was added to this list; subclasses hear of it here. */
	protected void notifyItemAction(@NonNull ListItem item) {
	}

	/** An item's view was removed from this list; subclasses hear of it here. */
	protected void notifyItemRemoved(@NonNull ListItem item) {
	}

	/**
	 * Adds the view without requesting a layout and marks the slot's metrics with 0x40, so the
	 * next apply measures and lays the view out.
	 */
	private void addItemView(@NonNull ListItem item, @NonNull LayoutParams lp, int layoutIndex) {
		lp.item = item;
		addViewInLayout(item.getView(), -1, lp, true);
		notifyItemAction(item);
		final LayoutResult metrics = item.getMetrics(layoutIndex);
		if (metrics != null) {
			metrics.dirtyBits |= 0x40;
		}
	}

	/**
	 * Three optional phases: give both engines the view's rects, dirty every item so it is
	 * reapplied, then lay out and commit through commitLayout.
	 */
	private void layoutAndCommit(boolean runSceneLayouts, boolean relayout, boolean commit) {
		if (runSceneLayouts) {
			final int width = getWidth();
			final int height = getHeight();
			LayoutItem layoutEngine = layoutState.engine;
			if (layoutEngine != null) {
				layoutEngine.setLayoutRects(0, 0, width, height, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
			}

			LayoutItem nextLayoutEngine = nextLayoutState.engine;
			if (nextLayoutEngine != null) {
				nextLayoutEngine.setLayoutRects(0, 0, width, height, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
			}

			if (relayout) {
				resetSceneItems(layoutState, false);
				// When both slots share a table, the first call already dirtied it, so only the
				// next engine's children are reset.
				resetSceneItems(nextLayoutState, layoutState.items == nextLayoutState.items);
			}
		}

		if (relayout || commit) {
			commitLayout(relayout, commit);
		}
	}

	/**
	 * Returns false while layout is disabled; otherwise it resets the transition state of every
	 * item view and runs a full layout and commit, returning true.
	 */
	public final boolean layoutAlreadyDone() {
		if (!layoutEnabled) {
			return false;
		}

		resetItemTransitions(itemRing.items);
		LayoutItem le1 = layoutState.engine;
		if (le1 != null) {
			resetItemTransitions(le1.getChildren());
		}
		ItemTable n2 = nextLayoutState.items;
		if (itemRing != n2 && n2 != null) {
			resetItemTransitions(n2.items);
		}
		LayoutItem le2 = nextLayoutState.engine;
		if (le2 != null) {
			resetItemTransitions(le2.getChildren());
		}

		layoutAndCommit(true, true, true);
		return true;
	}

	/**
	 * 0xc0 sets bits 0x40 and 0x80 on both metric slots, forcing a new measure and a scene
	 * reapply; engine children are reset through ListItem.reset instead.
	 */
	private static void resetSceneItems(@NonNull LayoutState state, boolean sharedItems) {
		if (!sharedItems) {
			ItemTable items1 = state.items;
			if (items1 != null) {
				ListItem[] its1 = items1.items;
				if (its1 != null) {
					for (int i = 0, n = its1.length; i < n; i++) {
						ListItem it1 = its1[i];
						if (it1 != null) {
							LayoutResult p = it1.primaryMetrics;
							if (p != null) {
								p.dirtyBits |= 0xc0;
							}
							LayoutResult s = it1.secondaryMetrics;
							if (s != null) {
								s.dirtyBits |= 0xc0;
							}
						}
					}
				}
			}
		}
		final LayoutItem le = state.engine;
		if (le != null) {
			resetItems(le.getChildren());
		}
	}

	/**
	 * Relayout runs each engine's layoutRange over its current range; commit publishes scroll
	 * metrics and moves the bar only when one engine is installed, then applies the views.
	 */
	public final void commitLayout(boolean relayout, boolean commit) {
		beginLayoutLock();

		final LayoutState pState = layoutState;
		final LayoutState nState = nextLayoutState;
		LayoutItem primary = pState.engine;
		LayoutItem secondary = nState.engine;
		int pri = primary != null ? countItems(pState) : 0;
		int sec = secondary != null ? countItems(nState) : 0;
		if (relayout) {
			if (primary != null) {
				primary.layoutRange(primary.startIndex, primary.endIndex, pri, this);
			}
			if (secondary != null) {
				secondary.layoutRange(secondary.startIndex, secondary.endIndex, sec, this);
			}
		}
		if (commit) {
			if (primary != null && secondary == null) {
				updatePositionMetrics(primary, pri);
				updateMoveableAb(primary, pri, false, 0.0F);
			}
			updateItemsRange(pri, sec);
		}

		endLayoutLock();
	}

	/**
	 * Item count of a slot as the engine sees it: 0 without a provider, otherwise the provider's
	 * count passed through the slot's mapper.
	 */
	public static final int countItems(LayoutState state) {
		final ItemProvider provider = state.provider;
		int count;
		if (provider != null) {
			count = provider.getCount();
			final PositionMapper mapper = state.positionMapper;
			if (mapper != null) {
				count = mapper.mapCount(count);
			}
		}
		else {
			count = 0;
		}
		return count;
	}

	@Override
	public final void scrollBy(float dx, float dy, boolean immediate) {
		scrollBy(dx, dy, immediate ? 1 : 0);
	}

	@Override
	public final void scrollBy(float dx, float dy, int flags) {
		final boolean immediate = (flags & 1) != 0;
		if ((interactivityState & 8) == 0 && !immediate || (interactivityState & 0x10) == 0) {
			beginLayoutLock();
			final LayoutState layoutState = this.layoutState;
			final LayoutItem primary = layoutState.engine;
			final boolean primaryScrolled;
			if (primary != null) {
				primaryScrolled = primary.scrollBy2(dx, dy);
			}
			else {
				primaryScrolled = false;
			}
			final boolean selfTransition = transitionState == 3;
			final LayoutItem secondary = nextLayoutState.engine;
			final boolean secondaryScrolled;
			// In a self-transition both copies scroll, and each ring item's current-slot metrics
			// take the next slot's geometry but keep their own scene and alpha, so the fading copy
			// stays in place.
			if (selfTransition && secondary != null) {
				secondaryScrolled = secondary.scrollBy2(dx, dy);
				final ListItem[] items = itemRing.items;
				final int nextIndex = nextLayoutState.index;
				final int index = layoutState.index;
				if (items != null) {
					for (int i = items.length - 1; i >= 0; i--) {
						final ListItem item = items[i];
						if (item != null) {
							final LayoutResult nextMetrics = item.getMetrics(nextIndex);
							final LayoutResult metrics = item.getMetrics(index);
							if (nextMetrics != null && !nextMetrics.isInvalid() && metrics != null) {
								final float alpha = metrics.alpha;
								final int sceneId = metrics.scene;
								metrics.copyFrom(nextMetrics);
								metrics.setScene(sceneId);
								metrics.setAlpha(alpha);
							}
						}
					}
				}
			}
			else {
				secondaryScrolled = false;
			}
			if ((flags & 4) == 0) {
				final int primaryCount = countItems(layoutState);
				if (primaryScrolled && primary != null) {
					primary.layoutRange(primary.startIndex, primary.endIndex, primaryCount, this);
					updatePositionMetrics(primary, primaryCount);
					updateMoveableAb(primary, primaryCount, immediate, dy);
				}
				final int secondaryCount = countItems(nextLayoutState);
				if (secondaryScrolled && secondary != null) {
					secondary.layoutRange(secondary.startIndex, secondary.endIndex, secondaryCount, this);
					// The next engine publishes metrics and moves the bar only when the current
					// engine did not scroll, so the two never update it twice in one scroll.
					if (!primaryScrolled) {
						updatePositionMetrics(secondary, secondaryCount);
						updateMoveableAb(secondary, secondaryCount, immediate, dy);
					}
				}
				updateItemsRange(primaryCount, secondaryCount);
			}
			endLayoutLock();
		}
	}

	@Override
	public final boolean scrollByNoCommit(float dx, float dy, boolean immediate) {
		boolean result = false;
		if ((interactivityState & 8) == 0 && !immediate || (interactivityState & 0x10) == 0) {
			beginLayoutLock();
			final LayoutItem primary = layoutState.engine;
			if (primary != null) {
				final int count = countItems(layoutState);
				if (primary.scrollBy2(dx, dy)) {
					primary.layoutRange(primary.startIndex, primary.endIndex, count, this);
				}
			}
			final LayoutItem secondary = nextLayoutState.engine;
			if (transitionState == 3 && secondary != null) {
				result = secondary.scrollBy2(dx, dy);
			}
			if (result && secondary != null) {
				final int count = countItems(nextLayoutState);
				secondary.layoutRange(secondary.startIndex, secondary.endIndex, count, this);
			}
			endLayoutLock();
			result = true;
		}
		return result;
	}

	/**
	 * Completes a scrollByNoCommit: publishes scroll metrics, moves the bar for each installed
	 * engine and applies all views.
	 */
	@Override
	public final void commitScroll(float dx, float dy, boolean immediate) {
		beginLayoutLock();
		final LayoutItem primary = layoutState.engine;
		if (primary != null) {
			final int count = countItems(layoutState);
			updatePositionMetrics(primary, count);
			updateMoveableAb(primary, count, immediate, dy);
		}
		final LayoutItem secondary = nextLayoutState.engine;
		if (primary != null && transitionState == 3 && secondary != null) {
			final int count = countItems(nextLayoutState);
			updatePositionMetrics(secondary, count);
			updateMoveableAb(secondary, count, immediate, dy);
		}
		updateItemViews();
		endLayoutLock();
	}

	/**
	 * A fling controller that can request positions animates to pos; otherwise the list jumps
	 * there through setPos.
	 */
	public final void setPosSmooth(int pos) {
		final FlingController scroller = getScroller();
		final LayoutItem layoutEngine = getLayoutEngine();
		if (layoutEngine.position != -1) {
			if (scroller instanceof FlingController.ItemRequester && layoutEngine instanceof ScrollPositionable) {
				((FlingController.ItemRequester)scroller).onRequest(pos, (ScrollPositionable)layoutEngine);
			}
			else {
				setPos(pos);
			}
		}
	}

	/**
	 * Jumps to an item unless 0x18 blocks scrolling, then publishes metrics, moves the bar,
	 * applies views and tells the listener with reason 0.
	 */
	@Override
	public final void setPos(int pos) {
		final LayoutItem layoutEngine = getLayoutEngine();
		if (layoutEngine.position != -1) {
			final LayoutState state = UiUtils.nonNull(layoutStates[layoutEngine.position]);
			if ((interactivityState & 0x18) == 0) {
				beginLayoutLock();
				final int count = countItems(state);
				// Engines that track their own position are given the new position directly, after
				// the transition manager has run if a self-transition is on.
				if (layoutEngine instanceof LayoutItem.PositionTracker) {
					final LayoutItem.PositionTracker positioned = (LayoutItem.PositionTracker)layoutEngine;
					if (positioned.getPos() != pos) {
						if (transitionState == 3) {
							transitionManager.runTransition(true, false, false, false, 0.0F, 0.0F);
						}
						positioned.setRange(pos, count);
						commitLayout(true, false);
					}
				}
				else {
					final double headerOffset = layoutEngine instanceof LayoutItem.LayoutHost
							? -((LayoutItem.LayoutHost)layoutEngine).getHeaderOffset() : 0.0;
					// The new range keeps the old number of visible items; with 50 items and old
					// range 10..14, asking for 60 clamps to 49 and the range becomes 49..49.
					final int visibleCount = Math.max(1, layoutEngine.endIndex - layoutEngine.startIndex + 1);
					if (pos >= count) {
						pos = count - 1;
					}
					double scrollY;
					// Position 0 scrolls to the very top; any other position scrolls to the header
					// offset plus top padding, so the item sits just below the header.
					if (pos <= 0) {
						scrollY = 0.0;
						pos = 0;
					}
					else {
						scrollY = headerOffset + getPaddingTop();
					}
					layoutEngine.moveTo(0.0, scrollY);
					if (layoutEngine.startIndex != pos || pos == 0) {
						layoutEngine.startIndex = pos;
						int end = visibleCount + pos - 1;
						if (end >= count) {
							end = count - 1;
						}
						layoutEngine.endIndex = end;
						ensureCached(state, pos, end);
						// Overshoot is set to zero during this layoutRange so the jump lands
						// exactly, then restored.
						int maxOvershoot;
						if (layoutEngine instanceof Overshootable) {
							maxOvershoot = ((Overshootable)layoutEngine).getMaxOvershoot();
							((Overshootable)layoutEngine).setMaxOvershoot(0);
						}
						else {
							maxOvershoot = 0;
						}
						layoutEngine.layoutRange(pos, pos, count, this);
						if (layoutEngine instanceof Overshootable) {
							((Overshootable)layoutEngine).setMaxOvershoot(maxOvershoot);
						}
					}
				}
				updatePositionMetrics(layoutEngine, count);
				updateMoveableAb(layoutEngine, count, false, 0.0F);
				updateItemsRange(count, countItems(nextLayoutState));
				endLayoutLock();
				doOnPosChanged(false, 0);
			}
		}
	}

	@Override
	public final int getPos() {
		final LayoutItem layoutEngine = getLayoutEngine();
		return layoutEngine instanceof LayoutItem.PositionTracker ? ((LayoutItem.PositionTracker)layoutEngine).getPos() : 0;
	}

	private void updateItemViews() {
		updateItemsRange(countItems(layoutState), countItems(nextLayoutState));
	}

	/**
	 * Applies metrics to every visible item view; during a transition it interpolates between the
	 * two layouts and makes sure each shared item is applied once.
	 */
	final void updateItemsRange(int primaryCount, int secondaryCount) {
		final LayoutState nextState = this.nextLayoutState;
		final LayoutState layoutState = this.layoutState;
		final LayoutItem secondary = nextState.engine;
		int nextStart;
		int nextEnd;
		ListItem[] nextChildren;
		if (secondary != null) {
			nextStart = secondary.startIndex;
			nextEnd = secondary.endIndex;
			nextChildren = secondary.getChildren();
			// In a synced transition the engine may narrow its range through canScrollTo, so items
			// it clips are not applied.
			if (transitionState == 1 && nextEnd >= 0) {
				final int[] range = UiUtils.sTmpInts2;
				range[0] = nextStart;
				range[1] = nextEnd;
				if (secondary.canScrollTo(range)) {
					nextStart = Math.max(nextStart, range[0]);
					nextEnd = Math.min(nextEnd, range[1]);
				}
			}
			if (nextEnd >= secondaryCount) {
				nextEnd = secondaryCount - 1;
			}
		}
		else {
			nextEnd = -1;
			nextStart = 0;
			nextChildren = null;
		}
		final boolean transitioning = transitionState != 0;
		final LayoutItem primary = layoutState.engine;
		int start;
		int end;
		if (primary != null) {
			start = primary.startIndex;
			end = primary.endIndex;
			final ListItem[] children = primary.getChildren();
			if (end >= primaryCount) {
				end = primaryCount - 1;
			}
			if (transitioning) {
				final boolean synced = transitionState == 1;
				if (synced && end >= 0) {
					final int[] range = UiUtils.sTmpInts2;
					range[0] = start;
					range[1] = end;
					if (primary.canScrollTo(range)) {
						start = Math.max(start, range[0]);
						end = Math.min(end, range[1]);
						if (end >= primaryCount) {
							end = primaryCount - 1;
						}
					}
				}
				// In a synced transition only items both layouts show are interpolated; in an
				// unsynced one the two tables differ, so every item is.
				for (int pos = start; pos <= end; pos++) {
					applyItemAt(layoutState, primary, pos, true, !synced || pos >= nextStart && pos <= nextEnd);
				}
				// Engine children are applied here unless they are the same array as the next
				// engine's, which is applied below.
				if (children.length > 0 && children != nextChildren) {
					for (ListItem item : children) {
						if (item != null && !item.cached) {
							attachAndApplyItem(layoutState, primary, item, true);
						}
					}
				}
			}
			else {
				for (int pos = start; pos <= end; pos++) {
					final ListItem item = obtainItem(layoutState, pos);
					if (item != null) {
						applyItemMetrics(layoutState, item);
					}
				}
				for (ListItem item : children) {
					if (item != null && !item.cached) {
						ensureItemAttached(layoutState.index, item);
						applyItemMetrics(layoutState, item);
					}
				}
			}
		}
		else {
			start = 0;
			end = -1;
		}
		if (secondary != null) {
			// The ring is shared, so positions the current engine already applied are skipped;
			// with current 5..9 and next 2..12, next applies 2..4 and 10..12 only.
			if (transitionState == 1) {
				final ItemTable ring = itemRing;
				if (nextStart < start) {
					final int last = nextEnd < start ? nextEnd : start - 1;
					for (; nextStart <= last; nextStart++) {
						applyItemAt(nextState, secondary, nextStart, false, false);
					}
					// A gap between the two ranges has no layout showing it, so those ring items
					// are cached; with current 5..9 and next 0..2, items 3 and 4 are cached.
					if (nextEnd < start) {
						for (int pos = nextEnd + 1; pos < start; pos++) {
							final ListItem item = ring.getItem(pos);
							if (item != null) {
								item.setCached(true);
							}
						}
					}
					else if (nextEnd > end) {
						for (int pos = end + 1; pos <= nextEnd; pos++) {
							applyItemAt(nextState, secondary, pos, false, false);
						}
					}
				}
				else if (nextEnd > end) {
					// With current 5..9 and next 12..15, next applies 12..15 and the gap items 10
					// and 11 are cached.
					for (int pos = nextStart <= end ? end + 1 : nextStart; pos <= nextEnd; pos++) {
						applyItemAt(nextState, secondary, pos, false, false);
					}
					for (int pos = end + 1; pos < nextStart; pos++) {
						final ListItem item = ring.getItem(pos);
						if (item != null) {
							item.setCached(true);
						}
					}
				}
			}
			else {
				// An unsynced transition has its own table, so every item in the next range is
				// applied with interpolation.
				for (; nextStart <= nextEnd; nextStart++) {
					applyItemAt(nextState, secondary, nextStart, false, true);
				}
			}
			if (nextChildren != null) {
				for (int i = 0; i < nextChildren.length; i++) {
					final ListItem item = nextChildren[i];
					if (item != null && !item.cached) {
						attachAndApplyItem(nextState, secondary, item, false);
					}
				}
			}
		}
	}

	/**
	 * Attaches an engine child if needed and applies it with interpolation toward the other slot.
	 */
	private void attachAndApplyItem(@NonNull LayoutState state, @NonNull LayoutItem le, @NonNull ListItem item, boolean primary) {
		final int index = state.index;
		ensureItemAttached(index, item);
		applyItemTransition(index, le, item, primary, true);
	}

	/**
	 * Adds the view when this list is not its parent, and schedules a redraw for it.
	 */
	private void ensureItemAttached(int layoutIndex, @NonNull ListItem item) {
		final View view = item.getView();
		if (view != null && view.getParent() != this) {
			addItemView(item, new LayoutParams(), layoutIndex);
			postInvalidateOnAnimation();
		}
	}

	/**
	 * Applies one slot's metrics to an item's view without blending; the item must be live, and
	 * invalid metrics are skipped.
	 */
	private static void applyItemMetrics(@NonNull LayoutState state, @NonNull ListItem item) {
		if (item.cached) {
			throw new RuntimeException("cached item=" + item);
		}
		final LayoutResult metrics = item.getMetrics(state.index);
		if (metrics != null && !metrics.isInvalid()) {
			final View view = item.getView();
			if (view != null) {
				int dirtyBits = metrics.dirtyBits;
				// 0x80 asks for a scene change; if the scene view reports it handled its size, the
				// 0x40 re-measure is skipped.
				if ((dirtyBits & 0x80) != 0 && view instanceof ListItem.SceneView) {
					final int width = metrics.getWidth();
					final int height = metrics.getHeight();
					if (((ListItem.SceneView)view).applyScene(metrics.scene, width, height)) {
						dirtyBits &= ~0x40;
					}
				}
				if ((dirtyBits & 0x40) != 0) {
					layoutItemView(view, metrics.getWidth(), metrics.getHeight(), false);
				}
				// Translation is always applied; 1, 2, 4, 8, 0x10 and 0x20 apply scale X, scale Y,
				// rotation, rotation X, rotation Y and alpha, and all bits clear afterwards.
				view.setTranslationY(metrics.top);
				view.setTranslationX(metrics.left);
				if ((dirtyBits & 1) != 0) {
					view.setScaleX(metrics.scaleX);
				}
				if ((dirtyBits & 2) != 0) {
					view.setScaleY(metrics.scaleY);
				}
				if ((dirtyBits & 4) != 0) {
					view.setRotation(metrics.rotation);
				}
				if ((dirtyBits & 8) != 0) {
					view.setRotationX(metrics.rotX);
				}
				if ((dirtyBits & 0x10) != 0) {
					view.setRotationY(metrics.rotY);
				}
				if ((dirtyBits & 0x20) != 0) {
					view.setAlpha(metrics.alpha);
				}
				metrics.dirtyBits = 0;
			}
		}
	}

	/**
	 * Obtains or binds the item at a position, then applies its transition.
	 */
	private void applyItemAt(@NonNull LayoutState state, @NonNull LayoutItem le, int position, boolean primary, boolean interpolate) {
		final ListItem item = obtainItem(state, position);
		if (item != null) {
			applyItemTransition(state.index, le, item, primary, interpolate);
		}
	}

	/**
	 * Applies a slot's metrics to an item's view, blended toward the other slot when both are
	 * valid, or faded by the engine when only this slot has them.
	 */
	private void applyItemTransition(int layoutIndex, @NonNull LayoutItem le, @NonNull ListItem item, boolean primary, boolean interpolate) {
		boolean forward = true;
		final LayoutResult metrics = item.getMetrics(layoutIndex);
		final int otherIndex = layoutIndex == 0 ? 1 : 0;
		final LayoutResult otherMetrics;
		if (interpolate) {
			otherMetrics = item.getMetrics(otherIndex);
		}
		else {
			otherMetrics = null;
		}
		if (metrics != null && !metrics.isInvalid()) {
			final View view = item.getView();
			if (view != null) {
				if (otherMetrics != null && !otherMetrics.isInvalid()) {
					// Both layouts have metrics for this item: interpolate between them
					final float ratio;
					// Primary items move from their metrics toward the other slot's by the ratio,
					// secondary ones by 1 minus it; with ratio 0.25, top 100 and other top 300,
					// both land on 150.
					if (primary) {
						ratio = this.layoutTransitionRatio;
					}
					else {
						ratio = 1.0F - this.layoutTransitionRatio;
					}
					boolean sceneApplied;
					// When the scenes differ, the view shows the next layout's scene and blends
					// toward it by the ratio, and 0x80 is cleared because the scene is now set.
					if (view instanceof ListItem.SceneView && metrics.scene != otherMetrics.scene) {
						final ListItem.SceneView sceneView = (ListItem.SceneView)view;
						if (primary) {
							final int sceneId = otherMetrics.scene;
							if (sceneView.getItemSceneId() != sceneId) {
								sceneView.setItemScene(sceneId, otherMetrics.getWidth(), otherMetrics.getHeight());
							}
						}
						else {
							final int sceneId = metrics.scene;
							if (sceneView.getItemSceneId() != sceneId) {
								sceneView.setItemScene(sceneId, metrics.getWidth(), metrics.getHeight());
							}
						}
						sceneView.setItemSceneTransition(this.layoutTransitionRatio);
						metrics.dirtyBits &= ~0x80;
						sceneApplied = true;
					}
					else {
						sceneApplied = false;
					}
					layoutItemView(view, lerpInt(ratio, metrics.getWidth(), otherMetrics.getWidth()),
							lerpInt(ratio, metrics.getHeight(), otherMetrics.getHeight()), sceneApplied);
					final int translationY = lerpInt(ratio, metrics.top, otherMetrics.top);
					final int translationX = lerpInt(ratio, metrics.left, otherMetrics.left);
					view.setTranslationY(translationY);
					view.setTranslationX(translationX);
					final float scaleX = metrics.scaleX;
					view.setScaleX(scaleX + (otherMetrics.scaleX - scaleX) * ratio);
					final float scaleY = metrics.scaleY;
					view.setScaleY(scaleY + (otherMetrics.scaleY - scaleY) * ratio);
					final float rotation = metrics.rotation;
					view.setRotation(rotation + (otherMetrics.rotation - rotation) * ratio);
					final float rotationX = metrics.rotX;
					view.setRotationX(rotationX + (otherMetrics.rotX - rotationX) * ratio);
					final float rotationY = metrics.rotY;
					view.setRotationY(rotationY + (otherMetrics.rotY - rotationY) * ratio);
					final float alpha = metrics.alpha;
					view.setAlpha(alpha + ratio * (otherMetrics.alpha - alpha));
				}
				else {
					// With metrics in only one slot, the engine adjusts them for the ratio;
					// forward comes from reversed for primary items and is false for secondary
					// items only when reversed.
					final float ratio = primary ? this.layoutTransitionRatio : 1.0F - this.layoutTransitionRatio;
					if (primary) {
						forward = reversed;
					}
					else if (reversed) {
						forward = false;
					}
					le.applyAlpha(metrics, ratio, forward);
					final int dirtyBits = metrics.dirtyBits;
					if ((dirtyBits & 0x80) != 0 && view instanceof ListItem.SceneView) {
						((ListItem.SceneView)view).applyScene(metrics.scene, metrics.getWidth(), metrics.getHeight());
					}
					if ((dirtyBits & 0x40) != 0) {
						layoutItemView(view, metrics.getWidth(), metrics.getHeight(), false);
					}
					view.setTranslationX(metrics.left);
					view.setTranslationY(metrics.top);
					if ((dirtyBits & 1) != 0) {
						view.setScaleX(metrics.scaleX);
					}
					if ((dirtyBits & 2) != 0) {
						view.setScaleY(metrics.scaleY);
					}
					if ((dirtyBits & 4) != 0) {
						view.setRotation(metrics.rotation);
					}
					if ((dirtyBits & 8) != 0) {
						view.setRotationX(metrics.rotX);
					}
					if ((dirtyBits & 0x10) != 0) {
						view.setRotationY(metrics.rotY);
					}
					if ((dirtyBits & 0x20) != 0) {
						view.setAlpha(metrics.alpha);
					}
					metrics.dirtyBits = 0;
				}
			}
		}
	}

	/**
	 * A view already sized whose scene was just applied gets its frame set directly; otherwise it
	 * is measured exactly and laid out at 0,0, since translation places it.
	 */
	private static void layoutItemView(@NonNull View view, int width, int height, boolean sceneApplied) {
		if (sceneApplied && (view.getWidth() != 0 || view.getHeight() != 0)) {
			SceneViewGroupHelper.setViewFrame(view, 0, 0, width, height, false);
		}
		else {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
	}

	/**
	 * The rounded delta is added to from, so ratio 0.5 from 0 to 3 gives round(1.5) + 0 = 2.
	 */
	public static final int lerpInt(float ratio, int from, int to) {
		return Math.round((to - from) * ratio) + from;
	}

	public static final float lerpFloat(float ratio, float from, float to) {
		return (to - from) * ratio + from;
	}

	@Override
	public final void onRangeChanged(@NonNull LayoutItem le, int start, int end) {
		if (start < 0) {
			throw new RuntimeException("bad firstVisiblePos=" + start);
		}
		final int layoutIndex = le.position;
		if (layoutIndex == -1) {
			le.startIndex = start;
			le.endIndex = end;
		}
		else {
			final LayoutState state = layoutStates[layoutIndex];
			if (start != le.startIndex || end != le.endIndex) {
				ensureCached(state, start, end);
				le.startIndex = start;
				le.endIndex = end;
			}
		}
	}

	/**
	 * True when the current engine, or the next one during a self-transition, is not a ListScene.
	 */
	public final boolean hasCustomLayoutEngine() {
		LayoutItem le = layoutState.engine;
		if (le == null && transitionState == 3) {
			le = nextLayoutState.engine;
		}
		return le != null && !(le instanceof ListScene);
	}

	@NonNull
	public final LayoutItem getLayoutEngine() {
		LayoutItem le = layoutState.engine;
		if (le == null) {
			le = nextLayoutState.engine;
			if (transitionState != 3) {
				throw new AssertionError("mLayoutState=" + layoutState + " mTransitionState=" + transitionState + " next le=" + le
						+ " me=" + this);
			}
			if (le == null) {
				throw new AssertionError("mNextLayoutState=" + nextLayoutState + " me=" + this);
			}
		}
		return le;
	}

	@Nullable
	public final LayoutItem getNextLayoutEngine() {
		return nextLayoutState.engine;
	}

	@NonNull
	public final TouchEventHandler getTouchHandler() {
		return touchHandler;
	}

	/**
	 * Same rule as getLayoutEngine, applied to the provider.
	 */
	@NonNull
	public final ItemProvider getProvider() {
		ItemProvider provider = layoutState.provider;
		if (provider == null) {
			if (transitionState != 3) {
				throw new AssertionError("mLayoutState=" + layoutState + " me=" + this);
			}
			provider = nextLayoutState.provider;
			if (provider == null) {
				throw new AssertionError("mNextLayoutState=" + nextLayoutState + " me=" + this);
			}
		}
		return provider;
	}

	@Nullable
	public final ItemProvider getNextProvider() {
		return nextLayoutState.provider;
	}

	public final int getLayoutIndex() {
		return layoutState.index;
	}

	/** The index of the other of the two layout slots: 1 for 0, 0 for 1. */
	public static int getOtherLayoutIndex(int layoutIndex) {
		return layoutIndex == 0 ? 1 : 0;
	}

	public final void setOnPosChangedListener(@Nullable OnPosChangedListener onPosChangedListener) {
		this.onPosChangedListener = onPosChangedListener;
	}

	/**
	 * Returns true when no listener is set.
	 */
	@Override
	public boolean doOnPosChanged(boolean smooth, int reason) {
		return onPosChangedListener != null ? onPosChangedListener.onPosChanged(getPos(), smooth, reason) : true;
	}

	/**
	 * Disables layout; resumeDataChanges only clears the flag, and layout comes back at the next
	 * updateLayoutEnabled.
	 */
	public final void pauseDataChanges() {
		dataChangesPaused = true;
		if (layoutEnabled) {
			setLayoutDisabled();
		}
	}

	public final void resumeDataChanges() {
		if (dataChangesPaused) {
			dataChangesPaused = false;
		}
	}

	@Override
	public final boolean isReleasable() {
		return !dataChangesPaused;
	}

	/**
	 * Returns the bits held before, so a caller can restore them; adding any bit disables layout,
	 * while removing bits never re-enables it by itself.
	 */
	public final int addInteractivityFlags(int flags) {
		final int old = this.interactivityState;
		this.interactivityState |= flags;
		if (this.interactivityState != 0 && layoutEnabled) {
			setLayoutDisabled();
		}
		return old;
	}

	public final int removeInteractivityFlags(int flags) {
		final int old = this.interactivityState;
		this.interactivityState &= ~flags;
		return old;
	}

	@Override
	public final boolean onAttach(@NonNull ItemProvider provider) {
		boolean started = true;
		if (dataChanging) {
			throw new AssertionError(provider);
		}
		if (!dataChanging && isReleasable()) {
			dataChanging = true;
			selectionManager.storeCheckedIds(provider);
		}
		else {
			started = false;
		}
		return started;
	}

	@Override
	public final void onDetach(@NonNull ItemProvider provider) {
		if (!dataChanging) {
			Log.e("PowerList", "commitDataChange !mDataChanging source=" + provider + " me=" + this);
		}
		else {
			if (!dataChangesPaused) {
				boolean changed;
				if (provider == layoutState.provider) {
					final ItemTable items = layoutState.items;
					if (items != null) {
						items.trimToVisible();
					}
					changed = true;
				}
				else {
					changed = false;
				}
				final ItemTable nextItems = nextLayoutState.items;
				// The next slot is trimmed only when it has its own table, or during a
				// self-transition, and uses this provider while the current slot uses another.
				if (nextItems != null && (nextItems != itemRing || transitionState == 3)
						&& nextLayoutState.provider == provider && nextLayoutState.provider != layoutState.provider) {
					nextItems.trimToVisible();
					changed = true;
				}
				selectionManager.restoreCheckedStates(provider);
				onLayoutStart();
				if (changed) {
					commitLayout(true, true);
				}
				onLayoutEnd();
				updateEmptyState(true);
			}
			dataChanging = false;
		}
	}

	/**
	 * Resets every item in both tables and trims them, unless 0x20 is set; a next table shared
	 * with the current one or using the same provider is left out.
	 */
	public final void resetAllItems() {
		if ((interactivityState & 0x20) == 0) {
			final ItemTable items = layoutState.items;
			if (items != null) {
				resetItems(items.items);
				items.trimToVisible();
			}
			final ItemTable nextItems = nextLayoutState.items;
			if (nextItems != null && nextItems != items && nextLayoutState.provider != layoutState.provider) {
				resetItems(nextItems.items);
				nextItems.trimToVisible();
			}
		}
	}

	/**
	 * A positive delta lowers the target unless the transition is reversed; with target 0.3 and
	 * delta 0.1 forward the new target is 0.2.
	 */
	public final void moveTransitionBy(float delta) {
		setTransitionPosition(transitionTarget + (!reversed ? -delta : delta));
	}

	/**
	 * NaN throws on SDK 28 and later and counts as 0 earlier; the current engine gets the ratio
	 * and the next engine gets 1 minus it.
	 */
	public void setTransitionRatio(float ratio) {
		if (Float.isNaN(ratio)) {
			if (Build.VERSION.SDK_INT >= 28) {
				throw new AssertionError(ratio);
			}
			ratio = 0.0F;
		}
		this.layoutTransitionRatio = ratio;
		if (layoutState.engine != null) {
			layoutState.engine.onSettleTransition(ratio, false);
		}
		if (nextLayoutState.engine != null) {
			nextLayoutState.engine.onSettleTransition(1.0F - ratio, true);
		}
	}

	/**
	 * Clamps the target into 0..1 for the ratio but keeps it raw in transitionTarget; 1.2 gives
	 * ratio 1 and reports the overshoot through onFlingStart; without a transition it returns
	 * false.
	 */
	public boolean setTransitionPosition(float target) {
		float clamped = 0.0F;
		boolean applied;
		if (transitionState != 0) {
			if (!(target < 0.0F)) {
				if (target > 1.0F) {
					clamped = 1.0F;
				}
				else {
					clamped = target;
				}
			}
			setTransitionRatio(clamped);
			this.transitionTarget = target;
			// A NaN target also differs from its clamped value, so it is reported as an overshoot
			// too.
			if (target != clamped) {
				if (touchInteractivity != null && touchInteractivity.onFlingStart(clamped, target, reversed)) {
					transitionTouchPending = true;
				}
			}
			else if (transitionTouchPending && touchInteractivity != null) {
				touchInteractivity.onFlingEnd();
				transitionTouchPending = false;
			}
			commitLayout(true, true);
			applied = true;
		}
		else {
			applied = false;
		}
		return applied;
	}

	public final float getLayoutTransitionRatio() {
		return layoutTransitionRatio;
	}

	/**
	 * Runs once until prepared is cleared: publishes scroll metrics and sets up the scroller for
	 * the slot's engine.
	 */
	public void prepareLayoutState(@NonNull LayoutState state, boolean force, boolean silent) {
		if (!state.prepared) {
			final int count = countItems(state);
			final LayoutItem le = state.engine;
			if (le != null) {
				updatePositionMetrics(le, count);
				setupListScrollerForLayout(le);
			}
			state.prepared = true;
		}
	}

	public void setupListScrollerForLayout(@NonNull LayoutItem le) {
		if (listScrollerView != null) {
			listScrollerView.setScrollingMode(0);
		}
	}

	/**
	 * Tells each scene view whether its data is changing; other views are skipped.
	 */
	private static void setItemsDataChanging(@NonNull ListItem[] items, boolean changing) {
		for (int i = 0; i < items.length; i++) {
			final ListItem item = items[i];
			if (item != null) {
				final View view = item.getView();
				if (view instanceof ListItem.SceneView) {
					((ListItem.SceneView)view).setDataChanging(changing);
				}
			}
		}
	}

	private static void setItemsDataChangingFor(@NonNull LayoutState state, boolean changing) {
		final ItemTable items = state.items;
		if (items != null) {
			setItemsDataChanging(items.items, changing);
		}
		if (state.engine != null) {
			setItemsDataChanging(state.engine.getChildren(), changing);
		}
	}

	/**
	 * Calls reset on every non-null item; a null array is ignored.
	 */
	public static void resetItems(@Nullable ListItem[] items) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				final ListItem item = items[i];
				if (item != null) {
					item.reset();
				}
			}
		}
	}

	/**
	 * Resets the transition state of views that support it; other views are skipped.
	 */
	public static void resetItemTransitions(@Nullable ListItem[] items) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				final ListItem item = items[i];
				if (item != null) {
					final View view = item.getView();
					if (view instanceof PooledItemAdapter.TransitionResettable) {
						((PooledItemAdapter.TransitionResettable)view).resetTransition();
					}
				}
			}
		}
	}

	/**
	 * Returns to the current layout: the ratio goes to 0, items in the affected slots are reset,
	 * and the transition is finished with commit.
	 */
	public final void abortTransition(boolean skipInvalidate) {
		if (transitionState != 0) {
			setTransitionRatio(0.0F);
			transitionTarget = 0.0F;
			if (transitionState == 3) {
				if (nextLayoutState.items != null) {
					resetItems(nextLayoutState.items.items);
				}
				if (nextLayoutState.engine != null) {
					resetItems(nextLayoutState.engine.getChildren());
				}
			}
			if (layoutState.items != null) {
				resetItems(layoutState.items.items);
			}
			if (layoutState.engine != null) {
				resetItems(layoutState.engine.getChildren());
			}
			finishTransition(true, false, skipInvalidate);
		}
	}

	/**
	 * Ends a transition: a committed self-transition moves the engine back into the current slot,
	 * any other case releases the next slot and its provider; the lock and flags from the start
	 * are released.
	 */
	public void finishTransition(boolean commit, boolean clearSceneFlags, boolean skipInvalidate) {
		if (transitionState != 0) {
			final LayoutState nextState = this.nextLayoutState;
			final LayoutItem primary = this.layoutState.engine;
			if (primary != null) {
				primary.onSettleChanged(true, transitionState);
			}
			if (nextState.engine != null) {
				nextState.engine.onSettleChanged(false, transitionState);
			}
			setTransitionRatio(0.0F);
			transitionTarget = 0.0F;
			if (clearSceneFlags) {
				final ListItem[] items = itemRing.items;
				for (int i = 0; i < items.length; i++) {
					final ListItem item = items[i];
					if (item != null && !item.cached) {
						final LayoutResult metrics0 = item.getMetrics(0);
						if (metrics0 != null) {
							metrics0.dirtyBits &= ~0x80;
						}
						final LayoutResult metrics1 = item.getMetrics(1);
						if (metrics1 != null) {
							metrics1.dirtyBits &= ~0x80;
						}
					}
				}
			}
			// The engine goes back to index 0 with its table, provider and mapper, so the list
			// continues from where the self-transition left it.
			if (transitionState == 3 && commit) {
				final LayoutItem le = UiUtils.nonNull(nextState.engine);
				final LayoutState layoutState = this.layoutState;
				layoutState.items = nextState.items;
				layoutState.provider = nextState.provider;
				layoutState.engine = le;
				layoutState.positionMapper = nextState.positionMapper;
				layoutState.prepared = true;
				nextState.items = null;
				nextState.provider = null;
				nextState.engine = null;
				nextState.positionMapper = null;
				le.setPosition(layoutState.index);
				if (!clearSceneFlags) {
					setItemsDataChangingFor(layoutState, commit);
				}
			}
			else {
				releaseLayoutState(nextState, commit);
				setNextProvider(null);
			}
			// 148 is 128 plus 20, the bits a self-transition may add; other transitions added only
			// 20.
			removeInteractivityFlags(transitionState == 3 ? 148 : 20);
			endLayoutLock();
			transitionState = 0;
			if (touchInteractivity != null) {
				touchInteractivity.reset();
			}
			if (!skipInvalidate) {
				invalidate();
			}
			// transitionState is zero before this call, so layout can be re-enabled if no other
			// flag or state holds it off.
			updateLayoutEnabled();
		}
	}

	/**
	 * Positive values are capped at 3 and scaled to 0..1; negative values map v+1, clamped to
	 * 0.1..1, onto 0..1, so -0.5 gives 0.556 before scaling, and 0 stays 0.
	 */
	public static float dampOvershoot(float value) {
		double result = value;
		if (value > 0.0F) {
			result = UiUtils.signedSqrtScale(Math.min(3.0, result) / 3.0, 0.2, 0.2);
		}
		else if (value < 0.0F) {
			result = -UiUtils.signedSqrtScale((1.0 - Math.max(0.1, Math.min(1.0, result + 1.0))) / 0.9, 0.2, 0.2);
		}
		return (float)result;
	}

	/**
	 * Drops the touch handler, clears the touch-block bit and lets layout come back if nothing
	 * else holds it off.
	 */
	public final void clearTouchInteractivity() {
		touchInteractivity = null;
		removeInteractivityFlags(4);
		updateLayoutEnabled();
	}

	/**
	 * onLayoutDisabled fires only when layout goes from enabled to disabled.
	 */
	private void setLayoutDisabled() {
		if (layoutEnabled) {
			layoutEnabled = false;
			onLayoutDisabled();
		}
	}

	/**
	 * Layout is enabled only with no interactivity bits, modal state 0 and data changes not
	 * paused; the callback fires on each change.
	 */
	public final void updateLayoutEnabled() {
		final boolean enabled = interactivityState == 0 && modalState == 0 && !dataChangesPaused;
		if (enabled != layoutEnabled) {
			layoutEnabled = enabled;
			onLayoutEnabledChanged();
		}
	}

	public final boolean isLayoutEnabled() {
		return layoutEnabled;
	}

	public void setOnNavStateListener(NavStateListener navStateListener) {
		this.navStateListener = navStateListener;
	}

	@CallSuper
	public void onLayoutDisabled() {
	}

	/**
	 * Providers in both slots that listen are told, then the nav listener.
	 */
	@CallSuper
	public void onLayoutEnabledChanged() {
		if (layoutState.provider instanceof ItemProvider.LayoutEnabledListener) {
			((ItemProvider.LayoutEnabledListener)layoutState.provider).onLayoutEnabledChanged(this);
		}
		if (nextLayoutState.provider instanceof ItemProvider.LayoutEnabledListener) {
			((ItemProvider.LayoutEnabledListener)nextLayoutState.provider).onLayoutEnabledChanged(this);
		}
		if (navStateListener != null) {
			navStateListener.onNavStateChanged();
		}
	}

	/**
	 * Refused while 0x84 is set, that is, touch blocked (4) or a self-transition (128). type is
	 * matched with isAssignableFrom in a fixed order, so a shared supertype picks
	 * TransitionOverscrollHandler first. The handler is kept only if start(force) succeeds.
	 */
	@Override
	@Nullable
	public final TouchEventHandler.ScrollDelegate resolve(@NonNull Class type, boolean force) {
		TouchHandlerBase started = null;
		final OverScrollHandler current = this.touchInteractivity;
		if (current != null) {
			type.isAssignableFrom(current.getClass());
		}
		if ((interactivityState & 0x84) != 0) {
			Log.e("PowerList",
					"startInteractivityIfAllowed !canStartNewInteractivity mInteractivityState=0x"
					+ Integer.toHexString(interactivityState) + " mTouchInteractivityHandler=" + touchInteractivity);
		}
		else {
			TouchHandlerBase handler;
			if (type.isAssignableFrom(TransitionOverscrollHandler.class)) {
				handler = new TransitionOverscrollHandler(this);
			}
			else if (type.isAssignableFrom(SwipeTransitionController.class)) {
				handler = new SwipeTransitionController(this);
			}
			else if (type.isAssignableFrom(ScrollTransition.class)) {
				handler = new ScrollTransition(this);
			}
			else {
				handler = null;
			}
			if (handler != null && handler.fling(force)) {
				this.touchInteractivity = handler;
				started = handler;
			}
		}
		return started;
	}

	@Nullable
	public final TouchEventHandler.ScrollDelegate getActiveTouchInteractivity() {
		return touchInteractivity;
	}

	/**
	 * Bit 4 blocks touch.
	 */
	@Override
	public final boolean isTouchAllowed() {
		return (interactivityState & 4) == 0;
	}

	/**
	 * Bits 8 and 0x10 block touch scrolling; setPos checks the same mask.
	 */
	@Override
	public final boolean isTouchMoveAllowed() {
		return (interactivityState & 0x18) == 0;
	}

	@NonNull
	public final TransitionManager getTransitionManager() {
		return transitionManager;
	}

	/**
	 * The current engine answers when installed, otherwise the next engine, otherwise 0.
	 */
	@Override
	public final int getOvershootStatus() {
		return layoutState.engine != null ? layoutState.engine.getLastLayoutStatus()
				: nextLayoutState.engine != null ? nextLayoutState.engine.getLastLayoutStatus() : 0;
	}

	@Override
	public final int getOvershoot() {
		return layoutState.engine instanceof Overshootable ? ((Overshootable)layoutState.engine).getOvershoot()
				: nextLayoutState.engine instanceof Overshootable ? ((Overshootable)nextLayoutState.engine).getOvershoot() : 0;
	}

	@Override
	public final int getMaxOvershoot() {
		return layoutState.engine instanceof Overshootable ? ((Overshootable)layoutState.engine).getMaxOvershoot()
				: nextLayoutState.engine instanceof Overshootable ? ((Overshootable)nextLayoutState.engine).getMaxOvershoot() : 0;
	}

	/**
	 * Each scroll start acquires the listener and each animation end releases it.
	 */
	@Override
	public final void onScrollStart() {
		if (scrollAnimationListener != null) {
			scrollAnimationListener.acquire();
		}
	}

	@Override
	public final void onScrollAnimEnded() {
		if (scrollAnimationListener != null) {
			scrollAnimationListener.release();
		}
	}

	/**
	 * Only handlers that provide a fling controller have one; otherwise null.
	 */
	@Override
	@Nullable
	public final FlingController getScroller() {
		return touchHandler instanceof TouchEventHandler.FlingControllerProvider ? ((TouchEventHandler.FlingControllerProvider)touchHandler).getFlingController() : null;
	}

	/**
	 * Returns the nearest PowerList at or above view; with outermost it goes one level up if that
	 * parent is a PowerList, so in three nested lists the middle one is returned.
	 */
	@Nullable
	public static final PowerList findPowerList(@Nullable View view, boolean outermost) {
		View current = view;
		while (current != null) {
			if (current instanceof PowerList) {
				PowerList list = (PowerList)current;
				if (outermost) {
					final ViewParent parent = list.getParent();
					if (parent instanceof PowerList) {
						list = (PowerList)parent;
					}
				}
				return list;
			}
			final ViewParent parent = current.getParent();
			if (!(parent instanceof View)) {
				return null;
			}
			current = (View)parent;
		}
		return null;
	}

	/**
	 * Reads the item from the LayoutParams of the list child holding the view; null when the view
	 * is not inside a PowerList.
	 */
	@Nullable
	public static final ListItem findItemForView(@Nullable View view) {
		final View child = findListChild(view);
		return child != null ? ((LayoutParams)child.getLayoutParams()).item : null;
	}

	/**
	 * @return the ancestor of the view (or the view itself) that is a direct child of a PowerList
	 */
	@Nullable
	private static View findListChild(@Nullable View view) {
		View current = view;
		while (current != null) {
			final ViewParent parent = current.getParent();
			if (parent instanceof PowerList) {
				return current;
			}
			if (!(parent instanceof View)) {
				return null;
			}
			current = (View)parent;
		}
		return null;
	}

	/**
	 * Attaches an outside view to the item at a position: -1 means the header's top item, other
	 * negatives are searched among engine children, and other positions are read from the table.
	 */
	@Nullable
	public final ListItem bindExternalView(int layoutIndex, int viewType, @NonNull View view, int position, int childIndex, boolean notify) {
		final LayoutState state = layoutStates[layoutIndex];
		ListItem item;
		if (!canBindView(layoutIndex, viewType, position)) {
			item = null;
		}
		else {
			final LayoutItem le = state.engine;
			if (le == null) {
				item = null;
			}
			else {
				final ItemTable items = state.items;
				if (items == null) {
					item = null;
				}
				else {
					if (position == -1) {
						if (!(le instanceof LayoutItem.LayoutHost)) {
							return null;
						}
						final LayoutItem.LayoutHost host = (LayoutItem.LayoutHost)le;
						if (!host.hasHeader()) {
							return null;
						}
						final PowerListCallback header = host.getHeader();
						if (header == null) {
							return null;
						}
						item = header.getTopItem();
					}
					else if (position >= 0) {
						item = items.getItem(position);
					}
					else {
						item = findItem(le, position);
					}
					if (item != null) {
						final ItemProvider provider = item.provider;
						// A view from another PowerList is adopted; one already here is moved to
						// childIndex unless that is -1.
						if (view.getParent() != this) {
							adoptView(view, childIndex);
						}
						else if (childIndex != -1) {
							moveChildView(view, childIndex);
						}
						item.attach(view, viewType, UiUtils.nonNull(provider));
						if (notify && provider instanceof ItemProvider.ViewListener) {
							((ItemProvider.ViewListener)provider).onViewBound(item, view);
						}
					}
				}
			}
		}
		return item;
	}

	/**
	 * Copies the item's metrics for a slot into outMetrics and recycles the item's view; it
	 * returns false whenever the slot, table, provider, binding check or item is missing.
	 */
	public final boolean copyItemMetrics(int layoutIndex, int viewType, int position, @NonNull LayoutResult outMetrics) {
		boolean copied;
		if (layoutIndex == -1) {
			copied = false;
		}
		else {
			final LayoutState state = layoutStates[layoutIndex];
			final LayoutItem le = state.engine;
			if (le == null) {
				copied = false;
			}
			else {
				final ItemTable items = state.items;
				if (items == null) {
					copied = false;
				}
				else if (state.provider == null) {
					copied = false;
				}
				else if (!canBindView(layoutIndex, viewType, position)) {
					copied = false;
				}
				else {
					ListItem item;
					if (position == -1) {
						if (!(le instanceof LayoutItem.LayoutHost)) {
							return false;
						}
						final LayoutItem.LayoutHost host = (LayoutItem.LayoutHost)le;
						if (!host.hasHeader()) {
							return false;
						}
						final PowerListCallback header = host.getHeader();
						if (header == null) {
							return false;
						}
						item = header.getTopItem();
					}
					else if (position >= 0) {
						item = items.getItem(position);
					}
					else {
						item = findItem(le, position);
					}
					if (item == null) {
						copied = false;
					}
					else {
						outMetrics.copyFrom(item.getMetrics(layoutIndex));
						if (item.view != null) {
							item.recycle();
						}
						copied = true;
					}
				}
			}
		}
		return copied;
	}

	/**
	 * True for -1 when the engine has a header; false outside the engine's range; otherwise the
	 * provider decides for the view type and position.
	 */
	public final boolean canBindView(int layoutIndex, int viewType, int position) {
		final LayoutState state = layoutStates[layoutIndex];
		final LayoutItem le = state.engine;
		boolean result;
		if (le == null) {
			result = false;
		}
		else if (position == -1 && le instanceof LayoutItem.LayoutHost && ((LayoutItem.LayoutHost)le).hasHeader()) {
			result = true;
		}
		else if (position >= 0 && (position < le.startIndex || position > le.endIndex)) {
			result = false;
		}
		else {
			final ItemProvider provider = state.provider;
			result = provider == null ? false : provider.accepts(viewType, position);
		}
		return result;
	}

	/**
	 * Under a GroupLayout the position is made relative to its slot, so position 25 in a slot at
	 * offset 20 gives 5.
	 */
	public final int getItemRelativePosition(@NonNull ListItem item) {
		int position;
		if (layoutState.engine instanceof GroupLayout) {
			final GroupLayout groupLayout = (GroupLayout)layoutState.engine;
			position = item.position;
			if (position >= 0) {
				final GroupLayout.Slot group = groupLayout.findSlot(position);
				if (group != null) {
					position -= group.posOffset;
				}
			}
		}
		else {
			position = item.position;
		}
		return position;
	}

	/**
	 * Both glows are created and sized together, and draw relies on that pairing.
	 */
	private void ensureHorizontalOvershoots() {
		final EdgeGlow top = this.topOvershoot;
		final EdgeGlow bottom = this.bottomOvershoot;
		if (top == null || bottom == null) {
			final EdgeGlow newTop = this.topOvershoot = new EdgeGlow(edgeEffectColor);
			final EdgeGlow newBottom = this.bottomOvershoot = new EdgeGlow(edgeEffectColor);
			updateWillNotDraw();
			sizeHorizontalOvershoot(newTop, newBottom);
		}
	}

	private void ensureVerticalOvershoots() {
		final EdgeGlow left = this.leftOvershoot;
		final EdgeGlow right = this.rightOvershoot;
		if (left == null || right == null) {
			final EdgeGlow newLeft = this.leftOvershoot = new EdgeGlow(edgeEffectColor);
			final EdgeGlow newRight = this.rightOvershoot = new EdgeGlow(edgeEffectColor);
			updateWillNotDraw();
			sizeVerticalOvershoot(newLeft, newRight);
		}
	}

	/**
	 * Top and bottom glows get the full width and height with factor 0.75.
	 */
	private void sizeHorizontalOvershoot(@NonNull EdgeGlow top, @NonNull EdgeGlow bottom) {
		final int width = getWidth();
		final int height = getHeight();
		top.setSize(width, height, 0.75F);
		bottom.setSize(width, height, 0.75F);
	}

	/**
	 * Side glows are drawn on a rotated canvas, so width and height are swapped and the factor is
	 * 0.5.
	 */
	private void sizeVerticalOvershoot(@NonNull EdgeGlow left, @NonNull EdgeGlow right) {
		final int width = getWidth();
		final int height = getHeight();
		left.setSize(height, width, 0.5F);
		right.setSize(height, width, 0.5F);
	}

	/**
	 * Status bit 0x1000 picks the top and bottom glows, otherwise the sides; a positive direction
	 * pulls the top or left glow by distance over the view size, so 200 pixels on a
	 * 1000-pixel-high list pulls 0.2.
	 */
	@Override
	public final void indicateOvershoot(int direction, int status, float x, float y, float distance) {
		boolean invalidate = true;
		if (getOverScrollMode() != View.OVER_SCROLL_NEVER) {
			if ((status & 0x1000) != 0) {
				ensureHorizontalOvershoots();
				// The touch point is made relative to this view; the mirrored glows use 1 minus
				// the fraction, as their canvas is rotated.
				final float localX = x - getX();
				if (direction > 0) {
					if (topOvershoot != null) {
						topOvershoot.onPull(distance / getHeight(), localX / getWidth());
					}
					else {
						invalidate = false;
					}
				}
				else if (direction < 0 && bottomOvershoot != null) {
					bottomOvershoot.onPull(-distance / getHeight(), 1.0F - localX / getWidth());
				}
				else {
					invalidate = false;
				}
			}
			else {
				ensureVerticalOvershoots();
				final float localY = y - getY();
				if (direction > 0) {
					if (leftOvershoot != null) {
						leftOvershoot.onPull(distance / getWidth(), 1.0F - localY / getHeight());
					}
					else {
						invalidate = false;
					}
				}
				else if (direction < 0 && rightOvershoot != null) {
					rightOvershoot.onPull(-distance / getWidth(), localY / getHeight());
				}
				else {
					invalidate = false;
				}
			}
			if (invalidate) {
				postInvalidateOnAnimation();
			}
		}
	}

	/**
	 * Same choice of glow as indicateOvershoot; the velocity is truncated to int before dividing
	 * by 5, so 2500.7 gives 500.
	 */
	@Override
	public final void indicateFlingOvershoot(int direction, int status, float velocity) {
		boolean invalidate = true;
		if (getOverScrollMode() != View.OVER_SCROLL_NEVER) {
			if ((status & 0x1000) != 0) {
				ensureHorizontalOvershoots();
				if (direction > 0) {
					if (topOvershoot != null) {
						topOvershoot.onAbsorb((int)velocity / 5);
					}
					else {
						invalidate = false;
					}
				}
				else if (direction < 0 && bottomOvershoot != null) {
					bottomOvershoot.onAbsorb((int)velocity / 5);
				}
				else {
					invalidate = false;
				}
			}
			else {
				ensureVerticalOvershoots();
				if (direction > 0) {
					if (leftOvershoot != null) {
						leftOvershoot.onAbsorb((int)velocity / 5);
					}
					else {
						invalidate = false;
					}
				}
				else if (direction < 0 && rightOvershoot != null) {
					rightOvershoot.onAbsorb((int)velocity / 5);
				}
				else {
					invalidate = false;
				}
			}
			if (invalidate) {
				postInvalidateOnAnimation();
			}
		}
	}

	/**
	 * Releases every glow that exists so each can fade out.
	 */
	@Override
	public final void releaseOvershoot() {
		if (topOvershoot != null) {
			topOvershoot.onRelease();
		}
		if (bottomOvershoot != null) {
			bottomOvershoot.onRelease();
		}
		if (leftOvershoot != null) {
			leftOvershoot.onRelease();
		}
		if (rightOvershoot != null) {
			rightOvershoot.onRelease();
		}
	}

	/**
	 * Publishes an engine's scroll metrics and foreground state, only while attached, then wakes
	 * the scrollbars.
	 */
	private void updatePositionMetrics(@NonNull LayoutItem le, int count) {
		if (this.attached) {
			if (le instanceof LayoutItem.LayoutInfoProvider) {
				((LayoutItem.LayoutInfoProvider)le).fillLayoutInfo(le.startIndex, count, scrollState);
			}
			else {
				// Without engine-supplied info, offset is the first visible index, extent the
				// visible count (at least 1) and range the item count; range 10..19 of 100 gives
				// 10, 10, 100.
				final int start = le.startIndex;
				final int end = le.endIndex;
				scrollState.right = start;
				scrollState.left = end > start ? end - start + 1 : 1;
				scrollState.gravity = count;
				scrollState.flags = 0;
				scrollState.bottom = 0;
				scrollState.top = 0;
			}
			// Status bit 2 on a painting engine makes it the foreground decoration; without the
			// bit it is dropped, and bits 0x22 may switch drawing back on.
			final int status = le.lastLayoutStatus;
			if ((status & 2) != 0 && le instanceof LayoutItem.Painter) {
				if (foregroundDecoration != le) {
					foregroundDecoration = (LayoutItem.Painter)le;
					updateWillNotDraw();
				}
				postInvalidateOnAnimation();
			}
			else if (foregroundDecoration != null) {
				foregroundDecoration = null;
				postInvalidateOnAnimation();
				updateWillNotDraw();
			}
			else if (willNotDrawFlag && (status & 0x22) != 0) {
				updateWillNotDraw();
			}
			awakenScrollBars();
		}
	}

	/**
	 * Pinning maps modes 0 and 1 to 0 and modes 2 and 3 to 3, and other modes stay as they are;
	 * unpinning restores the default mode.
	 */
	public final void setMoveableAbPinned(boolean pinned) {
		final MoveableAbHolder ab = this.moveableAb;
		if (ab != null) {
			if (pinned) {
				int mode;
				switch (ab.mode) {
					case 0:
					case 1:
						mode = 0;
						break;
					case 2:
					case 3:
						mode = 3;
						break;
					default:
						return;
				}
				ab.mode = mode;
			}
			else {
				ab.mode = moveableAbDefaultState;
			}
		}
	}

	/**
	 * Moves the moveable ab by the scroll delta dy, clamps it between hidden at minus its height
	 * and fully shown at 0, and hides it once it is fully scrolled away.
	 */
	private void updateMoveableAb(@NonNull LayoutItem le, int count, boolean immediate, float dy) {
		final MoveableAbHolder ab = this.moveableAb;
		if (ab != null) {
			final int mode = ab.mode;
			// Modes 2 and 3 keep the bar at the bottom, so its translation runs the other way
			boolean bottomMode;
			switch (mode) {
				case 2:
				case 3:
					bottomMode = true;
					break;
				default:
					bottomMode = false;
					break;
			}
			final int visibilityState = ab.visibilityState;
			final int start = le.startIndex;
			int abHeight;
			// Bottom modes use the configured height; others use the view's height plus any top
			// margin.
			if (bottomMode) {
				abHeight = this.moveableAbHeight;
			}
			else {
				final int height = ab.view.getHeight();
				final ViewGroup.LayoutParams lp = ab.view.getLayoutParams();
				abHeight = lp instanceof ViewGroup.MarginLayoutParams
						? ((ViewGroup.MarginLayoutParams)lp).topMargin + height : height;
			}
			final double offset = ab.scrollOffset;
			if (le instanceof LayoutItem.PositionListener) {
				final FrameAnimator animator = ab.animator;
				if (visibilityState == 2 && animator != null) {
					animator.cancel();
				}
				final int contentY = le.roundedPosition.y;
				double newOffset = dy + offset;
				final int rounded = (int)Math.round(newOffset);
				final int status = le.lastLayoutStatus;
				int translation;
				// Modes 1 and 2 reset when status bits 1 or 2 are set; mode 3 stays fixed at 0;
				// mode 0 never goes below 0; an unknown mode throws.
				if (mode == 2) {
					if ((status & 3) != 0) {
						newOffset = 0.0;
						translation = 0;
					}
					else if ((status & 0x20) != 0) {
						if (this.moveableAbHeight != 0) {
							newOffset = 0.0;
							translation = 0;
						}
						else {
							newOffset -= (double)dy;
							translation = (int)Math.round(newOffset);
						}
					}
					else if (this.moveableAbHeight != 0 && dy < 0.0F) {
						final int[] tmp = UiUtils.sTmpInts2;
						tmp[0] = start;
						tmp[1] = 0;
						le.measureItems(tmp, false);
						final int startTop = tmp[0];
						final int startOffset = tmp[1];
						tmp[0] = count > 0 ? count - 1 : 0;
						le.measureItems(tmp, true);
						final int contentHeight = tmp[0] - startTop + le.roundedPosition.y;
						final int remaining = le.bounds.height() - contentHeight - startOffset;
						if (remaining >= 0 && (translation = -abHeight + remaining) > rounded) {
							newOffset = translation;
						}
						else {
							translation = rounded;
						}
					}
					else {
						translation = rounded;
					}
				}
				else if (mode == 3) {
					newOffset = 0.0;
					translation = 0;
				}
				else if (mode == 1) {
					if ((status & 3) != 0) {
						newOffset = 0.0;
						translation = 0;
					}
					else {
						translation = rounded;
					}
				}
				else {
					if (mode != 0) {
						throw new AssertionError(mode);
					}
					if (rounded < 0) {
						newOffset = 0.0;
						translation = 0;
					}
					else {
						translation = rounded;
					}
				}
				final View view = ab.view;
				// The extra state is set only at the very top of the list, with the first visible
				// item at index 0 and a content offset of 0 or more.
				if (extraStateEnabled) {
					if (start == 0 && contentY >= 0) {
						if (view instanceof ExtraStateTarget) {
							((ExtraStateTarget)view).setExtraState(2130773105, true);
						}
					}
					else if (view instanceof ExtraStateTarget) {
						((ExtraStateTarget)view).setExtraState(2130773105, false);
					}
				}
				boolean fullyHidden;
				// With a height of 120, offset -30 and dy -50 the bar sits at -80; dy -100 gives
				// -130, which clamps to -120 and hides it.
				if (translation > 0) {
					translation = 0;
					newOffset = 0.0;
					fullyHidden = false;
				}
				else if (translation <= -abHeight) {
					translation = -abHeight;
					newOffset = -abHeight;
					fullyHidden = true;
				}
				else {
					fullyHidden = false;
				}
				if (fullyHidden) {
					if (ab.visibilityState != 0) {
						ab.visibilityState = 0;
						final View abView = ab.view;
						// A hidden bar is moved a full height past its edge, down in bottom modes
						// and up otherwise, then made invisible.
						if (bottomMode) {
							cancelMoveableAbAnim(ab);
							abView.setTranslationY(abHeight);
						}
						else {
							cancelMoveableAbAnim(ab);
							abView.setTranslationY(-abHeight);
						}
						abView.setVisibility(View.INVISIBLE);
						ab.translation = 0;
						ab.scrollOffset = -abHeight;
					}
					newOffset = -abHeight;
				}
				else {
					if (ab.visibilityState != 1) {
						ab.visibilityState = 1;
						view.setVisibility(View.VISIBLE);
					}
					ab.translation = translation;
					// Bottom modes negate the translation so the bar slides down instead of up.
					if (bottomMode) {
						translation = -translation;
					}
					if (immediate) {
						if (ab.animState != 2) {
							cancelMoveableAbAnim(ab);
							view.setTranslationY(translation);
						}
					}
					else if (Math.abs(translation - (int)view.getTranslationY()) > ab.animThreshold) {
						animateMoveableAb(ab, 100);
					}
					else if (ab.animState != 2) {
						cancelMoveableAbAnim(ab);
						view.setTranslationY(translation);
					}
				}
				ab.scrollOffset = newOffset;
			}
			else {
				hideMoveableAb(ab);
			}
		}
	}

	/**
	 * Cancels the running animator, if there is one and animState says it runs.
	 */
	private static void cancelMoveableAbAnim(@NonNull MoveableAbHolder ab) {
		if (ab.animState != 0 && ab.animator != null) {
			ab.animator.cancel();
		}
	}

	/**
	 * One animator per holder interpolates from startTranslation toward the current target, read
	 * again on each frame; a run already started and not yet advanced is left alone.
	 */
	private void animateMoveableAb(@NonNull final MoveableAbHolder ab, int duration) {
		final View view = ab.view;
		FrameAnimator animator = ab.animator;
		if (animator == null) {
			animator = new FrameAnimator() {
				@Override
				protected void onUpdate(double value) { final float fraction = (float)value;
					ab.animProgress = fraction;
					final boolean bottomMode = ab.mode == 2 || ab.mode == 3;
					final float target = bottomMode ? -ab.translation : ab.translation;
					ab.view.setTranslationY(ab.startTranslation + (target - ab.startTranslation) * fraction);
					// A completed run sets animState back to 0 so immediate moves are allowed
					// again.
					if (fraction >= 1.0F) {
						ab.animState = 0;
					}
				}
			};
			ab.animator = animator;
		}
		if (!animator.isRunning() || ab.animState != 2 || ab.animProgress != 0.0F) {
			ab.startTranslation = view.getTranslationY();
			ab.animProgress = 0.0F;
			ab.animState = 2;
			animator.startWithDirection(duration, true);
		}
	}

	public final void setMoveableAbToImmoveable() {
		final MoveableAbHolder ab = this.moveableAb;
		if (ab != null) {
			hideMoveableAb(ab);
		}
	}

	/**
	 * Docks the bar at rest: makes it visible, ends temporary hiding, resets its background level
	 * and animates it back to 0 over 250 ms; state 2 stops updateMoveableAb from moving it.
	 */
	private void hideMoveableAb(@NonNull MoveableAbHolder ab) {
		if (ab.visibilityState != 2) {
			if (ab.visibilityState == 0) {
				ab.view.setVisibility(View.VISIBLE);
			}
			if (ab.temporarilyHidden) {
				setMoveableAbTemporarilyHidden(false);
			}
			final Drawable background = ab.view.getBackground();
			if (background != null) {
				background.setLevel(0);
			}
			cancelMoveableAbAnim(ab);
			if (ab.view.getTranslationY() != 0.0F) {
				animateMoveableAb(ab, 250);
			}
			ab.visibilityState = 2;
			ab.scrollOffset = 0.0;
			ab.translation = 0;
		}
	}

	/**
	 * Fades the bar's alpha out or back in over 250 ms; a pending show is cancelled first, and
	 * asking for the current state does nothing.
	 */
	public final void setMoveableAbTemporarilyHidden(boolean hidden) {
		final MoveableAbHolder ab = this.moveableAb;
		if (ab != null && ab.temporarilyHidden != hidden) {
			removeCallbacks(showMoveableAbRunnable);
			ab.temporarilyHidden = hidden;
			FrameAnimator hideAnimator = ab.hideAnimator;
			if (hideAnimator == null) {
				hideAnimator = new FrameAnimator() {
					@Override
					protected void onUpdate(double value) { final float fraction = (float)value;
						ab.view.setAlpha(fraction);
					}
				};
				ab.hideAnimator = hideAnimator;
			}
			hideAnimator.startWithDirection(250L, !hidden);
		}
	}

	public void setDontDestroyOnDetach(boolean dontDestroyOnDetach) {
		this.dontDestroyOnDetach = dontDestroyOnDetach;
	}

	/**
	 * Resets the touch handler, ends any transition, releases both slots and puts the default
	 * engine and provider back; a next provider that is also current is released only once.
	 */
	public final void resetLayouts() {
		touchHandler.onReset();
		touchHandler = NULL_TOUCH_HANDLER;
		final TransitionManager transitionManager = this.transitionManager;
		if (transitionManager.active) {
			transitionManager.runTransition(false, false, false, false, 0.0F, 0.0F);
		}
		transitionManager.clearState();
		transitionManager.active = false;
		transitionManager.interruptible = false;
		transitionState = 0;
		if (nextLayoutState.engine != null) {
			releaseLayoutState(nextLayoutState, false);
			nextLayoutState.engine = null;
		}
		if (layoutState.engine != null) {
			releaseLayoutState(layoutState, false);
			layoutState.engine = defaultLayoutEngine;
		}
		if (layoutState.provider != null) {
			layoutState.provider.release();
			layoutState.provider = defaultProvider;
		}
		if (nextLayoutState.provider != null && nextLayoutState.provider != layoutState.provider) {
			nextLayoutState.provider.release();
			nextLayoutState.provider = null;
		}
	}

	/**
	 * Sets the mapper for the slot the engine is installed in; countItems and obtainItem use it.
	 */
	public final void setPositionMapper(@NonNull LayoutItem le, @Nullable PositionMapper positionMapper) {
		layoutStates[le.position].positionMapper = positionMapper;
	}

	/**
	 * Throws during a transition; the ring is trimmed before the mapper is removed.
	 */
	public final void clearPositionMapper(@NonNull LayoutItem le) {
		if (nextLayoutState.engine != null) {
			throw new RuntimeException();
		}
		itemRing.trimToVisible();
		layoutStates[le.position].positionMapper = null;
	}

	/**
	 * Swaps two ring entries, skipping empty ends; any exception is logged instead of thrown.
	 */
	public final void swapItems(int from, int to) {
		try {
			final ItemTable ring = itemRing;
			final ListItem fromItem = ring.getItem(from);
			final ListItem toItem = ring.getItem(to);
			if (toItem != null) {
				ring.setItem(from, toItem);
			}
			if (fromItem != null) {
				ring.setItem(to, fromItem);
			}
		}
		catch (Throwable e) {
			Log.e("PowerList", "", e);
		}
	}

	/**
	 * Detaches and reattaches the view without removing it, keeping its LayoutParams; index is
	 * clamped to -1..childCount and -1 appends.
	 */
	public final void moveChildView(View view, int index) {
		if (view.getParent() != this) {
			throw new RuntimeException("view.getParent()=" + view.getParent() + " this=" + this);
		}
		final LayoutParams lp = (LayoutParams)view.getLayoutParams();
		detachViewFromParent(view);
		final int childCount = getChildCount();
		if (index < -1) {
			index = -1;
		}
		else if (index > childCount) {
			index = childCount;
		}
		attachViewToParent(view, index, lp);
	}

	/**
	 * Takes a view from another PowerList or from no parent and keeps its LayoutParams with the
	 * item link cleared; any other parent throws, and an index at or past the end appends.
	 */
	private boolean adoptView(@NonNull View view, int index) {
		final ViewGroup oldParent = (ViewGroup)view.getParent();
		if (oldParent != null && !(oldParent instanceof PowerList)) {
			throw new RuntimeException("oldParent=" + oldParent);
		}
		boolean adopted;
		if (oldParent != this) {
			final ViewGroup.LayoutParams oldLp = view.getLayoutParams();
			if (oldParent != null) {
				oldParent.removeViewInLayout(view);
				oldParent.invalidate();
			}
			LayoutParams lp;
			if (oldLp instanceof LayoutParams) {
				lp = (LayoutParams)oldLp;
				lp.item = null;
			}
			else {
				lp = new LayoutParams();
			}
			addViewInLayout(view, index >= getChildCount() ? -1 : index, lp);
			adopted = true;
		}
		else {
			adopted = false;
		}
		return adopted;
	}

	/**
	 * Returns the item of the first visible child, in child order, whose hit rect contains the
	 * point; getHitRect uses parent coordinates and includes the view's transform.
	 */
	@Nullable
	public final ListItem findItemAt(int x, int y) {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				child.getHitRect(hitRect);
				if (hitRect.contains(x, y)) {
					return ((LayoutParams)child.getLayoutParams()).item;
				}
			}
		}
		return null;
	}

	public final void setItemActionsListener(@Nullable ItemActionsListener itemActionsListener) {
		this.itemActionsListener = itemActionsListener;
	}

	/**
	 * Clicks are ignored while touch is blocked; the parent list hears first, then a direct child
	 * counts as an item click and a deeper view as an item child click.
	 */
	@Override
	@CallSuper
	public boolean onChildViewClicked(@NonNull View view) {
		if ((interactivityState & 4) == 0) {
			final ViewParent parent = getParent();
			if (parent instanceof PowerList) {
				((PowerList)parent).onChildViewClicked(view);
			}
			if (view.getParent() instanceof PowerList) {
				final ListItem item = ((LayoutParams)view.getLayoutParams()).item;
				if (item != null) {
					onItemClicked(item);
				}
			}
			else {
				final View child = findListChild(view);
				if (child != null) {
					final ListItem item = ((LayoutParams)child.getLayoutParams()).item;
					if (item != null) {
						onItemChildClicked(item, view);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Unlike clicks, long clicks are not checked against the touch block.
	 */
	@Override
	@CallSuper
	public boolean onChildViewLongClicked(@NonNull View view) {
		final ViewParent parent = getParent();
		if (parent instanceof PowerList) {
			((PowerList)parent).onChildViewLongClicked(view);
		}
		if (view.getParent() instanceof PowerList) {
			final ListItem item = ((LayoutParams)view.getLayoutParams()).item;
			if (item != null) {
				onItemLongClicked(item);
			}
		}
		else {
			final View child = findListChild(view);
			if (child != null) {
				child.getLayoutParams();
			}
		}
		return true;
	}

	@CallSuper
	public void onItemClicked(@NonNull ListItem item) {
		if (itemActionsListener != null) {
			itemActionsListener.onItemClicked(item);
		}
	}

	@CallSuper
	public void onItemLongClicked(@NonNull ListItem item) {
		if (itemActionsListener != null) {
			itemActionsListener.onItemLongClicked(item);
		}
	}

	@CallSuper
	public void onItemChildClicked(@NonNull ListItem item, @NonNull View view) {
		if (itemActionsListener != null) {
			itemActionsListener.onItemChildClicked(item, view);
		}
	}

	/**
	 * Items with a negative position cannot be selected; selection mode is started first when it
	 * is not active.
	 */
	public final boolean selectItem(@NonNull ListItem item) {
		boolean selected = false;
		if (item.position >= 0) {
			if (selectionManager.checkedStates != null) {
				selected = toggleSelection(item);
			}
			else if (startSelection(null)) {
				selected = toggleSelection(item);
			}
		}
		return selected;
	}

	/**
	 * The list that hosts the item's view toggles it, which may be a nested list.
	 */
	private static boolean toggleSelection(@NonNull ListItem item) {
		final PowerList list = findPowerList(item.getView(), false);
		return list != null ? list.selectionManager.toggleItem(item) : false;
	}

	public boolean startSelection(SelectionFilter params) {
		return selectionManager.startCheckMode(params);
	}

	public final void setSelectAllInSelection(boolean selectAll, boolean notify) {
		selectionManager.checkAll(selectAll, notify);
	}

	public void onSelectionModeStarted() {
		setModalStateNoNavAllowedUpdate(1);
	}

	public void onSelectionUpdated() {
		setMoveableAbTemporarilyHidden(false);
	}

	/**
	 * Leaves modal state, resets items, relays out and lets layout come back.
	 */
	public void onSelectionModeEnded() {
		setModalStateNoNavAllowedUpdate(0);
		resetAllItems();
		commitLayout(true, true);
		updateLayoutEnabled();
	}

	public void onSelectionChanged(boolean active, int count) {
	}

	public static void preload() {
	}

	public final boolean isSelectionActive() {
		return selectionManager.checkedStates != null;
	}

	/**
	 * Cancels a fling only while attached and not while a finger is down.
	 */
	public final void stopScrolling() {
		if (attached && touchHandler instanceof TouchEventHandler.FlingControllerProvider
				&& (!(touchHandler instanceof TouchEventHandler.TouchState) || !((TouchEventHandler.TouchState)touchHandler).isTouching())) {
			((TouchEventHandler.FlingControllerProvider)touchHandler).getFlingController().cancel();
		}
	}

	@Override
	@Nullable
	public final ItemProvider.TextIndexSupport getProviderIndexSupport() {
		return layoutState.provider instanceof ItemProvider.TextIndexSupport ? (ItemProvider.TextIndexSupport)layoutState.provider : null;
	}

	/**
	 * Moves an item's view into the target engine's header when the item has valid metrics and the
	 * header area overlaps this view; a view in a nested list is offset and adopted first; returns
	 * the view or null.
	 */
	@Nullable
	public final View handOffItemView(@NonNull ListItem item, @NonNull LayoutItem le, ItemProvider provider) {
		int group = 0;
		View result = null;
		final View view = item.getView();
		if (view != null) {
			final ViewParent parent = view.getParent();
			if (parent != null && (parent == this || parent instanceof PowerList && parent.getParent() == this)) {
				final PowerList list = (PowerList)parent;
				final boolean nested = list != this;
				final int layoutIndex = list.getLayoutIndex();
				final LayoutResult metrics = item.getMetrics(layoutIndex);
				if (metrics != null && !metrics.isInvalid()) {
					final int targetIndex = le.position;
					final LayoutResult headerMetrics = ((LayoutItem.LayoutHost)le).getLayout(targetIndex);
					if (headerMetrics != null && !headerMetrics.isInvalid()
							&& headerMetrics.right >= 0 && headerMetrics.bottom >= 0
							&& headerMetrics.left <= getWidth() && headerMetrics.top <= getHeight()) {
						item.setFloating(true);
						if (nested) {
							metrics.offset(Math.round(list.getX()), Math.round(list.getY()));
							adoptView(view, -1);
							list.layoutAndCommit(false, false, true);
						}
						final ItemOrigin origin = new ItemOrigin();
						origin.position = item.position;
						origin.adapterPosition = item.getViewPoolPos();
						origin.childIndex = list.indexOfChild(view);
						final PowerListCallback header = UiUtils.nonNull(((LayoutItem.LayoutHost)le).getHeader());
						ItemProvider itemProvider;
						// For a composite provider the item's child provider is picked: negative
						// positions use the active child, others the first group whose end reaches
						// the position, so with ends 9, 19, 29 position 15 picks group 1.
						if (provider instanceof CompositeLayout) {
							final CompositeLayout composite = (CompositeLayout)provider;
							final int position = item.position;
							if (position < 0) {
								itemProvider = composite.activeIndex != -1 ? composite.children[composite.activeIndex] : null;
							}
							else {
								final int[] offsets = composite.cumulativeEnds;
								while (position > offsets[group]) {
									group++;
								}
								itemProvider = composite.children[group];
							}
						}
						else {
							itemProvider = provider;
						}
						header.takeItemView(view, item.getViewPoolPos(), itemProvider, metrics, layoutIndex, origin);
						final ListItem headerItem = header.getTopItem();
						if (itemProvider instanceof ItemProvider.ViewListener) {
							((ItemProvider.ViewListener)itemProvider).onViewBound(headerItem, view);
						}
						result = view;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns true only while modalState is 1.
	 */
	@Override
	public boolean onBackButtonPressed() {
		return modalState == 1;
	}

	public static int otherLayoutIndex(int index) {
		return index == 0 ? 1 : 0;
	}

	/**
	 * A self-transition, or one that cannot be interrupted, is animated with the first flag true,
	 * an interruptible one with false; selection mode then ends if active.
	 */
	public void cancelActions() {
		if (transitionState != 3) {
			if (transitionState != 0) {
				if (transitionManager.interruptible) {
					transitionManager.animateTo(false, false, false, 0.0F);
				}
				else {
					transitionManager.animateTo(true, false, false, 0.0F);
				}
			}
		}
		else {
			transitionManager.animateTo(true, false, false, 0.0F);
		}
		if (modalState == 1) {
			selectionManager.finishCheckMode();
		}
	}

	/**
	 * Marks only the given item's view activated among live ring items; null clears all of them.
	 */
	public final void setActivatedItem(@Nullable ListItem activated) {
		final ListItem[] items = itemRing.items;
		for (int i = items.length - 1; i >= 0; i--) {
			final ListItem item = items[i];
			if (item != null && !item.cached) {
				final View view = item.getView();
				if (view != null) {
					view.setActivated(item == activated);
				}
			}
		}
	}

	/**
	 * Visits live items with views, from the engine's table when given, or from itemRing; an
	 * engine without a slot visits nothing.
	 */
	public final void forEachItem(@NonNull ItemProvider.ItemCallback visitor, @Nullable LayoutItem le) {
		ItemTable ring;
		if (le != null) {
			ring = getItemsFor(le);
		}
		else {
			ring = itemRing;
		}
		if (ring != null) {
			final ListItem[] items = ring.items;
			for (int i = items.length - 1; i >= 0; i--) {
				final ListItem item = items[i];
				if (item != null && !item.cached && item.getView() != null) {
					visitor.onItem(item.position, item);
				}
			}
		}
	}

	/**
	 * Id 0 never matches; only bound views that report an id are compared.
	 */
	@Nullable
	public final ListItem findItemById(long id) {
		if (id == 0L) {
			return null;
		}
		final ListItem[] items = itemRing.items;
		for (int i = items.length - 1; i >= 0; i--) {
			final ListItem item = items[i];
			if (item != null && !item.cached) {
				final View view = item.getView();
				if (view instanceof PooledItemAdapter.BoundIdListener && ((PooledItemAdapter.BoundIdListener)view).getBoundId() == id) {
					return item;
				}
			}
		}
		return null;
	}

	public float getManualCommitAnimTimeS() {
		return 0.25F;
	}

	public float getManualCancelAnimTimeS() {
		return 0.5F;
	}

	public int getSelectionCount() {
		return selectionManager.checkedCount;
	}

	/**
	 * Returns null unless modal state is 1 and at least one item is checked.
	 */
	@Nullable
	public int[] getSelectionArray() {
		return modalState == 1 && selectionManager.checkedCount > 0 ? selectionManager.getCheckedStates() : null;
	}

	@Nullable
	public int[] getSelectedPoses() {
		return modalState == 1 && selectionManager.checkedCount > 0 ? selectionManager.getCheckedPositions() : null;
	}

	@Nullable
	public long[] getSelectedPosesAsLongArray() {
		return modalState == 1 && selectionManager.checkedCount > 0 ? selectionManager.getCheckedIds() : null;
	}

	/**
	 * The checked ids are passed to the provider's reserveIds before being returned.
	 */
	@Nullable
	public long[] getSelectedIds() {
		if (modalState == 1 && selectionManager.checkedCount > 0) {
			final ItemProvider provider = getProvider();
			if (provider instanceof ItemProvider.IdSource) {
				final long[] ids = selectionManager.getCheckedIds();
				((ItemProvider.IdSource)provider).reserveIds(ids);
				return ids;
			}
		}
		return null;
	}

	/**
	 * Null when the engine is in neither slot.
	 */
	@Nullable
	public final ItemTable getItemsFor(@NonNull LayoutItem le) {
		return layoutState.engine == le ? layoutState.items : nextLayoutState.engine == le ? nextLayoutState.items : null;
	}

	public int getStateBusId() {
		throw new AssertionError();
	}

	/**
	 * Each known id maps to one piece of list state; unknown ids return false.
	 */
	public boolean getStateBoolean(int id) {
		boolean value = true;
		switch (id) {
			case 2131558753:
				if (modalState != 1) {
					value = false;
				}
				break;
			case 2131558754:
				value = selectionManager.isAllChecked();
				break;
			case 2131558755:
				if (selectionManager.checkedCount <= 0) {
					value = false;
				}
				break;
			case 2131558760:
				value = empty;
				break;
			case 2131558762:
				value = layoutEnabled;
				break;
			default:
				value = false;
				break;
		}
		return value;
	}

	/**
	 * Unknown ids return 0.
	 */
	public int getStateInt(int id) {
		int value;
		switch (id) {
			case 2131558757:
				value = selectionManager.checkedCount;
				break;
			case 2131558758:
				value = getCount();
				break;
			case 2131558759:
				value = selectionManager.totalCount;
				break;
			default:
				value = 0;
				break;
		}
		return value;
	}

	public final long getStateLong(int id) {
		return 0L;
	}

	public float getStateFloat(int id) {
		return 0.0F;
	}

	public String getStateString(int id) {
		return null;
	}

	@Nullable
	public Object getStateObject(int id) {
		return null;
	}

	/**
	 * Links a child view to its ListItem; the no-arg and byte-marker constructors both use
	 * MATCH_PARENT in both directions.
	 */
	public static final class LayoutParams extends ViewGroup.MarginLayoutParams {
		@Nullable
		public ListItem item;

		public LayoutParams() {
			super(-1, -1);
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(byte marker) {
			super(-1, -1);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		@Override
		public final String toString() {
			return super.toString() + " powerListItem=" + item;
		}
	}

	/**
	 * Scroll-driven state of the moveable ab: visibilityState is 0 when scrolled away, 1 when
	 * shown and following the scroll, 2 when docked by hideMoveableAb.
	 */
	public static final class MoveableAbHolder {
		public double scrollOffset;
		@Nullable
		public FrameAnimator hideAnimator;
		public float startTranslation;
		public boolean temporarilyHidden;
		@Nullable
		public FrameAnimator animator;
		public int visibilityState;
		public int translation;
		public int mode;
		public int animState;
		public float animProgress;
		@NonNull
		public final View view;
		/**
		 * Eight density-independent pixels rounded to whole pixels: density 2.625 gives 21.5,
		 * truncated to 21.
		 */
		public final int animThreshold;

		public MoveableAbHolder(@NonNull View view) {
			this.view = view;
			animThreshold = (int)(view.getResources().getDisplayMetrics().density * 8.0F + 0.5F);
		}
	}

	/**
	 * One of the two layout slots. index (0 or 1) selects the metrics slot on each ListItem and is
	 * the engine's position while it is installed.
	 */
	/**
	 * Where an item stands: its view type, layout, adapter position and index among the children.
	 */
	public static class ItemInfo {
		public int itemType;
		public int layout;
		public int position;
		public int childIndex;
	}

	/**
	 * items is itemRing for the current slot and in synced transitions, or a separate table
	 * otherwise; prepared is set by prepareLayoutState.
	 */
	public static final class LayoutState {
		@Nullable
		public ItemTable items;
		@Nullable
		public PositionMapper positionMapper;
		@Nullable
		public ItemProvider provider;
		@Nullable
		public LayoutItem engine;
		public boolean prepared;
		public final int index;

		public LayoutState(int index) {
			this.index = index;
		}

		@Override
		public final String toString() {
			return super.toString() + " ix=" + index + " prov=" + provider + " le=" + engine;
		}
	}

	/**
	 * Filled by handOffItemView with the item's position, its view-pool position and its index in
	 * its previous parent.
	 */
	public static class ItemOrigin {
		public int adapterPosition;
		public int position;
		public int childIndex;
	}

	/**
	 * Default handler: -1 lets ViewGroup decide interception and false leaves touches unconsumed.
	 */
	public static final class NullTouchHandler implements TouchEventHandler {
		@Override
		public final void setOverscroll(@NonNull TouchTarget target) {
		}

		@Override
		public final int onTouchMove(MotionEvent ev) {
			return -1;
		}

		@Override
		public final boolean onTouchDown(MotionEvent ev) {
			return false;
		}

		@Override
		public final void onReset() {
		}
	}

	public interface SelectionFilter {
	}

	public interface ListIndexerView {
		void reset();

		void onScroll(float position, int count, boolean animate);

		void setActive(boolean active);

		void setList(@Nullable PowerList list);
	}

	public interface ListScrollerView {
		boolean awakenScrollBars();

		boolean awakenScrollBars(int startDelay, boolean invalidate);

		void setHorizontalScrollBarEnabled(boolean enabled);

		void setListIndexerView(@Nullable ListIndexerView indexerView);

		void setScrollingMode(int mode);

		void setSharedScrollbarOffsets(@Nullable Margins offsets);

		void setTargetScrollable(@Nullable Scrollable target);

		void setVerticalScrollBarEnabled(boolean enabled);
	}

	/**
	 * mapToProvider turns list positions into provider positions for obtainItem; mapCount turns
	 * the provider count into the list count for countItems.
	 */
	public interface PositionMapper {
		int mapToProvider(int position);

		int mapCount(int count);
	}

	public interface NavStateListener {
		void onNavStateChanged();
	}

	public interface ItemActionsListener {
		void onItemLongClicked(@NonNull ListItem item);

		void onItemClicked(@NonNull ListItem item);

		void onItemChildClicked(@NonNull ListItem item, @NonNull View view);
	}

	/**
	 * Called by doOnPosChanged with the current position; setPos passes false and reason 0.
	 */
	public interface OnPosChangedListener {
		boolean onPosChanged(int pos, boolean smooth, int reason);
	}
}
