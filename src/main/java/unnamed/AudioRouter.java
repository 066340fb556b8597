/*
 * Works out which output the audio currently plays through and tells PlayerService whenever that
 * changes. register() listens to three sources: the USB audio plug broadcast below API 23, an
 * AudioDeviceCallback from API 23, and MediaRouter live-audio callbacks. Each source collapses
 * into a single pending MSG_ROUTE_CHANGED on a handler that runs on the service's main looper.
 * That handler calls updateRoute(false), which picks a route type, refreshes deviceName and passes
 * the previous type to notifyRouteChanged. unregister() removes every listener and then releases
 * the handler so that no queued update runs afterwards.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanvobex.audioplayer.player.PlayerService;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Tracks the current audio output route and notifies PlayerService when it changes.
 * Route types: 0 headset, 1 speaker, 2 bt, 3 usb, 4 other.
 */
public class AudioRouter extends MediaRouter.SimpleCallback {
	/** Updated on each non-initial route update. */
	private static long lastUpdateMillis;
	
	/**
	 * Runs on the looper of playerService.mainHandler, so every route update after the first runs
	 * on that thread.
	 */
	public final RouterHandler handler;
	
	/** null if Android < 23 */
	private AudioDeviceCallback deviceCallback;
	
	/**
	 * Set only below API 23; unregister() skips it while it is null.
	 */
	private BroadcastReceiver plugReceiver;
	
	/** Route type in the low byte, including the extra flags above it. */
	private int routeFlags = 0xff;
	/**
	 * Reset to null at the start of each updateRoute and filled only for bt and usb routes when a
	 * usable product name is found, so it can stay null.
	 */
	public String deviceName; 
	
	/**
	 * Written by the plug receiver and read by detectPlaybackDevice as a fallback when UsbManager
	 * lists no audio device.
	 */
	public boolean usbPlaybackConnected;
	
	private PlayerService playerService;
	private AudioManager audioManager;
	private UsbManager usbManager;
	
	private MediaRouter mediaRouter;
	
	@SuppressLint("InlinedApi")
	public AudioRouter(PlayerService playerService, AudioManager audioManager) {
		this.playerService = playerService;
		handler = new RouterHandler(playerService.mainHandler.getLooper(), playerService);
		usbManager = (UsbManager)playerService.getSystemService(Context.USB_SERVICE);
		this.audioManager = audioManager;
		mediaRouter = (MediaRouter)playerService.getSystemService(Context.MEDIA_ROUTER_SERVICE);
	}
	
	/**
	 * Reads under the class lock, the same lock updateRoute takes when it writes the timestamp.
	 */
	public static long getLastUpdateTime() {
		synchronized(AudioRouter.class) {
			return lastUpdateMillis;
		}
	}
	
