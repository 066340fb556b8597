/*
 * Cast button that mirrors the MediaRouter's selected route. While the button is attached to a
 * window, a RouteCallback is registered, and each router event calls updateState. updateState
 * recomputes the connected and active flags, the enabled state, the accessibility label, the
 * drawable state and the icon. A click posts a launcher that opens either the controller or the
 * chooser activity, and a long click sends device settings on the global bus. The theme's cast
 * icon is loaded once on a background task, and its ConstantState is cached in a static
 * SparseArray that all instances share. Interactive instances also listen on an options bus to
 * animate visibility changes.
 */
package com.lanvobex.widget.player;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;

import com.google.android.gms.dynamite.DynamiteModule;
import com.lanvobex.audioplayer.dialogs.MediaRouteChooserActivity;
import com.lanvobex.audioplayer.dialogs.MediaRouteControllerActivity;
import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.MsgBus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AppUtils;
import unnamed.DeviceFlags;
import unnamed.MediaRouter;
import unnamed.PlayerPrefs;
import unnamed.RouteSelector;
import unnamed.RouterProvider;
import unnamed.SettingsUris;
import unnamed.TransitionHelper;

public class MediaRouteButton extends FastButton implements MsgBus.Listener {
	/**
	 * Target ids passed to TransitionHelper when a visibility change starts on the play button or
	 * play cursor.
	 */
	private static final int[] routeIds = {R.id.devices_button};

	private static final String TAG = "MediaRouteButton";
	/**
	 * Shared by all instances and keyed by the castIcon resource id; it holds ConstantState so
	 * each button builds its own Drawable through newDrawable.
	 */
	protected static final SparseArray drawableCache = new SparseArray(2);

	/**
	 * Merged in onCreateDrawableState: checked marks a connected route and checkable marks an
	 * active, controllable one.
	 */
	private static final int[] checkedStateSet = new int[]{android.R.attr.state_checked};
	private static final int[] checkableStateSet = new int[]{android.R.attr.state_checkable};

	/**
	 * Starts as the resolved empty selector, so equals and isEmpty can be called before the
	 * constructor replaces it.
	 */
	@NonNull
	private RouteSelector selector = (RouteSelector)AppUtils.resolve(RouteSelector.EMPTY);

	@Nullable
	private RouteCallback callback;
	/**
	 * True between onAttachedToWindow and onDetachedFromWindow; router callbacks are registered
	 * only in that span, and enabling and animation updates depend on it.
	 */
	private boolean attached;
	@Nullable
	private MediaRouter router;
	/**
	 * Set only while routeConnected is also set, because updateState requires a connected route
	 * before it marks one active.
	 */
	private boolean remoteActive;
	private boolean routeConnected;
	@Nullable
	private String routeDescription;
	/**
	 * Non-null while a background icon load is pending; finish clears it and setDrawable cancels
	 * it.
	 */
	@Nullable
	protected DrawableLoadTask loadTask;
	/**
	 * Default icon last passed to setDrawable; updateState restores it when a route-specific icon
	 * no longer applies.
	 */
	@Nullable
	private Drawable currentDrawable;

	@NonNull
	private MsgBus bus;
	/**
	 * Armed by a pre-change message from the play button or cursor, so the following changed
	 * message finishes that transition.
	 */
	private boolean pendingVisibility;

	public MediaRouteButton(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);

