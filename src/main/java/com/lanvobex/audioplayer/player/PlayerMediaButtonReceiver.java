/*
 * Turns media-button key events into numeric player commands, sends them to the player service as
 * intents, and can play beeps. The broadcast receiver and the session callback both pass events to
 * handleMediaButton. It picks a control mode from preferences and the input device, then tracks
 * presses across calls in static fields. Multi-click and long-press gestures are settled by
 * delayed messages on a main-looper Handler, which handleMediaButton posts and cancels, so both
 * are marked to run on the main thread. Beeps come from a cached static AudioTrack played on a
 * worker thread.
 */
package com.lanvobex.audioplayer.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.lang.ref.SoftReference;

import unnamed.AudioRouter;
import unnamed.DataUtils;
import unnamed.DeviceQuirks;
import unnamed.PlayerConstants;
import unnamed.StateBus;

public class PlayerMediaButtonReceiver extends BroadcastReceiver {
	private static final String TAG = "PlayerMediaButtonReceiver";

	/**
	 * Uptime of the last media-button event, set on every return past the prefs check; rewind and
	 * fast-forward beep only when at least 2000 ms have passed since it.
	 */
	private static long lastEventTime;
	@MainThread @Override public void onReceive(Context context, Intent intent) {
		handleMediaButton(context, intent);
		// Aborting an ordered broadcast stops lower-priority receivers from also acting on the
		// same button press.
		if (isOrderedBroadcast()) abortBroadcast();
		
	} @MainThread public static void handleMediaButton(Context context, Intent intent) {
		// Without loaded preferences the control mode and beep settings can't be read, so the
		// event is dropped without touching key state.
		if (!Application.isPrefsReady()) {
			Log.e(TAG, "onReceiveStatic before prefs initied");
			return;
		}
		
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int mode = audioManager.getMode();
		// While in a call or ringing, pending multi-click and long-press messages are cancelled
		// and state is cleared, so a press made during the call can't fire a player command
		// afterwards.
		if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_RINGTONE) {
			// phone call
			resetKeyState();
			handler.removeMessages(MSG_PROCESS_KEY_LONG_PRESS);
			handler.removeMessages(MSG_REVERT_PREV_PROCESS_DOUBLE_PRESS);
			handler.removeMessages(MSG_REVERT_PREV_PROCESS_LONG_PRESS);
			handler.removeMessages(MSG_PLAY_BEEP_DIRECT);
			lastEventTime = SystemClock.uptimeMillis();
			return;
		}
		
