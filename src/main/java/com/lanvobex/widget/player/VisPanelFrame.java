/*
 * Shows visualization presets in one PowerList that switches between two adapters: a grid of
 * presets from the current preset's source while collapsed, and a filterable full list while
 * expanded. Clicking an item while collapsed loads the full list, and its load callback expands
 * the CollapsableHelper. The scene then reports the state change, which starts a shared-element
 * transition. Scene animation progress drives that transition, and its end moves playState to 3 or
 * back to 0. Attach and detach subscribe and unsubscribe the three message buses, and the
 * back-button listener. The current preset arrives from the player StateBus or as bus message
 * data, and scroll or click selections are posted to the data_retainer bus.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BackButtonHelper;
import com.lanvobex.widget.CollapsableHelper;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.SceneParams;
import com.lanvobex.widget.Shim;

import java.util.HashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ClickActions;
import unnamed.CursorPowerList;
import unnamed.CursorQueries;
import unnamed.GridLayout;
import unnamed.PooledItemAdapter;
import unnamed.LayoutItem;
import unnamed.ListItem;
import unnamed.ListItemClick;
import unnamed.TransitionManager;
import unnamed.MessageBus;
import unnamed.MilkRestUris;
import unnamed.OutlineProviders;
import unnamed.OverscrollController;
import unnamed.PowerListTouchHandler;
import unnamed.PresetRecord;
import unnamed.Scene;
import unnamed.SharedElementTransition;
import unnamed.SizedItem;
import unnamed.SparseStateCache;
import unnamed.StateBus;
import unnamed.TouchPager;
import unnamed.UiUtils;
import unnamed.VerticalGridEdgeEffect;
import unnamed.ViewRecycler;

/**
 * Every listener interface here is registered on attach and unregistered on detach, apart from the
 * text watcher and the PowerList listeners.
 */
