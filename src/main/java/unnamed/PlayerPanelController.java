/*
 * Drives a player panel's scenes from bus messages, player state and touches, and keeps its place
 * in the integer mode field. The values are -1 before any start page and -2 when an intent opened
 * a page first. 0 is scene 0, 1 to 4 are the normal, visualizer, compact and fullscreen scenes, 5
 * to 7 are library, equalizer and search, and 8 and 9 are pager changes. The constructor reads
 * timings from layout attributes and gets its buses; attachViews subscribes to them and wires the
 * seek and rating bars, and onViewDetachedFromWindow unsubscribes and swaps in no-op buses.
 * onBusMsg funnels page requests through openPage, applyPageNow and setPlayerMode into
 * transitionTo, which picks a fade, starts the scene change and updates the page and visualizer.
 * busyCount and the overlay's idle state gate direct page switches; page requests that arrive
 * while paused are parked in the pending fields and replayed when the overlay goes idle.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BackButtonHelper;
import com.lanvobex.widget.app.BasePowerWidgetActivity;
import com.lanvobex.widget.LoadableBehavior;
import com.lanvobex.widget.SceneParams;
import com.lanvobex.widget.player.UITypedPrefs;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The same object is handed to the buses, the back helper, the root's touch hooks and the scene
 * driver, and it registers itself with the state bus provider.
 */
public class PlayerPanelController implements BackButtonHelper.BackButtonListener, LoadableBehavior.LayoutListener, LoadableBehavior.LayoutAware, MessageBus.BusMessageListener, OnInterceptTouchListener, View.OnTouchListener, Scene.SceneAnimListener, com.lanvobex.widget.StateBus {
	/**
	 * Starts at -1, meaning no start page chosen yet; the restore in openStartPage and the
	 * fallback at the end of handleIntent only pick a page while mode still shows that.
	 */
	protected int mode = -1;

	/**
	 * Private marker sent as the payload of re-posted page messages, so onBusMsg can tell its own
	 * echo (obj == lock) from an outside request and not re-post it again.
	 */
	@NonNull
	private final Object lock = new Object();

	/**
	 * NULL_PROVIDER doubles as the detached marker: attachViews fetches fresh buses only when it
	 * finds this value here.
	 */
	@NonNull
	private StateBus.BusProvider stateHolder  = StateBus.BusProvider.NULL_PROVIDER;
	@NonNull
	private StateBus         overlayState     = StateBus.NULL;
	@NonNull
	private MessageBus       pageBus          = MessageBus.NOOP;
	@NonNull
	protected MessageBus     controlsBus      = MessageBus.NOOP;
	@NonNull
	private MessageBus       mainBus;
	@NonNull
	private MessageBus       libraryBus;
	/** The nav bar's buttons (bus_prefs), the activity's steps (bus_gui), such as a new intent, the transport's (bus_player_control) and the player's track (bus_player). */
	@NonNull
	private MessageBus       navBus, guiBus, transportBus, playerBus;
	/**
	 * Defaults only; the constructor always replaces these six with attributes read as
	 * milliseconds and scaled to seconds, so 250 becomes 0.25f. autoHideSec is both a transition
	 * duration and the base of the auto-hide delay.
	 */
	protected float          defaultFade      = 0.1f, showFade = 0.25f, listFade = 0.10f, controlsFade = 0.10f, hideFade = 0.25f, autoHideSec = 0.25f;
	/**
	 * Milliseconds; unlike the fades above these keep their initial values when the attribute is
	 * absent.
	 */
	protected int            panelAnimMs      = 250;
	protected int            barsAnimMs       = 250;
	protected int            milkAnimMs       = 150;
	protected int            hideAnimMs       = 250;
	@Nullable
	private RendererControl  milkView;
	@Nullable
	private View             barsAnchor;
	@NonNull
	private Scene            sceneController;
	private OrientationLock  statsTracker;

	/**
	 * -1 means no parked page request; the three fields are set together in onBusMsg and reset
	 * together by clearPending.
	 */
	private int     pendingMsg  = -1;
	private int     pendingArg;
	private int     pendingFlags;
	/**
	 * Set by message 2131558640; a down inside this view leaves the visualizer and compact modes
	 * as they are.
	 */
	@Nullable
	private View    touchTarget;
	/**
	 * True while a touch that began in visualizer mode is being swallowed; it is cleared on that
	 * touch's UP or CANCEL.
	 */
	private boolean wasLibOnTouch;

	/**
	 * getStateValue hands out this same object, so readers see the bounds the constructor set.
	 */
	@NonNull
	protected final AlbumArtTransition.DurationBounds visualizerState = new AlbumArtTransition.DurationBounds();

	/**
	 * Snapshot taken when a pager item change starts, together with pendingPage; the later item
	 * change with arg -1 uses them to finish or roll back.
	 */
	protected int               lastMode;
	protected boolean           attached, startHandled;
	/**
	 * Number of active busy states. Pages are only switched directly while it is 0.
	 */
	protected int               busyCount;
	protected StateBus          playerState;
	protected int               pendingPage;
	protected int               introState = 0;
	@NonNull
	final BasePowerWidgetActivity activity;
	@NonNull
	private ViewGroup           rootGroup;
	/**
	 * previousPage takes the old value only when setCurrentPage sees a different page.
	 */
	private int                 currentPage, previousPage;
	@Nullable
	private BackButtonHelper    backButtonHelper;
	@Nullable
	private HelpLayoutController helpPopup;
	/**
	 * Set when vis_mode or eq_tab changes here; main_prefs_validate saves the prefs and clears it.
	 */
	private boolean             prefsDirty;
	/**
	 * True only between a suspend-render message that shifted the scene and the resume that shifts
	 * it back.
	 */
	private boolean             suspended;

	/**
	 * rootGroup must implement Scene.SceneHolder and the context must lead to a
	 * BasePowerWidgetActivity; the casts below throw otherwise.
	 */
	public PlayerPanelController(Context ctx, AttributeSet attrs, @NonNull ViewGroup rootGroup) {
		TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.PlayerPanelController);
		// Styleable entries are read by index; an absent one gives 250 ms, which is 0.25f seconds.
		showFade = ta.getInteger(3, 250) * 0.001F;
		defaultFade = ta.getInteger(0, 250) * 0.001F;
		listFade = ta.getInteger(1, 250) * 0.001F;
		controlsFade = ta.getInteger(2, 250) * 0.001F;
		hideFade = ta.getInteger(4, 250) * 0.001F;
		autoHideSec = ta.getInteger(5, 250) * 0.001F;

		// Absent attributes leave the field initialisers in place, so milkAnimMs stays 150.
		panelAnimMs = ta.getInteger(7, panelAnimMs);
		barsAnimMs = ta.getInteger(8, barsAnimMs);
		milkAnimMs = ta.getInteger(9, milkAnimMs);
		hideAnimMs = ta.getInteger(10, hideAnimMs);

		// The visualizer bounds keep the state object's own defaults when the attributes are
		// absent.
		visualizerState.minDuration = ta.getInteger(11, visualizerState.minDuration);
		visualizerState.maxDuration = ta.getInteger(12, visualizerState.maxDuration);

		// The array is released right after reading; nothing below may use ta.
		ta.recycle();

		this.rootGroup = rootGroup;

		// These three buses come from the provider and are replaced by NOOP on detach; the four
		// from the helper below are kept and only unsubscribed.
		MessageBus.BusProvider busProvider = MessageBus.BusProvider.BusProviderHelper.getProvider(ctx);
		mainBus = busProvider.provideBus(R.id.bus_main);
		libraryBus = busProvider.provideBus(R.id.bus_state_player);
		controlsBus = busProvider.provideBus(R.id.bus_controls);
		navBus = MessageBus.MessageBusHelper.getBus(ctx, R.id.bus_prefs);
		guiBus = MessageBus.MessageBusHelper.getBus(ctx, R.id.bus_gui);
		transportBus = MessageBus.MessageBusHelper.getBus(ctx, R.id.bus_player_control);
		playerBus = MessageBus.MessageBusHelper.getBus(ctx, R.id.bus_player);

		// The root supplies the scene driver that every transition and scroll here goes through.
		sceneController = (Scene)UiUtils.assertNonNull(((Scene.SceneHolder)this.rootGroup).getScene());

		stateHolder = StateBus.BusProvider.BusProviderLookup.getProvider(ctx).getProvider();
		playerState = stateHolder.getBus(R.id.bus_player);
		// Registered again in attachViews after a detach, so this controller keeps answering state
		// queries.
		stateHolder.registerBus(this);

