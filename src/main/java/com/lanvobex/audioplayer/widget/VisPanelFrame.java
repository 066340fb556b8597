/*
 * Shows a list of visualizer presets in a panel that switches between a compact thumbnail layout
 * driven by the main adapter and an expanded list driven by a search adapter. On attach it finds
 * the list, builds the main adapter and the compact layout, subscribes to three buses and applies
 * the player's current preset. Bus messages either apply a preset or collapse the panel. A mode
 * transition request runs a shared-item transition between the two adapters and sets
 * transitionState to 1 or 2, and the finish callback settles it at 3 or resets it to 0. Clicks,
 * like toggles and search text lead to requeries, player load commands and rating commands.
 */
package com.lanvobex.audioplayer.widget;

import common.Adapter;
import common.ArtworkLoader;
import common.ArtworkLoaders;
import common.BusMessageTarget;
import common.EdgeToEdgeHelper;
import common.FeatureFlags;
import common.IndexedListItem;
import common.ItemClickListener;
import common.ItemGestureListener;
import common.ItemHolder;
import common.ItemInfo;
import common.ItemLoader;
import common.ItemScroller;
import common.LayoutItem;
import common.ListItemState;
import common.ListLayoutState;
import common.ListScroller;
import common.ListSelection;
import common.ListStateListener;
import common.ListUtils;
import common.MilkDataChange;
import common.MilkPresetState;
import common.ModalController;
import common.ModalControllers;
import common.ModeIds;
import common.PanelModeListener;
import common.PowerListCallbacks;
import common.PresetAdapter;
import common.PresetQueryState;
import common.QueryState;
import common.RatingStore;
import common.ScrollController;
import common.ScrollResources;
import common.ScrollSettings;
import common.ScrollableItemState;
import common.ScrollerHolder;
import common.StyleableAttrs;
import common.TransitionRequest;
import common.VisPanelController;
import common.VisPanelOutline;
import common.WeakSerialMap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;
import com.lanvobex.widget.base.EditText;
import com.lanvobex.widget.base.FastCheckBoxOnly;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.Shim;
import com.lanvobex.widget.list.PowerList;
import com.lanvobex.widget.list.PowerListSharedItemTransition;
import com.lanvobex.widget.player.list.AAItemView;

import java.util.HashMap;

public final class VisPanelFrame extends FastLayout implements PowerListCallbacks, MsgBusSubscriber, PanelModeListener, ListStateListener, ItemClickListener, ItemGestureListener, TextWatcher {
	public static final String[] PRESET_PROJECTION = {
			"milk_presets._id", "milk_presets.name", "milk_presets.author",
			"milk_preset_containers.name", "milk_preset_containers.type", "milk_presets.rating",
	};

	/**
	 * Pixel sizes read from styled attribute indices 0 and 1, each defaulting to 100. Width sizes
	 * the compact layout item and height sizes the expanded list rows.
	 */
	public final int thumbWidth, thumbHeight;

	public PowerList powerList;

	/**
	 * Display labels keyed by integer codes, filled once in the constructor.
	 */
	public final WeakSerialMap labels = new WeakSerialMap(8, 0);

	public final PackageManager packageManager;

	public final VisPanelController panel;

	public final MsgBus appBus, guiBus;
	public final StateBus stateBus;
	public final MsgBus playerMsgBus;

	public ArtworkLoader artworkLoader;
	public PresetAdapter mainAdapter, searchAdapter;
	public ModalController modalController;

	/** 0 - idle, 1 - expand animation, 2 - collapse animation, 3 - preset list shown */
	public int transitionState = 0;
	/**
	 * Both are built lazily on first use and then reused for every later transition.
	 */
	public TransitionRequest visTransition, presetTransition;
	/**
	 * Item clicked while the panel is expanded. It is selected when the next expand transition
	 * starts, then cleared.
	 */
	public ItemHolder pendingItem;
	/**
	 * Index clicked in the compact state, or -1 for none. The next list-mode transition consumes
	 * it and resets it to -1.
	 */
	public int pendingPosition = -1;

	public MilkPresetState currentPreset;
	/**
	 * Row id of currentPreset, or 0 when no preset is applied.
	 */
	public long currentRowId;

	public EditText searchEdit;
	/** trimmed */
	public String searchText;