public final class VisPanelFrame extends FastLayout implements TextWatcher,
		BackButtonHelper.BackButtonListener,
		PowerList.ItemActionsListener,
		PowerList.OnPosChangedListener,
		ClickActions,
		MessageBus.BusMessageListener,
		Scene.ParamsAnimListener {
	//+ Scene
	private static final int[] TRUE_IDS = {R.id.preset_panel};
	//- Scene
	
	@NonNull
	protected static final String[] PROJECTION = {
		"milk_presets._id",
		"milk_presets.name",
		"milk_presets.author",
		"milk_preset_containers.name",
		"milk_preset_containers.type",
		"milk_presets.rating" };
	
	
	/** Current preset */
	@Nullable
	protected PresetRecord currentPreset;
	/** Current preset id */ 
	protected long currentId;
	
	/**
	 * Found once, in the first onAttachedToWindow that sees R.id.power_list, and kept across later
	 * reattaches so the adapters survive. Both panels render into this single list.
	 */
	@Nullable
	protected PowerList powerList;
	
	/** Names by preset container type */
	@NonNull
	protected SparseStateCache ratingsNames = new SparseStateCache(8);
	
	/**
	 * 0 - collapsed, 1 - expanding, 2 - collapsing, 3 - expanded
	 */
	protected int playState = 0;
	
	/** Position of the clicked item, used for the collapse transition */
	private int pendingPos = -1;
	
	/**
	 * Stays null until the first item click while collapsed, so anything that reloads the expanded
	 * list does nothing before then.
	 */
	@Nullable
	private PlaylistPanel playlistPanel;
	/** Filter text */
	@Nullable
	protected String filterText;
	@Nullable
	private EditText filterEdit;
	
	/**
	 * Adapter for the collapsed grid; getPresetPresenter requires it to exist already.
	 */
	@Nullable
	private PresetListPanel presetPanel;
	
	/**
	 * Per-id bit field for the rating check box: the low three bits are 7 after the user checks it
	 * and 4 after unchecking, and higher bits are kept. Zero means no user change, so bindRow
	 * falls back to the row's rating. It is cleared whenever either panel gets a new cursor.
	 */
	@NonNull
	final ListItemClick checkedStates = new ListItemClick(32);
	
	/**
	 * Drives expand and collapse; onStateChanged compares its configured scene ids to choose the
	 * transition direction.
	 */
	@NonNull
	protected final CollapsableHelper collapsableHelper;
	
	@Nullable
	private Scene sceneParamsHolder;
	
	/**
	 * Looked up once in the constructor. Check box posts go instead through getDataCmdMsgBus,
	 * which resolves R.id.bus_data_cmd on every call.
	 */
	@NonNull
	private MessageBus dataCmdMsgBus;
	@NonNull
	private MessageBus cmdMsgBus;
	/**
	 * Source of the current preset under R.id.current_preset; stateMsgBus is its message channel.
	 */
	@NonNull
	private StateBus stateHolder;
	@NonNull
	private MessageBus stateMsgBus;
	
	@Nullable
	private BackButtonHelper backButtonHelper;
	
	/**
	 * Both sizes are read from styled attributes and fall back to 100 px. The width sizes grid
	 * cells in the collapsed presenter, and the height sets row height in the expanded presenter.
	 */
	private int minItemWidth;
	private int itemHeight;
	
	/**
	 * Cached presenter for the collapsed grid, built by getPresetPresenter.
	 */
	@Nullable
	private TransitionManager.TransitionTarget itemsPresenter;
	/**
	 * Cached presenter for the expanded list, built on the first expand in onStateChanged.
	 */
	@Nullable
	private TransitionManager.TransitionTarget presetItemsPresenter;
	@Nullable
	private ViewRecycler recycler;
	/**
	 * Found lazily in the scene's grandparent view and dropped on detach, so it is found again
	 * after a reattach.
	 */
	@Nullable
	private Shim shim;
	
	/**
	 * Item clicked while collapsed; it is marked activated only once the expand transition
	 * actually begins.
	 */
	@Nullable
	private ListItem pendingItem;
	/** App label cache by package name */
	@NonNull
	protected HashMap appLabelCache = new HashMap<>(8);
	/**
	 * Used only by getAppLabel to turn a package name into an app label.
	 */
	protected PackageManager packageManager;
	
	public VisPanelFrame(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		
		// Built first because it is final and other code reads its config as soon as callbacks
		// start.
		collapsableHelper = new CollapsableHelper(context, attrs, this, null);
		
		dataCmdMsgBus = MessageBus.Helper.getBus(context, R.id.data_cmd_msg_bus);
		cmdMsgBus = MessageBus.Helper.getBus(context, R.id.bus_main);
		
		stateHolder = StateBus.StateBusLookup.requireBus(context, R.id.bus_player);
		stateMsgBus = stateHolder.getStateMsgBus();
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.aO);
		minItemWidth = a.getDimensionPixelSize(0, 100);
		itemHeight = a.getDimensionPixelSize(1, 100);
		a.recycle();
		
		// Keys are container type values read from cursor column 4 in bindRow; a type with no
		// entry is shown as R.string.unknown.
		ratingsNames.put(10, context.getString(R.string.user));
		ratingsNames.put(5, context.getString(R.string.rating_1));
		ratingsNames.put(1, context.getString(R.string.rating_2));
		ratingsNames.put(20, context.getString(R.string.rating_3));
		ratingsNames.put(15, context.getString(R.string.rating_4));
		ratingsNames.put(8, context.getString(R.string.rating_5));
		
		packageManager = context.getPackageManager();
		
		// The background outline provider is only applied on API 28 and above.
		if (Build.VERSION.SDK_INT >= 28) {
			setOutlineProvider(OutlineProviders.BACKGROUND_OUTLINE);
		}
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		Context context = UiUtils.assertNonNull(getContext());
		ViewGroup scenesParent = (ViewGroup) getParent();
		
		collapsableHelper.onViewAttachedToWindow(this);
		
		// The guard makes a reattach reuse the existing list, adapters and recycler instead of
		// building new ones.
		if (powerList == null) {
			PowerList powerList = (PowerList) findViewById(R.id.power_list);
			if (powerList != null) {
				ViewRecycler recycler = this.recycler = new ViewRecycler();
				PresetListPanel presetPanel = this.presetPanel = new PresetListPanel(context, recycler, powerList);
				TransitionManager.TransitionTarget presenter = getPresetPresenter();
				// Installs the collapsed grid as the list's starting layout.
				powerList.getTransitionManager().applyState(presenter.layout, presenter.provider, presenter.touchHandler);
				
				powerList.setItemActionsListener(this);
				powerList.setOnPosChangedListener(this);
				this.powerList = powerList;
				
				// currentPreset is read before load() so that createRequest sees it; with no
				// preset nothing is loaded here.
				currentPreset = (PresetRecord) stateHolder.getStateValue(R.id.current_preset);
				if (currentPreset != null) {
					presetPanel.load();
				}
			}
		}
		
		EditText filterEdit = this.filterEdit = (EditText) findViewById(R.id.filter_edit);
		// The filter field is looked up and given this watcher on every attach.
		filterEdit.addTextChangedListener(this);
		
		BackButtonHelper backButtonHelper = this.backButtonHelper = BackButtonHelper.from(context);
		if (backButtonHelper != null) {
			backButtonHelper.addBackButtonListener(this);
		}
		
		cmdMsgBus.subscribe(this);
		
		dataCmdMsgBus.subscribe(this);
		
		stateMsgBus.subscribe(this);
		
		sceneParamsHolder = Scene.SceneFinder.requireScene(scenesParent);
		
		StateBus cmdMsgBusHolder = StateBus.StateBusLookup.findBus(context, R.id.bus_main);
		// The state id is opaque here; when the main bus already holds it, the panel's view
		// offsets are bound at once.
		if (cmdMsgBusHolder != null && cmdMsgBusHolder.hasState(2131558535)) {
			showCollapsable();
		}
		
		// Posts this view as data; onDetachedFromWindow posts the same message with null data.
		cmdMsgBus.post(this, 2131558640, 0, 0, this);
		
		// Runs after the bus subscriptions so the panels sync with the preset that is current
		// right now.
		setCurrentPreset((PresetRecord) stateHolder.getStateValue(R.id.current_preset));
	}
	@Override
	protected void onDetachedFromWindow() {
		// Unsubscribes before posting below, so this view does not receive its own detach message.
		stateMsgBus.unsubscribe(this);
		
		cmdMsgBus.unsubscribe(this);
		
		dataCmdMsgBus.unsubscribe(this);
		
		collapsableHelper.onViewDetachedFromWindow(this);
		
		if (backButtonHelper != null) {
			backButtonHelper.removeBackButtonListener(this);
			backButtonHelper = null;
		}
		
		// The shim is found again on the next expand after reattach.
		shim = null;
		
		cmdMsgBus.post(this, 2131558640, 0, 0, null);
		
		super.onDetachedFromWindow();
	}
	/**
	 * Builds the collapsed-grid presenter once: a SizedItem sized by minItemWidth, presetPanel as
	 * the item provider, and a TouchPager wrapped around a GridLayout for touch. presetPanel must
	 * already exist or assertNonNull fails.
	 */
	private TransitionManager.TransitionTarget getPresetPresenter() {
		TransitionManager.TransitionTarget presenter = itemsPresenter;
		if (presenter == null) {
			Context context = UiUtils.assertNonNull(getContext());
			
			float density = getResources().getDisplayMetrics().density;
			SizedItem layoutItem = new SizedItem(minItemWidth);
			layoutItem.setStyle(0);
			
			GridLayout gridLayout = new GridLayout(context, layoutItem);
			
			presenter = itemsPresenter = new TransitionManager.TransitionTarget(layoutItem, UiUtils.assertNonNull(presetPanel), 
					new TouchPager(context, gridLayout));
		}
		return presenter;
	}
	/**
	 * Starts the list transition when the scene reaches its expanded or collapsed id. Each branch
	 * runs only when the current layout engine is the opposite mode's type, so a repeated
	 * notification does not restart a transition.
	 */
	@Override
	public void onStateChanged(SceneParams.CapturedSceneParams params, int stateId, boolean anim) {
		// Transition to full screen list or back
		PowerList powerList = this.powerList;
		if (powerList != null) {
			Context context = UiUtils.assertNonNull(getContext());
			LayoutItem layoutEngine = powerList.getLayoutEngine();
			if (stateId == collapsableHelper.config.expandedSceneId && layoutEngine instanceof SizedItem) {
				// Expanded state
				PlaylistPanel playlistPanel = UiUtils.assertNonNull(this.playlistPanel);
				TransitionManager.TransitionTarget presenter = this.presetItemsPresenter;
				if (presenter == null) {
					VerticalGridEdgeEffect layoutItem = new VerticalGridEdgeEffect(1,
							null, itemHeight, 0, getResources().getDisplayMetrics().density);
					layoutItem.setLayoutId(2131559069);
					PowerListTouchHandler touchHandler = new PowerListTouchHandler(context, new OverscrollController(context, false));
					presetItemsPresenter = presenter = new TransitionManager.TransitionTarget(layoutItem, playlistPanel, touchHandler);
				}
				// Maps the grid's current position to its preset id, then looks for that id in the
				// expanded list near the visible range. A zero id gives -1, meaning no matching
				// shared element.
				int currentPos = ((LayoutItem.PositionTracker) layoutEngine).getPos();
				long boundId = UiUtils.assertNonNull(presetPanel).getStableId(currentPos);
				int matchingPos = boundId != 0 ? playlistPanel.match(boundId, currentPos, layoutEngine.startIndex, layoutEngine.endIndex, false) :
						-1;
				
				// playState and the side effects below change only when the transition manager
				// accepts the transition.
				boolean result = powerList.getTransitionManager().beginTransition(SharedElementTransition.class, presenter, currentPos, matchingPos, false, true, null);
				if (result) {
					this.playState = 1;
					
					if (this.powerList != null && pendingItem != null) {
						this.powerList.setActivatedItem(pendingItem);
						pendingItem = null;
					}
					
					// The shim is shown while expanded and takes its controller from
					// collapsableHelper; hidePanel undoes both.
					Shim shim = this.shim;
					if (shim == null) {
						View sceneParent = (View) getParent().getParent();
						View child = sceneParent.findViewById(R.id.preset_panel_shim);
						if (child instanceof Shim) {
							shim = (Shim) child;
							this.shim = shim;
							shim.setLayerType(View.LAYER_TYPE_NONE, null);
							shim.setWillNotDraw(true);
						}
					}
					if (shim != null) {
						shim.setShimController(collapsableHelper);
						shim.setVisibility(View.VISIBLE);
					}
					
					// This view is subscribed to cmdMsgBus and handles this message itself by
					// calling showCollapsable.
					cmdMsgBus.postNow(this, 2131558488, 0, 0, null);
				}
			} else if (stateId == collapsableHelper.config.collapsedSceneId && layoutEngine instanceof VerticalGridEdgeEffect) {
				// Collapsed state
				TransitionManager.TransitionTarget presenter = getPresetPresenter();
				PlaylistPanel playlistPanel = UiUtils.assertNonNull(this.playlistPanel);
				
				// pendingPos holds the row clicked while expanded. Without it, the current
				// preset's row in the expanded list is used. It is reset so a later collapse does
				// not reuse a stale click.
				int pos = pendingPos;
				PresetRecord preset = this.currentPreset;
				if (pos == -1 && preset != null) {
					pos = playlistPanel.match(preset.id, -1, 
							layoutEngine.startIndex, layoutEngine.endIndex, false);
				}
				pendingPos = -1;
				
				PresetListPanel presetPanel = UiUtils.assertNonNull(this.presetPanel);
				int preferredPos = -1;
				if (pos != -1) {
					long boundId = playlistPanel.getStableId(pos);
					if (boundId != 0) {
						// Translates the expanded-list row back to a grid position through the
						// shared stable id. For example, row 12 with id 40 becomes whatever grid
						// position holds id 40 near the visible range.
						preferredPos = presetPanel.match(boundId, pos, layoutEngine.startIndex, layoutEngine.endIndex, false); 
					}
				}
				// Points the grid layout at the matched position so the collapsed grid lands on
				// it.
				if (preferredPos != -1) {
					((SizedItem) presenter.layout).mPos = preferredPos;
				}
				
				boolean result = powerList.getTransitionManager().beginTransition(SharedElementTransition.class, presenter, pos, preferredPos, false, true, null);
				if (result) {
					this.playState = 2;
				}
			}
		}
	}
	@Override
	public void onParamsAnim(float progress) {
		PowerList powerList = this.powerList;
		int playState = this.playState;
		// Progress reaches the list only while a transition is running (states 1 and 2).
		if ((playState == 1 || 
				playState == 2) &&
			powerList != null) {
			powerList.setTransitionRatio(progress);
		}
	}
	@Override
	public void onPositionChanged(SceneParams.CapturedSceneParams params, boolean finished, int stateId, int floatPos) {
		PowerList powerList = this.powerList;
		if (powerList != null) {
			// Expanding: if the scene animation ends without finishing, the expand was abandoned
			// and hidePanel returns to state 0; a finished expand falls through to state 3.
			if (playState == 1) {
				powerList.getTransitionManager().animateTo(finished, false, false, 0);
				if (!finished) {
					hidePanel();
					return;
				}
			} else if (playState == 2) {
				powerList.getTransitionManager().animateTo(finished, false, false, 0);
				if (finished) {
					hidePanel();
					return;
				}
			} else return;
			this.playState = 3;
		}
	}
	@Override
	public void onItemClicked(ListItem item) {
		// While collapsed, a click opens the full list rather than selecting. The pressed state is
		// cleared at once because the view is about to move in the transition.
		if (collapsableHelper.isCollapsed()) {
			pendingItem = item;
			
			View view = UiUtils.assertNonNull(item.getView()); // Reset pressed state
			view.setPressed(false);
			view.jumpDrawablesToCurrentState();
			
			PlaylistPanel playlistPanel = this.playlistPanel;
			if (playlistPanel == null) {
				playlistPanel = this.playlistPanel = new PlaylistPanel(
						UiUtils.nonNull(getContext()), 
						UiUtils.assertNonNull(recycler), 
						UiUtils.assertNonNull(powerList));
				playlistPanel.load();
			} else {
				CursorQueries.NpSerialArgs request = (CursorQueries.NpSerialArgs) playlistPanel.pendingRequest;
				// If the list's last request used the current preset's npSerial, its data is
				// current and the panel just expands. Otherwise a reload runs, and
				// PlaylistPanel.onDataLoaded expands when it completes.
				if (request != null && currentPreset != null && request.npSerial == UiUtils.nonNull(currentPreset).npSerial) {
					collapsableHelper.expand();
				} else {
					playlistPanel.load();
				}
			}
		} else {
			// While expanded, the click's row is kept for the collapse transition, and the item is
			// activated and selected.
			this.pendingPos = item.position;
			
			VisPanelFrameItemView view = (VisPanelFrameItemView) item.getView();
			long boundId = view == null ? 0 : view.getBoundId();
			
			PowerList powerList = this.powerList;
			if (powerList != null) {
				powerList.setActivatedItem(item);
			}
			if (boundId != 0) {
				sendItemSelected(boundId, item.position);
			}
		}
	}
	@Override
	public void onItemLongClicked(ListItem item) {
	}
	@Override
	public void onItemChildClicked(ListItem item, View child) {
		switch (child.getId()) {
			case R.id.check_box:
				VisPanelFrameItemView view = (VisPanelFrameItemView) item.getView();
				if (view != null) {
					long boundId = view.getBoundId();
					boolean checked = ((Checkable) child).isChecked();
					// Replaces the low three bits and keeps the rest. Example: a stored 0x1C that
					// is checked gives 7 | 0x18 = 0x1F; bit 0 then reads as checked in bindRow.
					// Unchecking writes 4, which is nonzero, so the row's rating no longer
					// decides.
					checkedStates.put(boundId, (checked ? 7 : 4) | checkedStates.get(boundId) & ~7);
					// Posts 5 when checked, the same rating value bindRow treats as checked, or 0
					// when unchecked, with the id as a decimal string.
					getDataCmdMsgBus().postNow(this, 2131558702, checked ? 
							5 :
							0, 0, Long.toString(boundId));
				}
				break;
		}
	}
	@Override
	public boolean onPosChanged(int pos, boolean finished, int fling) {
		// Only a settled scroll selects. State 0 reads ids from the grid; states 1, 2 and 3 read
		// them from the expanded list.
		if (finished) {
			PanelListBase ul = playState == 0 ?
					presetPanel : 
					playlistPanel;
			if (ul != null) {
				long boundId = ul.getStableId(pos);
				if (boundId != 0) {
					sendItemSelected(boundId, pos);
				}
			}
		}
		return true;
	}
	@Override
	public boolean onChildViewClicked(View child) {
		switch (child.getId()) {
			// Two steps: the first click clears a non-empty filter, which triggers onTextChanged
			// and a reload; a click on an empty filter collapses.
			case R.id.clear_btn: // Collapse on close click
				EditText filterEdit = this.filterEdit;
				if (filterEdit != null && filterEdit.getText().length() != 0) {
					filterEdit.setText(""); // Just reset the search 
				} else {
					collapsableHelper.collapseCollapsable(false);
				}
				break;
		}
		return true;
	}
	@Override
	public boolean onChildViewLongClicked(View child) {
		return true;
	}
	@Override
	public boolean onBackButtonPressed() {
		// Back is consumed only when fully expanded; otherwise false lets other listeners handle
		// it.
		if (playState == 3) {
			collapsableHelper.collapseCollapsable(false);
			return true;
		}
		return false;
	}
	
	@NonNull
	protected final MessageBus getDataCmdMsgBus() {
		return MessageBus.Helper.getBus(getContext(), R.id.bus_data_cmd);
	}
	/**
	 * Does nothing before the first attach sets sceneParamsHolder.
	 */
	private void showCollapsable() {
		Scene sceneParamsHolder = this.sceneParamsHolder;
		if (sceneParamsHolder != null) {
			sceneParamsHolder.bindViewOffsets(this, TRUE_IDS);
		}
	}
	private void hidePanel() {
		Shim shim = this.shim;
		if (shim != null) {
			shim.clearShimController(collapsableHelper);
			shim.setVisibility(GONE);
		}
		this.playState = 0;
		
		// Handled by this view's own onBusMsg, which rebinds view offsets.
		cmdMsgBus.postNow(this, 2131558489, 0, 0, null);
	}
	/**
	 * Zero ids are ignored. The index goes in arg1 and the id goes as data.
	 */
	private void sendItemSelected(long boundId, int index) {
		if (boundId != 0) {
			// The bus is resolved from the context on every call rather than cached.
			MessageBus bus = MessageBus.Helper.getBus(getContext(), R.id.data_retainer);
			bus.postNow(this, 2131558631, index, 0, boundId);
		}
	}
	private void setCurrentPreset(@Nullable PresetRecord preset) {
		PowerList powerList = this.powerList;
		PresetListPanel presetPanel = this.presetPanel;
		PlaylistPanel playlistPanel = this.playlistPanel;
		
		this.currentPreset = preset;
		// With no preset, a panel reloads only if its cursor currently has rows, so an
		// already-empty panel is not queried again.
		if (preset == null) {
			currentId = 0;
			if (presetPanel != null) if (presetPanel.releasePending()) {
				presetPanel.load();
			}
			if (playlistPanel != null) if (playlistPanel.releasePending()) {
				playlistPanel.load();
			}
		} else {
			currentId = preset.id;
			if (presetPanel != null) {
				CursorQueries.NpSerialArgs request = (CursorQueries.NpSerialArgs) presetPanel.pendingRequest;
				// Reloads only when the last request belongs to a different npSerial. When it
				// matches, the grid just scrolls smoothly to the preset, and only while collapsed.
				if (request == null || request.npSerial != preset.npSerial) {
					presetPanel.load();
				} else {
					if (powerList != null && collapsableHelper.isCollapsed()) {
						powerList.setPosSmooth(preset.pos);
					}
				}
			}
			// The expanded list is refreshed only while fully expanded; with the same serial, only
			// the activated row moves to the new preset.
			if (playlistPanel != null && playState == 3) {
				CursorQueries.NpSerialArgs request = (CursorQueries.NpSerialArgs) playlistPanel.pendingRequest;
				if (request == null || request.npSerial != preset.npSerial) {
					playlistPanel.load();
				} else {
					if (powerList != null) {
						powerList.setActivatedItem(powerList.findItemById(preset.id));
					}
				}
			}
		}
	}
	
	/*# Text filter TextWatcher */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// empty
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Compares trimmed text, so changing only outer spaces ("abc" to "abc ") does not requery;
		// createRequest reads the stored filterText.
		String filterText = s.toString().trim();
		if (!UiUtils.contentEquals(this.filterText, filterText)) {
			this.filterText = filterText;
			PlaylistPanel playlistPanel = this.playlistPanel; 
			if (playlistPanel != null) {
				playlistPanel.load();
			}
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
		// empty
	}
	/*- Text filter TextWatcher */
	
	/* BusMessageListener */
	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object data) {
		switch (msg) {
			case 2131558474: {
					PlaylistPanel playlistPanel = this.playlistPanel;
					if (playlistPanel != null) {
						// Reloads the expanded list only while it is fully expanded.
						if (playState == 3) {
							playlistPanel.load();
						}
					}
				}
				break;
			case 2131558482: 
			case 2131558484: 
			case 2131558485: 
				// Any of these three messages collapses an open panel.
				if (!collapsableHelper.isCollapsed()) {
					collapsableHelper.collapseCollapsable(false);
				}
				break;
			// Posted by this view in onStateChanged once the expand transition starts.
			case 2131558488:
				showCollapsable();
				break;
			// Posted by hidePanel. A visible view rebinds offsets with an extra 0.25F argument; a
			// GONE view rebinds without it.
			case 2131558489: {
					Scene sceneParams = this.sceneParamsHolder;
					if (sceneParams != null) {
						if (getVisibility() != GONE) {
							sceneParams.bindViewOffsets(this, null, 0.25F);
						} else {
							sceneParams.bindViewOffsets(this, null);
						}
					}
				}
				break;
			case 2131558539: 
				// Only arg1 == 0 collapses.
				if (arg1 == 0) {
					if (!collapsableHelper.isCollapsed()) {
						collapsableHelper.collapseCollapsable(false);
					}
				}
				break;
			case R.id.msg_player_service_connected: 
				setCurrentPreset((PresetRecord) stateHolder.getStateValue(R.id.current_preset));
				break;
			// The message data carries the new PresetRecord and may be null.
			case 2131558549: 
				setCurrentPreset((PresetRecord) data);
				break;
			case R.id.msg_player_playing_state_changed: 
			case R.id.msg_player_playing_state_changed_alt: 
				// Only arg1 == 1 keeps the panel open.
				if (arg1 != 1 && !collapsableHelper.isCollapsed()) {
					collapsableHelper.collapseCollapsable(false);
				}
				break;
		}
	}
	/*- BusMessageListener */
	
	/*# Base list adapter. */
	public abstract class PanelListBase extends CursorPowerList {
		public PanelListBase(@NonNull Context ctx, @NonNull ViewRecycler recycler, @NonNull PowerList powerList) {
			// Both adapters share this construction; content comes from createRequest, not from
			// getContentUri.
			super(ctx, recycler, powerList, 2130772274);
		}
		@Override
		public final void reset() {
			// empty
		}
		/** Whether the cursor has rows */
		public final boolean releasePending() {
			Cursor cursor = this.cursor;
			// A null cursor counts as having no rows.
			return cursor != null && cursor.getCount() > 0; 
		}
		@Override
		public final Uri getContentUri() {
			// Throws AssertionError if called, because subclasses give their uri through
			// createRequest.
			throw new AssertionError();
		}
		@Override
		@Nullable
		public final String getTitle(int pos) {
			return null;
		}
		@Override
		public final long computeId() {
			return 0;
		}
		@Override
		public final void onCursorChanged() {
			// A new cursor carries fresh ratings, so per-id check overrides are dropped.
			checkedStates.clear();
		}
		private String getAppLabel(String pkgName) {
			HashMap appLabelCache = VisPanelFrame.this.appLabelCache;
			PackageManager packageManager = VisPanelFrame.this.packageManager;
			// Labels are cached for the life of this view. A missing package or an empty label
			// falls back to the package name, and that fallback is cached too.
			String label = (String) appLabelCache.get(pkgName);
			if (label == null) {
				try {
					label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkgName, 0)).toString();
				} catch (PackageManager.NameNotFoundException ignore) {
				}
				if (label == null || label.length() == 0) {
					label = pkgName;
				}
				appLabelCache.put(pkgName, label);
			}
			return label;
		}
		@Override
		public final int getViewType(int pos) {
			// Non-negative positions use the item layout and -4 uses the artwork layout; other
			// negatives defer to the superclass.
			return pos >= 0 ? R.layout.vis_panel_item : 
				pos == -4 ? R.layout.artwork_item_2 :
				super.getViewType(pos); 
		}
		@Override
		protected final void bindRow(View view, ListItem item, int type, int pos) {
			if (pos >= count) {
				throw new RuntimeException();
			}
			if (view instanceof PooledItemAdapter.PositionOwner) {
				((PooledItemAdapter.PositionOwner) view).setPos(pos);
			}
			if (pos != -4 && view instanceof VisPanelFrameItemView) {
				Cursor cursor = this.cursor;
				if (pos >= 0 && cursor != null && cursor.moveToPosition(pos)) {
					// Columns follow PROJECTION: id, name, author, container name (held as
					// packageName), container type, rating.
					long boundId = cursor.getLong(0);
					String name = cursor.getString(1);
					String author = cursor.getString(2);
					String packageName = cursor.getString(3);
					int containerType = cursor.getInt(4);
					int rating = cursor.getInt(5);
					
					// After this default author is filled in, the author is never empty for the
					// container types that keep it.
					if (author == null || author.length() == 0) {
						author = VisPanelFrame.this.getContext().getString(R.string.unknown);
					}
					// Builds the subtitle. Type 8 gives its type name plus " | author", type 10
					// the app label plus author, and type 15 the raw container name plus author.
					// Any other type shows only its type name, for example type 20 gives just its
					// ratingsNames entry.
					if (containerType == 8) {
						packageName = (String) ratingsNames.get(containerType) + " | " + author;
					} else {
						if (containerType == 10) {
							packageName = getAppLabel(packageName);
						} else if (containerType != 15) {
							String typeLabel = (String) ratingsNames.get(containerType);
							if (typeLabel == null) {
								typeLabel = VisPanelFrame.this.getContext().getString(R.string.unknown);
							}
							packageName = typeLabel;
							author = null;
						}
						if (author != null && author.length() != 0) {
							packageName += " | " + author; 
						}
					}
					VisPanelFrameItemView itemView = (VisPanelFrameItemView) view;
					
					int checkedState = checkedStates.get(boundId);
					// A user override in checkedStates decides through bit 0; with no override,
					// only rating 5 shows as checked.
					boolean checked = checkedState != 0 ? (checkedState & 1) != 0 : (
							rating == 5);
					itemView.onPlay(boundId, pos, name, packageName, resId);
					
					itemView.ratingCheckBox.setChecked(checked);
					// Marks the row that matches the current preset; jumpDrawablesToCurrentState
					// stops a recycled view from animating its old state.
					itemView.setActivated(currentId == boundId);
					itemView.jumpDrawablesToCurrentState();
				}
			}
		}
	}
	/*- Base list adapter. */
	
	/*# Clicking on current item requests playlist panel */
	public final class PlaylistPanel extends PanelListBase {
		public PlaylistPanel(@NonNull Context ctx, @NonNull ViewRecycler recycler, @NonNull PowerList powerList) {
			super(ctx, recycler, powerList);
		}
		/**
		 * No position is restored after a load of the expanded list.
		 */
		@Override
		public void setPosition(CursorQueries.QueryArgs request) {
		}
		@Override
		public CursorQueries.QueryArgs createRequest() {
			Uri uri;
			// A non-empty filter replaces the query with a single "flt" parameter. npSerial is -1
			// when there is no current preset, so later comparisons with a real preset's serial
			// fail and trigger a reload.
			uri = UiUtils.isNotEmpty(filterText) ?
					MilkRestUris.presets.contentUri.buildUpon().clearQuery().appendQueryParameter("flt", filterText).build() :
					MilkRestUris.presets.contentUri;
			PresetRecord preset = currentPreset;
			return new CursorQueries.NpSerialArgs(PROJECTION, UiUtils.nonNull(uri), preset != null ? preset.npSerial : -1);
		}
		@Override
		public void onDataLoaded(CursorQueries.QueryArgs request) {
			super.onDataLoaded((CursorQueries.NpSerialArgs) request);
			
			// Every completed load of this list calls expand, including reloads caused by filter
			// edits or bus messages.
			collapsableHelper.expand();
		}
	}
	/*- Clicking on current item requests playlist panel */
	
	/*# Presets for the current preset's uri */
	public final class PresetListPanel extends PanelListBase {
		public PresetListPanel(@NonNull Context ctx, @NonNull ViewRecycler recycler, @NonNull PowerList list) {
			super(ctx, recycler, list);
		}
		@Override
		public void setPosition(CursorQueries.QueryArgs request) {
			CursorQueries.NpSerialArgs nsrequest = (CursorQueries.NpSerialArgs) request;
			PresetRecord preset = currentPreset;
			// Jumps to the preset's stored position only if the load still belongs to the current
			// preset's npSerial.
			if (preset != null && preset.npSerial == nsrequest.npSerial) powerList.setPos(preset.pos);
		}
		@Override
		public CursorQueries.QueryArgs createRequest() {
			PresetRecord preset = currentPreset;
			// With a preset, it loads that preset's own source uri; with none, it loads all
			// presets with serial -1.
			return preset != null ? 
					new CursorQueries.NpSerialArgs(PROJECTION, preset.parsedUri, preset.npSerial) : 
					new CursorQueries.NpSerialArgs(PROJECTION, MilkRestUris.presets.contentUri, -1);
		}
	}
	/*- Presets for the current preset's uri */
}
