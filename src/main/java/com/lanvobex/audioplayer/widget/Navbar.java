/*
 * Hosts a playlist browser that follows the player's current track inside a list widget, and
 * routes the list's click, long-click, scroll and layout events to message buses. Track changes
 * come from bus messages or from attaching while playing, and go through applyNavState. That
 * method either applies the entry to the current browser in place, rebinds it, or runs a backward
 * transition to a new incoming browser that onEnd promotes to current. When the activity is not
 * started, the list is not ready, the nav is collapsed or a transition is running, the update is
 * only flagged. refresh replays the flagged update, and any pending expand, once the list is
 * ready.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.app.BasePowerWidgetActivity;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.ListWidgetBase;
import com.lanvobex.widget.player.NavbarBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.BitmapLoader;
import unnamed.LibraryEntity;
import unnamed.ListItem;
import unnamed.ListSource;
import unnamed.MessageBus;
import unnamed.PlaylistBrowserFragment;
import unnamed.RestFilesBase;
import unnamed.RestLibrary;
import unnamed.ReversibleTransition;
import unnamed.StateBus;
import unnamed.Track;
import unnamed.TrackEntry;
import unnamed.TransitionManager;
import unnamed.UiUtils;
import unnamed.UriEntity;
import unnamed.ViewRecycler;

public class Navbar extends NavbarBase implements PowerList.ItemActionsListener, PowerList.NavStateListener, PowerList.OnPosChangedListener, ListSource.Listener, ListSource.Environment2, TransitionManager.TransitionListener {

	/**
	 * Browser being transitioned in; set only while a transition started by applyNavState is
	 * running, and any nav update during that time is deferred.
	 */
	@Nullable private PlaylistBrowserFragment incomingAnim;

	/**
	 * Set when expand ran before the list was ready; refresh calls expand again once it is.
	 */
	private boolean pendingRefresh;
	/**
	 * Set by a deferred applyNavState; refresh then calls updateNav with the latest track, not the
	 * deferred entry.
	 */
	private boolean needsUpdate;
	/**
	 * Force flag of the most recent deferred update; each deferral overwrites it.
	 */
	private boolean pendingForce;
	/**
	 * Read from statePrefs on attach and from msg_use_anim; gates every animated nav change.
	 */
	private boolean animEnabled = true;
	/**
	 * Copied from the last applied entry; onPosChanged uses it to turn zoomed drags into
	 * next/previous messages.
	 */
	private boolean reverseNav;

	/**
	 * Filled lazily by initPowerList; getViewCache requires that to have run first.
	 */
	@Nullable private ViewRecycler viewCache;
	@Nullable private PlaylistBrowserFragment currentAnim;
	@NonNull private final BitmapLoader aaProvider;
	/**
	 * npSerial of the last entry bound through obtainAnim, or 0 before any; compared with new
	 * entries to tell a changed state from a repeat.
	 */
	private int currentStateId;

	public Navbar(Context context) {
		this(context, null);
	}

	public Navbar(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		aaProvider = BitmapLoader.get(context);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		animEnabled = statePrefs.hasState(R.id.FLAG_ANIMATION);

		// Only a playing player has a track worth showing, so the nav is built on attach just in
		// that case, without force or animation.
		if(playerPrefs.hasState(R.id.FLAG_PLAYING)) {
			updateNav(false, false);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Both browsers are reset and dropped so the next attach builds fresh ones instead of
		// reusing detached state.
		if(currentAnim != null) {
			currentAnim.reset();
			currentAnim = null;
		}
		if(incomingAnim != null) {
			incomingAnim.reset();
			incomingAnim = null;
		}
	}

	@Override
	public final void initPowerList(PowerList powerList) {
		Context context = getContext();

		// Reuses the recycler stored on the player state bus under key_view_cache when there is
		// one, so views can be shared; otherwise a private one is created, which is not put back
		// on the bus.
		ViewRecycler r = viewCache;
		if(r == null) {
			StateBus playerStateBus = StateBus.StateBusLookup.findBus(context, R.id.bus_player_state);
			if(playerStateBus != null) {
				r = (ViewRecycler) playerStateBus.getStateValue(R.id.key_view_cache);
				this.viewCache = r;
			}
			if(r == null) {
				r = this.viewCache = new ViewRecycler();
			}
		}
		powerList.setOnNavStateListener(this);
		powerList.setItemActionsListener(this);
		powerList.setOnPosChangedListener(this);
	}

	@Override
	public final void onItemClicked(@NonNull ListItem li) {
		// Negative positions carry no row and are ignored.
		int pos = li.position;
		if(pos < 0) {
			return;
		}
		PlaylistBrowserFragment cur = currentAnim;
		// Acts only when a browser exists and has a nonzero id at the clicked row.
		if(cur != null && cur.getIdAt(pos) != 0) {
			Track track = (Track) playerPrefs.getStateValue(R.id.key_track);

			Uri expandedUri = cur.currentUri;
			if(expandedUri != null) {
				expandedUri = expandedUri.buildUpon().fragment("").clearQuery().build();
			}

			// If the mini player cannot open yet but the nav is open, collapsing may make room, so
			// canOpen is checked again before selecting the expand button.
			if(!canOpen()) {
				if(opened) {
					collapse();
					if(canOpen()) {
						selectButton(R.id.navbtn_expand_mini_player, 0, true, false, false, null);
					}
				}
			} else {
				selectButton(R.id.navbtn_expand_mini_player, 0, true, false, false, null);
			}

			// The browser is released when there is no track or no URI, or when its bound state id
			// differs from the playing track's npSerial.
			if(track == null || expandedUri == null || currentStateId != track.npSerial) {
				cur.release();
			}
		}
	}

	@Override
	public final void onItemLongClicked(ListItem li) {
		int pos = li.position;
		if(pos < 0) {
			return;
		}
		Track track = (Track) playerPrefs.getStateValue(R.id.key_track);
		// The URI is null when nothing is playing; the context menu message is posted either way,
		// with the row position in arg1.
		Uri trackUri = track != null ? track.buildTrackUri().build() : null;
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_default).postNow(this, R.id.msg_open_nav_context_menu, pos, 0, trackUri);
	}

	@Override
	public final void onItemChildClicked(ListItem li, View child) {
	}

	@Override
	public final boolean onPosChanged(int topItemPos, boolean zoom, int dir) {
		if(!zoom) {
			return true;
		}
		// A zoom with no direction only asks the bar to scroll to the top row, and only when a
		// browser exists.
		if(dir == 0) {
			if(currentAnim == null) {
				return true;
			}
			MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_main).postNow(this, R.id.msg_fb_bar_scroll_to_position, topItemPos, 0, null);
			return true;
		}
		// Directions are swapped here: dir -1 posts drag-next and dir 1 posts drag-prev.
		if(reverseNav) {
			if(dir == -1) {
				MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_main).postNow(this, R.id.msg_bg_drag_next, 0, 0, null);
				return false;
			} else if(dir == 1) {
				MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_main).postNow(this, R.id.msg_bg_drag_prev, 0, 0, null);
				return false;
			}
		}
		return true;
	}

	@Override
	public final void onNavStateChanged() {
		refresh(false);
	}

	@Override
	@NonNull
	public ViewRecycler getViewCache() {
		return UiUtils.assertNonNull(viewCache);
	}

	@Override
	public PowerList getList() {
		return UiUtils.assertNonNull(powerList);
	}

	@Override
	public ListWidgetBase.ListConfig getListConfig() {
		return null;
	}

	public RestLibrary getRestLibrary() {
		return appPrefs;
	}

	@Override
	public StateBus getPlayerState() {
		return playerPrefs;
	}

	@Override
	public BitmapLoader getAAProvider() {
		return aaProvider;
	}

	@Override
	public final void onExpandChanged(boolean newExpanded) {
		if(newExpanded) {
			refresh(false);
		}
	}

	/**
	 * Applies the nav state for the current track.
	 */
	private void updateNav(boolean force, boolean animate) {
		// Passes restoredState 0, so only readiness and a running transition can defer this
		// update.
		applyNavState((TrackEntry) playerPrefs.getStateValue(R.id.key_track), force, 0, animate);
	}

	/**
	 * Applies the entry's nav state if the activity is started, the list is ready and the nav is expanded,
	 * otherwise marks the update as pending.
	 */
	private void applyNavState(@Nullable TrackEntry entry, boolean force, int restoredState, boolean animate) {
		// Any of these makes the update wait; restoredState 1 counts as not ready. refresh retries
		// later with pendingForce.
		if(!((BasePowerWidgetActivity)UiUtils.requireActivity(getContext())).isActivityStarted() || powerList == null || !powerList.isLayoutEnabled() || !expanded || restoredState == 1
				|| incomingAnim != null) {
			needsUpdate = true;
			pendingForce = force;
			return;
		}
		needsUpdate = false;
		PowerList list = powerList;


		if(entry == null) {
			// With no entry the browser is bound to the library's content URI and no entry is
			// applied.
			currentAnim = obtainAnim(currentAnim, new UriEntity(appPrefs, appPrefs.getContentUri()), null, false);
		} else {
			int newStateId = entry.npSerial;
			PlaylistBrowserFragment cur = currentAnim;

			// Animation needs the caller's request, the user setting and a started activity.
			boolean localAnimate = animate && animEnabled && ((BasePowerWidgetActivity)UiUtils.requireActivity(getContext())).isActivityStarted();
			// A transition is used only for library entries whose state id differs from the bound
			// one.
			boolean entryNeedsTransition = cur != null && entry.isInLibrary() && currentStateId != newStateId;
			// A browser exists, the entry carries this exact flag value and the state id changed.
			boolean sortInsteadOfReSource = (cur != null) && (entry.flags == 268436256) && (newStateId != currentStateId);

			// Read later by onPosChanged to swap drag directions.
			reverseNav = entry.reversed;

			// Rebind or transition when there is no browser, it has no rows, a transition or
			// sort change applies, or the state id changed without force; otherwise the entry is
			// applied in place.
			if(cur == null || !cur.hasRows() || entryNeedsTransition || sortInsteadOfReSource || currentStateId != 0 && newStateId != currentStateId && !force) {
				// Entity, sort or state changed: transition to the resolved entity or rebind the current browser

				Uri entryUri = entry.fileUri;
				// Example: cur has rows, the entry is not in the library, currentStateId 5 and
				// npSerial 7; without force this branch rebinds, with force the entry is applied
				// in place below.
				UriEntity entity = appPrefs.findUriEntity(entryUri);

				// An unknown entity ends the update with needsUpdate already cleared, so it is not
				// retried.
				if(entity == null) { return; }

				if(entryNeedsTransition && cur != null) {
					// Building the incoming browser also moves currentStateId to the new entry
					// before the transition finishes.
					incomingAnim = obtainAnim(null, entity, entry, false);
					if(list.getTransitionManager().beginTransition(
							ReversibleTransition.BackwardTransition.class, incomingAnim.getSortInfo(),
							cur.getCurrentPos(), incomingAnim.getCurrentPos(), false, localAnimate, this)) {
						// The transition runs to its end over the given duration; onEnd then
						// promotes or resets incomingAnim.
						list.getTransitionManager().animateTo(true, localAnimate, false, 0.35F);
					} else {
						// If the transition cannot start, the incoming browser is dropped and
						// currentAnim stays as it was.
						incomingAnim.reset();
						incomingAnim = null;
					}
				} else {
					// A null cur here means a new browser, which becomes current; an existing one
					// is rebound in place.
					cur = obtainAnim(cur, entity, entry, localAnimate);
					if(currentAnim == null) {
						currentAnim = cur;
					}
				}
			} else {
				// Same state or forced update: apply the entry to the current browser
				cur.applyChange(entry, localAnimate);
			}
		}
	}

	/**
	 * Creates and resumes a browser when none is given, otherwise re-filters and releases the
	 * given one; with an entry it records the entry's URI and state id and applies it.
	 */
	private PlaylistBrowserFragment obtainAnim(@Nullable PlaylistBrowserFragment viewBrowser, @NonNull UriEntity entity, @Nullable TrackEntry entry, boolean animate) {
		PlaylistBrowserFragment animator;
		if(viewBrowser == null) {
			animator = new PlaylistBrowserFragment(this, entity, this);
			animator.onResume();
		} else {
			animator = viewBrowser;
			animator.setFilter(entity);
			animator.release();
		}
		if(entry != null) {
			animator.currentUri = entry.fileUri;
			currentStateId = entry.npSerial;
			animator.applyChange(entry, animate && ((BasePowerWidgetActivity)UiUtils.requireActivity(getContext())).isActivityStarted());
		}
		return animator;
	}

	@Override
	public final void onBegin(PowerList l, boolean byUser) {
	}

	/**
	 * On a completed transition the incoming browser becomes the current one, otherwise it is reset.
	 */
	@Override
	public final void onEnd(PowerList l, boolean completed) {
		// A completed transition makes the incoming browser current and resets the old one unless
		// they are the same instance; an interrupted one resets the incoming browser. Either way
		// incomingAnim is cleared.
		if(completed) {
			if(incomingAnim == null) {
				return;
			}
			if(currentAnim != null && currentAnim != incomingAnim) {
				currentAnim.reset();
			}
			currentAnim = incomingAnim;
		} else if(incomingAnim != null) {
			incomingAnim.reset();
		}
		incomingAnim = null;
	}

	@Override
	public final void onChanged(@NonNull ListSource ls) {
		PowerList list = powerList;
		// Lists with a custom layout engine keep their own layout and are left untouched.
		if(list == null || list.hasCustomLayoutEngine()) {
			return;
		}
		TransitionManager.TransitionTarget target = ls.getSortInfo();
		// Applies the source's layout, provider and touch handler, commits the layout, then
		// retries deferred work with the user's animation setting.
		list.getTransitionManager().applyState(target.layout, target.provider, target.touchHandler);
		list.commitLayout(true, true);
		refresh(animEnabled);
	}

	/**
	 * Runs the pending expand and nav update once the list is ready.
	 */
	private void refresh(boolean forceAnimate) {
		// Does nothing until the nav is expanded and the list layout is enabled; then runs a
		// pending expand before a deferred nav update.
		if(powerList == null || !expanded
				|| !powerList.isLayoutEnabled()) {
			return;
		}
		if(pendingRefresh) {
			expand();
		}
		if(needsUpdate) {
			updateNav(pendingForce, forceAnimate);
		}
	}

	private void onSettingsChanged(boolean segmentsChanged, Object paramsObj) { // Releases the current browser and refreshes the list layout for "settings"
		boolean resetLayout = "settings".equals(paramsObj);
		// Acts for null params, for "settings", or for a library entity that is neither a rated
		// files source nor the library itself; other params are ignored.
		if(paramsObj == null || resetLayout || paramsObj instanceof LibraryEntity && !(paramsObj instanceof RestFilesBase.RatedFilesBase) && !(paramsObj instanceof RestLibrary)) {
			PlaylistBrowserFragment cur = currentAnim;
			if(cur != null) {
				// The browser is released only when segments changed; layouts are reset only for
				// "settings".
				if(segmentsChanged) {
					cur.release();
				}
				PowerList list = powerList;
				if(resetLayout && list != null) {
					list.resetLayouts();
				}
			}
		}
	}

	@Override
	public String getDefaultAZChars() { throw new AssertionError(); }
	@Override
	public int[] getRatingCatIcons() { throw new AssertionError(); }

	private void expand() {
		PowerList list = powerList;
		// An unready list marks the expand as pending for refresh to run later.
		if(list == null || !list.isLayoutEnabled()) {
			pendingRefresh = true;
			return;
		}
		pendingRefresh = false;
		if(currentAnim != null) {
			// Resumes the current browser before the list recomputes whether its layout is
			// enabled.
			currentAnim.onResume();
		}
		list.updateLayoutEnabled();
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object params) {
		switch(msg) {
		case R.id.msg_resume_media:
			expand();
			break;
		case R.id.msg_nav_list_source_changed:
			// arg1 == 1 means segments changed, arg2 == 1 the state id changed. The browser is
			// released only when it has no rows.
			boolean newSegments = arg1 == 1;
			boolean newStateId = (arg2 == 1);
			PlaylistBrowserFragment cur = currentAnim;
			if(newSegments || newStateId || cur == null) {
				if(cur != null) {
					// Passes true only when the browser has no rows; null params always pass
					// onSettingsChanged's check.
					onSettingsChanged(!cur.hasRows(), null);
				}
			}
			break;
		case R.id.msg_nav_segments_settings_changed:
			onSettingsChanged(false, params);
			break;
		case R.id.msg_update_nav:
			// arg1 1 forces the update; arg2 is the restored state, and 1 defers it.
			applyNavState((TrackEntry) params, arg1 == 1, arg2, true);
			break;
		case R.id.msg_refresh_player_state:
			updateNav(false, false);
			break;
		case R.id.msg_use_anim:
			animEnabled = arg1 == 1;
			break;
		default:
			// Other messages go to the base class.
			super.onBusMsg(bus, msg, arg1, arg2, params);
		}
	}
}