		activity = (BasePowerWidgetActivity)UiUtils.requireActivity(ctx);
		statsTracker = OrientationLock.from(activity);
		// When the root is already in a window, attach now; otherwise onViewAttachedToWindow does
		// it.
		if(rootGroup.isAttachedToWindow()) {
			attachViews();
		}
	}

	@Override
	public int getStateBusId() {
		// Matches the bus that getStateMsgBus returns.
		return R.id.bus_main;
	}

	public void onViewAttachedToWindow(View v) {
		// The attached flag keeps a second attach call from subscribing twice.
		if(!attached) {
			attachViews();
		}
	}

	/**
	 * Undoes attachViews: it unsubscribes everywhere, swaps in NOOP and NULL buses so late calls
	 * do nothing, and clears milkView so the visualizer methods skip. navBus, guiBus, transportBus
	 * and playerBus keep their instances and are subscribed again on the next attach.
	 */
	public void onViewDetachedFromWindow(View v) {
		if(attached) {
			if(backButtonHelper != null) {
				backButtonHelper.removeBackButtonListener(this);
			}
			mainBus.unsubscribe(this);
			if(pageBus != MessageBus.NOOP) {
				pageBus.unsubscribe(this);
			}
			libraryBus.unsubscribe(this);
			controlsBus.unsubscribe(this);
			navBus.unsubscribe(this);
			guiBus.unsubscribe(this);
			transportBus.unsubscribe(this);
			playerBus.unsubscribe(this);
			stateHolder.unregisterBus(this);
			mainBus = MessageBus.NOOP;
			overlayState = StateBus.NULL;
			pageBus = MessageBus.NOOP;
			// Resetting the provider is what makes the next attachViews fetch fresh buses.
			stateHolder = StateBus.BusProvider.NULL_PROVIDER;
			playerState = StateBus.NULL;
			controlsBus = MessageBus.NOOP;
			libraryBus = MessageBus.NOOP;
			milkView = null;
			attached = false;
		}
	}

	/**
	 * Looks up the renderer, anchor, rating and seek views, subscribes to every bus and hooks the
	 * back button; it runs from the constructor or from the attach callback.
	 */
	private void attachViews() {
		if(stateHolder == StateBus.BusProvider.NULL_PROVIDER) {
			Context ctx = rootGroup.getContext();
			MessageBus.BusProvider busProvider = MessageBus.BusProvider.BusProviderHelper.getProvider(ctx);
			mainBus = busProvider.provideBus(R.id.bus_main);
			libraryBus = busProvider.provideBus(R.id.bus_state_player);
			controlsBus = busProvider.provideBus(R.id.bus_controls);
			stateHolder = StateBus.BusProvider.BusProviderLookup.getProvider(ctx).getProvider();
			playerState = stateHolder.getBus(R.id.bus_player);
			stateHolder.registerBus(this);
		}
		milkView = (RendererControl)rootGroup.findViewById(R.id.vis_mode_visualizer_milk);
		barsAnchor = rootGroup.findViewById(R.id.vis_mode_visualizer_milk_anchor);
		// The pager state bus gives both overlayState, queried for idleness, and pageBus, the
		// channel the visualizer and panel messages go out on.
		overlayState = stateHolder.getBus(R.id.bus_pager);
		pageBus = overlayState.getStateMsgBus();
		if(pageBus != MessageBus.NOOP) {
			pageBus.subscribe(this);
		}
		mainBus.subscribe(this);
		libraryBus.subscribe(this);
		controlsBus.subscribe(this);
		navBus.subscribe(this);
		guiBus.subscribe(this);
		transportBus.subscribe(this);
		playerBus.subscribe(this);
		// The rating bar's stars rate the playing track through the public API's rating command.
		View rating = rootGroup.findViewById(R.id.rating_bar);
		if(rating instanceof android.widget.RatingBar) {
			// Seeds the bar with the current track's stored rating when that track is a TrackInfo;
			// otherwise the bar keeps its layout value.
			if(com.lanvobex.audioplayer.player.PlayerClient.getCurrentTrack() instanceof lib.TrackInfo t) ((android.widget.RatingBar)rating).setRating(t.rating);
			((android.widget.RatingBar)rating).setOnRatingBarChangeListener((bar, stars, fromUser) -> {
				// Only user changes send the command, so the setRating calls here and on track
				// change don't echo back to the player. Stars are rounded: 3.5 sends 4.
				if(fromUser) {
					activity.startService(new Intent("com.lanvobex.audioplayer.API_COMMAND").setClass(activity, com.lanvobex.audioplayer.player.PlayerService.class).putExtra("cmd", 24).putExtra("rating", Math.round(stars)));
				}
			});
		}
		// The seek bar seeks through a player client (the public API's seek command), over the playing track's length.
		View seek = rootGroup.findViewById(R.id.seekbar);
		if(seek instanceof com.lanvobex.audioplayer.widget.PlayerSeekbar) {
			// One client per attach, shared with the seek bar through the supplier lambda.
			com.lanvobex.audioplayer.player.PlayerClient client = new com.lanvobex.audioplayer.player.PlayerClient(activity, null);
			((com.lanvobex.audioplayer.widget.PlayerSeekbar)seek).setPlayerAPIHolder(() -> client);
			((com.lanvobex.audioplayer.widget.PlayerSeekbar)seek).updateDuration();
		}
		applyChildFades();
		attached = true;

		// When player state 2131558560 holds, the start page opens from a posted runnable after
		// the current attach work; main_resume can also trigger it, and openStartPage acts only
		// once.
		if(playerState.hasState(2131558560)) {
			rootGroup.post(new Runnable() {
				@Override
				public void run() {
					openStartPage();
				}
			});
		}

		// Back presses reach onBackButtonPressed only when the activity provides a helper.
		backButtonHelper = BackButtonHelper.from(activity);
		if(backButtonHelper != null) {
			backButtonHelper.addBackButtonListener(this);
		}
	}

	/**
	 * Runs its body once per controller; later calls return at once.
	 */
	protected final void openStartPage() {
		if(!startHandled) {
			startHandled = true;

			// With a saved state the page stored by main_prefs_onsave is restored and the launch
			// intent is not handled again.
			Bundle savedState = activity.savedState;
			if(savedState != null) {
				if(savedState != null) {
					// A missing pa_page restores nothing and leaves mode as it is.
					String page = savedState.getString("pa_page");
					if(page != null) {
						// Unknown names map to -1 and, like main, fall to the default branch.
						int item = switch(page) {
							case "search" -> 4;
							case "eq" -> 3;
							case "lib" -> 2;
							case "main" -> 1;
							default -> -1;
						};
						switch(item) {
							case 2 -> {
								Uri uri = savedState.getParcelable("lib_uri");
								int pos = savedState.getInt("lib_pos", -1);
								// Both flag values carry the 268435456 bit that makes page changes
								// instant; the larger one also sets the next bit up, and is used
								// only when a list position was saved.
								int flags = pos != -1 ? 805306368 : 268435456;
								mainBus.postNow(this, R.id.main_button_open_library, pos, flags, uri);
							}
							// The equalizer reopens on its saved tab, or on tab 0 when none was
							// saved.
							case 3 -> openPage(R.id.main_button_open_eq, savedState.getInt("eq_tab", 0), 268435456, false);
							case 4 -> {
								String query = savedState.getString("search");
								mainBus.postNow(this, R.id.main_button_router, 0, 268435456, query);
							}
							default -> {
								// main and unknown names reset to the main page only while no mode
								// has been chosen.
								if(mode == -1 || mode == -2) {
									resetToMain();
								}
							}
						}
					}
				}
				// Help is scheduled without the intent flag for a restore and with it for a fresh
				// start.
				showHelpPopup(false);
			} else {
				showHelpPopup(true);
				handleIntent(activity.getIntent());
			}
		}
	}

	private void showHelpPopup(boolean fromIntent) {
		// dismissHelp sets bit 4 of help_once_flags, so help keeps being offered until the user
		// closes it once.
		if((UITypedPrefs.help_once_flags & 4) == 0) {
			getHelpPopup().scheduleState(currentPage, fromIntent);
		}
	}

	/**
	 * The fader child uses vis_panel_faded_alpha and the others use vis_controls_faded_alpha, both
	 * percentages (40 gives 0.4); the bus_pager child uses vis_list_faded_alpha clamped to 0..1 as
	 * a fraction.
	 */
	private void applyChildFades() {
		ViewGroup rootGroup = this.rootGroup;
		// Live alphas change at once only in the compact visualizer scene; elsewhere only the
		// params stored under the scene_compact_viz tag change.
		boolean animate = sceneController.getSceneMode() == R.id.scene_compact_viz;
		float visFade = UITypedPrefs.vis_panel_faded_alpha / 100f;
		float controlFade = UITypedPrefs.vis_controls_faded_alpha / 100f;
		for(int i = 0, n = rootGroup.getChildCount(); i < n; i++) {
			View v = rootGroup.getChildAt(i);
			final int id = v.getId();
			float targetAlpha = id == R.id.vis_mode_fader ? visFade : id == R.id.bus_pager ? UiUtils.clampFloat(UITypedPrefs.vis_list_faded_alpha, 0.0F, 1.0F) : controlFade;
			setChildAlpha(v, targetAlpha, animate);
		}
	}


	/**
	 * Children without captured params under the scene_compact_viz tag are left untouched.
	 */
	private static void setChildAlpha(View v, float alpha, boolean animate) {
		SceneParams.CapturedSceneParams ssParams = (SceneParams.CapturedSceneParams)v.getTag(R.id.scene_compact_viz);
		if(ssParams != null) {
			ssParams.setAlpha(alpha);
			if(animate) {
				v.setAlpha(alpha);
			}
		}
	}

	@Override
	public final void onViewInflated(View v) {
	}

	@Override
	public final void onLayoutLoaded(LoadableBehavior b, int start, int count, int containerId) {
		if(isPageId(containerId)) {
			boolean animate = sceneController.getSceneMode() == R.id.scene_compact_viz;
			ViewGroup rootGroup = this.rootGroup;
			int n = this.rootGroup.getChildCount();
			int end = start + count;
			for(int i = start; i < n && i < end; i++) {
				View child = rootGroup.getChildAt(i);
				float alpha = child.getId() == R.id.vis_mode_fader ? UITypedPrefs.vis_panel_faded_alpha / 100f : UITypedPrefs.vis_controls_faded_alpha / 100f;
				setChildAlpha(child, alpha, animate);
			}
		}
	}

	@Override
	public final void onMergedViewRemoved(LoadableBehavior b, View v, int containerId) {
	}

	@Override
	public final void onLoad() {
		if(introState == 2) {
			hideVisualizer(true);
		}
	}

	@Override
	public final void onUnload() {
		introState = 1;
	}

	@Override
	public com.lanvobex.widget.MsgBus getStateMsgBus() {
		// The cast requires mainBus to be a MsgBus; this is the same bus that this class's own
		// page posts go to.
		return (com.lanvobex.widget.MsgBus)mainBus;
	}

	// The application's registry holds the newer state buses; their getters read the states above.
	@Override public int getIntState(int state) { return getStateIndex(state); }
	@Override public long getLongState(int state) { return getStateLong(state); }
	@Override public String getStringState(int state) { return getStateName(state); }
	@Override public boolean getBooleanState(int state) { return hasState(state); }
	@Override public float getFloatState(int state) { return getStateFloat(state); }
	@Override public Object getObjectState(int state) { return getStateValue(state); }

	@Override
	public final boolean hasState(int state) {
		// Only two states are answered: 2131558535 is true while any busy state is open, and
		// 2131558537 mirrors isIdleVisible; every other id gives false.
		return switch(state){
			case 2131558535 -> busyCount != 0;
			case 2131558537 -> isIdleVisible();
			default -> false;
		};
	}

	@Override
	public final int getStateIndex(int state) {
		// Unknown ids give 0, which a caller can't tell from a real zero page or mode.
		return switch(state){
			case 2131558456 -> currentPage;
			case 2131558457 -> previousPage;
			case 2131558534 -> UITypedPrefs.vis_mode;
			case 2131558536 -> UITypedPrefs.eq_tab;
			default -> 0;
		};
	}

	@Override
	public final long getStateLong(int state) {
		// No long, float or name state is kept; these return 0 or null for every id.
		return 0;
	}

	@Override
	public final float getStateFloat(int state) {
		return 0;
	}

	@Override
	public final String getStateName(int state) {
		return null;
	}

	@Override
	@Nullable
	public final Object getStateValue(int state) {
		// Returns the shared visualizerState object itself, not a copy.
		return switch(state){
			case 2131558538 -> visualizerState;
			default -> null;
		};
	}

	/**
	 * Turns milk mode off over milkAnimMs and posts arg 1 to the pager with panelAnimMs in the
	 * flags slot; when animate is false both durations are 0. Before attach or after detach
	 * milkView is null and nothing happens.
	 */
	private void hideVisualizer(boolean animate) {
		RendererControl milkView = this.milkView;
		if(milkView != null) {
			milkView.setMilkMode(false, animate ? milkAnimMs : 0);
			int duration = animate ? panelAnimMs + 0 : 0;
			pageBus.postNow(this, R.id.bus_visualizer, 1, duration, null);
		}
	}

	/**
	 * Last applied compact-bars choice, so the renderer's bars rect is only rewritten when this
	 * flips.
	 */
	private boolean compactBars;

	/**
	 * Announces the visualizer with arg 0 first, then updates the bars rect, and last turns milk
	 * mode on over barsAnimMs.
	 */
	private void showVisualizer(boolean animate) {
		RendererControl milkView = this.milkView;
		if(milkView != null) {
			int duration = (animate ? barsAnimMs + 0 : 0);
			pageBus.postNow(this, R.id.bus_visualizer, 0, 0, null);
			// Compact bars need vis_mode 1 and the compact bars pref; switching vis_mode from 1 to
			// 2 flips this to false and sets the rect to zeros.
			boolean compactBars = UITypedPrefs.vis_mode == 1 && UITypedPrefs.vis_use_compact_bars;
			if(compactBars != this.compactBars) {
				this.compactBars = compactBars;
				if(compactBars) {
					View v = barsAnchor;
					if(v != null) {
						Rect r = UiUtils.sTmpRect;
						// The anchor's hit rect is in its parent's coordinates and is measured
						// only when the flag flips; without an anchor the flag still flips but no
						// rect is set.
						v.getHitRect(r);
						milkView.setBarsRect(r.left, r.top, r.right, r.bottom);
					}
				} else {
					milkView.setBarsRect(0, 0, 0, 0);
				}
			}
			milkView.setMilkMode(true, duration);
		}
	}

	/**
	 * Posts arg 2 when hideTemp is set, as for the track-finding scenes, and arg 0 otherwise.
	 */
	private void updateMilkMode(boolean animate, boolean hideTemp) {
		RendererControl milkView = this.milkView;
		if(milkView != null) {
			milkView.setMilkMode(false, animate ? hideAnimMs + 0 : 0);
			pageBus.postNow(this, R.id.bus_visualizer, hideTemp ? 2 : 0, 0, null);
		}
	}

	/**
	 * Only the renderer changes and no pager message is posted; used when a pager scroll starts
	 * toward a list.
	 */
	private void dimVisualizer() {
		RendererControl milkView = this.milkView;
		if(milkView != null) {
			milkView.setMilkMode(false, milkAnimMs);
		}
	}

	private final Runnable noopTask = null;
	/**
	 * Acts only while still in mode 4 and not busy: cancelAutoHide drops the intercept listener,
	 * then a soft setPlayerMode lands on mode 2 for vis_mode 2, mode 3 for vis_mode 1 or mode 1
	 * otherwise when the player index is 1, and on mode 0 when it is not.
	 */
	private Runnable       autoHideTask = new Runnable() {
		@Override
		public final void run() {
			if(mode == 4 && busyCount == 0) {
				cancelAutoHide();
				int ms = playerState.getStateIndex(2131558567);
				setPlayerMode(ms, false, true);
			}
		}
	};

	/**
	 * Active only in modes 2, 3 and 4 while player state index 2131558567 is 1. It returns true
	 * only to swallow a touch that merely revealed the controls.
	 */
	@Override
	public boolean onInterceptTouchEvent(ViewGroup rootView, MotionEvent event) {
		if((mode == 2 || mode == 3 || mode == 4) && playerState.getStateIndex(2131558567) == 1) {
			switch(event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					if(mode == 2 || mode == 3) {
						boolean inside;
						View targetView = touchTarget;
						// A missing, detached, hidden or fully transparent target counts as
						// outside, so any down then shows the controls.
						if(targetView != null && targetView.isAttachedToWindow() && targetView.isShown() && targetView.getAlpha() > 0) {
							// Raw coordinates are screen-based like getLocationOnScreen, and
							// adding 0.5 rounds them, so 99.6 becomes 100; the right and bottom
							// edges count as outside.
							int tx = (int)(event.getRawX() + 0.5f);
							int ty = (int)(event.getRawY() + 0.5f);
							int[] s = UiUtils.sTmpInts2;
							targetView.getLocationOnScreen(s);
							int sx = s[0];
							int sy = s[1];
							inside = tx >= sx
									 && tx < sx + targetView.getWidth()
									 && ty >= sy
									 && ty < sy + targetView.getHeight();

						} else {
							inside = false;
						}
						// A touch outside the target in visualizer or compact mode switches to
						// mode 4. In compact mode the touch itself still reaches the children. In
						// visualizer mode it is taken whole from its down, for onTouch to claim: a
						// seek bar or a rating bar acts on the down and keeps its release from here.
						if(!inside) {
							wasLibOnTouch = mode == 2;
							mode = 4;
							setPanelState(true, true);
							showControls();
							return wasLibOnTouch;
						}
					}
					// A down inside the target, or any down in mode 4, only stops the pending
					// hide, so the controls stay up while the finger is down.
					rootGroup.removeCallbacks(autoHideTask);
					return false;
				case MotionEvent.ACTION_UP:
					if(mode == 4 && wasLibOnTouch) {
						// Convert ACTION_UP to ACTION_CANCEL
						event.setAction(MotionEvent.ACTION_CANCEL);
					}
				// UP falls through on purpose, so every release reschedules the hide; in mode 4
				// after a swallowed down, the event, now a cancel, is claimed once and the flag
				// cleared.
				case MotionEvent.ACTION_CANCEL:
					scheduleAutoHide();
					if(mode == 4 && wasLibOnTouch) {
						wasLibOnTouch = false;
						return true;
					}
					wasLibOnTouch = false;
			}
		}
		return false;
	}

	/**
	 * The root's touch listener: claims the touch that onInterceptTouchEvent took from its down,
	 * and, as the UP and CANCEL branch there, its release schedules the auto-hide.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches that were not swallowed return false and are left to other handlers.
		if(!wasLibOnTouch) {
			return false;
		}
		int action = event.getActionMasked();
		if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			wasLibOnTouch = false;
			scheduleAutoHide();
		}
		return true;
	}

	/**
	 * This controller becomes the intercept listener only when the root has none, so another
	 * listener already there stays. It then claims root touches, stops any pending hide and moves
	 * to the fullscreen scene on page 2131558483.
	 */
	private void showControls() {
		if(rootGroup instanceof OnInterceptTouchListener.HasOnInterceptTouchListener && ((OnInterceptTouchListener.HasOnInterceptTouchListener)rootGroup).getOnInterceptTouchListener() == null) {
			((OnInterceptTouchListener.HasOnInterceptTouchListener)rootGroup).setOnInterceptTouchListener(this);
		}
		rootGroup.setOnTouchListener(this);
		rootGroup.removeCallbacks(autoHideTask);
		transitionTo(R.id.scene_fullscreen, 2131558483, 0, true);
	}

	/**
	 * The delay is autoHideSec in ms plus vis_temp_ui_ms: with the 250 ms default and 3000 in the
	 * pref, the controls hide after 3250 ms. Removing first keeps at most one task pending.
	 */
	private void scheduleAutoHide() {
		if(mode == 4 && busyCount == 0) {
			rootGroup.removeCallbacks(autoHideTask);
			rootGroup.postDelayed(autoHideTask, (int)(autoHideSec * 1000) + UITypedPrefs.vis_temp_ui_ms);
		}
	}

	/**
	 * Acts only in mode 4 and clears the root's intercept listener whoever set it; mode stays as
	 * it is for the caller to change.
	 */
	protected final void cancelAutoHide() {
		if(mode == 4) {
			rootGroup.removeCallbacks(autoHideTask);
			if(rootGroup instanceof OnInterceptTouchListener.HasOnInterceptTouchListener) {
				((OnInterceptTouchListener.HasOnInterceptTouchListener)rootGroup).setOnInterceptTouchListener(null);
			}
		}
	}

	/**
	 * Modes 5 to 9 and -2 ignore player state changes, and mode 4 ignores statePage 1 so the shown
	 * controls and their timer survive. The value goes to setPlayerMode as the player index, so 1
	 * picks a player scene and anything else goes to mode 0.
	 */
	private void requestPage(int statePage, boolean animate) {
		switch(mode) {
			case -1:
			case 0:
			case 1:
			case 2:
			case 3:
				break;
			case 4:
				if(statePage != 1) {
					cancelAutoHide();
					break;
				}
				return;
			default:
				return;
		}
		setPlayerMode(statePage, false, animate);
	}

	/**
	 * hard is true here, which lets setPlayerMode choose the fullscreen mode 4.
	 */
	private void reapplyMode(boolean animate) {
		setPlayerMode(playerState.getStateIndex(2131558567), true, animate);
	}

	/**
	 * The parameter shadows the playerState field. With index 1 and not busy, a hard call with
	 * vis_mode 1 or 2 goes to mode 4, or only reschedules the hide when already there, and a soft
	 * call goes to mode 2 or 3. Busy, or vis_mode 0, gives mode 1; any other index gives mode 0
	 * and scene 0.
	 */
	protected final void setPlayerMode(int playerState, boolean hard, boolean animate) {
		if(playerState == 1) {
			// Busy with vis_mode 2 lands on mode 1; once busyCount returns to 0, bus_busy_state
			// reapplies hard and reaches mode 4.
			boolean ready = busyCount == 0;
			if(ready && hard && (UITypedPrefs.vis_mode == 2 || UITypedPrefs.vis_mode == 1)) {
				switch(mode) {
					case 4:
						scheduleAutoHide();
						break;
					default:
						mode = 4;
						// The hide timer is scheduled last, once mode is already 4, since
						// scheduleAutoHide checks it.
						showPage(R.id.scene_fullscreen, animate);

						setPanelState(true, animate);
						scheduleAutoHide();
						break;
				}
			} else if(ready && UITypedPrefs.vis_mode == 2) {
				switch(mode) {
					case 2:
						break;
					default:
						mode = 2;
						setPanelState(true, animate);
						showPage(R.id.scene_visualizer, animate);
						break;
				}
			} else if(ready && UITypedPrefs.vis_mode == 1) {
				switch(mode) {
					case 3:
						break;
					default:
						mode = 3;
						showPage(R.id.scene_compact_viz, animate);
						int panelState = UITypedPrefs.vis_aa_visible ? 2131559061 : 2131559060;
						pageBus.postNow(this, 2131558778, panelState, !animate ? 268435456 : 0, null);
						break;
				}
			} else {
				// Entering mode 1 from the listed modes expands the panel; from 2, 5, 6 and 7 the
				// panel is left as it is.
				switch(mode) {
					case -2:
					case -1:
					case 0:
					case 1:
					case 3:
					case 4:
					case 8:
					case 9:
						setPanelState(true, animate);
						break;
				}
				mode = 1;
				transitionTo(R.id.scene_mode_normal, 2131558483, 0, animate);
			}
		} else {
			switch(mode) {
				// Already in mode 0, only the panel is collapsed again, with no transition.
				case 0:
					setPanelState(false, animate);
					return;
				case 3:
				case 4:
				case 8:
				case 9:
					setPanelState(false, animate);
					break;
			}
			mode = 0;
			// Scene 0 takes no touch interception, so the listener is dropped.
			if(rootGroup instanceof OnInterceptTouchListener.HasOnInterceptTouchListener) {
				((OnInterceptTouchListener.HasOnInterceptTouchListener)rootGroup).setOnInterceptTouchListener(null);
			}
			transitionTo(0, 2131558483, 0, animate);
		}
	}

	/**
	 * Posts panel message 2131558778 with 2131559061 to expand or 2131559053 otherwise; the
	 * 268435456 flag, set when not animating, makes it instant.
	 */
	private void setPanelState(boolean expand, boolean animate) {
		pageBus.postNow(this, 2131558778, expand ? 2131559061 : 2131559053, animate ? 0 : 268435456, null);
	}

	/**
	 * Leaving the equalizer or a page scene shows the visualizer before the transition starts;
	 * afterwards this controller becomes the root's intercept listener, replacing any other.
	 */
	private void showPage(int sceneId, boolean animate) {
		int sceneMode = sceneController.getSceneMode();
		if(sceneMode == R.id.scene_mode_equalizer || isPageId(sceneMode)) {
			showVisualizer(animate);
		}
		transitionTo(sceneId, 2131558483, 0, animate);
		if(rootGroup instanceof OnInterceptTouchListener.HasOnInterceptTouchListener) {
			((OnInterceptTouchListener.HasOnInterceptTouchListener)rootGroup).setOnInterceptTouchListener(this);
		}
	}

	/**
	 * True for scene 0 and the four player scenes; the equalizer and the track-finding scenes
	 * don't count.
	 */
	private static boolean isPageId(int sceneMode) {
		return switch(sceneMode){
			case 0, R.id.scene_mode_normal, R.id.scene_visualizer, R.id.scene_compact_viz, R.id.scene_fullscreen -> true;
			default -> false;
		};

	}

	/**
	 * Nothing happens for the page already current, so previousPage and the help state change only
	 * on a real switch. Library and search ids are not posted on mainBus here.
	 */
	private void setCurrentPage(int pageId, int arg, boolean animate) {
		final int mwValue = pageId;
		final boolean needPost = mwValue != this.currentPage;
		if(needPost) {
			previousPage = this.currentPage;
			this.currentPage = mwValue;
			if(mwValue != R.id.bus_library && mwValue != R.id.bus_search) {
				mainBus.postNow(this, mwValue, arg, (animate ? 0 : 268435456), null);
			}
			if(helpPopup != null) {
				helpPopup.scheduleState(this.currentPage, false);
			}
		}
	}

	/**
	 * Starts the scene change when the target differs, records the page even when it does not,
	 * then adjusts the visualizer for the new scene; it returns whether the scene changed.
	 */
	private boolean transitionTo(final int sceneResId, final int widgetId, int arg, boolean animate) {
		int sceneMode = sceneController.getSceneMode();
		final boolean changed = sceneResId != sceneMode;
		// Animation needs both the caller's wish and isReady; a hidden or paused UI jumps with
		// duration 0.
		final boolean animateNow = animate && isReady();
		rootGroup.getContext();
		boolean animating = false;
		if(changed) {
			float duration;
			// The rules are checked in order. Scene 0 to or from a player scene uses showFade. A
			// move into the visualizer, compact or fullscreen scene, or from one of them back to
			// normal or 0, uses autoHideSec. Then page 2131558483 uses listFade, and otherwise the
			// current page picks controlsFade or defaultFade. So normal to visualizer takes
			// autoHideSec, and 0 to fullscreen takes showFade because the first rule wins.
			if(!animateNow) {
				duration = 0;
			} else if((sceneMode == 0 && (sceneResId == R.id.scene_mode_normal || sceneResId == R.id.scene_visualizer || sceneResId == R.id.scene_compact_viz || sceneResId == R.id.scene_fullscreen))
					   ||
					   (sceneResId == 0 && (sceneMode == R.id.scene_mode_normal || sceneMode == R.id.scene_visualizer || sceneMode == R.id.scene_compact_viz || sceneMode == R.id.scene_fullscreen))
			) {
				duration = showFade;
			} else if((sceneMode == R.id.scene_mode_normal || sceneMode == 0 || sceneMode == R.id.scene_visualizer || sceneMode == R.id.scene_compact_viz || sceneMode == R.id.scene_fullscreen) && (sceneResId == R.id.scene_visualizer || sceneResId == R.id.scene_compact_viz || sceneResId == R.id.scene_fullscreen)
					   ||
						(sceneResId == R.id.scene_mode_normal || sceneResId == 0) && (sceneMode == R.id.scene_visualizer || sceneMode == R.id.scene_compact_viz || sceneMode == R.id.scene_fullscreen)
			) {
				duration = autoHideSec;
			} else if(widgetId == 2131558483) {
				duration = listFade;
			} else {
				if(currentPage == 2131558483) {
					duration = controlsFade;
				} else {
					duration = defaultFade;
				}
			}

			if(!animateNow || duration == 0) {
				animating = false;
			} else {
				animating = true;
			}

			// startFling runs even with duration 0, so instant changes also go through the scene
			// driver.
			sceneController.startFling(sceneResId, duration, false, this);
		}
		// The page is recorded with the caller's animate, not animateNow, before the visualizer
		// step.
		setCurrentPage(widgetId, arg, animate);
		if(changed) {

			// Scene 0 and normal turn milk mode off, the equalizer hides the visualizer, and the
			// track-finding scenes turn milk mode off with arg 2.
			switch(sceneResId) {
				default:
					break;
				case 0:
				case R.id.scene_mode_normal:
					updateMilkMode(animating, false);
					break;
				case R.id.scene_mode_equalizer:
					hideVisualizer(animating);
					break;
				case R.id.scene_mode_find_tracks:
				case R.id.scene_find_tracks_fading_exclusive:
					updateMilkMode(animating, true);
					break;
			}
		}
		return changed;
	}

	/**
	 * An intent is handled at most once: the processed extra marks it, since both a new intent and
	 * a prefs restore pass it here. Cases that return early skip the fallback at the end, where a
	 * mode still at -1 opens the library when start_at_lib holds or resets to main.
	 */
	private boolean handleIntent(@Nullable Intent i) {
		boolean result = false;
		boolean startAtLib = UITypedPrefs.start_at_lib;
		if(i != null && !i.getBooleanExtra("processed", false)) {
			i.putExtra("processed", true);
			// A finishing or destroyed activity still gets the intent marked, but nothing else
			// happens.
			if(activity.isFinishing() || activity.isDestroyed()) {
				return result;
			}
			boolean handled;

			String action = i.getAction();
			if(action != null) {
				switch(action) {
					case "android.intent.action.VIEW": {
						final Uri onCreateUri = i.getData();
						if(onCreateUri != null) {
							// Playback starts after 100 ms unless state 2131558560 already holds.
							// controlsBus is read when the runnable runs, so after a detach the
							// post goes to NOOP.
							rootGroup.postDelayed(new Runnable() {
								@Override
								public void run() {
									controlsBus.postAsync(R.id.main_button_start_playback, 0, 0, onCreateUri);
								}
							}, playerState.hasState(2131558560) ? 0L : 100L);
							handled = true;
							// Clearing startAtLib makes the fallback reset to main instead of
							// opening the library.
							startAtLib = false;
							break;
						}
						handled = false;
						break;
					}
					case "android.media.action.MEDIA_PLAY_FROM_SEARCH": {
						String query = i.getStringExtra("query");
						if(!TextUtils.isEmpty(query)) {
							MessageBus.MessageBusHelper.getBus(activity, R.id.bus_data_cmd).postNow(this, R.id.cmd_data_search_and_play, 0, 0, query);
							handled = true;
							startAtLib = false;
							break;
						}
						handled = false;
						break;
					}
					case "com.lanvobex.audioplayer.ACTION_SHOW_CURRENT": {
						Track t = (Track)playerState.getStateValue(R.id.state_player_track);
						Uri trackUri = t != null ? t.buildTrackUri().build() : null;
						mainBus.postNow(this, R.id.main_button_open_library, 0, 268435456, trackUri);
						// -2 marks that an intent chose the first page; the fallback below only
						// acts on -1, while a busy end reapplies for -2 as it does for -1.
						if(mode == -1) {
							mode = -2;
						}
						return true;
					}
					case "com.lanvobex.audioplayer.ACTION_OPEN_MAIN":
						// Before any mode is set, main is set up directly; otherwise the main page
						// opens instantly.
						if(mode == -1) {
							resetToMain();
							handled = true;
							startAtLib = false;
							break;
						}
						openPage(R.id.main_button_open_main, 0, 268435456, false);
						return true;
					case "com.lanvobex.audioplayer.ACTION_OPEN_EQ":
						// A missing eqTab gives -1, which keeps the stored tab.
						openPage(R.id.main_button_open_eq, i.getIntExtra("eqTab", -1), 0, false);
						if(mode == -1) {
							mode = -2;
						}
						return true;
					case "com.lanvobex.audioplayer.ACTION_SHOW_LIST":
					case "com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY": {
						Uri uri = i.getData();
						if(uri == null && i.getIntExtra("list_type", 0) == 1) { // the older widgets' now playing list
							Track t = (Track)playerState.getStateValue(R.id.state_player_track);
							uri = t != null ? t.buildTrackUri().build() : null;
						}
						mainBus.postNow(this, R.id.main_button_open_library, 0, 268435456, uri);
						if(mode == -1) {
							mode = -2;
						}
						return true;
					}
					default:
						// Any other action ending in SEARCH opens search with its query, which may
						// be null.
						if(action.endsWith("SEARCH")) {
							String query = i.getStringExtra("query");
							MessageBus.MessageBusHelper.getBus(activity, R.id.bus_main).postNow(this, R.id.main_button_router, 0, 268435456, query);
							if(mode == -1) {
								mode = -2;
							}
							return true;
						}
						handled = false;
						break;
				}
			} else {
				handled = false;
			}
			// Explicit intents to the listed activity classes map to the same pages when the
			// action gave nothing.
			if(!handled) {
				ComponentName cn = i.getComponent();
				if(cn != null) {
					String cls = cn.getClassName();
					if(cls != null) {
						switch(cls) {
							case "com.lanvobex.audioplayer.PlayerUIActivity":
								if(mode == -1) {
									resetToMain();
									startAtLib = false;
									break;
								}
								openPage(R.id.main_button_open_main, 0, 268435456, false);
								return true;

							case "com.lanvobex.audioplayer.EqActivity":
								openPage(R.id.main_button_open_eq, -1, 0, false);
								if(mode == -1) {
									mode = -2;
								}
								return true;
							case "com.lanvobex.audioplayer.PlayListActivity":
								mainBus.postNow(this, R.id.main_button_open_library, 0, 268435456, null);
								if(mode == -1) {
									mode = -2;
								}
								return true;
						}
					}
				}
			}
		}
		// Also reached for a null or already processed intent, so a controller with no mode still
		// gets a start page.
		if(mode == -1) {
			if(startAtLib) {
				mainBus.postNow(this, R.id.main_button_open_library, 0, 268435456, null);
				result = true;
			} else {
				resetToMain();
			}
		}
		return result;
	}

	/**
	 * Setting mode 0 first makes setPlayerMode treat this as leaving scene 0. When the player
	 * index is not 1 it only collapses the panel, with no transition, so the main page is set here
	 * explicitly and without animation.
	 */
	private void resetToMain() {
		mode = 0;
		reapplyMode(false);

		setCurrentPage(2131558483, 0, false);
	}

	/**
	 * Applies the page when idle and visible and goes through sendOpenPage while the activity is
	 * paused; a resumed UI that is busy or not idle drops the request.
	 */
	private void openPage(int msg, int arg, int flags, boolean fromSrc) {
		if(isIdleVisible()) {
			applyPageNow(msg, arg, flags);
		} else if(!activity.isResumed()) {
			sendOpenPage(msg, arg, fromSrc);
		}
	}

	/**
	 * Posts main_state_enter while busy and bus_pager_state while the overlay is not idle. If the
	 * UI is then idle and visible and this is not already an echo, it re-posts the request, with
	 * the library and search bus ids turned into their button messages.
	 */
	private void sendOpenPage(final int pageWidget, int arg, boolean fromSrc) {
		if(busyCount != 0) {
			mainBus.postNow(this, R.id.main_state_enter, 0, 0, null);
		}
		if(!overlayState.hasState(R.id.overlay_idle)) {
			pageBus.postNow(this, R.id.bus_pager_state, 0, 0, null);
		}
		if(isIdleVisible() && !fromSrc) {
			final int page = switch(pageWidget){
				case R.id.bus_library -> R.id.main_button_open_library;
				case R.id.bus_search -> R.id.main_button_router;
				default -> pageWidget;
			};
			// Sender null and payload lock: onBusMsg sees obj == lock and passes fromSrc true,
			// which stops a second re-post.
			mainBus.postNow(null, page, arg, 268435456, this.lock);
		}
	}

	/**
	 * Drops any parked request, since this one wins. Each page lists the modes it may open from;
	 * the pager modes 8 and 9 block all of them, and mode 4 stops its hide timer first.
	 */
	private void applyPageNow(int pageWidget, int arg, int flags){
		clearPending();
		boolean animate = (flags & 268435456) == 0;
		page_switch:
		switch(pageWidget) {
			case R.id.main_button_open_main:
				// main only reapplies the player mode when leaving a start or list mode; in a
				// player scene nothing changes.
				switch(mode) {
					case -2:
					case -1:
					case 5:
					case 6:
					case 7:
						setPlayerMode(playerState.getStateIndex(2131558567), true, animate);
						break;
					default:
						break;
				}
				break;
			case R.id.main_button_router:
			case R.id.bus_search:
				// Already in search (mode 7), nothing changes.
				switch(mode) {
					case -2:
					case -1:
					case 0:
					case 1:
					case 2:
					case 3:
					case 5:
					case 6:
						break;
					case 4:
						cancelAutoHide();
						break;
					default:
						break page_switch;
				}
				setStatePage(7, 0, animate);
				break;
			case R.id.main_button_open_eq:
				switch(mode) {
					case -2:
					case -1:
					case 0:
					case 1:
					case 2:
					case 3:
					case 5:
					case 6:
					case 7:
						break;
					case 4:
						cancelAutoHide();
						break;
					default:
						break page_switch;
				}
				switch(mode) {
					// Already on the equalizer, only the tab changes, and only for a given tab
					// that differs from the stored one.
					case 6:
						if(helpPopup != null) {
							helpPopup.scheduleState(currentPage, false);
						}
						if(arg != -1 && arg != UITypedPrefs.eq_tab) {
							UITypedPrefs.eq_tab = arg;
							prefsDirty = true;
							mainBus.postNow(this, R.id.bus_eq, arg, 0, null);
						}
						break;
					default:
						// -1 keeps the stored tab; any other arg is stored and marks the prefs
						// dirty.
						if(arg != -1) {
							UITypedPrefs.eq_tab = arg;
							prefsDirty = true;
						} else {
							arg = UITypedPrefs.eq_tab;
						}
						pageBus.postNow(this, R.id.bus_equalizer_open, 0, 0, null);
						setStatePage(6, arg, animate);
						break;
				}
				break;
			case R.id.bus_library:
				// Already in the library (mode 5), nothing changes.
				switch(mode) {
					case -2:
					case -1:
					case 0:
					case 1:
					case 2:
					case 3:
					case 6:
					case 7:
						break;
					case 4:
						cancelAutoHide();
						break;
					default:
						break page_switch;
				}
				setStatePage(5, 0, animate);
				break;
			default:
				break;
		}
	}

	/**
	 * Maps the list modes to their scene and page: 5 library, 6 equalizer, 7 search; any other
	 * value throws AssertionError.
	 */
	private void setStatePage(int toMode, int arg, boolean animate) {
		final int sceneId;
		final int pageWidget;
		switch(toMode) {
			case 5:
				sceneId = R.id.scene_mode_find_tracks;
				pageWidget = R.id.bus_library;
				break;
			case 6:
				sceneId = R.id.scene_mode_equalizer;
				pageWidget = R.id.bus_eq;
				break;
			case 7:
				sceneId = R.id.scene_find_tracks_fading_exclusive;
				pageWidget = R.id.bus_search;
				break;
			default:
				throw new AssertionError(toMode);
		}
		mode = toMode;
		transitionTo(sceneId, pageWidget, arg, animate);
	}

	private void clearPending() {
		pendingMsg = -1;
		pendingFlags = 0;
		pendingArg = 0;
	}

	/**
	 * Animation runs only when the root is laid out, its window is visible and the activity is
	 * resumed.
	 */
	private boolean isReady() {
		return rootGroup.isLaidOut() && (rootGroup.getWindowVisibility() == View.VISIBLE) && activity.isResumed();
	}

	/**
	 * Also sets bit 4 in help_once_flags and saves the prefs, so showHelpPopup stops offering
	 * help.
	 */
	private void dismissHelp() {
		if(helpPopup != null) {
			helpPopup.hideLayouts(true);
			helpPopup = null;
			UITypedPrefs.help_once_flags |= 4;
			((TypedPrefsManager)UiUtils.assertNonNull((TypedPrefsManager)activity.getApplication().getSystemService("TypedPrefsManager"))).applyAsync();
		}
	}

	/**
	 * A shown help is closed first. Then the equalizer goes back to the library or main depending on
	 * start_at_lib. Otherwise it returns false so other listeners can act.
	 */
	@Override
	public boolean onBackButtonPressed() {
		boolean result = false;
		// A non-null currentLayout means a help layout is on screen.
		if(helpPopup != null && helpPopup.currentLayout != null) {
			dismissHelp();
			result = true;
		} else if(mode == 6 && isIdleVisible()) {
			if(UITypedPrefs.start_at_lib) {
				mainBus.postNow(this, R.id.main_button_open_library, 0, 0, null);
			} else {
				openPage(R.id.main_button_open_main, 0, 0, false);
			}
			result = true;
		}
		return result;
	}

	@NonNull
	private HelpLayoutController getHelpPopup() {
		HelpLayoutController spoh = helpPopup;
		if(spoh == null) {
			spoh = new HelpLayoutController(rootGroup);
			helpPopup = spoh;
		}
		return spoh;
	}

	/**
	 * Every subscribed bus calls this, so messages are told apart by id alone; the labelled breaks
	 * leave the whole switch from nested switches.
	 */
	@Override
	public void onBusMsg(MessageBus busMessageBus, int msg, int arg, int flags, Object obj) {
		// A play from stopped starts the seek bar's tick again, which stops while the player is stopped (as
		// DeckTrackProgress.updateSeekbar); beside the switch, whose playing-state case (R.id.msg_player_playing_state_changed) turns the page
		if(msg == R.id.msg_player_playing_state_changed && rootGroup.findViewById(R.id.seekbar) instanceof com.lanvobex.audioplayer.widget.PlayerSeekbar seek) seek.updateProgress(true);
		dispatch:
		switch(msg){
			case R.id.main_button_open_main, R.id.main_button_open_eq, R.id.bus_library, R.id.bus_search: {
				// The instant flag goes straight to openPage, where obj == lock marks this
				// controller's own echo. Otherwise an idle UI applies the page at once, a paused
				// activity parks it for overlay_idle to replay (only the newest request is kept),
				// and a resumed but busy UI goes through sendOpenPage.
				boolean isInstant = (flags & 268435456) != 0;
				if(helpPopup != null) {
					helpPopup.hideLayouts(!isInstant);
				}
				if(isInstant) {
					openPage(msg, arg, flags, obj == lock);
				} else if(isIdleVisible()) {
					applyPageNow(msg, arg, flags);
				} else if(!activity.isResumed()) {
					pendingMsg = msg;
					pendingArg = arg;
					pendingFlags = flags;
				} else {
					sendOpenPage(msg, arg, obj == lock);
				}
				break;
			}
			// A nav bar button opens its library list: folders, or the long press's uri, and files; the EQ scene is left for it.
			case R.id.navbutton_folders, R.id.navbutton_files: {
				RestLibrary lib = RestLibrary.get(activity);
				Uri uri = obj instanceof Uri ? (Uri)obj : msg == R.id.navbutton_files ? lib.files.getContentUri() : lib.folders.getContentUri();
				if(mode == 6) openPage(R.id.main_button_open_main, 0, flags, false);
				mainBus.postNow(this, R.id.main_button_open_library, 0, flags, uri);
				break;
			}
			// The nav bar's visualizer button turns the visualizer mode on.
			case R.id.navbutton_waterfall:
				// Re-enters this method as a vis mode change to 2 and keeps the caller's flags.
				onBusMsg(busMessageBus, R.id.main_set_track_ui_mode, 2, flags, null);
				break;
			// The nav bar's Back does what the Back key does.
			case R.id.navbutton_back:
				activity.onBackPressed();
				break;
			// The transport's buttons go to the player through its public API: the play/pause button's
			// toggle (arg 0 gives command 1), a button's own command in arg (4 next, 5 previous, 8 repeat and 9 shuffle step through their modes).
			case R.id.CONTROL_MSG_UPD_TOGGLE:
				activity.startService(new Intent("com.lanvobex.audioplayer.API_COMMAND").setClass(activity, com.lanvobex.audioplayer.player.PlayerService.class).putExtra("cmd", arg != 0 ? arg : 1));
				break;
			// The seek bar takes the length, and the rating bar the stored rating, of each track that starts
			case R.id.msg_player_track_changed:
				if(rootGroup.findViewById(R.id.seekbar) instanceof com.lanvobex.audioplayer.widget.PlayerSeekbar seek) {
					seek.updateDuration();
				}
				if(obj instanceof lib.TrackInfo t && rootGroup.findViewById(R.id.rating_bar) instanceof android.widget.RatingBar bar) bar.setRating(t.rating);
				break;
			case R.id.msg_activity_on_new_intent:
				// Only intents of this controller's own activity are handled.
				if(obj == activity) {
					handleIntent(activity.getIntent());
				}
				break;
			// busyCount rises on each bus_idle_state and falls on each bus_busy_state, never below
			// 0; parked page requests are dropped on both, and the orientation lock is taken and
			// released alongside.
			case R.id.bus_idle_state:
				clearPending();
				busyCount++;
				if(statsTracker != null) {
					statsTracker.lock();
				}
				if(helpPopup != null) {
					helpPopup.hideLayouts(true);
				}
				break;
			case R.id.bus_busy_state:
				clearPending();
				if(statsTracker != null) {
					statsTracker.unlock();
				}
				if(busyCount != 0) {
					busyCount--;
					// Only the last nested end reapplies, so two opens and two closes reapply
					// once. Start, scene-0 and normal modes reapply hard, which may go to
					// fullscreen; mode 4 restarts its hide timer.
					if(busyCount == 0) {
						switch(mode) {
							case -2:
							case -1:
							case 0:
							case 1:
								reapplyMode(true);
								break;
							case 4:
								scheduleAutoHide();
								break;
							default:
								break;
						}
					}
				}
				break;
			// Only 0, 1 and 2 are accepted. The pref is stored and announced even when the player
			// index is not 1 or the mode is a list mode, where the scene does not change.
			case R.id.main_set_track_ui_mode: {
				boolean animate = (flags & 268435456) == 0;
				if(arg >= 0 && arg <= 2) {
					if(arg != UITypedPrefs.vis_mode) {
						UITypedPrefs.vis_mode = arg;
						prefsDirty = true;
						mainBus.postNow(this, R.id.bus_preferences_visualizer_mode, arg, 0, null);
					}
					int playerState = this.playerState.getStateIndex(2131558567);
					if(playerState == 1) {
						// Mode 0 drops fullscreen and makes a soft call, which lands on the normal
						// mode 1.
						if(arg == 0) {
							cancelAutoHide();
							setPlayerMode(playerState, false, animate);
							break;
						}
						boolean hard = false;
						// From the normal or visualizer modes the change is hard, so mode 2
						// picking vis mode 1 goes to fullscreen mode 4. From start modes or mode 0
						// it is soft, and in mode 4 only the visualizer is refreshed.
						switch(mode) {
							case -2:
							case -1:
							case 0:
								break;
							case 1:
							case 2:
							case 3:
								hard = true;
								break;
							case 4:
								showVisualizer(false);
								break dispatch;
							default:
								break dispatch;
						}
						setPlayerMode(playerState, hard, animate);
					}
				}
				break;
			}
			case 2131558493: {
				// arg 1 shows the renderer view; any other value removes it from layout with GONE.
				boolean visible = arg == 1;
				if(milkView != null) {
					((View)milkView).setVisibility(visible ? View.VISIBLE : View.GONE);
				}
				break;
			}
			case R.id.main_resume:
				// Does nothing after the first call that got through.
				openStartPage();
				break;
			case R.id.msg_player_playing_state_changed:
				// The arg is used as the player index, so 1 chooses a player scene and anything
				// else scene 0; the change animates only when isReady.
				requestPage(arg, isReady());
				break;
			case R.id.msg_player_playing_state_changed_alt:
				requestPage(arg, isReady());
				break;
			// These ids force index 2, the scene-0 path, and 2131558605 forces 1; 2131558606 picks
			// between them by the current player index.
			case 2131558604:
			case 2131558618:
				requestPage(2, isReady());
				break;
			case 2131558605:
				requestPage(1, isReady());
				break;
			case 2131558606:
				requestPage(playerState.getStateIndex(2131558567) == 1 ? 2 : 1, isReady());
				break;
			case R.id.bus_suspend_renderers_render:
				// Only a page scene is shifted, and suspended records it so the resume below
				// undoes only its own shift. Both use the shared static array, filled just before
				// each call.
				if(isPageId(sceneController.getSceneMode())) {
					suspended = true;
					Scene.TMP_INT_ARRAY[0] = R.id.bus_volume_normalization_normalization_scale;
					Scene.TMP_INT_ARRAY[1] = 0;
					sceneController.applyScrollOffsets(Scene.TMP_INT_ARRAY, hideFade);
				}
				break;
			case R.id.bus_resume_renderers_render:
				if(suspended) {
					Scene.TMP_INT_ARRAY[0] = 0;
					Scene.TMP_INT_ARRAY[1] = 0;
					sceneController.applyScrollOffsets(Scene.TMP_INT_ARRAY, hideFade);
					suspended = false;
				}
				break;
			case 2131558640:
				// The cast fails for a payload that isn't a View; null clears the target, so every
				// down counts as outside.
				touchTarget = (View)obj;
				break;
			case 2131558701:
				// Fades are reapplied first and modes 3 and 4 refresh the visualizer; modes 2 and
				// 3 then switch to the fullscreen controls with the hide timer running.
				applyChildFades();
				if(mode == 3 || mode == 4) {
					showVisualizer(false);
				}
				if(mode != 2 && mode != 3) {
					break;
				}
				mode = 4;
				setPanelState(true, true);
				setPanelState(true, true);
				showControls();
				scheduleAutoHide();
				break;
			case R.id.overlay_idle:
				// When the overlay turns idle (arg 1), a parked request is replayed asynchronously
				// through mainBus and comes back to the page case above; any other arg drops it.
				if(arg == 1) {
					if(pendingMsg != -1 && isIdleVisible()) {
						final int msg1 = pendingMsg;
						final int arg1 = pendingArg;
						final int flags1 = pendingFlags;
						clearPending();
						if(msg1 == R.id.bus_library && msg1 == R.id.bus_search) {
							break;
						}
						mainBus.postAsync(msg1, arg1, flags1, null);
					}
					break;
				}
				clearPending();
				break;
			case R.id.bus_pager_state_changed:
				if(mode == 8) {
					// arg holds the raw bits of a float offset; it reaches the scene only while a
					// pager scroll owns the scene in mode 8.
					float offset = Float.intBitsToFloat(arg);
					sceneController.setOffset(offset);
				}
				break;
			case R.id.bus_pager_item_changed: {
				// Only 0, -1 and the two track-finding scenes are acted on. arg -1 ends a pager
				// change, and flags 1 means it finished. Player modes reapply when finished, mode
				// 8 tells the scroller, and mode 9 waits. A finished change then goes to
				// pendingPage's scene, and an unfinished one returns to lastMode's list or
				// reapplies.
				if(arg != 0 && arg != R.id.scene_mode_find_tracks && arg != R.id.scene_find_tracks_fading_exclusive) {
					if(arg == -1) {
						boolean finished = flags == 1;
						Scene scroller = sceneController;
						switch(mode) {
							case -1:
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
								if(finished) {
									reapplyMode(true);
								}
								break dispatch;
							case 8:
								scroller.onBackPressed(!finished);
								break;
							case 9:
								break;
							default:
								break dispatch;
						}
						if(finished) {
							switch(pendingPage) {
								case 0:
									reapplyMode(true);
									break;
								case R.id.scene_mode_find_tracks:
									mode = 5;
									transitionTo(R.id.scene_mode_find_tracks, R.id.bus_library, 0, true);
									updateMilkMode(true, false);
									break;
								case R.id.scene_find_tracks_fading_exclusive:
									mode = 7;
									transitionTo(R.id.scene_find_tracks_fading_exclusive, R.id.bus_search, 0, true);
									updateMilkMode(true, false);
									break;
								default:
									break;
							}
							break;
						}
						switch(lastMode) {
							case 5:
								mode = 5;
								transitionTo(R.id.scene_mode_find_tracks, R.id.bus_library, 0, true);
								break;
							case 7:
								mode = 7;
								transitionTo(R.id.scene_find_tracks_fading_exclusive, R.id.bus_search, 0, true);
								break;
							default:
								reapplyMode(true);
								break;
						}
					}
					break;
				}
				// Flag bit 1 makes the change instant, and bit 2 means a scroller drives it.
				// pendingPage and lastMode are saved before mode changes so the -1 message can
				// finish or roll back.
				boolean isInstant = (flags & 1) != 0;
				boolean byScroller = (flags & 2) != 0;
				Scene scroller = sceneController;
				final boolean isScrollTransition = arg == R.id.scene_mode_find_tracks || arg == R.id.scene_find_tracks_fading_exclusive;
				final int oldMode = mode;
				pendingPage = arg;
				lastMode = mode;
				if(!byScroller) {
					// applySceneChange must run before mode becomes 9, since it skips the pager
					// modes.
					applySceneChange(true);
					mode = 9;
					break;
				}
				// When the scroller is already moving, the mode parks at 9, and the visualizer
				// dims if a player or start mode is heading to a list.
				if(sceneController.getState() != 0) {
					switch(oldMode) {
						case -2:
						case -1:
						case 0:
						case 1:
						case 3:
						case 4:
							if(isScrollTransition) {
								dimVisualizer();
							}
							break;
						default:
							break;
					}
					mode = 9;
					break;
				}
				// From player or start modes only a move to a list scrolls, and arg 0 stops here;
				// from library or search (5, 7) the scroll goes on.
				mode = 8;
				switch(oldMode) {
					case -2:
					case -1:
					case 0:
					case 1:
					case 3:
					case 4:
						if(isScrollTransition) {
							dimVisualizer();
							break;
						}
						break dispatch;
					case 5:
					case 7:
						break;
					default:
						break dispatch;
				}
				cancelAutoHide();
				switch(arg) {
					case 0:
						// Going back to scene 0 means the normal scene when the player index is 1;
						// the main page is set unless the change is instant.
						arg = playerState.getStateIndex(2131558567) == 1 ? R.id.scene_mode_normal : 0;
						updateMilkMode(byScroller, false);
						if(!isInstant && currentPage != 2131558483) {
							setCurrentPage(2131558483, 0, byScroller);
						}
						break;
					case R.id.scene_mode_find_tracks:
					case R.id.scene_find_tracks_fading_exclusive:
						updateMilkMode(byScroller, false);
						break;
					default:
						break dispatch;
				}
				// The scroller then moves to the chosen scene.
				scroller.tryScrollTo(arg, false);
				break;
			}
			case R.id.main_settings_changed:
				if(activity == obj) {
				}
				break;
			case R.id.main_prefs_restored:
				if(activity == obj) {
					handleIntent(activity.getIntent());
				}
				break;
			case R.id.main_prefs_validate:
				// Prefs changed here are saved only on validate, and only when something is dirty.
				if(activity == obj && prefsDirty) {
					prefsDirty = false;
					((TypedPrefsManager)UiUtils.assertNonNull((TypedPrefsManager)activity.getApplication().getSystemService("TypedPrefsManager"))).applyAsync();
				}
				break;
			case R.id.main_prefs_change:
				if(activity == obj) {
					// The hide timer stops before the prefs are committed.
					cancelAutoHide();
					((TypedPrefsManager)UiUtils.assertNonNull((TypedPrefsManager)activity.getApplication().getSystemService("TypedPrefsManager"))).commit();
				}
				break;
			case R.id.main_prefs_onsave:
				if(activity == obj) {
					Bundle saver = activity.savedState;
					if(saver != null) {
						// The keys and page names match what openStartPage reads back; every other
						// mode saves main.
						String pn = switch(mode){
							case 5 -> {
								Uri u = (Uri)overlayState.getStateValue(2131558764);
								int pos = overlayState.getStateIndex(2131559172);
								saver.putParcelable("lib_uri", u);
								saver.putInt("lib_pos", pos);
								yield "lib";
							}
							case 6 -> {
								saver.putInt("eq_tab", UITypedPrefs.eq_tab);
								yield "eq";
							}
							case 7 -> {
								saver.putString("search", overlayState.getStateName(2131558761));
								yield "search";
							}
							default -> "main";
						};
						saver.putString("pa_page", pn);
					}

				}
				break;
			case R.id.bus_show_helps:
				// Creates the help popup if needed and schedules help for the current page.
				getHelpPopup().scheduleState(currentPage, false);
				break;
			case R.id.main_close_helps:
				if(helpPopup != null) {
					dismissHelp();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Page switches apply directly only when nothing is busy and the pager overlay reports
	 * overlay_idle.
	 */
	private boolean isIdleVisible() {
		return busyCount == 0 && overlayState.hasState(R.id.overlay_idle);
	}

	@Override
	public void onSceneTransitionAnimEnded(int sceneMode, boolean canceled, boolean animated) {
		// A cancelled scene transition leaves the visualizer as it is.
		if(!canceled) {
			applySceneChange(animated);
		}
	}

	/**
	 * Skipped in the pager modes 8 and 9; after a transition into the visualizer, compact or
	 * fullscreen scene, the visualizer is shown.
	 */
	private void applySceneChange(boolean animated) {
		if(mode != 8 && mode != 9) {
			int sceneMode = sceneController.getSceneMode();
			switch(sceneMode) {
				default:
					break;
				case R.id.scene_visualizer:
				case R.id.scene_compact_viz:
				case R.id.scene_fullscreen:
					showVisualizer(animated);
					break;
			}
		}
	}
}
