/*
 * Connects the player's output pipeline to a Cast receiver. When the pipeline loads, it reads
 * buffer parameters from the pipeline, picks a local IP and starts an HTTP server and a WebSocket
 * server that share a native reference and a connection counter. Load results are posted to the
 * main thread through LoadResultTask. On that thread continueSessionLoad acquires a Wi-Fi lock,
 * registers listeners, sends an INIT JSON message with the stream URIs and format, and loads the
 * current track. Player bus messages are then forwarded as custom namespace messages or
 * RemoteMediaClient calls. Server fields are shared under serverLock and the pipeline reference
 * under pipelineLock.
 */
package com.lanvobex.audioplayer.output.cc;

import common.CcWsServer;
import common.CcMessageCallback;
import common.CcRemoteCallback;
import com.google.android.gms.cast.framework.SessionManager;
import common.CcSessionCallback;
import com.google.android.gms.cast.MediaSeekOptions;
import common.ErrorLog;
import common.PipelineNode;
import common.CcHttpServer;
import common.AbstractPluginService;
import core.TrackFormatter;
import core.TrackState;
import common.OutputFormat;
import common.PipelineFormat;
import common.PathUtils;
import common.OutputMeta;
import common.AppPrefKeys;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import common.UsbFormatUtils;
import common.ClickHelper;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import common.VolumeTask;
import common.FlushTask;
import common.SessionListener;
import common.LoadResultTask;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.processing.Pipeline2;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CcPluginService extends AbstractPluginService implements MsgBusSubscriber {
	private static final String TAG = "CcPluginService";
	
	/**
	 * Taken by handlePipelineLoad, stopServers and postLoadResult; besides the fields below it
	 * also guards publishing nativeRef.
	 */
	public final Object serverLock = new Object();

	/* variables below must be guarded by serverLock */
	public CcHttpServer httpServer;
	public CcWsServer wsServer;
	public int httpPort;
	public String deviceIp;
	public int wsPort;

	/**
	 * Pointer handed to native_register; 0 means nothing is registered. It is zeroed by
	 * onOutputRelease, by event 17 and when the load-time pointer check fails.
	 */
	public long outputCtxPtr;

	/**
	 * sendOutputMeta sets deviceReady once a current cast session exists. handlePlayingState
	 * forwards commands only when remoteReady, deviceReady and connected are all true. Each
	 * pipeline load resets ready and the others, and stopServers clears ready when it stops a
	 * WebSocket server.
	 */
	public boolean deviceReady, remoteReady, ready;
	
	public Pipeline2 pipeline;

	public final Handler mainHandler;
	/** Command bus */
	public MsgBus commandBus = MsgBus.EMPTY;
	public MsgBus msgBus;
	public StateBus stateBus;
	public final Object pipelineLock = new Object(); // guards pipeline
	/**
	 * sampleFormat stays -1 until a pipeline load sets it; sendOutputMeta reports sampleRate and
	 * sampleFormat as they stand.
	 */
	public int outputBufMs, sampleRate, sampleFormat = -1;
	
	public NativeRef nativeRef;

	public WifiManager.WifiLock wifiLock;
	public CastContext castManager;
	public CcSessionCallback sessionListener;

	public RemoteMediaClient remoteMediaClient;
	public SessionListener sessionCallback;
	public CcRemoteCallback remoteListener;
	/**
	 * One counter is passed to both servers, and a fresh one is created on every pipeline load.
	 */
	public AtomicInteger connectionCount;
	/**
	 * Makes the next forwarded pause broadcast PAUSE_AND_PLAY_TO_END over the WebSocket instead of
	 * pausing the remote client; any forwarded state change clears it.
	 */
	public boolean pauseAtEnd;
	public boolean connected;

	public boolean pendingLoad;
	/**
	 * Lazily built by getBaseMessage and reused as custom data for seek, play, pause and stop.
	 */
	public JSONObject baseMessage;
	public boolean forceCcAa;

	public CcPluginService(Context ctx, NativePluginInfo plugin) {
		super(ctx, plugin);
		// Bound to the main looper so flush, volume and load-result tasks posted from other
		// threads run where the Cast calls are made.
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Returns the first non-loopback address, either IPv4 or upper-cased IPv6 without the scope suffix
	 */
	public static String getLocalAddress(boolean useIPv4) {

		// Walks interfaces and their addresses in the order the OS returns them and returns on the
		// first non-loopback match of the requested family. A null host string ends the whole
		// search with null. Any exception is logged and also gives null.
		try {
			for(NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for(InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if(!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						if(sAddr == null) {
							return null;
						}
						// A colon marks IPv6; for example "fe80::1%wlan0" is returned as
						// "FE80::1".
						boolean ipv4 = sAddr.indexOf(':') < 0;

						if(useIPv4) {
							if(ipv4) {
								return sAddr;
							}
						} else {
							if(!ipv4) {
								int delim = sAddr.indexOf('%'); // drop ip6 scope suffix
								return delim<0 ? sAddr.toUpperCase(Locale.ROOT) : sAddr.substring(0, delim).toUpperCase(Locale.ROOT);
							}
						}

					}
				}
			}
		} catch(Exception ex) {
			Log.e(TAG, "", ex);
		}
		return null;
	}

	public void onFlush() {
		// Flush work runs on the main thread through FlushTask, with 0 passed as is.
		mainHandler.post(new FlushTask(this, 0));
	}

	public void onOutputRelease() {
		// Zeroing here keeps event 17 from calling native_register on a released pointer.
		outputCtxPtr = 0L;
	}

	public final void onReset() {}

	public void onPlay() {}

	public void onPause() {}

	public void onStop() {}

	/**
	 * Handles the receiver's capability report in msg, and does nothing unless a current cast
	 * session exists.
	 */
	public final void sendOutputMeta(JSONObject msg) {
		CastContext castManager = this.castManager;
		if(castManager != null) {
			PathUtils.checkMainThread();
			SessionManager sessionManager = castManager.getSessionManager();
			if(sessionManager != null) {
				CastSession castSession = sessionManager.getCurrentCastSession();
				if(castSession != null) {
					deviceReady = true;

					// The watermark is given in seconds and set in milliseconds, rounded up: 0.25
					// becomes 250 and 0.0004 becomes 1. A missing or nonpositive value leaves the
					// pipeline untouched.
					float hw = (float)msg.optDouble("low_watermark_s", 0);
					if(hw > 0) {
						Pipeline2 pipeline2;
						// Only the read of the field is locked, so setParam runs without holding
						// pipelineLock.
						synchronized(pipelineLock) {
							pipeline2 = this.pipeline;
						}
						if(pipeline2 != null) {
							pipeline2.setParam(0, 2, (int)Math.ceil(hw * 1000));
						}
					}

					Context app = context;
					PathUtils.checkMainThread();
					CastDevice castDevice = castSession.getCastDevice();
					OutputMeta om;
					if(castDevice != null) {
						// InetAddress.toString yields "host/ip" or "/ip"; only the leading slash
						// of the second form is removed.
						String deviceAddress = castDevice.getInetAddress().toString();
						if(deviceAddress.startsWith("/")) {
							deviceAddress = deviceAddress.substring(1);
						}

						// Builds a multi-line description: model and address, hi-res support,
						// display support, user agent (or "unknown") and session id.
						StringBuilder sb = new StringBuilder();
						sb.append(castDevice.getModelName()).append(' ').append(deviceAddress);
						sb.append('\n');

						boolean hiRes = msg.optBoolean("hi_res_audio_supported", false);
						boolean isDisplay = msg.optBoolean("display_supported", false);

						sb
						.append(String.format(app.getString(R.string.key_colon_value_s_s),
								app.getString(R.string.hi_res),
										app.getString(hiRes ? R.string.pref_supported : R.string.pref_not_supported).toLowerCase(Locale.getDefault())
								))
						.append('\n')
						.append(String.format(app.getString(R.string.key_colon_value_s_s),  app.getString(R.string.display),
								app.getString(isDisplay ? R.string.pref_supported : R.string.pref_not_supported).toLowerCase(Locale.getDefault())
								));

						String protocol = msg.optString("user_agent", app.getString(R.string.unknown));
						sb
						.append('\n')
						.append(protocol)
						.append("\nSession ID: ");

						String sessionId = null;
						PathUtils.checkMainThread();
						sessionId = castSession.getSessionId();
						sb.append(sessionId);

						// The sample bit depth comes from the current sampleFormat.
						om = new OutputMeta(5, castDevice.getFriendlyName(), app.getString(R.string.device_chromecast),
								sb.toString(), null, sampleRate, sampleFormat, UsbFormatUtils.getFormatBits(sampleFormat), null, null);
					} else {
						om = null;
					}

					// Posted even when the session has no device, in which case the meta object is
					// null.
					commandBus.post(this, R.id.cmd_player_output_meta_changed, 5, 0, om);
				}
			}
		}
	}

	public final JSONObject getBaseMessage() {
		// Created once as {"pa":1}; every later call returns the same object, so all callers share
		// it.
		JSONObject res = baseMessage;
		if(res == null) {
			baseMessage = res = new JSONObject();
			try {
				res.put("pa", 1);
			} catch(JSONException ex) {
				Log.e(TAG, "", ex);
			}
		}
		return res;
	}


	private String urlHost() {
		// IPv6 literals need brackets in URLs, so "FE80::1" becomes "[FE80::1]"; IPv4 and null
		// pass through unchanged.
		String ip = this.deviceIp;
		return ip != null && ip.indexOf(':') >= 0 ? "[" + ip + "]" : ip;
	}

	// Message processing
	@Override public final void onBusMsg(MsgBus fromBus, int msg, int arg1, int arg2, Object obj) {

		// Artwork gets a cache-busting URL only when the change flags report new artwork.
		if(msg == R.id.msg_player_track_changed) {
			TrackState ti = (TrackState)obj;
			if(ti != null) {
				sendUpdateMetadata(ti, ClickHelper.isArtworkChanged(ti.getChangeFlags()));
			}
		} else if(msg == R.id.msg_player_track_seek) {
			// arg1 is the new position, passed to setPosition in milliseconds; nothing is sent
			// without a connected session.
			CastContext castManager = this.castManager;
			if(castManager != null) {
				PathUtils.checkMainThread();
				CastSession castSession = castManager.getSessionManager().getCurrentCastSession();
				if(castSession != null && castSession.isConnected()) {
					MediaSeekOptions sri = new MediaSeekOptions.Builder().setPosition(arg1).setCustomData(getBaseMessage()).build();
					PathUtils.checkMainThread();
					RemoteMediaClient remoteClient = castSession.getRemoteMediaClient();
					if(remoteClient != null) {
						remoteClient.seek(sri);
					}
				}
			}
		} else if(msg == R.id.msg_player_playing_state_changed) {
			handlePlayingState(arg1);
		} else if(msg == R.id.msg_player_np_ended) {
			// Consumed by the next pause in handlePlayingState.
			pauseAtEnd = true;
		} else if(msg == R.id.msg_player_playing_state_changed_alt) {
			// ignored
		} else if(msg == R.id.msg_player_shuffle_mode_changed) {
			// The mode value in arg1 is sent unchanged on the app's custom namespace; the repeat
			// branch below works the same way.
			CastContext castManager = this.castManager;
			if(castManager != null) {
				PathUtils.checkMainThread();
				CastSession castSession = castManager.getSessionManager().getCurrentCastSession();
				if(castSession != null && castSession.isConnected()) {
					JSONObject json = new JSONObject();
					try {
						json.put("msg", "SHUFFLE");
						json.put("shuffle", arg1);
						castSession.sendMessage("urn:x-cast:com.lanvobex.audioplayer", json.toString());
					} catch(JSONException ex) {
						Log.e(TAG, "", ex);
					}
				}
			}
		} else if(msg == R.id.msg_player_repeat_mode_changed) {
			CastContext castManager = this.castManager;
			if(castManager != null) {
				PathUtils.checkMainThread();
				CastSession castSession = castManager.getSessionManager().getCurrentCastSession();
				if(castSession != null && castSession.isConnected()) {
					JSONObject json = new JSONObject();
					try {
						json.put("msg", "REPEAT");
						json.put("repeat", arg1);
						castSession.sendMessage("urn:x-cast:com.lanvobex.audioplayer", json.toString());
					} catch(JSONException ex) {
						Log.e(TAG, "", ex);
					}
				}
			}
		} else if(msg == R.id.msg_app_aa_refreshed) {
			// Resends the current track with a timestamped artwork URL so the receiver fetches the
			// image again.
			StateBus sb = this.stateBus;
			if(sb != null) {
				TrackState ti = (TrackState)sb.getObjectState(R.id.state_player_track);
				if(ti != null) {
					sendUpdateMetadata(ti, true);
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// Pipeline load and unload
	// ------------------------------------------------------------------------
	@Override public final void onPipelineEvent(int event, PipelineNode sourcePipeNode) {
		// Only Pipeline2 events whose output id matches this service are handled.
		if(sourcePipeNode instanceof Pipeline2) {
			Pipeline2 pipeline = (Pipeline2)sourcePipeNode;
			if(pipeline.getOutputId() == id) { // Playback pipeline?
				switch (event) {
					// Events 16 and 19 both run the load path. Event 17 reports failure (which
					// also stops the servers), unregisters the native output and drops the
					// pipeline.
					case 16:
					case 19:
						handlePipelineLoad(pipeline);
						break;
					case 17:
						postLoadResult(false);
						long outputCtxPtr = this.outputCtxPtr;
						if(outputCtxPtr != 0) {
							// Unregisters before zeroing the field, so the native side stops
							// calling back into this object.
							native_register(outputCtxPtr, null);
							this.outputCtxPtr = 0;
						}

						synchronized(this.pipelineLock) {
							this.pipeline = null;
						}
						break;
				}
			}
		}
	}

	public final void postLoadResult(boolean result) {
		// Servers are stopped before any result is posted, so no ports stay open from an earlier
		// load.
		stopServers();

		// Entering serverLock waits until any other holder has released it before the result is
		// posted.
		synchronized(this.serverLock) {
		}

		mainHandler.post(new LoadResultTask(this, result));
	}

	public final void handlePipelineLoad(Pipeline2 pipeline) {
		// If a pipeline was already set, the old servers are stopped and a success result is
		// posted, then setup runs again from the start.
		boolean readyAlready;
		synchronized(this.pipelineLock) {
			readyAlready = this.pipeline != null;
			this.pipeline = pipeline;
		}

		stopServers();

		if(readyAlready) {
			postLoadResult(true);
		}

		// Parameters 4096 and 4097 are read as longs; both 0 and Long.MIN_VALUE count as missing.
		long outputCtxPtr = pipeline.getLongParam(4096);
		if(outputCtxPtr == 0 || outputCtxPtr == Long.MIN_VALUE) {
			ErrorLog.logError(TAG, "handlePipelineLoad !outputCtxPtr="+outputCtxPtr);
			this.outputCtxPtr = 0;
			postLoadResult(false);
			return;
		}

		this.outputCtxPtr = outputCtxPtr;
		// Registration happens before the remaining checks, so after a later failure the pointer
		// stays registered until event 17 or onOutputRelease.
		native_register(outputCtxPtr, this);

		long nativeRefPtr = pipeline.getLongParam(4097);
		if(nativeRefPtr == 0 || nativeRefPtr == Long.MIN_VALUE) {
			Log.e(TAG, "handlePipelineLoad !nativeRefPtr="+nativeRefPtr, new Exception());
			postLoadResult(false);
			return;
		}

		int packetBytes, packetFrames;

		// Frame and byte counts must both be positive, but only the byte count is passed on to the
		// servers.
		packetFrames = pipeline.getIntParam(4099, 0);
		if(packetFrames <= 0) {
			Log.e(TAG, "handlePipelineLoad !packetFrames="+packetFrames, new Exception());
			postLoadResult(false);
			return;
		}
		packetBytes = pipeline.getIntParam(4100, 0);
		if(packetBytes <= 0) {
			Log.e(TAG, "handlePipelineLoad !packetBytes="+packetBytes, new Exception());
			postLoadResult(false);
			return;
		}

		// Stored for the INIT message sent in continueSessionLoad.
		outputBufMs = pipeline.getIntParam(4101, 0);
		if(outputBufMs <= 0) {
			Log.e(TAG, "handlePipelineLoad !outputBufMs="+outputBufMs, new Exception());
			postLoadResult(false);
			return;
		}

		PipelineFormat af = pipeline.getCachedFormat();
		// The rate is truncated to int.
		sampleRate = (int)af.sampleRate;
		// The device takes 16-bit PCM (1) or the hi-res format (20), as the cast output's settings hold it
		sampleFormat = af.outFormat == OutputFormat.PCM_16 ? 1 : 20;

		// Because sampleFormat is only ever 1 or 20 at this point, only a nonpositive sample rate
		// fails here.
		if(sampleRate <= 0 || !(sampleFormat == 1 || sampleFormat == 20 || sampleFormat == 19 || sampleFormat == 3)) {
			Log.e(TAG, "handlePipelineLoad FAIL mSampleRate="+sampleRate+" mSampleFormat="+sampleFormat);
			postLoadResult(false);
			return;
		}

		// Published under serverLock before the servers that use it are created.
		NativeRef ref = new NativeRef(nativeRefPtr);
		synchronized (this.serverLock) {
			nativeRef = ref;
		}

		// IPv4 is preferred; the IPv6 fallback is upper-cased with no scope suffix.
		String st = getLocalAddress(true); // prefer ipv4 if available
		if(TUtils.isEmpty(st)) {
			st = getLocalAddress(false); // ipv6
		}

		if(TUtils.isEmpty(st)) {
			Log.e(TAG, "Can't obtain device ip");
			postLoadResult(false);
			return;
		}

		// Per-session flags are reset before either server starts.
		ready = pendingLoad = deviceReady = remoteReady = false;
		// The preference is read once per load and sent in INIT.
		forceCcAa = AppPrefKeys.FORCE_CC_AA.value;

		connectionCount = new AtomicInteger();
		// Create interface servers (http & ws) and start them
		CcHttpServer hs = new CcHttpServer(context, ref, st, packetBytes, sampleRate, sampleFormat, connectionCount);
		synchronized(this.serverLock) {
			httpServer = hs;
		}
		try {
			// On failure the partly started server is stopped and its field cleared before failure
			// is reported.
			hs.start();
		} catch(Exception ex) {
			Log.e(TAG, "Failed to start web server", ex);
			hs.stop();
			synchronized(this.serverLock) {
				httpServer = null;
			}

			postLoadResult(false);
			return;
		}

		// The port is -1 if the server has no socket. The logo URL is set once the port is known,
		// on the /cc/ path of the HTTP server.
		synchronized(this.serverLock) {
			httpPort = hs.serverSocket == null ? -1 : hs.serverSocket.getLocalPort();
			deviceIp = st;
			wsPort = 0;

			// Now that port is known - set the logo url
			hs.logoUrl = "http://" + urlHost() + ":" + httpPort + "/cc/black_poweramp_logo.png";
		}

		CcWsServer ws = null;
		try {
			// The WebSocket binds the same IP on the next port, so HTTP on 8080 puts it on 8081.
			ws = new CcWsServer(this, new InetSocketAddress(st, httpPort+1), packetBytes, connectionCount);
			synchronized(this.serverLock) {
				wsServer = ws;
			}
			// The thread starts only if no selector thread exists yet; otherwise the exception
			// goes to the catch below like any other start failure.
			if(ws.selectorThread != null) {
				throw new IllegalStateException(CcWsServer.class.getName().concat(" can only be started once."));
			}
			new Thread(ws).start();
		} catch(Exception ex) {
			Log.e(TAG, "Failed to start ws server", ex);
			// Allows up to 1000 ms for the stop.
			if(ws != null) {
				try {
					ws.stop(1000);
				} catch(InterruptedException ie) {Log.e(TAG, "", ie);}
			}

			synchronized(this.serverLock) {
				wsServer = null;
			}
			postLoadResult(false);
			return;
		}
	}

	public final void stopServers() {
		// Each stop error is logged rather than thrown, so the second server still stops and every
		// field is cleared.
		synchronized(this.serverLock) {
			CcHttpServer hs = this.httpServer;
			if(hs != null) {
				try {
					hs.stop();
				} catch(Throwable ex) {Log.e(TAG, "", ex);}

				this.httpServer = null;
			}

			CcWsServer ws = this.wsServer;
			if(ws != null) {
				try {
					ws.stop(1000);
				} catch(Throwable ex) {Log.e(TAG, "", ex);}
				this.wsServer = null;
				ready = false;
			}
			// With the address and ports reset, continueSessionLoad's check fails until the next
			// load.
			httpPort = 0;
			deviceIp = null;
			wsPort = 0;
		}
	}

	// Native methods	
	public static native int native_get_samples(long ptr, byte[] buf);

	/**
	 * Associates this service with the native output context, or clears it when output is null.
	 */
	public static native void native_register(long ptr, CcPluginService output);

	@Override
	public final int getIconRes() {
		return R.drawable.cc_output_32dp;
	}

	@Override public final int getSmallIconRes() {
		return R.drawable.cc_output_24dp;
	}



	public void onVolume(float volume) {
		// May be called off the main thread; on the main looper thread the volume is applied
		// directly, and from any other thread a VolumeTask is posted.
		if(Thread.currentThread() == mainHandler.getLooper().getThread()) {
			setCastVolume(volume);
		} else {
			mainHandler.post(new VolumeTask(this, volume));
		}
	}

	public final MediaMetadata buildMetadata(TrackState trackState, String nextTrackInfo, boolean appendTS) {
		// Fills the standard title, album and artist keys, plus extra keys with a leading
		// underscore when CC_EXTRA_INFO is on.
		MediaMetadata md = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

		int artworkType = trackState.getArtwork().getType();
		// Artwork is served over HTTP only for artwork types 1 through 12.
		String artId = artworkType > 0 && artworkType <= 12 ? trackState.getArtwork().getArtworkId() : null;
		if(artId != null) {
			// The URL path is /aa/<artId>/<trackId>. With appendTS it ends with "?<current
			// millis>", so the receiver sees a new URL and fetches again.
			Uri artUri = Uri.parse("http://" + urlHost() + ":" + this.httpPort + "/aa/"+artId+"/"+trackState.getTrackId()+(appendTS ? "?"+System.currentTimeMillis() : ""));
			md.addImage(new WebImage(artUri, 0, 0));
		}

		String unknown = context.getString(R.string.unknown);
		String title = trackState.getTitle(unknown, TrackFormatter.Field.TITLE);
		md.putString("com.google.android.gms.cast.metadata.TITLE", title);
		title = trackState.getAlbum(context.getString(R.string.unknown_album_name));
		md.putString(MediaMetadata.KEY_ALBUM_TITLE, title);

		if(AppPrefKeys.CC_EXTRA_INFO.value) {
			String dec = trackState.getDecoderInfo(context.getString(R.string.cue_meta));
			// A null decoder info or next-track text is sent as an empty string.
			md.putString("_decoderInfo", dec == null ? "" : dec);
			md.putString("_catLabel", trackState.getCatLabel());
			md.putString("_counter", trackState.getCounter());
			md.putString("_nextTrackInfo", nextTrackInfo == null ? "" : nextTrackInfo);

			int catIconId = trackState.getCatIcon();
			md.putInt("_catIcon", catIconId);
		}

		String artist = trackState.getArtist(context.getString(R.string.unknown_artist_name), false);
		String artistAlbum = trackState.getAlbumArtist();

		// For category 1000, or when empty, the album artist is sent as an empty string.
		if(trackState.getCategory() == 1000 || artistAlbum == null || artistAlbum.length() == 0) {
			artistAlbum = null;
		}
		md.putString("com.google.android.gms.cast.metadata.ARTIST", artist);
		md.putString(MediaMetadata.KEY_ALBUM_ARTIST, artistAlbum == null ? "" : artistAlbum);
		return md;
	}

	public final void sendUpdateMetadata(TrackState trackState, boolean appendTS) {
		// Needs the Cast context, the state bus and a connected session; otherwise nothing is
		// sent.
		CastContext castManager = this.castManager;
		StateBus stateBus = this.stateBus;
		if(castManager != null && stateBus != null) {
			PathUtils.checkMainThread();
			CastSession castSession = castManager.getSessionManager().getCurrentCastSession();
			if(castSession != null && castSession.isConnected()) {
				MediaMetadata md = buildMetadata(trackState, stateBus.getStringState(R.id.state_player_next_track_info), appendTS);
				// A negative playing position is clamped to 0.
				int pos = Math.max(0, stateBus.getIntState(R.id.state_player_current_playing_pos_ms));

				// Duration is at least 1000 ms, so 0 is sent as 1000.
				long duration = Math.max(trackState.getDurationMs(), 1000);
				// The MediaInfo is serialized into an UPDATE_METADATA message rather than loaded,
				// so its content id is empty.
				MediaInfo mediaInfo = new MediaInfo.Builder("").setStreamType(1).setContentType("audio/wav").setMetadata(md).setStreamDuration(duration).build();

				JSONObject json = new JSONObject();
				try {
					json.put("msg", "UPDATE_METADATA");
					json.put("mediainfo", mediaInfo.zza());
					json.put("pos", pos);
					castSession.sendMessage("urn:x-cast:com.lanvobex.audioplayer", json.toString());
				} catch(JSONException ex) {
					Log.e(TAG, "", ex);
				}
			}
		}
	}

	public final void setCastVolume(float volume) {
		// Reads the device volume and calls setVolume only when it differs from the requested
		// value; any error is logged.
		CastContext castManager = this.castManager;
		if(castManager != null) {
			PathUtils.checkMainThread();
			CastSession castSession = castManager.getSessionManager().getCurrentCastSession();
			if(castSession != null && castSession.isConnected()) {
				try {
					PathUtils.checkMainThread();
					CastSession client = castSession;
					double currVolume;
					if(client != null && client.isConnected()) {
						PathUtils.checkState("Not connected to device", client.isConnected());
						currVolume = client.getVolume();
					} else {
						currVolume = 0.0;
					}
					double newVolume = volume;
					if(currVolume != newVolume) {
						castSession.setVolume(newVolume);
					}
				} catch(Throwable ex) {
					Log.e(TAG, "", ex);
				}
			}
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Called on GUI thread to continue session setup
	 */
	public final void continueSessionLoad() {
		// Runs from the main-thread load result. Any early failure posts a false result, which
		// also stops the servers.
		CastContext castManager = this.castManager;
		if(castManager != null) {
			PathUtils.checkMainThread();
			SessionManager sessionManager = castManager.getSessionManager();
			CastSession castSession = sessionManager.getCurrentCastSession();

			// The pending session listener is removed before any check, so it is gone on every
			// path.
			SessionListener callback = this.sessionCallback;
			if(callback != null) {
				sessionManager.removeSessionManagerListener(callback, CastSession.class);
				this.sessionCallback = null;
			}

			if(castSession == null) {
				Log.e(TAG, "continueSessionLoadOnGuiThread FAIL !castSession");
				postLoadResult(false);
				return;
			}

			PathUtils.checkMainThread();
			RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
			if(remoteMediaClient == null) {
				Log.e(TAG, "continueSessionLoadOnGuiThread FAIL !remoteMediaClient");
				postLoadResult(false);
				return;
			}

			// Requires the IP, HTTP port and WebSocket port recorded during the pipeline load.
			if(TUtils.isEmpty(this.deviceIp) || this.httpPort == 0 || this.wsPort == 0) {
				Log.e(TAG, "continueSessionLoadOnGuiThread FAIL !mIp="+this.deviceIp+" !mPort="+this.httpPort+" !mWSPort="+this.wsPort);
				postLoadResult(false);
				return;
			}

			// Pushes the device's current volume into the player before streaming starts.
			updateCurrentVolume(castSession);

			WifiManager.WifiLock wl = this.wifiLock;
			Context app = context;
			// Created once and set not reference-counted, so a single release undoes any number of
			// acquires; it is acquired on every session load.
			if(wl == null) {
				try {
					this.wifiLock = wl = ((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Poweramp Cast");
					if(wl != null) {
						wl.setReferenceCounted(false);
					}
				} catch(Throwable ex) {
					Log.e(TAG, "", ex);
				}
			}

			if(wl != null) {
				try {
					wl.acquire();
				} catch(Throwable ex) {
					Log.e(TAG, "", ex);
				}
			}

			// Stored for handlePlayingState.
			this.remoteMediaClient = remoteMediaClient;
			try {
				CcMessageCallback channel = new CcMessageCallback(this);
				PathUtils.checkMainThread();
				CastSession client = castSession;
				if(client != null && client.isConnected()) {
					// Custom-namespace messages from the receiver go to CcMessageCallback while
					// the session is connected.
					client.setMessageReceivedCallbacks("urn:x-cast:com.lanvobex.audioplayer", channel);
				}
			} catch(IOException ex) {
				Log.e(TAG, "", ex);
			}

			// A new cast listener is attached on every call.
			CcSessionCallback sessionListener = new CcSessionCallback(this, castSession);
			this.sessionListener = sessionListener;
			PathUtils.checkMainThread();
			castSession.addCastListener(sessionListener);

			JSONObject msg = new JSONObject();
			try {
				msg.put("msg", "INIT");
				msg.put("output_buf_ms", this.outputBufMs);
				int pcm = this.sampleFormat;
				// Format 19 is reported to the receiver as 20.
				if(pcm == 19) {
					pcm = 20;
				}
				msg.put("sample_rate", this.sampleRate);
				msg.put("sample_fmt", pcm);
				msg.put("build", BaseApplication.getBuildNumber((Application)AUtils.getApplicationOfClass(app, Application.class)));
				msg.put("uri", "http://" + urlHost() + ":" + this.httpPort);
				msg.put("force_cc_aa", forceCcAa);
				msg.put("ws_uri", "ws://" + urlHost() + ":" + this.wsPort + "/");
			} catch(JSONException ex) {}

			// JSON errors while filling INIT are ignored, and whatever was filled is still sent.
			String s = msg.toString();
			castSession.sendMessage("urn:x-cast:com.lanvobex.audioplayer", s);

			CcRemoteCallback remoteListener = this.remoteListener;
			// Added once and kept for later sessions.
			if(remoteListener == null) {
				this.remoteListener = remoteListener = new CcRemoteCallback(0, this);
				remoteMediaClient.addListener(remoteListener);
			}

			StateBus stateBus = this.stateBus;
			if(stateBus != null) {
				TrackState trackState = (TrackState)stateBus.getObjectState(R.id.state_player_track);
				if(trackState != null) {
					// Load the current track into the cast device
					RemoteMediaClient client = this.remoteMediaClient;
					if(client == null) {
						Log.e(TAG, "loadTrackIntoCC IGNORE !mRemoteMediaClient");
					} else if(!TUtils.isEmpty(deviceIp) && httpPort != 0) {
						StateBus bus = this.stateBus;
						if(bus != null) {
							// The audio stream is served on the /wav path of the HTTP server.
							String url = "http://" + urlHost() + ":" + this.httpPort + "/wav";
							int pos = Math.max(0, bus.getIntState(R.id.state_player_current_playing_pos_ms));

							MediaMetadata md = buildMetadata(trackState, bus.getStringState(R.id.state_player_next_track_info), false);

							// Rounds to the nearest second: 61499 ms gives 61 and 61500 ms gives
							// 62, later turned back into 61000 or 62000 ms.
							int durationSec = (int)((trackState.getDurationMs() + 500f) / 1000f);

							JSONObject customData = new JSONObject();
							int shuffle = bus.getIntState(R.id.state_player_shuffle_mode);

							int repeat = bus.getIntState(R.id.state_player_repeat_mode);
							// Shuffle and repeat go into the load's custom data only when nonzero.
							if(shuffle != 0) {
								try {
									customData.put("shuffle", shuffle);
								} catch(Exception ex) {Log.e(TAG, "", ex);}
							}
							if(repeat != 0) {
								try {
									customData.put("repeat", repeat);
								} catch(Exception ex) {Log.e(TAG, "", ex);}
							}

							long duration = durationSec * 1000L;
							MediaInfo mediaInfo = new MediaInfo.Builder(url).setStreamType(1).setContentType("audio/wav").setMetadata(md).setStreamDuration(duration).build();
							// The track is loaded paused at the current position; playing is left
							// to handlePlayingState.
							Boolean autoplay = Boolean.FALSE;
							MediaLoadRequestData data = new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setAutoplay(autoplay).setCurrentTime(pos).setPlaybackRate(1.0).setCustomData(customData).build();
							PathUtils.checkMainThread();
							client.load(data);
						}
					} else {
						ErrorLog.logError(TAG, "loadTrackIntoCC !mIp="+deviceIp+" !mPort="+httpPort);
					}
				}
			}
		}
	}

	public final void handlePlayingState(int code) {
		CcWsServer ws = this.wsServer;
		// Ignored unless the WebSocket server exists and all three flags are set; pauseAtEnd then
		// stays as it was.
		if(ws != null && remoteReady && deviceReady && connected) {
			RemoteMediaClient remoteClient = this.remoteMediaClient;
			switch(code) {
				case 1: {
					if(remoteClient != null) {
						JSONObject json = getBaseMessage();
						PathUtils.checkMainThread();
						remoteClient.play(json);
					}
					break;
				}

				// Code 1 plays, code 2 pauses and any other code stops, each with the shared base
				// message.
				case 2: {
					if(remoteClient != null) {
						// After the track-end message, the receiver is told over the WebSocket to
						// pause once it has played to the end.
						if(pauseAtEnd) {
							ws.broadcast("PAUSE_AND_PLAY_TO_END");
						} else {
							JSONObject json = getBaseMessage();
							PathUtils.checkMainThread();
							remoteClient.pause(json);
						}
					}
					break;
				}

				default:
					if(remoteClient != null) {
						JSONObject json = getBaseMessage();
						PathUtils.checkMainThread();
						remoteClient.stop(json);
					}
					break;
			}
			// Cleared after every forwarded change, whichever code was sent.
			pauseAtEnd = false;
		}
	}

	public final void updateCurrentVolume(CastSession castSession) {
		// A disconnected session reads as 0.0, and any exception returns without posting.
		double currentVolume;
		try {
			PathUtils.checkMainThread();
			CastSession client = castSession;
			if(client != null && client.isConnected()) {
				PathUtils.checkState("Not connected to device", client.isConnected());
				currentVolume = client.getVolume();
			} else {
				currentVolume = 0.0;
			}
		} catch(Throwable ex) {
			return;
		}
		// Negative, infinite or NaN volumes are dropped.
		if(currentVolume < 0 || Double.isInfinite(currentVolume) || Double.isNaN(currentVolume)) {
			Log.e(TAG, "updateCurrentVolume IGNORE volume="+currentVolume);
			return;
		}
		// Bus arguments are ints, so the float volume is sent as its raw bits in arg1, with 480 as
		// arg2.
		commandBus.post(this, R.id.cmd_player_set_master_volume, Float.floatToRawIntBits((float)currentVolume), 480, null);
	}
}
