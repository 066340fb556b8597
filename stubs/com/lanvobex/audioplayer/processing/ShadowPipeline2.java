/*
 * Stand-in for the audio core's native pipeline (a device: it decodes and plays nothing). It keeps
 * what Pipeline2 sets, answers its commands through native_sleep_until_java_cmd the way the core's
 * thread does, and reports a track's length and a position that advances while it "plays": an
 * opened file counts as 128 kbit/s audio (16 bytes a millisecond), and the track ends when the
 * position reaches that length. Its output takes the buffer that the config gives (read at a build,
 * and after a reconfigure when the output is next asked). Registered for every test and the start in
 * robolectric.properties.
 */
package com.lanvobex.audioplayer.processing;

import android.os.SystemClock;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.lanvobex.audioplayer.processing.Pipeline2")
public class ShadowPipeline2 {
	/** States as native_get_state gives them: 0 stopped, 1 playing, 2 paused, 3 released. */
	public static final int STOPPED = 0, PLAYING = 1, PAUSED = 2, RELEASED = 3;

	private static long nextHandle = 1;

	/** The last pipeline made, for tests that look at what was set. */
	public static volatile ShadowPipeline2 last;

	/** The Pipeline2 this stands under; named by class name, so stubs/ builds while Pipeline2 waits outside the build. */
	@RealObject private Object real;

	/** The commands posted and not yet taken, one word as the core keeps them: posts OR their bits in, a mask's bits are replaced */
	private final Object commandLock = new Object();
	private int commands;
	private final LinkedBlockingQueue<Runnable> callbacks = new LinkedBlockingQueue<>();

	public volatile int state = STOPPED;
	public volatile int serial;
	public volatile int durationMs;
	public volatile String path;
	private long basePositionMs;
	private long playingSince;

	/** The output's buffer in ms and DSP buffers, as the last config read gave them (0: the output's own). */
	public volatile int bufMs, dspBufs;
	private volatile boolean reconfigured;

	/** Reads the config that the pipeline gives: six ints of fades and modes, then the output's buffer. */
	private void readConfig() {
		ByteBuffer config = ByteBuffer.wrap((byte[]) callback("callbackOnConfigRequired")).order(java.nio.ByteOrder.nativeOrder());
		if(config.remaining() >= 32) {
			bufMs = config.getInt(24);
			dspBufs = config.getInt(28);
		}
	}

	/** Every plugin message routed, as {module, param, flags, p1...}. */
	public final ArrayList<int[]> routed = new ArrayList<>();