		// A disabled button skips all router setup, so router stays null and every later method
		// falls back to plain button behaviour.
		if(isEnabled()) {
			final Context ctx = getContext();
			router = MediaRouter.getInstance(ctx);
			callback = new RouteCallback();
			try {
				RouteSelector newSelector = RouterProvider.get(ctx).getSelector();
				if(newSelector == null) {
					throw new IllegalArgumentException("selector must not be null");
				}

				// attached is still false during construction, so this only stores the new
				// selector and runs updateState; the callback is added in onAttachedToWindow.
				if(router != null && !selector.equals(newSelector)) {
					if(attached) {
						if(!selector.isEmpty()) {
							router.removeCallback(callback);
						}
						if(!newSelector.isEmpty()) {
							router.addCallback(newSelector, callback, 0);
						}
					}
					selector = newSelector;
					updateState();
				}
			} catch(Throwable t) {
				// Any failure while fetching the selector, including the null check above,
				// disables the button and drops router and callback, so no route logic runs
				// afterwards; cc_button is reset only when the cause is a
				// DynamiteModule.LoadingException.
				Log.e(TAG, String.valueOf(t.getMessage()));
				if(t.getCause() instanceof DynamiteModule.LoadingException) {
					PlayerPrefs.cc_button = 0;
				}
				if(!interactive) {
					setIconResource(R.drawable.ic_error);
				}
				setEnabled(false);
				router = null;
				callback = null;
				bus = MsgBus.EMPTY;
				return;
			}

			// Zero means the theme gives no castIcon attribute, and the icon is then left unset.
			final int buttonIcons = AppUtils.resolveAttrResource(ctx, R.attr.castIcon);
			if(buttonIcons != 0) {
				// A cache hit sets the icon synchronously; a miss loads the icon on the thread
				// pool, and setDrawable is then called from onPostExecute.
				Drawable.ConstantState cache = (Drawable.ConstantState)drawableCache.get(buttonIcons);
				if(cache != null) {
					setDrawable(cache.newDrawable());
				} else {
					loadTask = new DrawableLoadTask(buttonIcons);
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

			updateContentDescription();
			setClickable(true);
			// Only interactive buttons join the options bus; the others keep the empty bus, which
			// they never register on.
			if(interactive) {
				bus = MsgBus.Helper.create(ctx, R.id.options_bus);
			} else {
				bus = MsgBus.EMPTY;
			}
		} else {
			router = null;
			callback = null;
			bus = MsgBus.EMPTY;
		}
	}

	public MediaRouteButton(@NonNull Context context) {
		this(context, null);
	}

	/** See {@link android.view.View#setEnabled(boolean)}. */
	@Override
	public void setEnabled(boolean enabled) {
		// When interactive, clickability follows the enabled flag, so a disabled button ignores
		// both clicks and long clicks.
		super.setEnabled(enabled);
		if(interactive) {
			setClickable(enabled);
			setLongClickable(enabled);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		// The callback is added only for a non-empty selector, and onDetachedFromWindow removes it
		// under the same test, so adds and removes stay paired.
		if(router != null) {
			if(!selector.isEmpty()) {
				router.addCallback(selector, callback, 0);
			}
			// Catches up on state missed while detached, since no router events arrived then.
			updateState();
		}

		if(interactive) {
			bus.register(this);
		}
	}


	@Override
	public void onDetachedFromWindow() {
		// Cleared first, so any updateState call from here on skips the enabling and attached-only
		// animation steps.
		attached = false;
		if(router != null && !selector.isEmpty()) {
			router.removeCallback(callback);
		}
		if(interactive) {
			bus.unregister(this);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean performClick() {
		final boolean handled;
		if(router == null) {
			handled = super.performClick();
		} else {
			boolean result = super.performClick();
			// If no listener handled the click, the sound is played here so the click still gives
			// feedback.
			if(!result) {
				playSoundEffect(SoundEffectConstants.CLICK);
			}

			// Opens the controller for a matching selected route, else the route chooser
			final boolean shown;
			if(!attached) {
				shown = false;
			} else if(router == null) {
				shown = false;
			} else {
				final MediaRouter.MediaRouterState routeInfo = MediaRouter.getState();
				final Intent intent;
				// A non-empty router state that matches this selector means a route is in use, so
				// its controller is shown; otherwise the chooser receives the selector's bundle as
				// the route_selector extra.
				if(!routeInfo.isEmpty() && routeInfo.matches(selector)) {
					intent = new Intent(getContext(), MediaRouteControllerActivity.class);
					// Posting with zero delay starts the activity from the view's message queue
					// after this click handling returns.
					postDelayed(new ControllerLauncher(this, intent), 0);
				} else {
					intent = new Intent(getContext(), MediaRouteChooserActivity.class);
					intent.putExtra("route_selector", this.selector.bundle);
					postDelayed(new ChooserLauncher(this, intent), 0);
				}
				shown = true;
			}

			// Reports the click as handled whenever a launcher was posted, even if no listener
			// consumed it.
			handled = shown || result;
		}

		return handled;
	}


	@Override
	public boolean performLongClick() {
		// The settings bundle is looked up from a fixed settings URI, and nothing is sent on the
		// global bus when the lookup returns null.
		Bundle data = SettingsUris.get(Uri.parse("settings/audio_output_device_opts?uniqName=com.lanvobex.audioplayer/output.cc&device=chromecast"));
		if(data != null) {
			MsgBus.Helper.create(getContext(), R.id.global_bus).send(this, R.id.show_device_settings, 0, 0, data);
		}

		if(DeviceFlags.hapticsEnabled) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}

		return super.performLongClick();
	}

	protected int[] onCreateDrawableState(int extraSpace) {
		int[] drawableState;
		if(router == null) {
			drawableState = super.onCreateDrawableState(extraSpace);
		} else {
			// One extra slot is reserved for the single state merged below; remoteActive is tested
			// first, so an active route shows checkable and never checked as well.
			drawableState = super.onCreateDrawableState(extraSpace + 1);
			if(remoteActive) {
				mergeDrawableStates(drawableState, checkableStateSet);
			} else if(routeConnected) {
				mergeDrawableStates(drawableState, checkedStateSet);
			}
		}
		return drawableState;
	}

	/** @see #setDrawable(Drawable) */
	final class DrawableLoadTask extends AsyncTask {
		private final MediaRouteButton owner = MediaRouteButton.this;
		private final int resourceId;

		/**
		 * Loads the resource off the UI thread; the result comes back through onPostExecute or,
		 * after a cancel, through onCancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			return owner.getContext().getResources().getDrawable(resourceId);
		}

		@Override
		protected final void onCancelled(Object result) {
			// A cancelled load is still cached, so the next button with this resource id gets a
			// cache hit; only the icon update is skipped.
			finish((Drawable)result);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// finish clears loadTask first, so setDrawable does not cancel the task that is
			// delivering the drawable.
			finish((Drawable)result);
			owner.setDrawable((Drawable)result);
		}

		DrawableLoadTask(int resourceId) {
			this.resourceId = resourceId;
		}

		private void finish(Drawable drawable) {
			if(drawable != null) {
				// A null result is not cached, so a later constructor tries the load again.
				drawableCache.put(resourceId, drawable.getConstantState());
			}
			owner.loadTask = null;
		}
	}

	/**
	 * Result of resolveResourceUri: the Resources of the named package and the id within them.
	 */
	public final class ResourceUri {
		public Resources resources;
		public int resourceId;
	}

	/**
	 * Each router event, whatever its argument, recomputes the whole button through updateState.
	 */
	final class RouteCallback extends MediaRouter.MediaRouterCallback {
		private final MediaRouteButton button = MediaRouteButton.this;

		@Override
		public final void onRouteSelected(MediaRouter.MediaRouterState state) {
			button.updateState();
		}

		@Override
		public final void onRouteUnselected(MediaRouter.MediaRouterState state) {
			button.updateState();
		}

		@Override
		public final void onRouteAdded(MediaRouter.MediaRouterState state) {
			button.updateState();
		}

		@Override
		public final void onRouteChanged(MediaRouter.MediaRouterState state) {
			button.updateState();
		}

		@Override
		public final void onProviderChanged() {
			button.updateState();
		}

		@Override
		public final void onProviderAdded() {
			button.updateState();
		}

		@Override
		public final void onProviderRemoved() {
			button.updateState();
		}

		@Override
		public final void onRoutesChanged() {
			button.updateState();
		}
	}

	/** @see #DrawableLoadTask(int) */
	public final void setDrawable(Drawable drawable) {
		if(loadTask != null) {
			// Cancelling with false lets a running load finish; its result then goes to
			// onCancelled and is cached without overriding this drawable.
			loadTask.cancel(false);
		}
		currentDrawable = drawable;
		setIcon(drawable);
		// Animation is adjusted only while attached: an active route keeps the animation running,
		// and a connected but inactive route stops it on its last frame.
		if(attached && drawable != null && (drawable.getCurrent() instanceof AnimationDrawable)) {
			AnimationDrawable animDrawable = (AnimationDrawable)drawable.getCurrent();
			if(remoteActive) {
				if(!animDrawable.isRunning()) {
					animDrawable.start();
				}
			} else if(routeConnected) {
				if(animDrawable.isRunning()) {
					animDrawable.stop();
				}
				animDrawable.selectDrawable(animDrawable.getNumberOfFrames() - 1);
			}
		}

	}

	protected final void updateState() {
		boolean changed = false;
		if(router != null) {

			final MediaRouter.MediaRouterState routeInfo = MediaRouter.getState();
			// Connected means the router state is non-empty and matches the selector; active also
			// requires the state to be controllable.
			final boolean isConnected = !routeInfo.isEmpty() && routeInfo.matches(selector);
			final boolean isActive = isConnected && routeInfo.controllable;
			routeDescription = routeInfo.description;
			if(routeConnected != isConnected) {
				routeConnected = isConnected;
				changed = true;
			}

			if(remoteActive != isActive) {
				remoteActive = isActive;
				changed = true;
			}

			// The label and drawable state are refreshed only when one of the two flags flips, not
			// on every event.
			if(changed) {
				updateContentDescription();
				refreshDrawableState();
			}

			if(attached) {
				// Enabling follows MediaRouter.hasRoute for this selector and is updated only
				// while attached.
				setEnabled(MediaRouter.hasRoute(selector, 1));
			}

			// Update the drawable
			if(currentDrawable != null && (currentDrawable.getCurrent() instanceof AnimationDrawable)) {
				AnimationDrawable animDrawable = (AnimationDrawable)currentDrawable.getCurrent();
				if(attached) {
					// While attached, the animation is started on any flag change or while the
					// route is active, and it is never stopped here; while detached, a connected
					// but inactive route freezes it on its last frame.
					if(changed || isActive) {
						if(!animDrawable.isRunning()) {
							animDrawable.start();
						}
					}
				} else if(isConnected && !isActive) {
					if(animDrawable.isRunning()) {
						animDrawable.stop();
					}
					animDrawable.selectDrawable(animDrawable.getNumberOfFrames() - 1);
				}
			}

			// Example: connected is true, active is false and changed is true, so the route's
			// iconUri is loaded and replaces the default icon, and the old icon stays if loading
			// fails. Any other change restores currentDrawable.
			if(!isActive && isConnected && changed) {
				final Uri iconUri = routeInfo.iconUri;
				if(iconUri != null) {
					final Drawable icon = loadDrawable(iconUri);
					if(icon != null) {
						setIcon(icon);
					}
				}
			} else if(changed && currentDrawable != null) {
				// else restore default drawable
				setIcon(currentDrawable);
			}
		}
	}

	/** @see #updateState() */
	private Drawable loadDrawable(Uri iconUri) {
		// android.resource URIs resolve into another package's resources, content and file URIs
		// are read through the ContentResolver, and any other scheme is passed whole to
		// createFromPath; failures in the first two cases are logged and return null.
		String scheme = iconUri.getScheme();
		Drawable icon;
		if(ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
			try {
				ResourceUri resourceUri = resolveResourceUri(iconUri);
				icon = resourceUri.resources.getDrawable(resourceUri.resourceId, getContext().getTheme());
			} catch(Exception ex) {
				Log.w(TAG, "Unable to open content: " + iconUri, ex);
				return null;
			}
		} else {
			if(ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
				InputStream stream = null;

				try {
					stream = getContext().getContentResolver().openInputStream(iconUri);
					icon = Drawable.createFromStream(stream, null);
					return icon;
				} catch(Exception ex) {
					Log.w(TAG, "Unable to open content: " + iconUri, ex);
					return null;
				} finally {
					// The stream is closed whether decoding succeeded or threw, and a failing
					// close is only logged.
					if(stream != null) {
						try {
							stream.close();
						} catch(IOException ex) {
							Log.e(TAG, "", ex);
						}
					}
				}
			} else {
				icon = Drawable.createFromPath(iconUri.toString());
				return icon;
			}
		}
		return icon;
	}

	/** @see #loadDrawable(Uri) */
	private MediaRouteButton.ResourceUri resolveResourceUri(Uri iconUri) throws FileNotFoundException {
		// The authority names the package whose Resources are used; a missing authority or unknown
		// package becomes a FileNotFoundException, which loadDrawable catches.
		String authority = iconUri.getAuthority();
		if(AppUtils.isNullOrEmpty(authority)) {
			throw new FileNotFoundException("No authority: " + iconUri);
		} else {
			Resources resources;
			try {
				resources = getContext().getPackageManager().getResourcesForApplication(authority);
			} catch(PackageManager.NameNotFoundException ex) {
				throw new FileNotFoundException("No package found for authority: " + iconUri);
			}

			List path = iconUri.getPathSegments();
			if(path == null) {
				throw new FileNotFoundException("No path: " + iconUri);
			} else {
				int len = path.size();
				int resId;
				if(len == 1) {
					try {
						resId = Integer.parseInt((String)path.get(0));
					} catch(NumberFormatException ex) {
						throw new FileNotFoundException("Single path segment is not a resource ID: " + iconUri);
					}
				} else {
					if(len != 2) {
						throw new FileNotFoundException("More than two path segments: " + iconUri);
					}

					resId = resources.getIdentifier((String)path.get(1), (String)path.get(0), authority);
				}

				// getIdentifier returns zero for an unknown name, and a parsed id of zero is
				// rejected the same way.
				if(resId == 0) {
					throw new FileNotFoundException("No resource found for: " + iconUri);
				} else {
					MediaRouteButton.ResourceUri resourceUri = new MediaRouteButton.ResourceUri();
					resourceUri.resources = resources;
					resourceUri.resourceId = resId;
					return resourceUri;
				}
			}
		}
	}

	private void updateContentDescription() {
		final String contentDescription;
		// An active route gets the connected string formatted with the route description, a
		// connected but inactive route shows the description alone, and otherwise the disconnected
		// string is used.
		if(remoteActive) {
			contentDescription = AppUtils.format(getContext().getString(R.string.mr_cast_button_connected), routeDescription); // connected
		} else if(routeConnected) {
			contentDescription = routeDescription;
		} else {
			contentDescription = getContext().getString(R.string.mr_cast_button_disconnected);
		}

		setLabel(contentDescription);
	}

	@Override
	public final void onMessage(MsgBus bus, int what, int arg1, int arg2, Object o) {
		switch(what) {
			case R.id.visibility_parent_pre_change:
				// Only visibility changes started by the play button or play cursor apply a
				// transition to routeIds and arm pendingVisibility.
				if(arg1 == R.id.play_button || arg1 == R.id.play_cursor) {
					TransitionHelper.INSTANCE.forView(this).applyVisibility(this, routeIds);
					pendingVisibility = true;
				}
				break;
			case R.id.visibility_parent_changed:
				if(pendingVisibility) {
					TransitionHelper trans = TransitionHelper.INSTANCE.forView(this);

					// A visible or invisible button gets applyVisibilityAlpha with 0.25, and a
					// gone one gets plain applyVisibility; clearing the flag pairs each pre-change
					// message with a single changed message.
					if(getVisibility() != View.GONE) {
						trans.applyVisibilityAlpha(this, null, 0.25f);
					} else {
						trans.applyVisibility(this, null);
					}
					pendingVisibility = false;
				}
				break;
		}
    }
}