	/**
	 * Per-item packed ints where the low three bits hold the like state plus one, so 0 there means
	 * the item was not toggled in this panel.
	 */
	public final RatingStore ratings = new RatingStore(32);
	public final HashMap extras = new HashMap<>(8);

	public Shim shim;

	/**
	 * Set by setRatingFor and cleared by resetVisPanel, which may broadcast a data change when it
	 * is set.
	 */
	public boolean ratingChanged;

	public VisPanelFrame(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public VisPanelFrame(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		panel = new VisPanelController(context, attrs, defStyleAttr, defStyleRes, this, null);

		// The app and state buses must be present in the context or construction throws, while the
		// GUI bus falls back to a no-op bus, so later calls on it need no null checks.
		appBus = MsgBusHelper.fromContextOrThrow(context, R.id.bus_app);
		guiBus = MsgBusHelper.fromContextOrNoop(context, R.id.bus_gui);
		stateBus = StateBusHelper.fromContextMainThOrThrow(context, R.id.bus_player);
		playerMsgBus = stateBus.getStateMsgBus();

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.VIS_PANEL_FRAME, defStyleAttr, defStyleRes);
		thumbWidth = a.getDimensionPixelSize(0, 100);
		thumbHeight = a.getDimensionPixelSize(1, 100);
		a.recycle();

		labels.put(10, context.getString(R.string.APK));
		labels.put(5, context.getString(R.string.vis_preset_compiled));
		labels.put(1, context.getString(R.string.vis_preset_builtin));
		labels.put(20, context.getString(R.string.vis_preset_dir));
		labels.put(15, context.getString(R.string.ZIP));
		labels.put(8, context.getString(R.string.vis_preset_own_apk));

		packageManager = context.getPackageManager();

		// The outline provider is applied only on API 28 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			setOutlineProvider(VisPanelOutline.OUTLINE);
		}
	}

	@Override public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		Context context = getContext();

		ViewGroup parent = (ViewGroup)getParent();

		panel.onViewAttachedToWindow(this);

		// Runs only on the first attach that finds the list, and later attaches reuse the list and
		// adapters.
		if (powerList == null) {
			powerList = findViewById(R.id.vis_panel_list);
			if (powerList != null) {
				artworkLoader = ArtworkLoaders.get(context);
				mainAdapter = new PresetAdapter(this, context, artworkLoader, powerList, 1);

				// presetTransition captures mainAdapter when it first builds the request, so the
				// adapter must exist before this call. Applying its state makes the list start in
				// the compact layout.
				TransitionRequest tr = presetTransition();
				ListItemState i = (ListItemState)tr.item;
				powerList.scroller.applyItemState(i, (ItemInfo)tr.info, (ItemScroller)tr.handler);

				powerList.touchListener = this;
				powerList.fastLayout = this;
			}
		}
		// The layout must contain this field, otherwise adding the listener fails with a null
		// dereference.
		searchEdit = findViewById(R.id.vis_panel_edittext);
		searchEdit.addTextChangedListener(this);

		boolean enabled = ModalController.ENABLED;
		modalController = ModalControllers.get(context);

		guiBus.subscribe(this);
		appBus.subscribe(this);
		playerMsgBus.subscribe(this);

		// Announces the panel with itself as the object, and detach sends the same message with
		// null.
		guiBus.deliver(this, R.id.msg_gui_vis_panel_loaded, 0, 0, this);
		applyPreset((MilkPresetState)stateBus.getObjectState(R.id.state_player_milk_preset));
	}

	/**
	 * A service connection re-reads the preset state and a preset change applies the message
	 * object. Playing-state, navigation and vis-mode messages collapse the panel unless their
	 * keep-open condition holds, and all other messages are ignored. For example, a playing-state
	 * message with arg1 0 while the panel is not expanded reaches collapse(false, true).
	 */
	@Override public final void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object obj) {
		if (msg == R.id.msg_player_service_connected) {
			applyPreset((MilkPresetState)stateBus.getObjectState(R.id.state_player_milk_preset));
		} else if (msg == R.id.msg_player_milk_preset_changed) {
			applyPreset((MilkPresetState)obj);
		} else {
			VisPanelController panel = this.panel;
			if (msg == R.id.msg_player_playing_state_changed || msg == R.id.msg_player_playing_state_changed_alt) {
				boolean playing = arg1 == 1;
				if (playing || panel.isExpanded()) {
					return; // keep open
				}
			} else if (msg == R.id.nav_eq || msg == R.id.nav_lib || msg == R.id.nav_lyrics || msg == R.id.nav_search) {
				if (panel.isExpanded()) {
					return; // keep open
				}
			} else if (msg == R.id.msg_gui_vis_mode_changed) {
				int visMode = arg1;
				if (visMode != 0 || panel.isExpanded()) {
					return; // keep open
				}
			} else {
				return;
			}
			panel.collapse(false, true);
		}
	}

	/**
	 * Unsubscribes from all three buses first so no message reaches a detached view. Dropping the
	 * shim forces a fresh lookup on the next expand.
	 */
	@Override public final void onDetachedFromWindow() {
		playerMsgBus.unsubscribe(this);
		guiBus.unsubscribe(this);
		appBus.unsubscribe(this);

		if (modalController != null) {
			modalController.hide(this);
			modalController = null;
		}
		shim = null;

		guiBus.deliver(this, R.id.msg_gui_vis_panel_loaded, 0, 0, null);

		super.onDetachedFromWindow();
	}

	@Override public final void onItemHighlighted(ItemHolder item) {
		// ignore
	}

	/**
	 * When expanded, it records the item, then creates the search adapter or requeries it. The
	 * panel reloads instead when the adapter's query already targets the current preset id. When
	 * not expanded, it remembers the index, selects the item and asks the player to load the
	 * preset by id.
	 */
	@Override public final void onItemClick(ItemHolder item) {
		VisPanelController panel = this.panel;

		if (panel.isExpanded()) {
			pendingItem = item;
			View v = item.itemView;
			// VisPanelItemView keeps its pressed state, so the pressed look is cleared here by
			// hand.
			v.setPressed(false);
			v.jumpDrawablesToCurrentState();

			PresetAdapter searchAdapter = this.searchAdapter;
			if (searchAdapter == null) {
				searchAdapter = this.searchAdapter = new PresetAdapter(this, getContext(), artworkLoader, powerList, 0);
				searchAdapter.requery();
			} else {
				QueryState query = searchAdapter.query;
				if (query != null) {
					MilkPresetState currentPreset = this.currentPreset;
					if (currentPreset != null) {
						PresetQueryState pq = (PresetQueryState)query;
						if (pq.presetId == currentPreset.presetId) {
							panel.reload();
							return;
						}
					}
				}
				searchAdapter.requery();
			}
		}
		else {
			pendingPosition = item.index;

			AAItemView v = (VisPanelItemView)item.itemView;

			// A missing item view gives id -1, which skips the load command below.
			long id = v == null ? -1 : v.itemId;

			if (powerList != null) {
				ListItemState currentItem = powerList.itemStore.getCurrentItem();
				ListSelection.select(currentItem, item);
			}

			int position = item.index;
			if (id != -1) {
				MsgBusHelper.fromContextOrThrow(getContext(), R.id.bus_player_cmd).send(this, R.id.cmd_player_load_milk_preset_id, position, 0, id);
			}
		}
	}

	/**
	 * A long press on the like view toggles the rating just like a tap and consumes the event,
	 * while other children return false.
	 */
	@Override public final boolean canItemLongClick(ItemHolder item, View v) {
		AAItemView itemView = (VisPanelItemView)item.itemView;
		if (itemView != null && v.getId() == R.id.like) {
			setRatingFor(itemView.itemId, v);
			return true;
		}
		return false;
	}

	@Override public final boolean onItemChildClick(ItemHolder item, View v) {
		AAItemView itemView = (VisPanelItemView)item.itemView;
		if (itemView != null && v.getId() == R.id.like) {
			setRatingFor(itemView.itemId, v);
			return true;
		}
		return false;
	}

	/**
	 * While the list is shown (state 3), the call is treated as a collapse request and returns
	 * true.
	 */
	@Override public final boolean isSelecting() {
		if (transitionState == 3) {
			panel.collapse(false, true);
			return true;
		}
		return false;
	}

	@Override public final void onScrollStarted(float velocityX, float velocityY, boolean fling) {
		// do nothing
	}

	@Override public final boolean onPreFling(float velocityX, float velocityY, boolean inflatedY) {
		return false;
	}

	@Override public final void onTouchFlingEnd(float velocityX, float velocityY) {
	}

	/**
	 * Does nothing until the list exists. For expanded mode with a LayoutItem current, it maps the
	 * anchored index through its main-adapter id into the search cursor. For list mode with a
	 * ListLayoutState current, it maps the search-adapter id back into the main cursor. A
	 * targetIndex of -1 means no matching row was found.
	 */
	@Override public final void onTransitionRequested(BusMessageTarget target, int mode, boolean animated) {
		PowerList powerList = this.powerList;
		if (powerList == null) {
			return;
		}

		Context context = getContext();

		ListItemState contentItem = powerList.itemStore.getCurrentItem();

		VisPanelController panel = this.panel;
		ModeIds modeIds = panel.modeIds;

		int index;
		long id;
		int viewportStart;
		int viewportEnd;
		int targetIndex;

		if (mode == modeIds.expandedMode && contentItem instanceof LayoutItem) {
			Adapter adapter = searchAdapter;
			TransitionRequest tr = visTransition;

			if (tr == null) {
				// Expanded layout state and scroll controller are built once and kept in
				// visTransition.
				ScrollableItemState layoutItem = new ListLayoutState(1, thumbHeight, getResources().getDisplayMetrics().density);
				layoutItem.sceneId = R.id.scene_vis_item_list;

				ScrollResources scrollRes = new ScrollResources(context);
				ScrollSettings scrollSettings = new ScrollSettings(scrollRes, false);
				ScrollController scroller = new ScrollController(scrollSettings);

				tr = visTransition = new TransitionRequest(layoutItem, adapter, scroller, 0);
			}
			// Example: anchored index 4 with main id 37 passes cursor, id 37, fallback index 4 and
			// the viewport bounds to computeIndex. An unknown id (-1) skips the lookup.
			index = ((IndexedListItem)contentItem).getIndex();
			id = mainAdapter.idAt(index);
			if (id != -1) {
				viewportStart = contentItem.viewport.start();
				viewportEnd = contentItem.viewport.end();
				targetIndex = EdgeToEdgeHelper.computeIndex(adapter.cursor, id, index,
						viewportStart,
						viewportEnd,
						false
				);
			} else {
				targetIndex = -1;
			}
			if (powerList.scroller.runTransition(
					PowerListSharedItemTransition.class,
					null,
					tr,
					index,
					targetIndex,
					false,
					true,
					null)) {
				// The side effects below run only when the scroller accepted the transition.
				transitionState = 1;
				// Selects the pending click in the item state that now backs the list.
				if (this.powerList != null && pendingItem != null) {
					ListSelection.select(this.powerList.itemStore.getCurrentItem(), pendingItem);
					pendingItem = null;
				}

				Shim shim = this.shim;
				if (shim == null) {
					// Looked up once in the grandparent and cached. Layering and drawing are
					// turned off, and the panel receives its clicks while it is visible.
					View view = ((View)getParent().getParent()).findViewById(R.id.vis_panel_shim);
					if (view instanceof Shim) {
						shim = (Shim)view;

						this.shim = shim;

						shim.setLayerType(LAYER_TYPE_NONE, null);
						shim.setWillNotDraw(true);
					}
				}
				if (shim != null) {
					shim.clickListener = panel;
					shim.setVisibility(View.VISIBLE);
				}

				// resetVisPanel unsets this modal scene.
				guiBus.send(this, R.id.cmd_gui_set_modal, R.id.scene_vispanel_expanded, 0, null);
			}
		}
		else if (mode == modeIds.listMode && contentItem instanceof ListLayoutState) {
			TransitionRequest tr = presetTransition();
			Adapter adapter = searchAdapter;
			index = pendingPosition;

			MilkPresetState currentPreset = this.currentPreset;
			// With no clicked position, the current preset's row id is located in the search
			// cursor instead.
			if (index == -1 && currentPreset != null) {
				id = currentPreset.rowId;
				viewportStart = contentItem.viewport.start();
				viewportEnd = contentItem.viewport.end();
				index = EdgeToEdgeHelper.computeIndex(adapter.cursor, id, index,
						viewportStart,
						viewportEnd,
						false
				);
			}
			pendingPosition = -1;
			Adapter mainAdapter = this.mainAdapter;
			// The id is re-read from the search adapter at the chosen index before being mapped
			// into the main cursor.
			if (index != -1 && (id = adapter.idAt(index)) != -1) {
				viewportStart = contentItem.viewport.start();
				viewportEnd = contentItem.viewport.end();
				targetIndex = EdgeToEdgeHelper.computeIndex(mainAdapter.cursor, id, index,
						viewportStart,
						viewportEnd,
						false
					);

			} else {
				targetIndex = -1;
			}

			// The compact layout position is overwritten only when a target was found, and
			// otherwise it keeps its previous value.
			if (targetIndex != -1) {
				((LayoutItem)tr.item).position = targetIndex;
			}
			if (powerList.scroller.runTransition(
					PowerListSharedItemTransition.class,
					null,
					tr,
					index,
					targetIndex,
					false,
					true,
					null)) {
				transitionState = 2;
			}
		}
	}

	@Override public final int getHitTestType(View child) {
		return 2;
	}

	/**
	 * Returns 2 for every child, but the close button also acts. Expanded, it posts vis mode 0.
	 * Otherwise it clears non-empty search text, and with empty text it collapses the panel.
	 */
	@Override public final int getChildTouchType(View child) {
		int id = child.getId();
		if (id == R.id.close_button) {
			VisPanelController panel = this.panel;
			if (panel.isExpanded()) {
				guiBus.post(R.id.cmd_gui_set_vis_mode, 0, 0, null);
			} else {
				EditText editText = searchEdit;
				if (editText != null && editText.getText().length() != 0) {
					// Clearing the text goes through onTextChanged, which requeries the search
					// adapter if the trimmed text differed.
					editText.setText("");
				} else {
					panel.collapse(false, true);
				}
			}
		}

		return 2;
	}

	/**
	 * If an expand completes, the state becomes 3 and the modal is shown, while a cancelled expand
	 * resets the panel. If a collapse completes, the panel resets, while a cancelled collapse
	 * returns to 3 with the modal shown. Other states are ignored.
	 */
	@Override public final void onTransitionFinished(BusMessageTarget target, boolean completed, int scrollerState, int direction) {
		PowerList powerList = this.powerList;
		if (powerList == null) {
			return;
		}
		ListScroller scroller = powerList.scroller;
		int transitionState = this.transitionState;
		if (transitionState == 1) {
			scroller.setTransitionActive(completed, false, false, 0);

			if (!completed) {
				resetVisPanel();
			} else {
				this.transitionState = 3;

				if (modalController != null) {
					modalController.show(this);
				}
			}
		} else if (transitionState == 2) {
			scroller.setTransitionActive(completed, false, false, 0);

			if (completed) {
				resetVisPanel();
			} else {
				this.transitionState = 3;

				if (modalController != null) {
					modalController.show(this);
				}
			}
		}
	}

	@Override public final void onTransitionProgress(BusMessageTarget target, float offset) {
		PowerList powerList = this.powerList;
		int transitionState = this.transitionState;
		// Offsets are forwarded only while an expand or collapse is running.
		if ((transitionState == 1 || transitionState == 2) && powerList != null) {
			powerList.itemStore.setScrollOffset(offset);
		}
	}

	/**
	 * Returns the panel to idle by hiding the modal and shim, unsetting the modal scene, posting
	 * any pending rating change and clearing the open flag.
	 */
	public final void resetVisPanel() {
		if (modalController != null) {
			modalController.hide(this);
		}
		Shim shim = this.shim;
		if (shim != null) {
			// The shim listener is detached only if it still points at this panel.
			if (shim.clickListener == panel) {
				shim.clickListener = null;
			}
			shim.setVisibility(View.GONE);
		}

		transitionState = 0;
		guiBus.post(R.id.cmd_gui_unset_modal, R.id.scene_vispanel_expanded, 0, null);

        if (ratingChanged) {
            ratingChanged = false;

            // At most one data-change post per reset, and only when the milk state mode equals 4
            // or the list reports compact.
            if (FeatureFlags.milkState.mode == 4 || ListUtils.instance.isCompact()) {
                MsgBusHelper.fromContextOrThrow(getContext(), R.id.bus_app).post(R.id.msg_app_milk_data_changed, 0, 0, MilkDataChange.EMPTY);
            }
        }

		FeatureFlags.INSTANCE.setVisPanelOpen(false);
	}

	/**
	 * v must be a FastCheckBoxOnly or the cast throws. Example: a stored entry 24 with
	 * checkedState 1 becomes (24 & ~7) | 2 = 26. checkedState 1 sends rating 5, 2 sends 1, and
	 * anything else sends 0, with the id as a string.
	 */
	public final void setRatingFor(long itemId, View v) {
		int rating;
		int checkedState = ((FastCheckBoxOnly)v).checkedState;

		// low 3 bits keep the like state + 1
		ratings.put((ratings.get(0, itemId) & ~7) | (checkedState + 1), itemId);

		switch (checkedState) {
			case 1: rating = 5; break;
			case 2: rating = 1; break;
			default: rating = 0; break;
		}
		MsgBusHelper.fromContextOrThrow(getContext(), R.id.bus_data_cmd).send(this, R.id.cmd_data_set_milk_preset_rating, rating, 0, Long.toString(itemId));

		ratingChanged = true;
	}

	/**
	 * The request is built on first call and captures whatever mainAdapter is at that moment.
	 */
	public final TransitionRequest presetTransition() {
		TransitionRequest tr = presetTransition;
		if (tr == null) {
			Context context = getContext();
			LayoutItem layoutItem = new LayoutItem(thumbWidth);
			ItemLoader loader = new ItemLoader(new ScrollResources(context), layoutItem, false);
			tr = presetTransition = new TransitionRequest(layoutItem, mainAdapter, new ScrollerHolder(loader), 0);
		}
		return tr;
	}

	/**
	 * A null state zeroes currentRowId, requeries the main adapter, and requeries the search
	 * adapter only if it has rows. Otherwise a different preset id bumps cacheVersion and
	 * requeries the main adapter, or the same id scrolls to state.position while expanded. The
	 * search adapter is touched only in state 3, where it requeries or selects the row by id.
	 */
	public final void applyPreset(MilkPresetState state) {
		PowerList powerList = this.powerList;
		PresetAdapter mainAdapter = this.mainAdapter;
		PresetAdapter searchAdapter = this.searchAdapter;

		currentPreset = state;

		if (state == null) {
			currentRowId = 0;
			if (mainAdapter != null) {
				mainAdapter.requery();
			}
			if (searchAdapter != null) {
				Cursor cursor = searchAdapter.cursor;
				if (cursor != null && cursor.getCount() > 0) {
					searchAdapter.requery();
				}
			}
		} else {
			int presetId = state.presetId;
			long presetRowId = state.rowId;
			currentRowId = presetRowId;
			if (mainAdapter != null) {
				QueryState query = mainAdapter.query;
				if (query == null || ((PresetQueryState)query).presetId != presetId) {
					mainAdapter.cacheVersion++;
					mainAdapter.requery();
				} else if (powerList != null && panel.isExpanded()) {
					int position = state.position;
					powerList.scrollToItem(position);
				}
			}

			if (searchAdapter != null && transitionState == 3) {
				QueryState query = searchAdapter.query;
				if (query == null || ((PresetQueryState)query).presetId != presetId) {
					searchAdapter.requery();
				} else if (powerList != null) {
					ListItemState currentItem = powerList.itemStore.getCurrentItem();
					ItemHolder found = ListSelection.findItemById(currentItem, presetRowId);
					ListSelection.select(currentItem, found);
				}
			}
		}
	}

	@Override public final void afterTextChanged(Editable s) {
	}

	@Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Comparison uses trimmed text, so typing a trailing space ("abc" to "abc ") causes no
	 * requery.
	 */
	@Override public final void onTextChanged(CharSequence s, int start, int before, int count) {
		String newText = s.toString().trim();
		String oldText = searchText;

		if (!TUtils.isEqual(oldText, newText)) {
			this.searchText = newText;
			Adapter searchAdapter = this.searchAdapter;
			if (searchAdapter != null) {
				searchAdapter.requery();
			}
		}
	}

	/**
	 * Loads only after the item has drawn, using the main adapter when idle and the search adapter
	 * otherwise. Ids 0 and -1 are skipped, and true is returned in every case.
	 */
	@Override public final boolean onItemPlayRequested(int position, int playPos, boolean itemDrawReceived) {
		if (itemDrawReceived) {
			Adapter adapter = transitionState == 0 ? mainAdapter : searchAdapter;
			if (adapter != null) {
				long id = adapter.idAt(position);
				if (id != 0 && id != -1) {
					MsgBusHelper.fromContextOrThrow(getContext(), R.id.bus_player_cmd).send(this, R.id.cmd_player_load_milk_preset_id, position, 0, id);
				}
			}
		}
		return true;
	}

}