	/** Calls the pipeline's callback name, as the core's thread does. */
	private Object callback(String name, Object... args) {
		for(Method m : real.getClass().getMethods()) {
			if(m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(real, args);
				} catch(ReflectiveOperationException e) {
					throw new RuntimeException(name, e);
				}
			}
		}
		throw new IllegalStateException("no callback " + name);
	}

	@Implementation
	protected long native_create() {
		last = this;
		synchronized(ShadowPipeline2.class) {
			return nextHandle++;
		}
	}

	/** Takes the config, then fills the state buffer as the core does: 44100 Hz, 2 channels, 16 bits, the first output format. */
	@Implementation
	protected int native_build(long pipeline, ByteBuffer msgBuffer, ByteBuffer stateBuffer, int flags) {
		// The core asks for the fades and the output it plays through before it builds
		readConfig();
		// ... and opens that output, which sends its plugin service its first message
		callback("callbackOnMsg", (Integer)callback("getOutputId"), 0, 0, 0);
		stateBuffer.clear();
		stateBuffer.putLong(44100L);
		stateBuffer.putInt(2); // channels
		stateBuffer.putInt(0); // stream api
		stateBuffer.putInt(0); // stream
		stateBuffer.putInt(0); // decoder type
		stateBuffer.putInt(2); // real channels
		stateBuffer.putInt(16); // bit depth
		stateBuffer.putInt(0); // bit rate
		stateBuffer.putInt(0); // output type
		stateBuffer.putInt(0); // dspi package
		stateBuffer.putInt(0); // eq hash
		stateBuffer.putInt(0); // output format
		stateBuffer.putInt(0); // dspi name
		stateBuffer.putLong(0L); // player duration
		stateBuffer.putInt(0); // dspi flags
		return 0;
	}

	@Implementation
	protected int native_sleep_until_java_cmd(long pipeline) {
		while(true) {
			Runnable r;
			while((r = callbacks.poll()) != null) {
				r.run();
			}
			if(state == RELEASED) {
				return Integer.MIN_VALUE;
			}
			if(state == PLAYING && durationMs > 0 && positionMs() >= durationMs) {
				basePositionMs = durationMs;
				state = STOPPED;
				callback("callbackOnEnded", 4);
				continue;
			}
			synchronized(commandLock) {
				try {
					if(commands == 0) {
						commandLock.wait(20);
					}
				} catch(InterruptedException e) {
					return Integer.MIN_VALUE;
				}
				int cmd = commands;
				commands = 0;
				if(cmd != 0) {
					return cmd;
				}
			}
		}
	}

	@Implementation
	protected void native_post_cmd(long pipeline, int cmd, int mask) {
		synchronized(commandLock) {
			commands = (commands & ~mask) | cmd;
			commandLock.notify();
		}
	}

	private synchronized long positionMs() {
		long pos = basePositionMs;
		if(state == PLAYING) {
			pos += SystemClock.uptimeMillis() - playingSince;
		}
		return durationMs > 0 ? Math.min(pos, durationMs) : pos;
	}

	@Implementation
	protected synchronized int native_resume(long pipeline, boolean allowFade) {
		if(state != PLAYING) {
			playingSince = SystemClock.uptimeMillis();
			state = PLAYING;
		}
		return 0;
	}

	@Implementation
	protected synchronized int native_pause(long pipeline, boolean allowFade) {
		basePositionMs = positionMs();
		state = PAUSED;
		return 0;
	}

	@Implementation
	protected int native_pause_hard(long pipeline) {
		return native_pause(pipeline, false);
	}

	@Implementation
	protected synchronized int native_stop(long pipeline, boolean allowFade, boolean closeAll) {
		basePositionMs = 0;
		state = STOPPED;
		return 0;
	}

	/** Opens path as session sessionId at seekMS; the decoder and the DSP report it opened on the next wait. */
	@Implementation
	protected synchronized int native_request_open(long pipeline, String path, int fd, byte[] wrappedFd, int sessionId, int seekMS, int flags) {
		File file = new File(path);
		int length = file.isFile() ? (int) Math.min(Integer.MAX_VALUE, file.length() / 16) : 0;
		if(length <= 0 && !path.startsWith("http")) {
			return -1;
		}
		this.path = path;
		this.serial = sessionId;
		this.durationMs = length;
		basePositionMs = Math.max(0, seekMS);
		playingSince = SystemClock.uptimeMillis();
		final int duration = length;
		callbacks.add(() -> {
			callback("callbackOnDecoderOpened", sessionId, duration, 0, 0L, duration, duration, duration, 0, 0, null, 0, false, 0, 0f, 0f, 1f, 0f);
			callback("callbackOnDspTrackStarted", sessionId, 0);
		});
		return 0;
	}

	@Implementation
	protected synchronized void native_seek(long pipeline, int sessionId, int seekMS, int flags) {
		basePositionMs = Math.max(0, seekMS);
		playingSince = SystemClock.uptimeMillis();
		callbacks.add(() -> callback("callbackOnSeeked"));
	}

	@Implementation
	protected void native_set_end_event_position_ms(long pipeline, int sessionA, int endEventPositionMS) {
	}

	@Implementation
	protected int native_request_reconfigure(long pipeline) {
		reconfigured = true;
		return 0;
	}

	@Implementation
	protected int native_get_state(long pipeline) {
		return state;
	}

	@Implementation
	protected int native_get_position_ms(long pipeline, int sessionId) {
		return sessionId == serial ? (int) positionMs() : -1;
	}

	/** The output's params (module 3): 4099 frames and 4100 bytes of a packet (1024 stereo 16-bit frames), 4101 its buffer in ms. */
	@Implementation
	protected int native_get_int_param(long pipeline, int module, int param, int index) {
		if(module == 3) {
			if(reconfigured) {
				reconfigured = false;
				readConfig();
			}
			switch(param) {
				case 4099: return 1024;
				case 4100: return 4096;
				case 4101: return bufMs > 0 ? bufMs : 500;
			}
		}
		return 0;
	}

	/** The output's native handles (module 3): 4096 its context, 4097 the reference its stream reads through. */
	@Implementation
	protected long native_get_long_param(long pipeline, int module, int param, long index) {
		return module == 3 && (param == 4096 || param == 4097) ? (pipeline << 16) | param : 0L;
	}

	@Implementation
	protected int native_release(long pipeline) {
		state = RELEASED;
		return 0;
	}

	private boolean route(int... values) {
		synchronized(routed) {
			routed.add(values);
		}
		return true;
	}

	@Implementation
	protected boolean native_route_msg(long pipeline, int[] msg, int length) {
		return route(msg.clone());
	}

	@Implementation
	protected boolean native_route_msg(long pipeline, byte[] msg, int length) {
		ByteBuffer b = ByteBuffer.wrap(msg, 0, length).order(java.nio.ByteOrder.nativeOrder());
		int[] ints = new int[length / 4];
		for(int i = 0; i < ints.length; i++) {
			ints[i] = b.getInt();
		}
		return route(ints);
	}

	@Implementation
	protected boolean native_route_msg(long pipeline, int module, int param, int flags, int p1) {
		return route(module, param, flags, p1);
	}

	@Implementation
	protected boolean native_route_msg(long pipeline, int module, int param, int flags, int p1, int p2) {
		return route(module, param, flags, p1, p2);
	}

	@Implementation
	protected boolean native_route_msg(long pipeline, int module, int param, int flags, int p1, int p2, int p3, int p4) {
		return route(module, param, flags, p1, p2, p3, p4);
	}

	@Implementation
	protected boolean native_route_msg(long pipeline, int module, int param, int flags, int p1, int p2, int p3, int p4, int p5) {
		return route(module, param, flags, p1, p2, p3, p4, p5);
	}

	@Implementation
	protected boolean native_route_msg(long pipeline, int module, int param, int flags, int p1, int p2, int p3, int p4, int p5, int p6) {
		return route(module, param, flags, p1, p2, p3, p4, p5, p6);
	}

	@Implementation
	protected void native_test_mode(long target) {
	}
}
