/*
 * An abstract PowerList-based list view that joins the app's message and state buses while
 * attached, turns its own selection, empty-state, transition and layout events into bus messages,
 * and acts on commands that arrive in onBusMsg. It runs a per-item context popup. showPopupMenu
 * detaches an item's view and hands it to a ContextMenuController, and releaseModalItem binds it
 * back into its list and restores touch and modal state. Switches between carousel styles go
 * through one reused TransitionTarget, which can continue, reverse or replace a switch in
 * progress. Styled attributes set timings and inset padding, and ListConfig holds the per-list
 * layout constants.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BackButtonHelper;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.PowerList;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AlbumArtTransition;
import unnamed.ContextMenuAnimatable;
import unnamed.UiUtils;
import unnamed.BaseTransition;
import unnamed.BitmapLoader;
import unnamed.CarouselLayout;
import unnamed.ClickActions;
import unnamed.ContextMenuController;
import unnamed.LayoutItem;
import unnamed.LayoutResult;
import unnamed.ListClickHandler;
import unnamed.ListItem;
import unnamed.MessageBus;
import unnamed.PowerListCallback;
import unnamed.RendererControl;
import unnamed.Scene;
import unnamed.StateBus;
import unnamed.TouchEventHandler;
import unnamed.TransitionManager;
import unnamed.ViewBatcher;
import unnamed.ViewBatcher.PrewarmRunnable;
import unnamed.ViewRecycler;

/**
 * Base class for typical player list views.
 */
