/*
 * Popup layout whose content is a PowerList, built lazily on first bind and torn down when the
 * popup is removed. The constructor reads timing, anchor, list layout and title settings from
 * styled attributes. onAttachedToWindow subscribes to the main bus and, when configured, to a
 * state bus that drives the title. setupListAsNeeded obtains a list bus keyed by the view id and
 * registers the list as a state bus. The inner PopupList posts selection changes to those buses,
 * and onBusMsg turns incoming messages into title refreshes and selection commands; temporary
 * detaches skip both subscribing and releasing.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ItemProvider;
import unnamed.LayoutItem;
import unnamed.LayoutTypeAdapter;
import unnamed.ListItem;
import unnamed.MessageBus;
import unnamed.OverscrollController;
import unnamed.PowerListTouchHandler;
import unnamed.Scene;
import unnamed.StateBus;
import unnamed.TransitionManager;
import unnamed.UiUtils;
import unnamed.VerticalGridEdgeEffect;
import unnamed.ViewRecycler;

public abstract class BasePopupListLayout extends BasePopupLayout implements PowerList.ItemActionsListener, MessageBus.BusMessageListener {
	/**
	 * Inner class so it can post with the outer layout as sender and expose its state under the
	 * outer view's id; the StateBus getters delegate to the PowerList state accessors.
	 */
	public class PopupList extends PowerList implements com.lanvobex.widget.StateBus {
		public PopupList(Context context, int resId) {
			super(context, null, 0, resId);
		}

		@Override
		public final void onSelectionChanged(boolean empty, int item) {
			super.onSelectionChanged(empty, item);
			final MessageBus msgBus = listMsgBus;
			if(msgBus != null) {
				// The empty flag is posted only when it flips, with listScrolled remembering the
				// last value sent; the count and item message goes out on every change.
				if(listScrolled != empty) {
					msgBus.postNow(BasePopupListLayout.this, 2131558754, empty ? 1 : 0, 0, null);
					listScrolled = empty;
				}
				msgBus.postNow(BasePopupListLayout.this, 2131558757, getSelectionCount(), item, null);
			}
		}

		@Override
		public final boolean startSelection(SelectionFilter filter) {
			boolean result = false;
			// Selection mode starts only while the popup is open and item clicks are forwarded; on
			// success the main bus gets selectedItemId and the layout id.
			if(BasePopupListLayout.this.state == 1 && forwardItemClicks) {
				result = super.startSelection(filter);
				if(result) {
					popupMsgBus.postNow(this, R.id.msg_enter_selection_mode, selectedItemId, BasePopupListLayout.this.getId(), null);
				}
			}
			return result;
		}

		@Override
		public final void onSelectionModeStarted() {
			super.onSelectionModeStarted();
			final MessageBus msgBus = listMsgBus;
			if(msgBus != null) {
				msgBus.postNow(this, 2131558753, 1, 0, null);
			}
		}

		@Override
		public final void onSelectionUpdated() {
			super.onSelectionUpdated();
			popupMsgBus.postNow(this, 2131558783, selectedItemId, BasePopupListLayout.this.getId(), null);
		}

		@Override
		public final void onSelectionModeEnded() {
			super.onSelectionModeEnded();
			final MessageBus msgBus = listMsgBus;
			if(msgBus != null) {
				msgBus.postNow(this, 2131558753, 0, 0, null);
			}
		}

		@Override
		public MsgBus getStateMsgBus() {
			// Needs the list bus, which exists only after setupListAsNeeded with listBusEnabled
			// set.
			return (MsgBus) UiUtils.assertNonNull(listMsgBus);
		}

		@Override
		public int getStateBusId() {
			return BasePopupListLayout.this.getId();
		}

		@Override
		public boolean hasState(int id) {
			return getStateBoolean(id);
		}

		@Override
		public int getStateIndex(int id) {
			return getStateInt(id);
		}

		@Override
		public String getStateName(int id) {
			return getStateString(id);
		}

		@Override
		public Object getStateValue(int id) {
			return getStateObject(id);
		}

		@Override public int getIntState(int id) { return getStateInt(id); }

		@Override public long getLongState(int id) { return getStateLong(id); }

		@Override public String getStringState(int id) { return getStateString(id); }

		@Override public boolean getBooleanState(int id) { return getStateBoolean(id); }

		@Override public float getFloatState(int id) { return getStateFloat(id); }

		@Override public Object getObjectState(int id) { return getStateObject(id); }
	}

	/**
	 * Broadcasts list visibility, count and selection changes
	 */
	protected @Nullable MessageBus listMsgBus;

	/**
	 * If <code>true</code> drop popup menu on item click
	 */
	public boolean dismissOnSelect = true;

	/**
	 * If <code>true</code> forward item click events to {@link BasePopupListLayout#popupMsgBus}
	 */
	public boolean forwardItemClicks = true;

	/**
	 * If <code>true</code> a list bus for this view's id is obtained when the list is set up
	 */
	public boolean listBusEnabled = true;

	/**
	 * Sent with item click and scroll end messages
	 */
	public int selectedItemId;

	/**
	 * The list shown in the popup, null when not set up
	 */
	public @Nullable PopupList popupList;
	/**
	 * An adapter of the {@link #popupList}
	 */
	public @Nullable LayoutTypeAdapter listAdapter;
	@NonNull
	protected StateBus listState = StateBus.NULL;

	/**
	 * @see #selectedItemId
	 */
	@NonNull
	protected MessageBus popupMsgBus;
	/**
	 * Last empty flag posted by PopupList.onSelectionChanged.
	 */
	protected boolean listScrolled;

	/**
	 * Long read under queueStateId on each title update.
	 */
	private long stateValue;

	/**
	 * StateBus.NULL until onAttachedToWindow resolves stateId.
	 */
	@NonNull
	private StateBus stateSource = StateBus.NULL;

	@Nullable
	private ViewRecycler sceneFactory;
	@Nullable
	private FastTextView titleView;

	private int listLayoutRes;
	protected int maxListHeight;

	/**
	 * NOOP marks "not subscribed"; releaseListeners compares against it to skip unsubscribing.
	 */
	@NonNull
	private MessageBus stateMsgBus = MessageBus.NOOP;

	private int titleStringId;
	private @Nullable String titlePrefix;

	private int queueStateId;
	/**
	 * A bus message id which triggers a title update, or <code>0</code>.
	 */
	private int listStateId;
	private int stateId;

	public BasePopupListLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		// Attributes are read by index, with defaults when absent. Durations go from milliseconds
		// to seconds; e.g. the default 350 gives 0.35.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Y);

		animated = a.getBoolean(7, true);
		enterDuration = a.getInteger(0, 350) / 1000f;
		exitDuration = a.getInteger(1, 350) / 1000f;
		anchorViewId = a.getResourceId(2, 2131558423);
		listLayoutRes = a.getResourceId(9, 2131624653);
		maxListHeight = a.getDimensionPixelSize(11, 200);
		stateId = a.getResourceId(3, 0);
		titleStringId = a.getResourceId(5, 0);
		titlePrefix = a.getString(6);
		queueStateId = a.getResourceId(10, 0);
		listStateId = a.getResourceId(4, 0);
		transitionsEnabled = a.getBoolean(8, true);

		a.recycle();

		// The main bus is fixed at construction and subscribed on every attach that is not
		// temporary.
		popupMsgBus = MessageBus.MessageBusHelper.getBus(context, R.id.bus_main);
	}

	public BasePopupListLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Skipped while temporarily detached, so re-parenting in closePopup does not resubscribe
		// or re-read the title view.
		if(!temporarilyDetached) {
			View v = findViewById(2131558411);
			if(v instanceof FastTextView) {
				titleView = (FastTextView) v;
			}

			// A view id is required because it keys the list bus, the state bus id and the
			// messages posted to the main bus.
			if(getId() == View.NO_ID) throw new RuntimeException("id is required me=" + this);
			popupMsgBus.subscribe(this);
			// Without stateId the state source stays NULL and no title is set here.
			if(stateId != 0) {
				stateSource = StateBus.BusProvider.BusProviderLookup.getProvider(getContext()).getProvider().getBus(stateId);
				stateMsgBus = stateSource.getStateMsgBus();
				stateMsgBus.subscribe(this);
				updateTitle();
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
		// A temporary detach keeps the subscriptions and the list.
		if(!temporarilyDetached) {
			releaseListeners();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Repeated calls find the fields already null or NOOP and skip those steps; only the main-bus
	 * unsubscribe runs again.
	 */
	public void releaseListeners() {
		popupMsgBus.unsubscribe(this);
		removeListView();
		if(popupList != null) {
			popupList.resetLayouts();
			popupList = null;
		}
		if(listMsgBus != null) {
			listMsgBus.unsubscribe(this);
			listMsgBus = null;
		}
		if(stateMsgBus != MessageBus.NOOP) {
			stateMsgBus.unsubscribe(this);
			stateMsgBus = MessageBus.NOOP;
		}
	}

	@Override
	protected final boolean canOpenOnClick() {
		return true;
	}

	@Override
	protected final boolean canOpenOnLongClick() {
		return true;
	}

	/**
	 * Returns false without consulting the click handler, unlike the base class.
	 */
	@Override
	public boolean onChildViewLongClicked(View child) {
		return false;
	}

	@Override
	public void preparePopup(@NonNull View points, @NonNull Object state) {
		setupListAsNeeded();
	}

	/**
	 * The list is built only when the field is null. The list bus is still obtained and
	 * subscribed, and the list registered, on every call.
	 */
	public void setupListAsNeeded() {
		PopupList pl = popupList;

		if(pl == null) {
			System.nanoTime();
			final Context ctx = UiUtils.assertNonNull(getContext());
			pl = new PopupList(ctx, listLayoutRes);
			final FastLayout.FlexLayoutParams lp = new FastLayout.FlexLayoutParams(ctx, null, 0, listLayoutRes);
			addViewInLayout(pl, -1, lp);

			// set adapter and initial state

			ViewRecycler sf = sceneFactory;
			if(sf == null) {
				sf = sceneFactory = ViewRecycler.RecyclerAccess.get(ctx);
			}

			// The ViewRecycler is fetched once and reused for later lists.
			listAdapter = createListAdapter(ctx, sf, pl);

			final float density = getResources().getDisplayMetrics().density;
			final VerticalGridEdgeEffect que = new VerticalGridEdgeEffect(1, null, maxListHeight, 0, density);

			final PowerListTouchHandler decLayout;
			final Context lctx = UiUtils.assertNonNull(getContext());
			decLayout = new PowerListTouchHandler(lctx, new OverscrollController(lctx, false));
			final TransitionManager.TransitionTarget newState = new TransitionManager.TransitionTarget(que, (ItemProvider) UiUtils.assertNonNull(listAdapter), decLayout);

			// Layout, adapter and touch handler reach the list in one call through its transition
			// manager.
			pl.getTransitionManager().applyState(newState.layout, newState.provider, newState.touchHandler);
			pl.setItemActionsListener(this);

			// The controller must already resolve here. The list gets VISIBLE params for the
			// second popup scene, built from a copy of its layout params, and GONE params for the
			// first.
			final Scene scene = getPopupMenuHelper().placeholderLayout.getScene();
			SceneParams.CapturedSceneParams preVisit;

			preVisit = new SceneParams.CapturedSceneParams(pl, true);
			preVisit.setToVisibility(View.VISIBLE);
			final FastLayout.FlexLayoutParams lp2 = new FastLayout.FlexLayoutParams(lp);
			preVisit.setRecalcChildren(1, 0);
			scene.applySceneParams(preVisit, R.id.POST_popupScene2, 0, lp2, null, 0);
			preVisit = new SceneParams.CapturedSceneParams(pl, true);
			preVisit.setToVisibility(View.GONE);
			scene.applySceneParams(preVisit, R.id.POST_popupScene1, 0, null, null, 0);

			// popupList stays null until setup finishes.
			popupList = pl;
		}

		final int id = getId();
		if(listBusEnabled) {
			listMsgBus = MessageBus.MessageBusHelper.getBus(getContext(), id);
			listMsgBus.subscribe(this);
		}
		StateBus.BusProvider.BusProviderLookup.getProvider(getContext()).getProvider().registerBus(pl);
	}

	/**
	 * In selection mode a dismiss request ends selection and refuses to close, so a later request
	 * can close.
	 */
	@Override
	protected final boolean canClosePopup() {
		boolean canClose = true;
		final PopupList pl = popupList;
		if(pl != null) {
			// modal state 1: selection mode
			if(pl.getModalState() == 1) {
				Log.e("BasePopupListLayout", "canClosePopupMenu list=" + pl);
				pl.selectionManager.finishCheckMode();
				canClose = false;
			}
		}
		return canClose;
	}

	public abstract LayoutTypeAdapter createListAdapter(@NonNull Context ctx, @NonNull ViewRecycler sceneFactory, @NonNull PowerList powerList);

	@Override
	public void removePopup() {
		removeListView();
	}

	/**
	 * The list's layouts are reset before removal, the list bus is dropped, and the list is
	 * unregistered last; each step tolerates an absent list.
	 */
	public void removeListView() {
		final PopupList lv = popupList;
		if(lv != null) {
			lv.resetLayouts();
		}
		if(lv != null) {
			removeViewInLayout(lv);
			popupList = null;
		}
		final MessageBus.BusMessageListener busListener = this;
		if(listMsgBus != null) {
			listMsgBus.unsubscribe(busListener);
			listMsgBus = null;
		}

		if(lv != null) {
			StateBus.BusProvider.BusProviderLookup.getProvider(getContext()).getProvider().unregisterBus(lv);
		}
	}

	/**
	 * In selection mode a click selects the item. Otherwise it dismisses the popup or, with
	 * dismissOnSelect off, marks the item activated.
	 */
	@Override
	public void onItemClicked(ListItem clickedItem) {
		final PopupList plist = popupList;
		if(plist != null && plist.getModalState() == 1) {
			notifyItemSelected(plist, clickedItem);
		} else if(dismissOnSelect) {
			dismissPopup();
		} else if(popupList != null) {
			popupList.setActivatedItem(clickedItem);
		}
	}

	@Override
	public final void onItemLongClicked(ListItem item) {
		PowerList lv = this.popupList;
		// Ignored without a list or when the list's layout engine is Sticky.
		if(lv == null || lv.getLayoutEngine() instanceof LayoutItem.Sticky) return;

		// In selection mode the current selection is cleared before the pressed item is selected;
		// in mode 0 the item is selected directly.
		if(lv.getModalState() == 1) {
			lv.setSelectAllInSelection(false, true);
			notifyItemSelected(lv, item);
		} else if(lv.getModalState() == 0) {
			notifyItemSelected(lv, item);
		}
	}

	@Override
	public final void onItemChildClicked(ListItem item, View view) {
	}

	private static void notifyItemSelected(@NonNull PowerList listView, @NonNull ListItem item) {
		// Items with a negative position are ignored.
		if(item.position >= 0) {
			listView.selectItem(item);
		}
	}

	/**
	 * The title is the state name for titleStringId, formatted into titlePrefix when one is set;
	 * it needs both a title view and a non-zero id.
	 */
	private void updateTitle() {
		final FastTextView view = titleView;
		if(view != null && titleStringId != 0) {
			String title = stateSource.getStateName(titleStringId);
			final String prefix = titlePrefix;
			if(prefix != null) {
				title = UiUtils.formatOne(prefix, title);
			}
			view.setText(title);
		}
		if(queueStateId != 0) {
			stateValue = stateSource.getStateLong(queueStateId);
		}
	}

	@Override
	public void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object obj) {
		// The what != 0 check keeps unset ids, which are 0, from triggering updates.
		if(what != 0 && (what == queueStateId || what == listStateId || what == titleStringId)) {
			updateTitle();
		}

		// Selection commands act only when the list exists and is in selection mode.
		switch(what) {
			case 2131558781: // clear selection
				if(popupList != null && popupList.getModalState() == 1) {
					popupList.selectionManager.finishCheckMode();
				}
				break;
			case 2131558767: // select all
				if(popupList != null && popupList.getModalState() == 1) {
					popupList.setSelectAllInSelection(true, true);
				}
				break;
			case 2131558768: // deselect all
				if(popupList != null && popupList.getModalState() == 1) {
					popupList.setSelectAllInSelection(false, true);
				}
				break;
		}
	}
}
