/*
 * Stand-in for a cast device and the cast framework's session with it (a device that can't be had
 * here): Robolectric shadows of CastDevice, CastContext, SessionManager, Session/CastSession and
 * RemoteMediaClient. The device is "Stand-in speaker" (model "Stand-in") on this machine's loopback
 * address. A session starts when connect() is called (as a chosen route connects); it
 * keeps the messages sent to the device, its volume and listeners, and its media client reports
 * the media status it was given (the loaded media, the playing state its commands set, the
 * position), telling its listeners. It plays nothing. Registered in robolectric.properties.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ShadowCastDevice {
	private static CastContext context;
	private static SessionManager sessionManager;
	/** The connected session, null while no device is connected. */
	static volatile CastSession session;
	static CastDevice device;
	/** The session's media client; its shadow holds the status. */
	static RemoteMediaClient client;
	private static final List<SessionManagerListener> listeners = new ArrayList<>();
	/** What was sent to the device on the app's namespace, in order. */
	public static final List<String> messages = new ArrayList<>();
	public static final List<Cast.Listener> castListeners = new ArrayList<>();
	public static Cast.MessageReceivedCallback messageCallback;
	public static double volume = 1.0;

	/** Robolectric's Shadow API (on the tests' class path, not the app's): instances made without their constructors, and their shadows. */
	@SuppressWarnings("unchecked")
	private static <T> T shadowApi(String method, Class<?> type, Object arg) {
		try {
			return (T)Class.forName("org.robolectric.shadow.api.Shadow").getMethod(method, type).invoke(null, arg);
		} catch(ReflectiveOperationException e) {
			throw new IllegalStateException(method, e);
		}
	}

	/** The device accepts a connection: a session starts and the session manager's listeners are told. */
	@SuppressWarnings("unchecked")
	public static CastSession connect() {
		device = shadowApi("newInstanceOf", Class.class, CastDevice.class);
		session = shadowApi("newInstanceOf", Class.class, CastSession.class);
		client = shadowApi("newInstanceOf", Class.class, RemoteMediaClient.class);
		for(SessionManagerListener l : new ArrayList<>(listeners)) {
			l.onSessionStarted(session, "stand-in-session");
		}
		return session;
	}

	/** No device, no session: as before the app first asks for the cast context (the state is static, so a test starts here). */
	public static void reset() {
		context = null;
		sessionManager = null;
		session = null;
		device = null;
		client = null;
		listeners.clear();
		messages.clear();
		castListeners.clear();
		messageCallback = null;
		volume = 1.0;
	}

	/** The status the device reports, null before anything was loaded. */
	public static MediaStatus mediaStatus() {
		return client == null ? null : ((ShadowMediaClient)shadowApi("extract", Object.class, client)).status;
	}

	@Implements(CastDevice.class)
	public static class ShadowDevice {
		@Implementation
		protected String getFriendlyName() {
			return "Stand-in speaker";
		}

		@Implementation
		protected String getModelName() {
			return "Stand-in";
		}

		@Implementation
		protected InetAddress getInetAddress() throws java.net.UnknownHostException {
			return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		}
	}

	@Implements(CastContext.class)
	public static class ShadowContext {
		@Implementation
		protected static CastContext getSharedInstance(Context ctx) {
			if(context == null) {
				context = shadowApi("newInstanceOf", Class.class, CastContext.class);
				sessionManager = shadowApi("newInstanceOf", Class.class, SessionManager.class);
			}
			return context;
		}

		@Implementation
		protected SessionManager getSessionManager() {
			return sessionManager;
		}
	}

	@Implements(SessionManager.class)
	public static class ShadowSessionManager {
		@Implementation
		protected CastSession getCurrentCastSession() {
			return session;
		}

		@Implementation
		protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
			listeners.add(listener);
		}

		@Implementation
		protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
			listeners.remove(listener);
		}
	}

	@Implements(Session.class)
	public static class ShadowSession {
		@Implementation
		protected boolean isConnected() {
			return session != null;
		}

		@Implementation
		protected String getSessionId() {
			return "stand-in-session";
		}
	}

	@Implements(CastSession.class)
	public static class ShadowSessionWithDevice extends ShadowSession {
		@Implementation
		protected CastDevice getCastDevice() {
			return device;
		}

		@Implementation
		protected RemoteMediaClient getRemoteMediaClient() {
			return client;
		}

		@Implementation
		protected com.google.android.gms.common.api.PendingResult sendMessage(String namespace, String message) {
			messages.add(message);
			return null;
		}

		@Implementation
		protected double getVolume() {
			return volume;
		}

		@Implementation
		protected void setVolume(double v) {
			volume = v;
		}

		@Implementation
		protected void addCastListener(Cast.Listener l) {
			castListeners.add(l);
		}

		@Implementation
		protected void removeCastListener(Cast.Listener l) {
			castListeners.remove(l);
		}

		@Implementation
		protected void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback cb) {
			messageCallback = cb;
		}
	}

	@Implements(RemoteMediaClient.class)
	public static class ShadowMediaClient {
		MediaStatus status;
		private final List<RemoteMediaClient.Listener> mediaListeners = new ArrayList<>();

		private void report(MediaStatus.Builder b) {
			status = b.build();
			for(RemoteMediaClient.Listener l : new ArrayList<>(mediaListeners)) {
				l.onStatusUpdated();
			}
		}

		/** The device's status with the player state set, the rest as it was. */
		private void setState(int state) {
			if(status != null) {
				report(new MediaStatus.Builder().setMediaInfo(status.getMediaInfo()).setStreamPosition(status.getStreamPosition()).setPlayerState(state));
			}
		}

		@Implementation
		protected com.google.android.gms.common.api.PendingResult load(MediaLoadRequestData data) {
			Boolean autoplay = data.getAutoplay();
			report(new MediaStatus.Builder().setMediaInfo(data.getMediaInfo()).setStreamPosition(data.getCurrentTime())
					.setPlayerState(autoplay != null && autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED));
			return null;
		}

		@Implementation
		protected com.google.android.gms.common.api.PendingResult play(JSONObject customData) {
			setState(MediaStatus.PLAYER_STATE_PLAYING);
			return null;
		}

		@Implementation
		protected com.google.android.gms.common.api.PendingResult pause(JSONObject customData) {
			setState(MediaStatus.PLAYER_STATE_PAUSED);
			return null;
		}

		@Implementation
		protected com.google.android.gms.common.api.PendingResult stop(JSONObject customData) {
			setState(MediaStatus.PLAYER_STATE_IDLE);
			return null;
		}

		@Implementation
		protected com.google.android.gms.common.api.PendingResult seek(MediaSeekOptions options) {
			if(status != null) {
				report(new MediaStatus.Builder().setMediaInfo(status.getMediaInfo()).setStreamPosition(options.getPosition()).setPlayerState(status.getPlayerState()));
			}
			return null;
		}

		@Implementation
		protected MediaStatus getMediaStatus() {
			return status;
		}

		@Implementation
		protected void addListener(RemoteMediaClient.Listener l) {
			mediaListeners.add(l);
		}
	}
}