public abstract class ListWidgetBase extends PowerList
		implements BackButtonHelper.BackButtonListener, FastLayout.WindowInsetsProvider, ClickActions, MessageBus.BusMessageListener,
		TransitionManager.TransitionHooks, com.lanvobex.widget.StateBus {

	/**
	 * Created once on the first attach from the context's shared recycler and kept across
	 * detaches, so prewarming is not repeated; getStateValue exposes it under state_view_recycler.
	 */
	@Nullable public ViewRecycler viewRecycler;

	/**
	 * Non-null only while an item view is out in the popup; releaseModalItem acts only when handed
	 * this same instance, then clears it.
	 */
	@Nullable protected ModalPopupState modalPopup;
	@Nullable protected ContextMenuController popupMenuController;
	@Nullable protected BitmapLoader bitmapLoader;
	@Nullable protected AlbumArtTransition albumArtTransition;
	/**
	 * Filled in setupMilkAAViewAPI from the main state bus, or with a fresh default when that bus
	 * has no value.
	 */
	@Nullable private AlbumArtTransition.DurationBounds durationBounds;
	/**
	 * Created on first use and reused for every carousel switch, so applyMenuState can recognise
	 * its own switch in progress by comparing it with transitionManager.transition.
	 */
	@Nullable private ListWidgetBase.TransitionTarget pendingTarget;
	/**
	 * Set by transitionCallback when the finished transition's two sizes differ and isScrollable
	 * accepts them; releaseLayout consumes it after the next layout pass instead of stopping right
	 * away.
	 */
	private boolean needsStop;

	/**
	 * True from startDrag until transitionCallback runs; syncTransition reads it to choose which
	 * end to snap a transition to.
	 */
	public boolean animating;

	/**
	 * Animate flag taken from the last msg_list_widget_set_layout, reused when applyPendingState
	 * replays the request later.
	 */
	protected boolean animateOnChange;

	protected int popupHostId = -1;
	protected int artViewId = -1;
	private int blurRadius;
	/**
	 * Bit mask: 1 adds the top inset to the padding, 2 handles bottom, left and right insets; 0
	 * turns inset handling off.
	 */
	protected int insetsMode;

	/**
	 * Seconds, converted from millisecond attributes; both are passed to the popup controller when
	 * it opens.
	 */
	protected float commitTimeS;
	protected float cancelTimeS;
	private float touchAnimTime;

	/**
	 * -1 means no transition mode is announced; onTransitionStart sets it and onTransitionFinish
	 * posts the end and resets it.
	 */
	protected int lastMode = -1;
	/**
	 * Last carousel style id whose switch actually began; applyPendingState compares it with
	 * requestedId.
	 */
	protected int currentMenuId = R.id.layout_normal;
	/**
	 * Style id last asked for over the bus, -1 when none; it is kept even if the switch could not
	 * start, so it can be replayed.
	 */
	protected int requestedId = -1;
	/**
	 * Shared buffer: showPopupMenu fills it with the item width and height, and
	 * contextMenuListener.onBind later reads index 0 as the bind width, so nothing may overwrite
	 * it between the two.
	 */
	@NonNull int[] scratchInts = new int[2];
	/**
	 * Last selection state posted, so msg_list_widget_selection_state goes out only when it
	 * changes.
	 */
	private boolean lastFlag;
	/**
	 * Menu layout id sent with msg_enter_selection_mode and sent again on exit, so receivers can
	 * match the pair.
	 */
	private int selectionMenuId;

	/**
	 * The buses start as placeholder instances so these fields are never null; attach swaps in
	 * real buses and detach puts the placeholders back.
	 */
	@NonNull public MessageBus bus = MessageBus.NOOP;
	@NonNull protected MessageBus stateMsgBus = MessageBus.NOOP;
	@NonNull public StateBus stateBus = StateBus.NULL;
	@NonNull public StateBus secondaryStateBus = StateBus.NULL;
	@NonNull protected MessageBus listBus = MessageBus.NOOP;

	@NonNull protected final ListConfig config;

	@NonNull protected final StateBus.BusProvider stateProvider;

	@Nullable private WindowInsets lastInsets;
	/**
	 * Paddings captured once in the constructor; each inset pass starts from them so insets never
	 * pile up. Example: base top 8, status bar 24 gives top 32 on every call, not 56 on the
	 * second.
	 */
	private int paddingLeftBase, paddingTopBase, paddingRightBase, paddingBottomBase;
	/**
	 * The bottom inset goes into these offsets as base plus inset, rather than into the bottom
	 * padding.
	 */
	protected int bottomScrollOffset, baseBottomScrollOffset, bottomEdgeOffset, baseBottomEdgeOffset;

	/**
	 * Runs when a layout transition ends: clears the drag flag, either stops the transition now or
	 * leaves the stop to releaseLayout, then recommits layout and re-checks whether layout is
	 * enabled.
	 */
	@NonNull public final LayoutItem.FinishListener transitionCallback = new LayoutItem.FinishListener(){
		@Override public final void onFinished(@NonNull LayoutItem.Transition2 transition){
			final int[] sizes = transition.getValues();
			animating = false;
			// Example: sizes {300, 400} with isScrollable true defers the stop to releaseLayout;
			// sizes {300, 300}, a null array or a one-element array stop at once. With the base
			// isScrollable, which returns false, the stop is always immediate.
			if(sizes != null && sizes.length >= 2 && sizes[0] != sizes[1] && isScrollable(sizes)){
				needsStop = true; // Stopped once the layout is done, see releaseLayout()
			}else{
				transition.stop();
			}
			removeInteractivityFlags(4);
			commitLayout(true, true);
			updateLayoutEnabled();
		}
	};

	/** A list item drag started (DragHandler); transitionCallback ends it. */
	public final void startDrag(){
		// Marks a drag in progress; transitionCallback clears it, and syncTransition uses it to
		// snap backwards.
		animating = true;
	}

	public ListWidgetBase(Context context, AttributeSet attrs){
		super(context, attrs);

		// Times are given in milliseconds and kept in seconds, for example the default 350 becomes
		// 0.35f.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListWidgetBase);

		commitTimeS = a.getInteger(R.styleable.ListWidgetBase_item_transition_time, 350) / 1000f;
		cancelTimeS = a.getInteger(R.styleable.ListWidgetBase_item_transition_cancel_time, 350) / 1000f;
		touchAnimTime = a.getInteger(R.styleable.ListWidgetBase_item_transition_touch_move_time, 350) / 1000f;

		popupHostId = a.getResourceId(R.styleable.ListWidgetBase_item_transition_popup_host, -1);
		artViewId = a.getResourceId(R.styleable.ListWidgetBase_item_transition_aa_view, -1);
		// With blur off, blurRadius stays 0 and that is what AlbumArtTransition receives.
		if(UITypedPrefs.aa_blur_enabled){
			blurRadius = a.getInteger(R.styleable.ListWidgetBase_item_transition_aa_blur_radius, 1);
		}

		final int layoutConfigId = a.getResourceId(R.styleable.ListWidgetBase_item_transition_layout_config, -1);
		insetsMode = a.getInteger(R.styleable.ListWidgetBase_item_transition_handle_window_insets, 0);

		a.recycle();

		// A layoutConfigId of -1 takes ListConfig's built-in defaults branch.
		config = new ListConfig(context, layoutConfigId);

		// Lets the transition manager call back into this view, which is how onTransitionStart and
		// onTransitionFinish are reached.
		transitionManager.transitionHooks = this;

		stateProvider = StateBus.BusProvider.BusProviderLookup.getProvider(getContext());

		// Window insets are applied on top of the initial paddings
		if(insetsMode != 0){
			// Captured only when insets are handled; otherwise the fields stay 0 and
			// onApplyWindowInsets never reads them.
			paddingLeftBase = getPaddingLeft();
			paddingTopBase = getPaddingTop();
			paddingRightBase = getPaddingRight();
			paddingBottomBase = getPaddingBottom();
		}

		// May do nothing if the view has no id yet; onAttachedToWindow tries again.
		initListBus();
	}

	/**
	 * Acts only while listBus is still the placeholder and the view has an id; it registers this
	 * view as a state bus with the provider and looks up the message bus keyed by this view's id.
	 * Once set, further calls do nothing until detach resets it.
	 */
	private void initListBus(){
		if(listBus == MessageBus.NOOP){
			final int id = getId();
			if(id != View.NO_ID){
				stateProvider.registerBus(this);
				listBus = MessageBus.Lookup.getBus(getContext(), id);
			}
		}
	}

	@Override public void onAttachedToWindow(){
		super.onAttachedToWindow();

		if(bitmapLoader == null){
			// Fetched on every attach, because detach clears it.
			bitmapLoader = BitmapLoader.peek(getContext());
		}

		// Created only once
		if(viewRecycler == null){
			final Context context = getContext();

			// The item types and counts come in pairs; prewarming runs only for a non-empty array
			// of even length, for example {layoutA, 4, layoutB, 2}. An odd-length array is skipped
			// entirely.
			ViewRecycler r = viewRecycler = ViewRecycler.RecyclerAccess.get(context);
			int[] itemTypesAndNums = getPrewarmedItemTypesAndCounts();
			if(itemTypesAndNums != null && itemTypesAndNums.length != 0){
				// Inflates each type with this view as parent for layout params but without
				// attaching the result.
				ViewBatcher itemPrewarmer = new ViewBatcher(r, type -> LayoutInflater.from(context).inflate(type, this, false));
				final int len = itemTypesAndNums.length;
				if(len != 0 && (len & 1) == 0){
					// Posted for the next animation frame, holding this view only weakly so the
					// pending runnable does not keep it alive.
					final WeakReference<ViewGroup> ref = new WeakReference<>(this);
					postOnAnimation(new PrewarmRunnable(itemPrewarmer, ref, itemTypesAndNums));
				}
			}
		}

		// Repeated here because the id may have been assigned after construction.
		initListBus();

		final Context context = getContext();

		listBus.subscribe(this);

		bus = MessageBus.BusProvider.BusProviderHelper.getProvider(getContext()).provideBus(R.id.bus_main);
		bus.subscribe(this);

		stateBus = stateProvider.getBus(R.id.bus_player);
		// The player state bus is required; a provider without one fails the attach.
		if(stateBus == StateBus.NULL) throw new AssertionError();

		stateMsgBus = stateBus.getStateMsgBus();
		stateMsgBus.subscribe(this);

		// Read from the provider's own provider, under the main bus id.
		secondaryStateBus = stateProvider.getProvider().getBus(R.id.bus_main);

		final BackButtonHelper bbh = BackButtonHelper.from(context);
		if(bbh != null) bbh.addBackButtonListener(this);
	}

	/** For implementors (sub classes) that need to prewarm some item types: pairs of item type and count. See {@link #onAttachedToWindow()}. */
	@Nullable protected abstract int[] getPrewarmedItemTypesAndCounts();

	/**
	 * Undoes onAttachedToWindow: each bus is unsubscribed before its field goes back to the
	 * placeholder, since unsubscribing must reach the same instance that was subscribed. super is
	 * called last.
	 */
	@Override public void onDetachedFromWindow(){
		final BackButtonHelper bbh = BackButtonHelper.from(getContext());
		if(bbh != null) bbh.removeBackButtonListener(this);

		bitmapLoader = null;

		bus.unsubscribe(this);
		bus = MessageBus.NOOP;

		stateMsgBus.unsubscribe(this);
		stateMsgBus = MessageBus.NOOP;

		listBus.unsubscribe(this);
		// Unregistering here lets initListBus register again and look up a fresh bus on the next
		// attach.
		stateProvider.unregisterBus(this);
		listBus = MessageBus.NOOP;

		secondaryStateBus = StateBus.NULL;

		super.onDetachedFromWindow();
	}

	/**
	 * Example with insetsMode 3, base padding (0, 8, 0, 0) and insets top 24, bottom 48, left and
	 * right 0: the padding becomes (0, 32, 0, 0) and bottomScrollOffset becomes
	 * baseBottomScrollOffset + 48. The bottom padding itself never changes here.
	 */
	@Override public WindowInsets onApplyWindowInsets(WindowInsets insets){
		lastInsets = insets;

		// insetsMode bits: 1 - top inset, 2 - bottom/left/right insets
		if(insetsMode != 0){
			int pl = paddingLeftBase, pt = paddingTopBase, pr = paddingRightBase, pb = paddingBottomBase;
			final int statusBarHeight = insets.getSystemWindowInsetTop();
			if((insetsMode & 1) != 0){
				pt += statusBarHeight;
			}
			if((insetsMode & 2) != 0){
				final int navBarBottom = insets.getSystemWindowInsetBottom();
				// A zero bottom inset leaves both offsets at whatever values they already had.
				if(navBarBottom != 0){
					bottomScrollOffset = baseBottomScrollOffset + navBarBottom;
					bottomEdgeOffset = navBarBottom + baseBottomEdgeOffset;
				}

				pl += insets.getSystemWindowInsetLeft();
				pr += insets.getSystemWindowInsetRight();
			}

			// Shares the status bar height with users of the config only when the config turns
			// insets on.
			if(config.insetsEnabled){
				config.statusBarHeight = statusBarHeight;
			}

			setPadding(pl, pt, pr, pb);
		}

		// The insets still reach super unchanged after being recorded.
		return super.onApplyWindowInsets(insets);
	}

	@Override public WindowInsets getLastWindowInsets(){
		return lastInsets;
	}

	@NonNull public final ListConfig getListConfig(){
		return config;
	}

	/**
	 * The manual transition times come from the config, not from commitTimeS and cancelTimeS,
	 * which are used only for the popup.
	 */
	@Override public final float getManualCommitAnimTimeS(){
		return config.manualCommitTime;
	}

	@Override public final float getManualCancelAnimTimeS(){
		return config.cancelTime;
	}

	@Override public final void setupRelatedViews(@NonNull View root){
		super.setupRelatedViews(root);

		// Only an art view found under root that implements RendererControl gets the album art
		// transition.
		if(artViewId != View.NO_ID){
			final View aa = root.findViewById(artViewId);
			if(aa instanceof RendererControl) setupMilkAAViewAPI((RendererControl)aa);
		}
	}

	/** For 'Milk' style AAs & alike (with own renderer thread) */
	public void setupMilkAAViewAPI(@NonNull RendererControl aaView){
		// bitmapLoader is non-null only between onAttachedToWindow and onDetachedFromWindow, which
		// this call relies on.
		AlbumArtTransition.DurationBounds db = (AlbumArtTransition.DurationBounds)secondaryStateBus.getStateValue(R.id.state_aa_transition_duration_bounds);
		durationBounds = db != null ? db : new AlbumArtTransition.DurationBounds();
		AlbumArtTransition aat = albumArtTransition = new AlbumArtTransition(this, aaView, blurRadius,
				(AlbumArtTransition.DurationBounds)UiUtils.assertNonNull(durationBounds), (BitmapLoader)UiUtils.assertNonNull(bitmapLoader));

		getLayoutEngine();
		// Puts the new transition into its scroll-start state with content scrolling allowed.
		if(albumArtTransition != null) aat.onScrollStart(true);
	}

	/** @param wrapper - *can be null* */
	public void setMilkTempDrawableWrapper(@Nullable Drawable wrapper){}

	/**
	 * Decides whether transitionCallback defers stopping the transition; the base returns false,
	 * so the stop is immediate unless a subclass overrides this.
	 */
	public boolean isScrollable(@Nullable int[] wh){ return false;}

	/**
	 * Items without a view are ignored. A negative position means the item was recycled, so only
	 * onItemRecycled runs; otherwise super is notified before onItemAdded.
	 */
	@Override protected final void notifyItemAction(@NonNull ListItem item){
		final View v = item.getView();
		if(v != null){
			if(item.position < 0){
				onItemRecycled(item);
			}else{
				super.notifyItemAction(item);
				onItemAdded(item);
			}
		}
	}

	/**
	 * Only positioned items with a view are passed on, so recycled items never reach
	 * onItemDetached.
	 */
	@Override protected final void notifyItemRemoved(@NonNull ListItem child){
		final View v = child.getView();
		if(v != null && child.position >= 0){
			super.notifyItemRemoved(child);
			onItemDetached(child);
		}
	}

	@Override public boolean onChildViewClicked(@NonNull View v){
		// Modal state 2 is set by showPopupMenu while the popup is open, so clicks are swallowed
		// then.
		if(getModalState() == 2) return true; // just eat
		return super.onChildViewClicked(v);
	}

	public void onItemAdded(@NonNull ListItem item){}
	public void onItemDetached(@NonNull ListItem item){}
	public void onItemRecycled(@NonNull ListItem item){}

	@Override public void onItemChildClicked(@NonNull ListItem item, @NonNull View v){
		super.onItemChildClicked(item, v);

		switch(v.getId()){
			case R.id.btn_more:
				// The btn_more child of an item opens the context popup for that item.
				showPopupMenu(item);
				break;
		}
	}

	@Override public final void onSelectionChanged(boolean areItemsSelected, int totalSelectedItemCount){
		super.onSelectionChanged(areItemsSelected, totalSelectedItemCount);

		if(areItemsSelected != lastFlag){
			// Posted only when the flag changes. The count message goes out on every call, with
			// the checked count and the total.
			listBus.postNow(this, R.id.msg_list_widget_selection_state, areItemsSelected ? 1 : 0, 0, null);
			lastFlag = areItemsSelected;
		}
		listBus.postNow(this, R.id.msg_list_widget_selection_count, selectionManager.getCheckedCount(), totalSelectedItemCount, null);
	}

	@Override public final boolean startSelection(PowerList.SelectionFilter filter){
		final int id = getSelectionMenuLayoutId();
		// A layout id of -1 refuses selection before super is asked.
		if(id == View.NO_ID || !super.startSelection(filter)) return false;
		selectionMenuId = id;
		// Sent on the main bus with the menu layout id and this view's id, so the app can show
		// that menu for this list.
		bus.postNow(this, R.id.msg_enter_selection_mode, selectionMenuId, getId(), null);
		return true;
	}

	/** Layout of the selection menu; -1 disables item selection. See {@link #canSelectItem(PowerList.SelectionFilter)} */
	public int getSelectionMenuLayoutId(){
		return R.layout.selection_menu_folders;
	}

	@Override public final void onSelectionModeStarted(){
		super.onSelectionModeStarted();
		// Posts 1 when selection mode starts; onSelectionUpdated sends the same message with 0.
		listBus.postNow(this, R.id.msg_list_widget_selection_mode_entered, 1, 0, null);
	}

	@Override public final void onSelectionModeEnded(){
		super.onSelectionModeEnded();
		bus.postNow(this, R.id.msg_exit_selection_mode, selectionMenuId, getId(), null);
		// Reset so the next selection sends its state message again.
		lastFlag = false;
	}

	@Override public final void onSelectionUpdated(){
		super.onSelectionUpdated();
		listBus.postNow(this, R.id.msg_list_widget_selection_mode_entered, 0, 0, null);
	}

	public final void showPopupMenu(@NonNull ListItem item){
		// Only one popup at a time, and none during selection mode or another modal state.
		if(getModalState() != 0) return;

		final int[] boundsWH = scratchInts;
		// Preset to -1 so entries that computeBounds leaves unfilled are caught below; a zero
		// width is rejected too.
		boundsWH[0] = -1;
		boundsWH[1] = -1;
		if(!computeBounds(boundsWH)) return;
		final int itemW = boundsWH[0], itemH = boundsWH[1];
		if(itemH == -1 || itemW == -1 || itemW == 0) return;

		final ContextMenuController p = getPopupMenuHelper();
		// The controller must exist, must accept opening, and its placeholder scene must be in
		// mode 0.
		if(p == null || !p.canOpen() || p.placeholderLayout.getScene().getSceneMode() != 0) return;

		final View v = item.getView();
		if(v == null) return;

		// The item's parent may be this list or a nested PowerList; that list's layout position is
		// used for metrics and rebinding.
		final PowerList list = (PowerList)v.getParent();

		final LayoutResult metrics = item.getMetrics(list.getLayoutEngine().position);
		if(metrics == null) return;

		// From here the view is out of its list, so every later path has to give it back, either
		// through the controller's onRelease or through releaseModalItem below.
		final View child = item.detachView(true);
		if(child == null) return;

		// Holds the current touch handler so releaseModalItem can restore it after onBind swaps in
		// NULL_TOUCH_HANDLER.
		final ModalPopupState state = new ModalPopupState(list, item, child, getTouchHandler());

		// Type, adapter position and child index are what releaseModalItem needs to rebind the
		// view at the same slot.
		state.itemType = item.getType();
		state.position = item.position;
		state.childIndex = list.indexOfChild(child);

		final int sceneIndex = metrics.scene;
		if(child instanceof Scene.SceneHolder){
			((Scene)UiUtils.assertNonNull(((Scene.SceneHolder)child).getScene())).canHandleKey(sceneIndex);
		}
		final boolean accepted = p.open(child, sceneIndex, itemH, true, false, commitTimeS, cancelTimeS, state, contextMenuListener);
		if(accepted){
			if(moveableAb != null){
				// Remembers the movable action bar's offset while the popup is open, or 0 without
				// one.
				state.savedTranslationY = moveableAb.view.getTranslationY();
			}else{
				state.savedTranslationY = 0;
			}

			modalPopup = state;
			// Enters popup modal state and blocks touch; releaseModalItem undoes both with the
			// same values.
			setModalStateNoNavAllowedUpdate(2);
			addInteractivityFlags(60);
			clearTouchInteractivity();

		}else{
			// modalPopup must be set first, because releaseModalItem returns at once unless it is
			// handed this same instance.
			modalPopup = state;
			releaseModalItem(child, state, true);
		}
	}

	/**
	 * Looked up in the root view by popupHostId and cached once found; if the host is missing it
	 * stays null and the lookup runs again on the next call.
	 */
	protected ContextMenuController getPopupMenuHelper(){
		if(popupMenuController == null && popupHostId != -1){
			final View v = getRootView().findViewById(popupHostId);
			if(v instanceof ContextMenuController.PopupMenuHelperHolder) popupMenuController = ((ContextMenuController.PopupMenuHelperHolder)v).getPopupMenuHelper();
		}
		return popupMenuController;
	}

	/**
	 * Callbacks from the popup controller; the state object it passes back is the ModalPopupState
	 * built in showPopupMenu.
	 */
	@NonNull private final ContextMenuController.ContextMenuListener contextMenuListener = new ContextMenuController.ContextMenuListener(){
		@Override public void onBind(@NonNull View view, @NonNull Object state){
			final ModalPopupState modalState = (ModalPopupState)state;
			// scratchInts[0] still holds the width that computeBounds wrote in showPopupMenu.
			bindItemView(view, scratchInts[0]); // Bind for the measured width

			// The header is hidden only for an item at position -1 when a foreground decoration
			// exists; headerHidden records that it was done.
			if(foregroundDecoration != null && modalState.item.position == -1){
				final LayoutItem le = getLayoutEngine();
				if(le instanceof LayoutItem.LayoutHost){
					final PowerListCallback header = ((LayoutItem.LayoutHost)le).getHeader();
					if(header != null){
						header.hide();
						modalState.headerHidden = true;
					}
				}
			}
			// The list takes no touches while the popup owns the item view.
			setTouchHandlerRaw(NULL_TOUCH_HANDLER);
		}

		@Override public void onStart(View unused, Object state){ }

		@Override public void onPrepare(View unused, Object state){ }

		@Override public void onOpened(@NonNull View view, @NonNull Object state){
			final LayoutItem le = getLayoutEngine();
			if(le instanceof LayoutItem.LayoutHost){
				final PowerListCallback header = ((LayoutItem.LayoutHost)le).getHeader();
				if(header != null){
					header.stopScroll();
				}
			}
		}

		@Override public void onClose(){ }

		// Closing always returns the view without the animate-out reset.
		@Override public void onRelease(@NonNull View view, @NonNull Object state){
			ModalPopupState ms = (ModalPopupState)state;
			releaseModalItem(view, ms, false);
		}

		@Override public boolean isDismissible(){ return true; }

		@Override public boolean onChildViewClicked(@NonNull View v){
			return ListWidgetBase.this.onChildViewClicked(v);
		}

		@Override public boolean onChildViewLongClicked(@NonNull View v){
			return ListWidgetBase.this.onChildViewLongClicked(v);
		}
	};

	/** Puts the popup item view back into its list and leaves the popup modal state. */
	@Nullable protected final ListItem releaseModalItem(@NonNull View child, @NonNull ModalPopupState modalState, boolean animateOut){
		// Returns null without changing any state unless this is the current popup with its own
		// view, and also when the list has no layout position.
		if(modalState != modalPopup || modalState.view != child) return null;
		final PowerList list = modalState.list;
		final int position = list.getLayoutEngine().position;
		if(position == -1) return null;

		ListItem restored = null;

		final LayoutResult metrics = new LayoutResult();

		final View v = modalState.view;
		// Resets the popup animation progress so the view goes back in its closed look.
		if(animateOut && v instanceof ContextMenuAnimatable){
			((ContextMenuAnimatable)v).setProgress(0);
		}

		// The move from the popup's parent back into the list is wrapped in a temporary detach, so
		// the view is not fully detached on the way.
		ViewCompat.dispatchStartTemporaryDetach(v);
		ViewGroup vg = (ViewGroup)v.getParent();
		vg.removeViewInLayout(v);
		// If no metrics match the saved type and position, the view is not rebound and null is
		// returned, but the cleanup below still runs.
		final boolean found = list.copyItemMetrics(position, modalState.itemType, modalState.position, metrics);
		if(found){
			if(!metrics.isInvalid()){
				restored = list.bindExternalView(position, modalState.itemType, v, modalState.position, modalState.childIndex, false);
				if(restored != null){
					LayoutResult lr = restored.getOrCreateMetrics(position);
					lr.copyFrom(metrics);
					// The copied metrics are marked fully dirty so the next layout pass applies
					// all of them.
					lr.dirtyBits = 0xfffff;
				}

			}else{
				throw new RuntimeException();
			}
		}
		ViewCompat.dispatchFinishTemporaryDetach(v);

		// Puts back the handler saved when the popup opened.
		setTouchHandlerRaw(modalState.touchHandler);

		list.commitLayout(false, true);

		list.invalidate();

		final TouchEventHandler teh = getTouchHandler();
		if(teh instanceof TouchEventHandler.FlingControllerProvider){
			final TouchEventHandler.FlingControllerProvider fcp = (TouchEventHandler.FlingControllerProvider)teh;
			// Cancels any fling still running so it does not move the list once touch returns.
			fcp.getFlingController().cancel();
		}

		modalPopup = null;

		final LayoutItem lm = getLayoutEngine();
		if(lm instanceof LayoutItem.LayoutHost){
			PowerListCallback headerHost = ((LayoutItem.LayoutHost)lm).getHeader();
			if(headerHost != null){
				headerHost.clearSelection();
			}
		}

		// Reverses the flags and modal state set when the popup opened, then relayouts this list.
		removeInteractivityFlags(60);
		setModalStateNoNavAllowedUpdate(0);
		commitLayout(true, true);
		updateLayoutEnabled();

		return restored;
	}

	@Override public final void prepareLayoutState(@NonNull PowerList.LayoutState ls, boolean animating, boolean superAllowsContentScroll){
		super.prepareLayoutState(ls, animating, superAllowsContentScroll);

		// Forwards whether content scrolling is allowed to the art transition.
		if(albumArtTransition != null) albumArtTransition.onScrollStart(superAllowsContentScroll);
	}

	@Override public final void onEngineChanged(@NonNull LayoutItem prevLayout, @NonNull LayoutItem newLayout, boolean canAnimate){
		if(albumArtTransition != null){
			// Only a real engine change ends the art transition's scroll.
			if(prevLayout != newLayout) albumArtTransition.onScrollEnd(canAnimate);
		}
	}

	@Override public void finishTransition(boolean finishAll, boolean instant, boolean prepareOnly){
		super.finishTransition(finishAll, instant, prepareOnly);

		if(albumArtTransition != null){
			final AlbumArtTransition aat = albumArtTransition;
			getLayoutEngine();
			aat.onScrollStop(prepareOnly);
		}
	}

	/**
	 * Returns true only when super moved the position; then a paused art transition resumes and
	 * the ratio is posted while a mode is announced.
	 */
	@Override public final boolean setTransitionPosition(float ratio){
		boolean changed = false;

		if(super.setTransitionPosition(ratio)){
			changed = true;

			if(albumArtTransition != null) albumArtTransition.resumeIfPending();

			if(lastMode != -1){
				// The float rides in an int argument as its raw bits, for example 0.5f goes as
				// 0x3F000000; receivers turn it back with Float.intBitsToFloat.
				listBus.postNow(this, R.id.msg_list_widget_transition_state_ratio, Float.floatToRawIntBits(layoutTransitionRatio), 0, null);
			}
		}

		return changed;
	}

	@Override public final void onLayoutEnd(){
		super.onLayoutEnd();

		releaseLayout();
	}

	/**
	 * Runs the stop that transitionCallback deferred, once the layout pass is done, and only when
	 * the engine is a Transition2.
	 */
	private void releaseLayout(){
		if(needsStop){
			needsStop = false;
			final LayoutItem lm = getLayoutEngine();
			if(lm instanceof LayoutItem.Transition2) ((LayoutItem.Transition2)lm).stop();
		}
	}

	@Override public final void onLayoutStart(){
		super.onLayoutStart();

		// Each layout pass starts the art transition from a reset state.
		if(albumArtTransition != null) albumArtTransition.reset();
	}

	@Override public final void updateEmptyState(boolean loadComplete){
		// Posted before super, so it comes ahead of any empty-state message raised during the
		// super call.
		listBus.postNow(this, R.id.msg_list_widget_reset_empty_state, 0, 0, null);
		super.updateEmptyState(loadComplete);
	}

	@Override public final void onEmptyStateChanged(boolean empty, int emptyMessageResId){
		if(empty){
			// Scrolling mode 0 for an empty list; once it has content the scroller is set up again
			// for the current engine.
			if(listScrollerView != null) listScrollerView.setScrollingMode(0);
		}else{
			if(listScrollerView != null) setupListScrollerForLayout(getLayoutEngine());
		}
		listBus.postNow(this, R.id.msg_list_widget_empty_state, empty ? 1 : 0, emptyMessageResId, null);
	}

	@Override public final void onTransitionStart(@NonNull ListClickHandler handler, boolean isCommitting, boolean keepExisting){
		// Only click-target handlers are announced, and only when computeMode gives a mode
		// different from the last one.
		if(handler instanceof ListClickHandler.ClickTarget){
			final int mode = computeMode();
			if(mode != lastMode){
				lastMode = mode;

				// Drops any earlier queued message of this type so only the newest mode arrives.
				listBus.removeMessages2(R.id.msg_list_widget_transition_state);
				int flags = 0;
				if(isCommitting) flags |= 1;
				// Flag bits: 1 while committing, 2 when keepExisting; for example committing
				// without keepExisting sends 1.
				if(keepExisting) flags |= 2;
				listBus.postNow(this, R.id.msg_list_widget_transition_state, mode, flags, handler);
			}
		}
	}

	@Override public void onTransitionFinish(@NonNull ListClickHandler lch, @NonNull PowerList list, boolean cleanupOnly, boolean keepExisting, boolean handling){
		if(lastMode != -1){
			lastMode = -1;
			// Posted asynchronously with mode -1 and 1 for cleanupOnly, only if a start was
			// announced.
			listBus.postAsync(R.id.msg_list_widget_transition_state, -1, cleanupOnly ? 1 : 0, lch);
		}
	}

	/** Starts or redirects the layout switch to the given carousel layout id. Returns true only when an active switch was redirected. */
	private boolean applyMenuState(int menuId, boolean animate){
		// Only the normal, vertical and 2D carousel ids are handled. Starting a fresh switch still
		// returns false; only redirecting a switch in progress returns true.
		boolean accepted = true;
		if(menuId != R.id.layout_normal && menuId != R.id.layout_carousel_vertical && menuId != R.id.layout_carousel_2d){
			accepted = false;
		}else{
			final LayoutItem lm = getLayoutEngine();
			// A switch needs touch to be allowed, a carousel engine, and a carousel not already at
			// the target.
			if(isTouchAllowed() && lm instanceof CarouselLayout && ((CarouselLayout)lm).getPos() != menuId){
				TransitionTarget t = pendingTarget;
				if(getTransitionState() == 0){
					if(t == null){
						t = new TransitionTarget();
						pendingTarget = t;
					}
					t.targetId = menuId;
					if(transitionManager.beginTransitionFor(t)){
						currentMenuId = menuId;
						// Animates the new switch forward, instantly when animate is false, over
						// the full touch time.
						transitionManager.animateTo(true, !animate, false, touchAnimTime);
					}

				}else if(t != null && transitionManager.transition == t){
					if(t.targetId == menuId){
						currentMenuId = menuId;
						// Same target again: continues forward, with the time scaled by the
						// current ratio, for example 0.35 s at ratio 0.4 gives 0.14 s.
						transitionManager.animateTo(true, !animate, false, touchAnimTime * layoutTransitionRatio);
						return accepted;

					}
					if(t.lastId == menuId){
						// The previous style again: runs the switch backwards, for example at
						// ratio 0.4 it takes 0.6 times 0.35 s, which is 0.21 s.
						float ratio = 1 - layoutTransitionRatio;
						currentMenuId = menuId;
						transitionManager.animateTo(false, !animate, false, ratio * touchAnimTime);
						return accepted;
					}
					// Any other id: the running switch is completed first, then a new one starts
					// towards menuId; true comes back only if it began.
					transitionManager.runTransition(true, false, true, false, 0, 0);
					t.targetId = menuId;
					if(transitionManager.beginTransitionFor(t)){
						currentMenuId = menuId;
						transitionManager.animateTo(true, !animate, false, touchAnimTime);
						return accepted;
					}
				}
			}
			accepted = false;
		}
		return accepted;
	}

	public final class TransitionTarget extends BaseTransition implements ListClickHandler.Interruptible {
		/**
		 * targetId is the style being switched to, and lastId is the carousel's style when the
		 * switch began, -1 when none is recorded.
		 */
		int targetId;
		int lastId = -1;

		/**
		 * Starts only when the manager is idle and the carousel is not already at targetId; it
		 * records the current style in lastId before preparing the transition and applying the
		 * target style.
		 */
		@Override public final boolean onItemClick(PowerList list, TransitionManager.TransitionTarget source, int pos, int absPos, boolean keepSelection, boolean canAnimate, TransitionManager.TransitionListener listener){
			lastId = -1;
			final TransitionManager tm = transitionManager;
			final LayoutItem lm = getLayoutEngine();
			final int target = targetId;
			if(!tm.active && lm instanceof CarouselLayout && ((CarouselLayout)lm).getPos() != targetId){
				lastId = ((CarouselLayout)lm).getPos();
				if(tm.prepareTransition(canAnimate, this, true)){
					((CarouselLayout)lm).setStyle(target);
					return true;
				}
			}
			return false;
		}

		/**
		 * On a real end, not cleanup, the carousel style is set to lastId, which is then cleared.
		 */
		@Override public final void onEnd(PowerList list, boolean cleanupOnly){
			if(!cleanupOnly){
				final LayoutItem lm = getLayoutEngine();
				if(lm instanceof CarouselLayout){
					((CarouselLayout)lm).setStyle(lastId);
					lastId = -1;
				}
			}
			super.onEnd(list, cleanupOnly);
		}

		/**
		 * While the transition state is 3 and this is the active transition, it snaps with zero
		 * duration towards whichever end matches the carousel's current style. It reports enabled
		 * only when the state is 0.
		 */
		@Override public final boolean isEnabled(){
			final LayoutItem lm = getLayoutEngine();
			final TransitionManager tm = getTransitionManager();
			if(getTransitionState() == 3 && lm instanceof CarouselLayout && tm.transition == this){
				int i = ((CarouselLayout)lm).getPos();
				if(i == targetId){
					tm.animateTo(true, false, false, 0);
				}else if(i == lastId){
					tm.animateTo(false, false, false, 0);
				}
			}
			return getTransitionState() == 0;
		}

	}

	@Override public final void setLayoutEngineRaw(LayoutItem layout){
		super.setLayoutEngineRaw(layout);

		// A newly set carousel engine replays any request that arrived earlier, but only while
		// layout is enabled.
		if(layout instanceof CarouselLayout && isLayoutEnabled()){
			applyPendingState();
		}
	}

	@Override public final void onLayoutDisabled(){
		super.onLayoutDisabled();
		// Drops a queued can-be-enabled message so it does not arrive after the disable.
		listBus.removeMessages2(R.id.msg_layout_can_be_enabled);
	}

	@Override public void onLayoutEnabledChanged(){
		super.onLayoutEnabledChanged();

		// The pending style is replayed before the async notice is posted.
		applyPendingState();

		listBus.postAsync(R.id.msg_layout_can_be_enabled, 1, 0, null);
	}

	private void applyPendingState(){
		// Does nothing without a request, or when that style is already the current one.
		if(requestedId != currentMenuId && requestedId != View.NO_ID){
			applyMenuState(requestedId, animateOnChange);
		}
	}

	/**
	 * Settles transitions and modal states with zero-duration moves, for example when a screen
	 * page goes idle.
	 */
	public final void syncTransition(){
		// State 3 snaps backwards during a drag and forwards otherwise; other active states go
		// backwards only for an interruptible transition.
		if(transitionState == 3){
			if(animating){
				transitionManager.animateTo(false, false, false, 0);
			}else{
				transitionManager.animateTo(true, false, false, 0);
			}
		}else if(transitionState != 0){
			if(transitionManager.interruptible){
				transitionManager.animateTo(false, false, false, 0);
			}else{
				transitionManager.animateTo(true, false, false, 0);
			}
		}else{
			if(animating){
				if(animating){
					((LayoutItem.Transition2)getLayoutEngine()).reset();
					releaseLayout();
				}
			}
		}

		// Leaves selection mode, or closes an open popup through its controller, whose release
		// then returns the item view.
		if(modalState == 1){
			selectionManager.finishCheckMode();
		}else if(modalState == 2 && getModalState() == 2){
			if(modalPopup != null){
				getContext();
				final ContextMenuController controller = getPopupMenuHelper();
				if(controller != null) controller.close(false);
			}
		}
	}

	public void setSearchText(@NonNull String text){}

	public final void refreshArt(){
		if(albumArtTransition != null) albumArtTransition.clearAndRefresh();
	}

	@Override public final String getStateName(int key){
		String rv = null;
		switch(key){
			// Only the search text key is answered; any other key gives null.
			case R.id.state_current_search_text:
				rv = getSearchText();
				break;
		}
		return rv;
	}
	@Nullable public String getSearchText(){ return null; }

	@Override public int getStateIndex(int key){
		int rv;
		switch(key){
			case R.id.msg_list_widget_transition_state:
				// The current transition mode, -1 when none is announced.
				rv = lastMode;
				break;
			default:
				rv = super.getStateInt(key);
		}
		return rv;
	}

	@Override public final float getStateFloat(int key){
		float rv = 0;
		switch(key){
			case R.id.msg_list_widget_transition_state_ratio:
				// The layout ratio while a mode is announced, otherwise 0, matching what
				// setTransitionPosition posts.
				rv = lastMode != -1 ? layoutTransitionRatio : 0;
				break;
		}
		return rv;
	}

	@Override public Object getStateValue(int key){
		Object rv = null;
		switch(key){
			case R.id.state_view_recycler:
				rv = viewRecycler;
				break;
			default:
				rv = super.getStateObject(key);
		}
		return rv;
	}

	@Override public com.lanvobex.widget.MsgBus getStateMsgBus(){
		// The looked-up list bus, or its placeholder, must also be a MsgBus, or this cast throws
		// ClassCastException.
		return (com.lanvobex.widget.MsgBus)listBus;
	}

	@Override public int getStateBusId(){
		return getId();
	}

	// The application's registry holds the newer state buses; their getters read the states above.
	@Override public int getIntState(int key){ return getStateIndex(key); }
	@Override public long getLongState(int key){ return getStateLong(key); }
	@Override public String getStringState(int key){ return getStateName(key); }
	/**
	 * Reports whether the key has a state, not a stored boolean value.
	 */
	@Override public boolean getBooleanState(int key){ return hasState(key); }
	@Override public float getFloatState(int key){ return getStateFloat(key); }
	@Override public Object getObjectState(int key){ return getStateValue(key); }

	@Override public void onBusMsg(MessageBus bus, int type, int i, int j, Object o){
		switch(type){
			case R.id.msg_skin_cmd_refresh_art:
				refreshArt();
				break;
			case R.id.msg_list_widget_set_art:
				// i == 1 releases the art drawable; otherwise a Drawable payload is set, and any
				// other payload also clears it.
				boolean releaseArt = i == 1;
				if(!releaseArt && o instanceof Drawable){
					setMilkTempDrawableWrapper((Drawable)o);
				}else{
					setMilkTempDrawableWrapper(null);
				}
				break;

			case R.id.msg_list_widget_select_all:
				setSelectAllInSelection(true, true);
				break;
			case R.id.msg_list_widget_select_none:
				setSelectAllInSelection(false, true);
				break;

			case R.id.msg_list_widget_toggle_selection_mode:
				if(modalState == 0){
					// Toggles between no modal state and selection mode; a popup (state 2) is left
					// alone.
					startSelection(null);
				}else if(modalState == 1){
					selectionManager.finishCheckMode();
				}
				break;
			case R.id.msg_list_widget_set_selection_mode:
				// i 0 ends selection mode and i 1 starts it; other values are ignored.
				switch(i){
					case 0:
						if(modalState == 1){
							selectionManager.finishCheckMode();
						}
						break;

					case 1:
						if(modalState == 0){
							startSelection(null);
						}
						break;
				}
				break;

			case R.id.msg_list_widget_invalidate_list:
				// Ignored while detached.
				if(isAttachedToWindow()){
					refreshContent();
				}
				break;

			case R.id.msg_list_widget_set_searchtext:
				if(o instanceof String){
					setSearchText((String)o);
				}
				break;

			case R.id.msg_list_widget_set_layout:
				// The request is stored before it is tried, so applyPendingState can replay it
				// when the engine or the enabled state changes. Bit 28 of j asks for animation,
				// for example j = 0x10000000 animates.
				requestedId = i;
				animateOnChange = (j & (1 << 28)) != 0;
				applyMenuState(i, animateOnChange);
				break;

			case R.id.msg_screenpage_idle_reached:
				syncTransition();
				break;

			case R.id.msg_list_widget_update_aa_transition:
				AlbumArtTransition aat = albumArtTransition;
				if(aat != null) aat.setTransitionParams(i, j);
				break;
			// The selection menu, closed by Back, tells its command bus (this list's) msg_animate_unfocus
			case R.id.msg_list_widget_cancel_selection, R.id.msg_animate_unfocus:
				if(modalState == 1){
					selectionManager.finishCheckMode();
				}
				break;

			case R.id.msg_h_observable_drag_state:
				// 1 pins the movable action bar, 2 unpins it, and any other value makes it
				// immovable.
				switch(i){
					case 1:
						setMoveableAbPinned(true);
						break;
					case 2:
						setMoveableAbPinned(false);
						break;
					default:
						setMoveableAbToImmoveable();
						break;
				}
				break;
		}
	}

	public abstract void refreshContent();

	/**
	 * Its result is compared with lastMode, so a new value is announced only when it differs.
	 */
	public abstract int computeMode();

	/** Fills wh[0] and wh[1] with the item width and height. Returns false if not available. */
	public abstract boolean computeBounds(int[] wh);

	/** Binds the popup item view for the given width. */
	public abstract void bindItemView(@NonNull View view, int width);

	/**
	 * What a popup needs to put its item view back: the owning list, the item, the detached view
	 * and the touch handler that was active before the popup.
	 */
	public static final class ModalPopupState extends PowerList.ItemInfo {

		@NonNull public final PowerList list;
		@NonNull public final ListItem item;
		@NonNull public final View view;
		@NonNull public final TouchEventHandler touchHandler;

		public ModalPopupState(@NonNull PowerList list, @NonNull ListItem item, @NonNull View view, @NonNull TouchEventHandler touchHandler){
			this.list = list;
			this.item = item;
			this.view = view;
			this.touchHandler = touchHandler;
		}

		/**
		 * The movable action bar's translation when the popup opened; headerHidden records whether
		 * onBind hid the header.
		 */
		public float savedTranslationY;
		public boolean headerHidden;
	}

	/** A lengthy config shared between lists. */
	public final class ListConfig {
		/**
		 * The only mutable field, written by onApplyWindowInsets when insetsEnabled is true.
		 */
		public int statusBarHeight;

		public final float scale;

		public final int columnCount;
		public final int headerHeight;
		public final int gravityMode;
		public final int orientation;

		public final int marginStart;
		public final int marginEnd;

		public final int marginTop;
		public final int marginBottom;
		public final int offsetLeft;
		public final int offsetTop;
		public final int offsetRight;
		public final int offsetBottom;

		public final float flingSpeed;
		public final float speedFactor;
		public final float dampFactor;
		public final float minAlpha;
		public final boolean insetsEnabled;

		public final int itemWidthMin;
		public final int itemWidthMax;
		public final int itemHeightMax;
		public final int itemHeightMin;
		public final int itemWidthLimit;

		public final int itemPadLeft;
		public final int itemPadTop;
		public final int itemPadRight;
		public final int itemPadBottom;
		public final int sideSpacing;
		public final int topSpacing;
		public final int bottomSpacing;

		public final int edgeSpacing;
		public final int extraSpace;

		public final int dividerStart;
		public final int dividerEnd;
		public final int insetStart;
		public final int insetEnd;

		public final int backgroundResId;
		public final boolean trackEnabled;

		public final float commitTime;
		public final float manualCommitTime;
		public final float cancelTime;

		public final float openAnim;
		public final float closeAnim;
		public final float closeAnimAlt;
		public final float fadeAnim;
		public final float fadeOutAnim;
		public final float menuAnim;
		public final float menuCloseAnim;

		// Values with no attribute of their own, set at the end of the constructor from the
		// attributes above or from the plain defaults that their users name.
		/** Transition times in seconds (TransitionManager.runTransition reads them as seconds). */
		public final float baseScale, fadeScale, filterScale, libraryScale, albumScale, artistScale, delaySeconds;
		/** Row heights in px for VerticalGridEdgeEffect's list layouts; -1 sizes from the column width. */
		public final int listColumnCount, compactColumnCount, detailedColumnCount;
		/** Gaps in px between grid items. */
		public final int gridMode, wideGridMode, placeholderGridMode, placeholderWideGridMode, cursorGridMode, cursorWideGridMode, gridSpacing;
		/** Header row (ListItemRow) item widths, spacing and span. */
		public final int itemWidth, largeItemWidth, fixedItemWidth, fixedWidth, placeholderWidth, defaultWidth, cursorItemWidth, itemMargin, rowPadding, rowSpan;
		/** CarouselLayout's arguments, in its constructor's order, and SwipeController's speed divisors. */
		public final int itemsCount, itemSize, itemSpacing, sidePadding, xSlide, ySlide, vMargin, sideScale, vScale, textGroupVOffset, shownCount, opacityCurve;
		public final float minStep, vSizeRatio, vOpacityRatio, sideSizeRatio, sideOpacityRatio, swipeDistance, swipeVelocity;


		/**
		 * A configId of -1 uses the built-in defaults below; otherwise each field is read from the
		 * style, with the same kind of defaults where attributes are missing.
		 */
		public ListConfig(Context context, int configId){
			if(configId != -1){
				final DisplayMetrics dm = context.getResources().getDisplayMetrics();
				final TypedArray a = context.obtainStyledAttributes(configId, R.styleable.ListWidgetConfig);
				// Read as a fraction with base 1, so an attribute of 50% gives 0.5.
				scale = a.getFraction(R.styleable.ListWidgetConfig_config_list_widget_scale, 1, 1, 1);
				columnCount = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_num_columns, 1);
				headerHeight = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_header_height, 0);
				gravityMode = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_gravity, 0);
				orientation = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_orientation, 2);

				marginStart = a.getDimensionPixelOffset(R.styleable.ListWidgetConfig_config_list_widget_margin_start, 0);
				marginEnd = a.getDimensionPixelOffset(R.styleable.ListWidgetConfig_config_list_widget_margin_end, 0);
				marginTop = a.getDimensionPixelOffset(R.styleable.ListWidgetConfig_config_list_widget_margin_top, 0);
				marginBottom = a.getDimensionPixelOffset(R.styleable.ListWidgetConfig_config_list_widget_margin_bottom, 0);
				offsetLeft = a.getDimensionPixelOffset(R.styleable.ListWidgetConfig_config_list_widget_content_offset_left, 0);
				offsetTop = a.getDimensionPixelOffset(R.styleable.ListWidgetConfig_config_list_widget_content_offset_top, 0);
				offsetRight = a.getDimensionPixelOffset(R.styleable.ListWidgetConfig_config_list_widget_content_offset_right, 0);
				offsetBottom = a.getDimensionPixelOffset(R.styleable.ListWidgetConfig_config_list_widget_content_offset_bottom, 0);

				flingSpeed = a.getFloat(R.styleable.ListWidgetConfig_config_list_widget_fling_speed, -10f);
				speedFactor = a.getFloat(R.styleable.ListWidgetConfig_config_list_widget_speed_factor, 5.5f);
				dampFactor = a.getFloat(R.styleable.ListWidgetConfig_config_list_widget_damp_factor, 0.75f);
				minAlpha = a.getFloat(R.styleable.ListWidgetConfig_config_list_widget_min_alpha, 0.5f);
				insetsEnabled = a.getBoolean(R.styleable.ListWidgetConfig_config_list_widget_window_insets_enabled, false);
				itemWidthMin = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_item_width_min, 100);

				itemWidthMax = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_item_width_max, 200);
				itemHeightMax = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_item_height_max, 200);
				itemHeightMin = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_item_height_min, 100);
				// Capped at the display width, for example 1200 px on a 1080 px wide display gives
				// 1080; the defaults branch just uses 100.
				itemWidthLimit = Math.min(a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_item_width_limit, 100), dm.widthPixels);

				itemPadLeft = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_item_pad_left, 100);
				itemPadTop = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_item_pad_top, 100);
				itemPadRight = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_item_pad_right, 100);
				itemPadBottom = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_item_pad_bottom, 100);
				sideSpacing = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_side_spacing, 100);
				topSpacing = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_top_spacing, 100);
				bottomSpacing = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_bottom_spacing, 100);
				edgeSpacing = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_edge_spacing, 0);

				extraSpace = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_extra_space, 0);

				dividerStart = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_divider_start, 0);
				dividerEnd = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_divider_end, 0);
				insetStart = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_inset_start, 0);
				insetEnd = a.getDimensionPixelSize(R.styleable.ListWidgetConfig_config_list_widget_inset_end, 0);

				// -1 when no background is given.
				backgroundResId = a.getResourceId(R.styleable.ListWidgetConfig_config_list_widget_background, -1);
				trackEnabled = false;
				// Milliseconds turned into seconds, for example the default 250 gives 0.25f.
				commitTime = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_commit_time, 250) / 1000f;
				manualCommitTime = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_manual_commit_time, 250) / 1000f;
				cancelTime = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_cancel_time, 500) / 1000f;

				openAnim = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_open_time, 250) / 1000f;
				closeAnim = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_close_time, 250) / 1000f;
				closeAnimAlt = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_close_time, 250) / 1000f;
				fadeAnim = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_fade_time, 250) / 1000f;
				fadeOutAnim = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_fade_out_time, 250) / 1000f;

				menuAnim = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_open_menu_time, 550) / 1000f;
				menuCloseAnim = a.getInteger(R.styleable.ListWidgetConfig_config_list_widget_close_menu_time, 650) / 1000f;

				a.recycle();

			}else{
				// defaults
				scale = 1.0f;
				columnCount = 1;
				headerHeight = 0;
				gravityMode = 0;
				orientation = 1;
				marginStart = marginEnd = marginTop = marginBottom = 0;
				offsetLeft = offsetTop = offsetRight = offsetBottom = 0;
				flingSpeed = -10f;
				speedFactor = 5.5f;
				dampFactor = 0.75f;
				minAlpha = 0.5f;
				insetsEnabled = false;
				itemWidthMin = itemWidthMax = itemHeightMin = itemHeightMax = 100;
				itemWidthLimit = 100;

				itemPadLeft = itemPadRight = itemPadTop = itemPadBottom = 100;
				sideSpacing = topSpacing = bottomSpacing = 100;
				edgeSpacing = 0;
				extraSpace = 0;
				dividerStart = dividerEnd = 0;
				insetStart = insetEnd = 0;
				backgroundResId = -1;
				trackEnabled = false;
				commitTime = manualCommitTime = fadeAnim = fadeOutAnim = openAnim = closeAnim = closeAnimAlt = 0.25f;
				cancelTime = 0.5f;
				menuAnim = 0.55f;
				menuCloseAnim = 0.65f;
			}

			// Runs after both branches and copies fields they assigned, so each branch must set
			// every final it reads here, which Java's definite-assignment rule for finals
			// enforces.
			baseScale = albumScale = openAnim;
			fadeScale = filterScale = fadeAnim;
			libraryScale = closeAnim;
			artistScale = closeAnimAlt;
			delaySeconds = fadeOutAnim;
			listColumnCount = compactColumnCount = itemHeightMin;
			detailedColumnCount = itemHeightMax;
			gridMode = wideGridMode = placeholderGridMode = placeholderWideGridMode = cursorGridMode = cursorWideGridMode = gridSpacing = edgeSpacing;
			itemWidth = fixedItemWidth = fixedWidth = defaultWidth = cursorItemWidth = itemWidthMin;
			largeItemWidth = placeholderWidth = itemWidthMax;
			itemMargin = sideSpacing;
			rowPadding = extraSpace;
			rowSpan = columnCount;
			// Two neighbours each side, 0.8 of the free height, centred, no size cap, flags,
			// offsets or margins; no rotation or lift; steps of half an item, side items at 0.6.
			itemsCount = 2;
			minStep = 0.8f;
			itemSize = android.view.Gravity.CENTER;
			itemSpacing = sidePadding = xSlide = ySlide = vMargin = sideScale = vScale = textGroupVOffset = shownCount = opacityCurve = 0;
			vSizeRatio = vOpacityRatio = 0f;
			sideSizeRatio = 0.5f;
			sideOpacityRatio = 0.6f;
			// SwipeController's own defaults.
			swipeDistance = 0.65f;
			swipeVelocity = 0.55f;
		}
	}
}
