/*
 * Shows a dialog for the selected media route: its name, a disconnect button, a master volume
 * slider and one slider per member when the route is a group. onCreate binds the views.
 * onAttachedToWindow registers the router callback, picks up a media session token and fills the
 * views through updateUi, and onDetachedFromWindow undoes both. sliderByRoute and valueViewByRoute
 * map each route to its views, so updateVolumeViews can refresh values in place. Each slider
 * carries its route as a tag for the shared VolumeSeekListener, and hardware volume keys adjust
 * the selected route directly.
 */
package com.lanvobex.audioplayer.dialogs;

import shared.AttrUtils;
import shared.ControllerWrapper;
import shared.MediaRouteGroupState;
import shared.MediaRouteSelector;
import shared.MediaRouteState;
import shared.MediaRouterCallback;
import shared.MediaRouterHelper;
import shared.MediaSessionHandle;
import shared.MediaSessionState;
import shared.PhaseRunnable;
import shared.RouteListener;
import shared.SessionTokenHolder;
import shared.VolumeSeekListener;

import android.media.MediaRouter;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.FastButton;
import com.lanvobex.widget.base.FastLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// A dialog controlling the selected media route and its volumes.
public class MediaRouteControllerActivity extends BaseDialogActivity {

	public MediaRouterHelper router;
	public MediaRouterCallback routerCallback;

	/**
	 * updateVolumeViews skips lastRoute, so the slider for that route keeps the value it currently
	 * shows.
	 */
	public MediaRouteState selectedRoute, lastRoute;
	public ControllerWrapper mediaController;

	public ViewGroup volumeControl;
	public SeekBar masterSlider;
	public TextView masterValue;
	public FastLayout volumeGroupList;
	public final ArrayList<MediaRouteState> volumeRoutes = new ArrayList<MediaRouteState>();

	/**
	 * Keyed by route. onCreate stores the master slider under selectedRoute, and updateUi adds
	 * member sliders, overwriting existing entries but never removing any.
	 */
	public final HashMap<MediaRouteState, SeekBar> sliderByRoute = new HashMap<MediaRouteState, SeekBar>();
	public final HashMap<MediaRouteState, TextView> valueViewByRoute = new HashMap<MediaRouteState, TextView>();

	public MediaRouteControllerActivity context;

	public FastButton disconnectButton;
	public VolumeSeekListener seekListener;
	/**
	 * Set at the end of onCreate; updateUi fills the views only once this is true.
	 */
	public boolean initialized;
	/**
	 * Alpha used for the icons of disabled member routes. It is 0 when the theme attribute is
	 * missing or not a float.
	 */
	public float disabledAlpha;

	public final RouteListener routeChangeCallback = new RouteListener(this, 0);
	public final RouteListener routeRemovedCallback = new RouteListener(this, 1);

	public final PhaseRunnable updateRunnable = new PhaseRunnable(15, this);


	public static final int DEFAULT_FLAGS = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skips setup if the base class is already finishing the activity.
		if(isFinishing()) return;

		this.context = this;
		router = MediaRouterHelper.getInstance(context.getApplicationContext());
		routerCallback = new MediaRouterCallback(1, this);

		selectedRoute = MediaRouterHelper.getSelectedRoute();

		disconnectButton = (FastButton)findViewById(R.id.button3);
		disconnectButton.setTextResource(R.string.mr_controller_disconnect);
		disconnectButton.setOnClickListener(this);

		FastButton close = (FastButton)findViewById(R.id.button1);
		close.setOnClickListener(this);
		close.setTextResource(R.string.mr_controller_stop_casting);
		View button2 = findViewById(R.id.button2);
		button2.setVisibility(View.GONE);

		// Resolves the theme's disabledAlpha. A value of another type is logged and, like an
		// unresolved attribute, leaves alpha at 0.
		final TypedValue value = AttrUtils.tmpTypedValue;
		float alpha;
		if(getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
			if(value.type == TypedValue.TYPE_FLOAT) {
				alpha = value.getFloat();
			} else {
				Log.e("AUtils", "resolveFloatFromAttr bad attr=0x" + Integer.toHexString(android.R.attr.disabledAlpha) + " tv=" + value);
				alpha = 0f;
			}
		} else {
			alpha = 0f;
		}
		disabledAlpha = alpha;