	/**
	 * Call register() before relying on getRouteType(), because it is what performs the first
	 * updateRoute(true).
	 */
	public final void register() {
		if(Build.VERSION.SDK_INT < 23) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.media.action.USB_AUDIO_DEVICE_PLUG");
			plugReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					if(action.equals("android.media.action.USB_AUDIO_DEVICE_PLUG")) {
						boolean hasPlayback = intent.getBooleanExtra("hasPlayback", false);
						if(intent.getBooleanExtra("hasPlayback", true)) {
							// True only when the broadcast reports playback and a state of 1.
							usbPlaybackConnected = hasPlayback && intent.getIntExtra("state", 0) == 1;
							// Removing any pending message first means a burst of events queues
							// only one update.
							handler.removeMessages(RouterHandler.MSG_ROUTE_CHANGED);
							Message msg = handler.obtainMessage(RouterHandler.MSG_ROUTE_CHANGED);
							handler.sendMessage(msg);
						}
					}
				}
			};
			playerService.registerReceiver(plugReceiver, filter);
		} else {
			deviceCallback = new AudioDeviceCallback() {
				@Override
				public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
					handler.removeMessages(RouterHandler.MSG_ROUTE_CHANGED);
					handler.obtainMessage(RouterHandler.MSG_ROUTE_CHANGED, 0, 0).sendToTarget();
				}
				
				@Override
				public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
					handler.removeMessages(RouterHandler.MSG_ROUTE_CHANGED);
					handler.obtainMessage(RouterHandler.MSG_ROUTE_CHANGED).sendToTarget();
				}
			};
			// Passing the handler delivers the device callbacks on the handler's thread.
			audioManager.registerAudioDeviceCallback(deviceCallback, handler);
		}
		
		mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, this);
		
		// Drops any update queued by callbacks that fired during registration, then computes the
		// initial route directly. The first flag stops that call from changing the timestamp or
		// notifying the service.
		handler.removeMessages(RouterHandler.MSG_ROUTE_CHANGED);
		updateRoute(true);
	}
	
	/**
	 * Each removal has its own try/catch, so a failure in one does not skip the others.
	 * handler.release() comes last so that messages queued by callbacks before removal are
	 * dropped.
	 */
	public final void unregister() {
		if(plugReceiver != null) {
			try {
				playerService.unregisterReceiver(plugReceiver);
			} catch(Throwable t) {
				// ignore
			}
		}
		if(Build.VERSION.SDK_INT >= 23) {
			try {
				audioManager.unregisterAudioDeviceCallback(deviceCallback);
			} catch(Throwable t) {
				// ignore
			}
		}
		try {
			mediaRouter.removeCallback(this);
		} catch(Throwable t) {
			// ignore
		}
		handler.release();
	}
	
	/**
	 * Example: before the first update routeFlags is 0xff, so the low byte is 255, which is
	 * outside 0..4 and is reported as 0.
	 */
	public final int getRouteType() {
		int type = routeFlags & 0xff;
		return (type < 0 || type >= 5) ? 0 : type;
	}
	
	/**
	 * updateRoute stores only a route type in the low byte, so this returns 0 for every value it
	 * stores.
	 */
	public final int getExtraFlags() {
		return routeFlags & ~0xff;
	}
	
	/**
	 * Volume changes do not queue a route update.
	 */
	@Override
	public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo info) {
	}
	
	@Override
	public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
		handler.removeMessages(RouterHandler.MSG_ROUTE_CHANGED);
		handler.obtainMessage(RouterHandler.MSG_ROUTE_CHANGED).sendToTarget();
	}
	
	@Override
	public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
		handler.removeMessages(RouterHandler.MSG_ROUTE_CHANGED);
		handler.obtainMessage(RouterHandler.MSG_ROUTE_CHANGED).sendToTarget();
	}
	
	@SuppressLint("InlinedApi")
	protected final void updateRoute(boolean first) {
		if(!first) {
			synchronized(AudioRouter.class) {
				lastUpdateMillis = System.currentTimeMillis();
			}
		}
		
		int newFlags = 0;
		int routeType;
		
		MediaRouter.RouteInfo selectedRoute = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
		boolean btA2dpOn = audioManager.isBluetoothA2dpOn();
		deviceName = null;
		// On devices where DeviceQuirks.isVivo is set, the presentation display must also be wider
		// than 800 to count.
		if(selectedRoute != null && selectedRoute.getPlaybackStream() == AudioManager.STREAM_MUSIC && selectedRoute.getPresentationDisplay() != null && (!DeviceQuirks.isVivo || selectedRoute.getPresentationDisplay().getWidth() > 800)) {
			routeType = 4; // other (presentation display)
		} else if(btA2dpOn && selectedRoute != null && selectedRoute.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL
		           && (Build.VERSION.SDK_INT >= 26 || selectedRoute != mediaRouter.getDefaultRoute())) {
			// Below API 26 the selected route must also differ from the default route. From API 26
			// any local route is accepted while A2DP is on.
			routeType = 2; // bt
			try {
				if(Build.VERSION.SDK_INT >= 23) {
					// The labeled block lets the break leave both the loop and the null check at
					// the first A2DP or SCO output that has a usable name.
					whole: {
						AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
						if(devices != null) {
							for(AudioDeviceInfo device : devices) {
								int type = device.getType();
								if(type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
									CharSequence name = device.getProductName();
									// Names that are empty or the literal text "null" are skipped.
									if(!UiUtils.isNullOrEmpty(name) && !"null".equals(name)) {
										deviceName = name.toString();
										break whole;
									}
								}
							}
						}
					}
				} else {
					// Below API 23 the name comes from the MediaRouter route instead.
					if(selectedRoute != null) {
						CharSequence name = selectedRoute.getName();
						if(name != null) {
							deviceName = name.toString();
						}
					}
				}
			} catch(Throwable t) {
				// A failure here only leaves deviceName null; the route type stays 2.
				Log.e("Router", "", t);
			}
		} else {
			// detectPlaybackDevice may also set deviceName as it goes.
			boolean hasRealPlaybackDevice = ((detectPlaybackDevice() & 1) != 0);
			if(hasRealPlaybackDevice) {
				routeType = 3; // usb
			} else {
				boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
				routeType = isWiredHeadsetOn
				              ? 0  // headset
				              : 1; // speaker
			}
		}
		newFlags |= (routeType & 0xff);
		
		// Example: the first call finds the speaker, so newFlags is 1, which differs from 0xff and
		// is stored without a notification. A later change from 1 to 2 calls
		// notifyRouteChanged(1).
		if(newFlags != routeFlags) {
			int oldType = routeFlags & 0xff;
			routeFlags = newFlags;
			if(!first) playerService.notifyRouteChanged(oldType);
		}
	}
	
	/**
	 * @return 1 if a USB playback device is found, 0 otherwise
	 */
	@SuppressLint("InlinedApi")
	private int detectPlaybackDevice() {
		// Stops at the first match. From API 23 it looks for an output sink of USB device or USB
		// headset type. Below that it scans UsbManager devices for the audio class.
		boolean hasRealPlaybackDevice = false;
		if(Build.VERSION.SDK_INT >= 23) {
			AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			if(devices != null) {
				for(AudioDeviceInfo device : devices) {
					if(device.isSink() && (device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET)) {
						CharSequence name = device.getProductName();
						if(!UiUtils.isNullOrEmpty(name) && !"null".equals(name)) {
							deviceName = name.toString();
						}
						hasRealPlaybackDevice = true;
						break;
					}
				}
			}
		} else {
			try {
				HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
				Iterator<String> iterator = devList.keySet().iterator();
				while(iterator.hasNext()) {
					UsbDevice device = devList.get(iterator.next());
					// A device counts when either its own class or any of its interfaces is the
					// audio class.
					boolean isMaydayDac = device.getDeviceClass() == UsbConstants.USB_CLASS_AUDIO;
					if(!isMaydayDac) {
						int ifCount = device.getInterfaceCount();
						for(int i = 0; i < ifCount; i++) {
							UsbInterface intf = device.getInterface(i);
							if(intf == null) continue;
							
							int intfClass = intf.getInterfaceClass();
							if(intfClass == UsbConstants.USB_CLASS_AUDIO) {
								isMaydayDac = true;
								break;
							}
						}
					}
					if(isMaydayDac) {
						hasRealPlaybackDevice = true;
						// UsbDevice.getProductName needs API 21, so older devices keep the null
						// name.
						if(Build.VERSION.SDK_INT >= 21) deviceName = device.getProductName();
						break;
					}
				}
				// When no device was found but the plug broadcast reported playback, this counts
				// as USB with no known name.
				if(!hasRealPlaybackDevice && Build.VERSION.SDK_INT <= 23) {
					if(usbPlaybackConnected) { // reported by the USB audio plug broadcast
						hasRealPlaybackDevice = true;
						deviceName = null;
					}
				}
			} catch(Throwable t) {
				// Errors are logged, and whatever was found before the failure is returned.
				Log.e("Router", "", t);
			}
		}
		return hasRealPlaybackDevice ? 1 : 0;
	}
	
	/**
	 * Masks to the low byte first, so flag bits do not change the name. An unlisted type such as 7
	 * gives "Unknown_7".
	 */
	public static String routeToName(int route) {
		route = route & 0xff;
		switch(route) {
			case 1:
				return "speaker";
			case 3:
				return "usb";
			case 4:
				return "other";
			case 2:
				return "bt";
			case 0:
				return "headset";
			default:
				return "Unknown_" + route;
		}
	}
	
	/**
	 * The reverse of routeToName; any unknown name gives -1.
	 */
	public static int nameToRoute(String name) {
		switch(name) {
			case "speaker": return 1;
			case "usb": return 3;
			case "other": return 4;
			case "bt": return 2;
			case "headset": return 0;
		}
		return -1;
	}
	/** Returns the localized label for the given device name, or the name itself if there is none. */
	public static String getDeviceLabel(Context context, String safeDeviceName) {
		String pkg = context.getPackageName();
		// Looks up a string resource named "device_" plus the name, for example "device_bt". An id
		// of 0 means there is no such resource.
		int id = context.getResources().getIdentifier("device_" + safeDeviceName, "string", pkg);
		return id != 0 ? context.getString(id) : safeDeviceName;
	}
	
	public static final class RouterHandler extends PlayerHandler {
		public static final int MSG_ROUTE_CHANGED = 1;
		
		public RouterHandler(Looper looper, PlayerService playerService) {
			super(looper, playerService);
		}
		
		@Override
		public final void onMessage(Message msg, PlayerService playerService) {
			// Reads the router from the service on every message, so nothing happens while
			// playerService.router is null.
			AudioRouter router = playerService.router;
			if(router != null) switch(msg.what) {
				case MSG_ROUTE_CHANGED: {
					router.updateRoute(false);
					break;
				}
			}
		}
	}
}