		final String action = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				resetKeyState();
				lastEventTime = SystemClock.uptimeMillis();
				return;
				
			} final int keyCode = event.getKeyCode();
			final int keyAction = event.getAction();
			final int repeatCount = event.getRepeatCount();
			long eventTime = event.getEventTime();
			final InputDevice device = event.getDevice();
			final int source = event.getSource();
			
			// Some senders give no event time; falling back to uptime keeps comparisons with
			// lastEventTime, which holds uptime, meaningful.
			if (eventTime <= 0) eventTime = SystemClock.uptimeMillis();
			
			boolean beep = TypedPrefs.headset_beep;
			int beepType = 1;
			int controls = TypedPrefs.headset_controls;
			
			boolean directInput = false;
			boolean avrcpEvent = false;
			boolean deviceControl = false;
			// controls selects the gesture mode: 1 enables double and triple clicks, 2 enables
			// long press, and 0 (forced for direct input, which also never beeps) handles each
			// release as a single click.
			if (device != null) {
				final String deviceName = device.getName();
				if (deviceName != null && deviceName.contains("AVRCP")) {
					avrcpEvent = true;
					deviceControl = true;
					controls = TypedPrefs.avrcp_controls;
					
				} else if (source == InputDevice.SOURCE_TOUCHSCREEN) { // 4098
					directInput = true;
					deviceControl = true;
					controls = 0;
					beep = false;
					
				} else if (DeviceQuirks.isSamsungCscVersioned && device.isVirtual() && source == InputDevice.SOURCE_KEYBOARD) {
					directInput = true;
					deviceControl = true;
					controls = 0;
					beep = false;
					
				} else if (DeviceQuirks.hasVirtualSourceQuirk && device.isVirtual() && (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
					directInput = true;
					deviceControl = true;
					controls = 0;
					beep = false;
				}
			} if (!deviceControl && audioManager.isBluetoothA2dpOn()) {
				avrcpEvent = true;
				controls = TypedPrefs.avrcp_controls;
			}
			
			// Drop AVRCP events arriving shortly after an audio route or Bluetooth change
			if (avrcpEvent) {
				// Example: a route update 1500 ms ago gives a diff of 1500, inside the 3000 ms
				// window, so the press is dropped; a zero or negative diff from a clock change is
				// not dropped.
				final long lastRouteTimeDiff = System.currentTimeMillis() - AudioRouter.getLastUpdateTime();
				final long lastBTTimeDiff = System.currentTimeMillis() - BTReceiver.getLastBluetoothTime();
				
				if (lastRouteTimeDiff > 0 && lastRouteTimeDiff <= 3000 || (lastBTTimeDiff > 0 && lastBTTimeDiff < 3000)) {
					Log.w(TAG, "Ignoring AVRCP MEDIA_BUTTON events - too close to recent route change lastRouteTimeDiff=" + lastRouteTimeDiff + " lastBTTimeDiff=" + lastBTTimeDiff);
					resetKeyState();
					lastEventTime = SystemClock.uptimeMillis();
					return;
				}
			}
			
			// Direct input still works when headset controls are switched off in preferences.
			if (!directInput && !TypedPrefs.enable_headset_controls) {
				resetKeyState();
				lastEventTime = SystemClock.uptimeMillis();
				return;
			}
			
			int command = 0;
			
			if (keyAction == KeyEvent.ACTION_DOWN) {
				// Auto-repeat downs from a held key are ignored; only the first down of a press
				// acts.
				if (repeatCount == 0) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_MEDIA_REWIND:
						// Rewind and fast forward act on both edges: the down sends 12 or 10
						// through the shared send step below, and the matching up sends 13 or 11.
						command = 12;
						keyHandled = true;
						// Beeps only if at least 2000 ms passed since the previous event, so rapid
						// repeats stay quiet.
						if (eventTime - lastEventTime >= LAST_COMMAND_BEEP_INTERVAL && beep) {
							playBeepInBackground(context, 3);
						}
						break;
						
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
						command = 10;
						keyHandled = true;
						if (eventTime - lastEventTime >= LAST_COMMAND_BEEP_INTERVAL && beep) {
							playBeepInBackground(context, 2);
						}
						break;
						
					default: {
						// Shuffle state index 1 suppresses the immediate command below; with no
						// player bus the index is taken as 0.
						final StateBus stateBus = StateBus.StateBusLookup.findBus(context, R.id.bus_player);
						int shuffle = stateBus != null? stateBus.getStateIndex(R.id.player_shuffle_state) : 0;
						
						boolean playKey;
						switch(keyCode) {
						case KeyEvent.KEYCODE_MEDIA_NEXT:
							beepType = 2;
							playKey = false;
							break;
							
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							beepType = 3;
							playKey = false;
							break;
							
						default:
							beepType = 1;
							playKey = true;
							break;
						}
						// lastKeyDownTime is 0 after a reset, so the first play-type press sends
						// command 3 at once; a press within 600 ms of a recorded first click does
						// not, leaving it to the multi-click logic on release.
						if (playKey && shuffle != 1 && eventTime - lastKeyDownTime > KEY_LONG_PRESS_TIMEOUT) {
							if (beep) {
								playBeepInBackground(context, beepType);
							}
							sendCommand(context, 3, 0);
							
						} else if (beep) playBeepInBackground(context, beepType);
						
						// Called on down state
						keyHandled = false;
						// keyHandled was just cleared so the matching up can act; mode 2 posts a
						// long-press check 500 ms out, which the up cancels if the key is released
						// first.
						if (controls == 2) {
							// Schedule a message to process the long press
							final Handler h = handler;
							final Message msg = h.obtainMessage();
							msg.setAsynchronous(true);
							msg.what = MSG_PROCESS_KEY_LONG_PRESS;
							msg.arg1 = keyCode;
							msg.arg2 = beep? 1 : 0;
							msg.obj = context.getApplicationContext();
							
							h.removeMessages(MSG_PROCESS_KEY_LONG_PRESS); // In case some message already present
							h.sendMessageDelayed(msg, 500);
						}
					}
					}
				}
				
			} else if (keyAction == KeyEvent.ACTION_UP) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					command = 13;
					beep = false;
					break;
					
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					command = 11;
					beep = false;
					break;
					
				default:
					// Any release cancels pending gesture messages; the ones still needed are
					// posted again below.
					handler.removeMessages(MSG_REVERT_PREV_PROCESS_DOUBLE_PRESS);
					handler.removeMessages(MSG_PROCESS_KEY_LONG_PRESS);
					handler.removeMessages(MSG_REVERT_PREV_PROCESS_LONG_PRESS);
					
					// keyHandled is true when a long press or reset already used up this press, so
					// its release sends nothing.
					if (!keyHandled) {
						keyHandled = true;
						
						// Mode 1 records the key and its release time, then posts a 600 ms timeout
						// that sends the single-click command if no second click arrives.
						if (controls == 1 && pendingKeyCode == 0) {
							// First click - wait for a possible second one
							pendingKeyCode = keyCode;
							lastKeyDownTime = eventTime;
							
							final Handler h = handler;
							final Message msg = h.obtainMessage();
							msg.setAsynchronous(true);
							msg.what = MSG_REVERT_PREV_PROCESS_DOUBLE_PRESS;
							msg.arg1 = keyCode;
							msg.arg2 = beep? 1 : 0;
							msg.obj = context.getApplicationContext();
							h.sendMessageDelayed(msg, KEY_LONG_PRESS_TIMEOUT);
							// Leaves the switch with command still 0, so nothing is sent yet.
							break;
							
						} if (controls == 1 && eventTime - lastKeyDownTime <= KEY_LONG_PRESS_TIMEOUT
							&& (pendingKeyCode == keyCode
								|| (pendingKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY && keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)
								|| (pendingKeyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) // PLAY and PAUSE count as the same key
							)) {
							
							// Repeated click
							boolean handled = true;
							// Example: clicks released at 1000 and 1400 ms are 400 ms apart,
							// within 600, so this is a repeated click; PLAY followed by PAUSE also
							// matches.
							switch (keyCode) {
								case KeyEvent.KEYCODE_HEADSETHOOK:
								case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
								case KeyEvent.KEYCODE_MEDIA_PLAY:
								case KeyEvent.KEYCODE_MEDIA_PAUSE:
									// keyPressCount becomes 1 on the second click, which waits 600
									// ms for a third; the third makes it 2 and sends command 5,
									// the same command a single PREVIOUS click sends.
									if (++keyPressCount == 1) {
										// Second click - wait for a possible third one
										lastKeyDownTime = eventTime;
										final Handler h = handler;
										final Message msg = h.obtainMessage();
										msg.setAsynchronous(true);
										msg.what = MSG_REVERT_PREV_PROCESS_LONG_PRESS;
										msg.arg1 = keyCode;
										msg.arg2 = 0; // no beep
										msg.obj = context.getApplicationContext();
										h.sendMessageDelayed(msg, KEY_LONG_PRESS_TIMEOUT);
										handled = false;
									} else {
										command = 5;
									}
									break;
									
								case KeyEvent.KEYCODE_MEDIA_NEXT:
									command = 6;
									break;
									
								case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
									command = 7;
									break;
								}
								
								// A second click still waiting keeps pendingKeyCode, so a third
								// click still matches.
								if (handled) {
									pendingKeyCode = 0;
									lastKeyDownTime = 0;
								}
								
								beep = false;
								break;
							}
							
							// Single click
							boolean playPause = false;
							// Reached in modes other than 1, and in mode 1 when the click doesn't
							// match the pending key or comes too late.
							switch (keyCode) {
							case KeyEvent.KEYCODE_HEADSETHOOK:
							case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							case KeyEvent.KEYCODE_MEDIA_PAUSE:
								playPause = true;
								break;
								
							case KeyEvent.KEYCODE_MEDIA_STOP:
								command = 2;
								break;
								
							case KeyEvent.KEYCODE_MEDIA_NEXT:
								command = 4;
								beep = false;
								break;
								
							case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
								command = 5;
								beep = false;
								break;
								
							case KeyEvent.KEYCODE_MEDIA_PLAY:
								// PLAY from direct input sends command 3; from a headset it
								// toggles like play-pause.
								if (directInput) {
									command = 3;
								} else {
									playPause = true;
								}
								break;
							}
							
							if (playPause) {
								// Toggles within 1000 ms of the last command 1, 2 or 3 are
								// dropped; e.g. one sent 400 ms ago makes this press reset state
								// instead.
								if (System.currentTimeMillis() - lastCommandTime > COMMAND_COALESCING_THRESHOLD) {
									beepType = 0;
									command = 1;
								} else {
									resetKeyState();
								}
							}
						}
						break;
					}
				}
		
				if (command != 0) {
					int doBeep;
					// beepType is 0 for the play-pause toggle, so that command never beeps here.
					if (!beep || eventTime == 0 && Build.VERSION.SDK_INT >= 14) {
						doBeep = 0;
					} else {
						doBeep = beepType;
					}
					
					// State is cleared before sending so the next press starts a fresh gesture.
					resetKeyState();
					sendCommand(context, command, doBeep);
				}
			}
			
			lastEventTime = SystemClock.uptimeMillis();

	} public static void sendCommand(final Context context, int command, int beepType) {
		// Every command goes to the player service as an explicit intent with the command number
		// in the cmd extra.
		final Intent intent = new Intent("com.lanvobex.audioplayer.API_COMMAND")
			.putExtra("cmd", command);
		intent.setComponent(PlayerConstants.PLAYER_SERVICE);
		
		// A running service gets the beep as an extra; otherwise the beep is played here after the
		// start request.
		final boolean playerServiceRunning = PlayerService.getInstance() != null;
		if (playerServiceRunning) {
			intent.putExtra("beep", beepType != 0);
		}
		
		// Commands 1, 2 and 3 stamp lastCommandTime, which drives the 1000 ms play-pause
		// coalescing.
		if (command == 2 || command == 3 || command == 1) {
			lastCommandTime = System.currentTimeMillis();
		}
		
		try {
			// From API 26 the service is started as a foreground service; any throwable from the
			// start call is logged and swallowed, so the local beep below still runs.
			if (Build.VERSION.SDK_INT >= 26) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		} catch (Throwable th) {
			Log.w(TAG, "", th);
		}
		
		if (!playerServiceRunning && beepType != 0) {
			playBeepInBackground(context, beepType);
		}
	}

	static final int MSG_PROCESS_KEY_LONG_PRESS = 1;
	static final int MSG_REVERT_PREV_PROCESS_DOUBLE_PRESS = 2;
	static final int MSG_REVERT_PREV_PROCESS_LONG_PRESS = 3;
	static final int MSG_PLAY_BEEP_DIRECT = 4;
	/**
	 * Minimum gap from the previous event before a rewind or fast-forward down beeps.
	 */
	static final long LAST_COMMAND_BEEP_INTERVAL = 2000;
	/**
	 * Window after a command 1, 2 or 3 in which a play-pause toggle is dropped.
	 */
	static final long COMMAND_COALESCING_THRESHOLD = 1000;
	/**
	 * Window in milliseconds between clicks for double and triple clicks; the long-press delay is
	 * a separate 500 ms.
	 */
	static final int KEY_LONG_PRESS_TIMEOUT = 600;

	/**
	 * False from a down until its release or a gesture message handles it; while true, a release
	 * sends no command.
	 */
	private static boolean keyHandled;
	
	/**
	 * Runs on the main looper, the same thread as handleMediaButton, so the static key state is
	 * shared without locks; arg1 is the key code, arg2 the beep flag, obj the application context.
	 */
	static Handler handler = new Handler(Looper.getMainLooper()) {
		@MainThread @Override public final void handleMessage(Message msg) {
			final Context context = (Context) msg.obj;
			final int keyCode = msg.arg1;
			int command = 0;
			int beepType = 1;
			boolean beep = msg.arg2 == 1;
			
			// Key still held 500 ms after down in mode 2: play-type keys send 4 with a two-beep
			// signal, and NEXT and PREVIOUS send 6 and 7 silently.
			if (msg.what == MSG_PROCESS_KEY_LONG_PRESS) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						command = 4;
						beepType = 2;
						break;

					case KeyEvent.KEYCODE_MEDIA_NEXT:
						beep = false;
						command = 6;
						break;

					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						beep = false;
						command = 7;
						break;

					default:
						resetKeyState();
						break;
				}

			} else if (msg.what == MSG_REVERT_PREV_PROCESS_DOUBLE_PRESS) {
				// No second click came in time
				beep = false;
				// The first click's 600 ms passed with no second, so the single-click command is
				// sent, with the same 1000 ms play-pause coalescing as the release path.
				switch (keyCode) {
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						if (System.currentTimeMillis() - lastCommandTime > COMMAND_COALESCING_THRESHOLD) {
							command = 1;
						} else {
							resetKeyState();
						}
						break;
						
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						command = 4;
						break;
						
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						command = 5;
						break;
						
					default:
						resetKeyState();
						break;
				}
				
			} else if (msg.what == MSG_REVERT_PREV_PROCESS_LONG_PRESS) {
				// No third click came in time
				switch (keyCode) {
					// The second click's window passed with no third, so 4 is sent without a beep;
					// 4 is the same command a single NEXT click sends.
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						command = 4;
						beepType = 2;
						beep = false;
						break;
						
					default:
						resetKeyState();
						break;
				}
			} else if (msg.what == MSG_PLAY_BEEP_DIRECT) {
				playBeepInBackground(context, msg.arg1);
				return; // NOTE important, for not resetting the keystate
			}
			
			// A command ends the gesture, so all pending messages are cancelled before state is
			// reset and the command sent.
			if (command != 0) {
				handler.removeMessages(MSG_REVERT_PREV_PROCESS_DOUBLE_PRESS);
				handler.removeMessages(MSG_PROCESS_KEY_LONG_PRESS);
				handler.removeMessages(MSG_REVERT_PREV_PROCESS_LONG_PRESS);
				resetKeyState();
				sendCommand(context, command, beep? beepType : 0);
			}
		}
	};

	private static ComponentName cachedComponentName;
	/**
	 * Builds the component once and reuses it; synchronized so concurrent first calls create only
	 * one.
	 */
	public synchronized static ComponentName getComponentName(Context context) {
		if (cachedComponentName == null) {
			cachedComponentName = new ComponentName(context.getPackageName(), PlayerMediaButtonReceiver.class.getName());
		}
		
		return cachedComponentName;
	}
	
	// BEEPER
	private static long lastKeyDownTime;
	/**
	 * Wall-clock time of the last command 1, 2 or 3, set in sendCommand.
	 */
	static long lastCommandTime;
	
	/**
	 * Clicks counted after the first in mode 1: 1 after the second click, and 2 sets off the
	 * triple-click command.
	 */
	private static int keyPressCount;
	
	/**
	 * Key code of a first click waiting for a second in mode 1; 0 means none.
	 */
	private static int pendingKeyCode;
	
	/**
	 * keyHandled is set true so a release after a reset sends nothing until a new down clears it.
	 */
	static void resetKeyState() {
		keyHandled = true;
		pendingKeyCode = 0;
		lastKeyDownTime = 0;
		keyPressCount = 0;
	}
	
	/**
	 * Each call starts a new thread; playBeep is synchronized, so concurrent calls set up the
	 * shared track one at a time.
	 */
	static void playBeepInBackground(final Context context, final int beepType) {
		System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override public void run() {
				playBeep(context, beepType);
			}
		}).start();
	}
	
	/**
	 * A soft reference lets the cached beep track be reclaimed under memory pressure; it is then
	 * rebuilt on the next beep.
	 */
	private static SoftReference<AudioTrack> trackRef;
	private static int bufferFrames;
	/**
	 * End of the loop region in frames, shared by every beep type.
	 */
	private static int loopEndFrames;
	// Runs on a background thread
	static synchronized void playBeep(final Context context, final int beepType) {
		// 48000 Hz is the fallback rate, replaced by the device's native output rate when that is
		// at most 48000.
		int freq = 48000;
		System.currentTimeMillis();

		try {
			AudioTrack audioTrack = null;
			if (trackRef != null) audioTrack = trackRef.get();
			if (audioTrack == null) {
				// First time - just prepare
				final byte[] beepBytes = DataUtils.readRawResourceBytes(context);
				// File size must be a multiple of channel sample size - 4 for STEREO16
				final int frameSize = 4;
				// Rounds down to whole stereo 16-bit frames; e.g. 10003 bytes become 10000, which
				// is 2500 frames.
				final int correctResSize = beepBytes.length / frameSize * frameSize;
				
				final int nativeFreq = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
				if (nativeFreq <= 48000) freq = nativeFreq;
				
				// The static buffer must hold the whole clip and be at least the platform minimum,
				// so the larger of the two is used.
				final int buffSize = Math.max(correctResSize, AudioTrack.getMinBufferSize(freq, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT));
				bufferFrames = buffSize / frameSize;
				// The loop runs 1536 frames past the clip end (32 ms at 48000 Hz), capped at the
				// buffer length; e.g. 2500 clip frames give 4036 when the buffer is that large.
				loopEndFrames = Math.min(correctResSize / frameSize + 1536, bufferFrames);
				
				final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, freq, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STATIC);
				track.write(beepBytes, 0, correctResSize);

				trackRef = new SoftReference<>(track);
				audioTrack = track;
			} else {
				// A reused track is stopped and rewound with reloadStaticData so the loop plays
				// from frame 0.
				audioTrack.stop();
				audioTrack.reloadStaticData(); // Prepared
			}
			
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			final int stream = AudioManager.STREAM_MUSIC;
			final int curStreamVolume = audioManager.getStreamVolume(stream);
			final int maxStreamVolume = audioManager.getStreamMaxVolume(stream);
			// Quieter beep at higher stream volume
			final float volume = Math.min(1, 1.05f - ((float)curStreamVolume / maxStreamVolume));
			// Example: volume 15 of 15 gives 1.05 − 1 = 0.05, and volume 0 gives 1.05 capped to 1;
			// the left channel is scaled by a further 0.9.
			audioTrack.setStereoVolume(volume * .9f, volume);
			// The loop count is beepType minus one, so types 1 to 3 play one to three beeps; any
			// other type leaves the track prepared but silent.
			switch (beepType) {
				case 1:
					// One beep
					audioTrack.setLoopPoints(0, loopEndFrames, 0);
					audioTrack.play();
					break;
					
				case 2:
					// Two beeps
					audioTrack.setLoopPoints(0, loopEndFrames, 1);
					audioTrack.play();
					break;
					
				case 3:
					// Three beeps
					audioTrack.setLoopPoints(0, loopEndFrames, 2);
					audioTrack.play();
					break;
			}
			
		} catch (final Exception ex) {
			Log.e(TAG, "", ex);
			ex.printStackTrace();
		}
	}
}