		final ViewGroup volumeControl = this.volumeControl = (ViewGroup)findViewById(R.id.mr_volume_control);
		volumeControl.setVisibility(View.GONE);
		final SeekBar masterSlider = this.masterSlider = (SeekBar)findViewById(R.id.mr_volume_slider);
		// The tag and the two map entries let the seek listener and updateVolumeViews treat the
		// master slider like any member slider.
		masterSlider.setTag(selectedRoute);
		masterValue = (TextView)findViewById(R.id.mr_volume_value);

		masterSlider.setOnSeekBarChangeListener(seekListener = new VolumeSeekListener(this));
		volumeGroupList = (FastLayout)findViewById(R.id.mr_volume_group_list);

		sliderByRoute.put(selectedRoute, masterSlider);
		valueViewByRoute.put(selectedRoute, masterValue);

		initialized = true;
	}

	/**
	 * Returns the volume as a percentage of maxVolume, or "-" for a null route or one without
	 * variable volume. A negative volume means route.volume is used, so with route.volume 7 and
	 * maxVolume 15, formatVolume(route, -1) gives round(46.67), which is "47%".
	 */
	public static String formatVolume(MediaRouteState route, int volume) {
		return route != null && route.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE
				? (Math.round((volume < 0 ? route.volume : volume) / (float)route.maxVolume * 100f) + "%") : "-";
	}

	public final void updateUi() {
		// A route that is unavailable or disconnected closes the dialog instead of refreshing it.
		if(!selectedRoute.isAvailable() || selectedRoute.isDisconnected()) {
			DialogBehavior behavior = DialogBehavior.requireBehavior(this);
			behavior.dismissDialog(false, true);
		} else if(initialized) {
			setTitle(selectedRoute.name);
			disconnectButton.setVisibility(selectedRoute.canDisconnect ? View.VISIBLE : View.GONE);

			if(selectedRoute.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
				// The slider range and value are set only when the control goes from hidden to
				// shown; later changes arrive through updateVolumeViews.
				if(volumeControl.getVisibility() == View.GONE) {
					volumeControl.setVisibility(View.VISIBLE);
					masterSlider.setMax(selectedRoute.maxVolume);
					masterSlider.setProgress(selectedRoute.volume);
					masterValue.setText(formatVolume(selectedRoute, -1));
				}
			} else {
				volumeControl.setVisibility(View.GONE);
			}

			final List<MediaRouteState> members;
			{
				MediaRouteState route = selectedRoute;
				MediaRouteGroupState group;
				if(route instanceof MediaRouteGroupState) group = (MediaRouteGroupState)route;
				else group = null;
				members = group == null ? null : Collections.unmodifiableList(group.members);
			}

			final ArrayList<MediaRouteState> volumeRoutes = this.volumeRoutes;
			volumeRoutes.clear();
			if(members != null) {
				volumeRoutes.addAll(members);
			}

			final LayoutInflater inflater = LayoutInflater.from(context);
			final ViewGroup volumeGroupList = this.volumeGroupList;

			// Rows are rebuilt from scratch on each call, with one inflated item per non-null
			// member.
			volumeGroupList.removeAllViews();
			for(int i = 0; i < volumeRoutes.size(); i++) {
				final MediaRouteState route = volumeRoutes.get(i);
				if(route == null) continue;
				final View item = inflater.inflate(R.layout.custom_mr_controller_volume_item, volumeGroupList, false);
				final boolean enabled = route.enabled;
				{
					TextView nameView = (TextView)item.findViewById(R.id.mr_name);
					nameView.setEnabled(enabled);
					nameView.setText(route.name);
				}

				final SeekBar slider = (SeekBar)item.findViewById(R.id.mr_volume_slider);
				final TextView valueView = (TextView)item.findViewById(R.id.mr_volume_value);
				slider.setTag(route);
				sliderByRoute.put(route, slider);
				valueViewByRoute.put(route, valueView);

				slider.setEnabled(enabled);
				// A disabled member keeps its slider disabled, with no range or progress set.
				if(enabled) {
					if(route.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
						slider.setMax(route.maxVolume);
						slider.setProgress(route.volume);
						slider.setOnSeekBarChangeListener(seekListener);

						valueView.setText(formatVolume(route, -1));
					} else {
						// Members without variable volume show a full, disabled slider and no
						// value text.
						slider.setMax(100);
						slider.setProgress(100);
						slider.setEnabled(false);
					}
				}
				ImageView iconView = (ImageView)item.findViewById(R.id.mr_volume_item_icon);
				// For example, a disabledAlpha of 0.5 gives an icon alpha of 127.
				iconView.setImageAlpha(enabled ? 255 : (int)(disabledAlpha * 255));
				volumeGroupList.addView(item);
			}
		}
	}

	public final void updateVolumeViews(boolean updateMaster) {
		// With updateMaster true, only the master slider is refreshed, and not when lastRoute is
		// the selected route. Otherwise each member slider and its value text are refreshed,
		// skipping lastRoute and any route that has no slider.
		if(updateMaster) {
			if(lastRoute != selectedRoute) {
				// Update master volume only
				masterSlider.setProgress(selectedRoute.volume);
				masterValue.setText(formatVolume(selectedRoute, -1));
			}
		} else {
			for(MediaRouteState route : volumeRoutes) {
				if(route == null || route == lastRoute) continue;
				SeekBar slider = sliderByRoute.get(route);
				if(slider == null) continue;

				slider.setProgress(route.volume);
				TextView valueView = valueViewByRoute.get(route);
				if(valueView != null) {
					valueView.setText(formatVolume(route, -1));
				}
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		router.addCallback(MediaRouteSelector.DEFAULT_SELECTOR, routerCallback, 2);

		// The token comes from the handle wrapped by the compat handle when one is present. The
		// fallback handle is used only when compatHandle is null.
		MediaSessionState sessionState = MediaRouterHelper.sessionState;
		MediaSessionCompat.Token token = null;
		if(sessionState != null) {
			MediaSessionHandle compatHandle = sessionState.compatHandle;
			if(compatHandle != null) {
				MediaSessionHandle handle = (MediaSessionHandle)compatHandle.target;
				if(handle != null) {
					token = ((SessionTokenHolder)handle.target).token;
				}
			} else {
				MediaSessionHandle fallbackHandle = sessionState.fallbackHandle;
				if(fallbackHandle != null) {
					token = ((SessionTokenHolder)fallbackHandle.target).token;
				}
			}
		}
		// attached is already true here, which setMediaSession needs before it will create a
		// controller.
		setMediaSession(token);

		updateUi();
	}

	@Override
	public void onDetachedFromWindow() {
		router.removeCallback(routerCallback);
		setMediaSession(null);
		attached = false;
		super.onDetachedFromWindow();
	}

	/**
	 * Always drops the previous controller. A new ControllerWrapper is built only for a non-null
	 * token while attached, and a failure to build it is logged, leaving mediaController null.
	 */
	public final void setMediaSession(MediaSessionCompat.Token token) {
		if(mediaController != null) {
			mediaController = null;
		}
		if(token == null || !attached) return;

		try {
			mediaController = new ControllerWrapper(context, token);
		} catch(Throwable t) {
			Log.e("MediaRouteControllerActivity", "Error creating media controller in setMediaSession.", t);
		}
	}

	public boolean attached;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Volume keys step the selected route one unit down or up and are consumed.
				selectedRoute.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? -1 : 1);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				// The matching key-up events are consumed as well, so volume keys never reach the
				// base class.
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button1:
			case R.id.button3: {
				// Close (button1) disconnects with reason 2 and the disconnect button (button3)
				// with reason 1, but only while the route is available. The dialog is dismissed
				// either way.
				if(selectedRoute.isAvailable()) {
					// 2 - stopped, 1 - disconnected
					int byReason = v.getId() == R.id.button1 ? 2 : 1;
					router.disconnectRoute(byReason);
				}
				DialogBehavior.requireBehavior(v.getContext()).dismissDialog(false, true);
				break;
			}
		}
	}
}
