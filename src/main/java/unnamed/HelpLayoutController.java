/*
 * Shows one help overlay at a time inside a container, picking the layout from a requested state.
 * Requests are debounced through a single posted runnable: scheduleState records the state and
 * delays it, and applyState later inflates the matching layout through LoadableBehavior. Showing a
 * new layout hides the current one first. The library and playlist overlays post an open message
 * on a bus, and hideLayout posts the matching close message. currentLayout, loader and busNotified
 * are shared between the show and hide paths, and all are reset together when a layout is hidden.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.LoadableBehavior;
import com.lanvobex.widget.player.HelpLayout;
import com.lanvobex.widget.player.UITypedPrefs;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class HelpLayoutController {
	private static final int[] transitionId = {
		R.id.transition_move_pager
	};
	
	
	@NonNull
	private final ViewGroup container;
	
	private LoadableBehavior loader;
	
	/** Runnable applying the pending state, canceled when the state is rescheduled or hidden */
	@NonNull
	private final Runnable pendingRunnable = new Runnable() {
		@Override
		public final void run() {
			if(pendingState != 0) {
				applyState(pendingState);
			}
		}
	};
	
	/**
	 * Zero means no request is pending. applyState, hideLayout and hideLayouts reset it to zero.
	 */
	protected int pendingState;
	
	/**
	 * Sticky once a forced request arrives: later unforced requests also get the long delay until
	 * applyState runs.
	 */
	private boolean forceShow;

	/**
	 * Set only when an open message was posted, so hideLayout posts the close message once per
	 * open.
	 */
	private boolean busNotified;
	
	@Nullable
	HelpLayout currentLayout;
	
	public HelpLayoutController(@NonNull ViewGroup container) {
		this.container = container;
	}
	
	/**
	 * Each call cancels the previous pending request, so only the last state wins. After
	 * scheduleState(A, true) and then scheduleState(B, false) within 750 ms, only B is applied,
	 * after 750 ms, because forceShow is still set.
	 */
	public final void scheduleState(int resId, boolean force) {
		if(force) {
			forceShow = true;
		} else if(forceShow) {
			force = true;
		}
		container.removeCallbacks(pendingRunnable);
		pendingState = resId;
		container.postDelayed(pendingRunnable, force ? 750 : 250);
	}
	
	protected final void applyState(int state) {
		// Cleared before dispatch, so a state that matches no case still ends the pending request
		// and drops the force.
		pendingState = 0;
		forceShow = false;
		
		switch(state) {
		// The pages' ids, as PlayerPanelController hands them on: the main page (2131558483) shows the library's list.
		case R.id.help_state_library, 2131558483, R.id.bus_library:
			showLayout(R.layout.a_movable_help_libraries, R.id.help_layout_libraries);
			MessageBus.MessageBusHelper.getBus(container.getContext(), 2131558920).post(this, 2131558961, 1, 0, null);
			// Set even when showLayout returned early because the same layout was already shown.
			busNotified = true;
			break;
		case R.id.help_state_files:
			showLayout(R.layout.a_movable_help_files, R.id.help_layout_files);
			break;
		case R.id.help_state_playlist:
			showLayout(R.layout.a_movable_help_playlist, R.id.help_layout_playlist);
			MessageBus.MessageBusHelper.getBus(container.getContext(), 2131558920).post(this, 2131558961, 1, 0, null);
			busNotified = true;
			break;
		case R.id.help_state_equalizer, R.id.bus_eq:
			// The equalizer overlay depends on the selected tab. Tab values other than 0, 1 and 2
			// show nothing.
			switch(UITypedPrefs.eq_tab) {
			case 0:
				showLayout(R.layout.a_movable_help_equalizer_reverb, R.id.help_layout_equalizer_reverb);
				break;
			case 1:
				showLayout(R.layout.a_movable_help_equalizer_sombrero, R.id.help_layout_equalizer_sombrero);
				break;
			case 2:
				showLayout(R.layout.a_movable_help_equalizer_pitch, R.id.help_layout_equalizer_pitch);
			}
		}
	}
	
	/**
	 * With a layout shown, hideLayout also cancels any pending request. Otherwise only the pending
	 * request is cancelled.
	 */
	public final void hideLayouts(boolean animate) {
		final HelpLayout layout = currentLayout;
		if(layout != null) {
			hideLayout(layout, animate);
		} else {
			container.removeCallbacks(pendingRunnable);
			pendingState = 0;
		}
	}
		
	private void showLayout(int layoutResId, int layoutId) {
		final HelpLayout currentLayout = this.currentLayout;
		if(currentLayout != null) {
			// Asking for the layout that is already shown does nothing, so it is not reloaded or
			// re-animated.
			if(currentLayout.getId() == layoutId) {
				return;
			}
			hideLayout(currentLayout, true);
		}
		
		loader = new LoadableBehavior(container.getContext(), container, layoutResId, -1);
		loader.loadLayout(0);
		
		// Only a view that is a HelpLayout becomes current. If the id is not found, currentLayout
		// stays null while loader still holds the inflated behavior.
		final View view = container.findViewById(layoutId);
		if(view instanceof HelpLayout) {
			this.currentLayout = (HelpLayout)view;
			this.currentLayout.getScene().applyScrollOffsets(transitionId, 0.25f);
			// Measured before its first layout, at the container's origin: placed, it places its hints at their anchors again.
			view.requestLayout();
		}
	}
	
	private void hideLayout(@NonNull HelpLayout currentLayout, boolean animate) {
		container.removeCallbacks(pendingRunnable);
		
		// A layout can only be current after showLayout set loader, so loader is expected to be
		// non-null here.
		final LoadableBehavior behavior = UiUtils.assertNonNull(loader);
		
		if(animate) {
			// Reverse animation
			currentLayout.getScene().applyScrollOffsets(null, 0.25f);
			// The behavior is captured in a local so the delayed unload still works after loader
			// is cleared below. The 250 ms delay lets the reverse animation run before the views
			// are removed.
			currentLayout.postDelayed(new Runnable() {
				public final void run() {
					behavior.unloadLayout();
				}
			}, 250);
		} else {
			currentLayout.getScene().isInTransition();
			
			behavior.unloadLayout();
		}
		
		if(busNotified) {
			busNotified = false;
			MessageBus.MessageBusHelper.getBus(container.getContext(), 2131558920).post(this, 2131558961, 2, 0, null);
		}
		// The state is cleared right away, even while an animated unload is still pending, so a
		// new showLayout can start at once.
		pendingState = 0;
		this.currentLayout = null;
		loader = null;
	}
}
