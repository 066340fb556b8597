/*
 * Wraps one native audio pipeline handle and drives it from Java. The constructor creates and
 * builds the pipeline for an output plugin, reads its format parameters and sets up the DSP state.
 * runLoop, on its own thread, then blocks for command words posted through native_post_cmd and
 * carries out opens, seeks and play/pause/stop under mInnerLock. Tracks move through three slots:
 * nextTrack (queued by enqueueTrack), pendingTrack (being opened by the native decoder) and
 * currentTrack (playing). The native callbacks advance or release these slots by serial and report
 * each change to the PipelineController, while lastKnownState caches the native state after every
 * step.
 */
package com.lanvobex.audioplayer.processing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.output.athd.AthdPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.plugin.NativePluginManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.Keep;

import unnamed.AudioFlingerProxy;
import unnamed.AudioMath;
import unnamed.BufferSink;
import unnamed.DataBlock;
import unnamed.DataUtils;
import unnamed.EqualizerState;
import unnamed.FreeListPool;
import unnamed.PipelineController;
import unnamed.PipelineException;
import unnamed.UiUtils;
import unnamed.VolumeHandler;

/**
 * Routes BufferSink plugin messages into the native pipeline. Each of the three upload paths logs
 * and drops the message when nativeHandle is 0.
 */
@Keep
public final class Pipeline2 implements BufferSink {
	private static final String TAG = "Pipeline2";

	// Pipeline states as reported by native_get_state()
	private static final int STATE_STOPPED = 0;
	private static final int STATE_PLAYING = 1;
	private static final int STATE_PAUSED = 2;
	private static final int STATE_RELEASED = 3;

	// PipelineTrack.state values
	private static final int TRACK_PENDING_INITING = 1;
	/**
	 * These are distinct bit values, but a track holds only one of them at a time, and isReady
	 * compares them by equality.
	 */
	private static final int TRACK_PENDING_INITED = 2;
	private static final int TRACK_STARTED = 4;
	private static final int TRACK_ENDED = 8;
	private static final int TRACK_STOPPED = 16;


	/**
	 * Pooled record for a queued, opening or playing track. reset clears every field except index
	 * and seekMs, which enqueueTrack always overwrites before use.
	 */
	public final static class PipelineTrack extends FreeListPool.PoolItem {
		public String path;
		public ParcelFileDescriptor pfd;
		/**
		 * Assigned from serialCounter in execRequestOpen, so it is 0 while the track is only
		 * queued. Native callbacks find the matching slot by this value.
		 */
		public int serial;
		public int state;
		public int flags;

		/**
		 * Start of the cue section within the file. When flag 0x10000 is set it is added to seek
		 * targets and subtracted from reported positions.
		 */
		public int cueOffsetMs;
		public int durationMs;
		@Nullable 
		public PipelineController.TrackListener tag;

		public int index;
		public int seekMs;

		@Override
		protected final void reset() {
			path = null;
			pfd = null;
			serial = 0;
			state = 0;
			flags = 0;
			cueOffsetMs = 0;
			durationMs = 0;
			tag = null;
		}

		@Override
		public final String toString() {
			return "<PipelineTrack " + hashCode() + " serial=" + serial + " state=" + state + " flags=" + flags + " cueOffsetMs=" + cueOffsetMs + " path=" + path + " pfd=" + pfd + ">";
		}
	}

	/**
	 * Immutable output settings. The Pipeline2 constructor rejects them unless outputPlugin is
	 * non-null and has one of the low two flag bits set.
	 */
	public final static class OutputOptions {
		public final NativePluginInfo outputPlugin;
		public final byte[] configBytes;
		public final boolean isSafe;
		public final int device;
		public final int outputFormat;
		public final int bufferFrames;
		@Nullable
		public final String deviceName;
		@Nullable
		public final String deviceAddress;

		public OutputOptions(NativePluginInfo outputPlugin, int device, int outputFormat, int bufferFrames, byte[] configBytes, boolean isSafe, @Nullable String deviceName, @Nullable String deviceAddress) {
			this.outputPlugin = outputPlugin;
			this.configBytes = configBytes;
			this.isSafe = isSafe;
			this.device = device;
			this.outputFormat = outputFormat;
			this.bufferFrames = bufferFrames;
			this.deviceName = deviceName;
			this.deviceAddress = deviceAddress;
		}

		@Override
		public final String toString() {
			return super.toString() + " outputPlugin=" + outputPlugin + " isSafe=" + isSafe + " device=" + device;
		}
	}


	/**
	 * A value of 0 means no native pipeline. Every native call checks it first, and it is reset to
	 * 0 on a build failure and when runLoop exits.
	 */
	public int nativeHandle;
	/**
	 * Cached copy of native_get_state. It is refreshed after each command and callback, and it is
	 * volatile so that readers outside the lock see the latest value.
	 */
	public volatile int lastKnownState = STATE_STOPPED;

	/**
	 * Guards nativeHandle, the three track slots and the seek fields. The native callbacks take it
	 * too, so they are serialized with runLoop's command handling.
	 */
	@NonNull
	@Keep
	public final Object mInnerLock = new Object();

	/**
	 * Set only from pendingTrack in callbackOnDspTrackStarted, or directly by the same-file cue
	 * switch in execRequestOpen.
	 */
	@Nullable public PipelineTrack currentTrack;

	private static Thread pipelineThread;
	/**
	 * Starts at 1, so any assigned serial is positive; notifyEnded treats a serial of 0 or less as
	 * an error.
	 */
	private int serialCounter = 1;
	/**
	 * Serial of the decoder currently playing a cue-sectioned file. It is reused when switching to
	 * the next section of the same file, and it is 0 after a non-cue open.
	 */
	private int lastSerial;

	/**
	 * Index of the last opened cue track, or -1 after a non-cue open. The same-file cue switch
	 * requires the new index to be exactly this value plus 1.
	 */
	private int lastTrackIndex = -1;

	/**
	 * execRequestSeek consumes seekPending and seekOffsetMs and resets both to false and 0.
	 */
	public boolean seekPending;
	public int seekOffsetMs;

	/**
	 * crossfadeAutoAdvance must be 0, 1 or 2; any other value throws in adjustEndPositionMs and
	 * execRequestOpen.
	 */
	public int crossfadeMs = 5000;
	public int crossfadeAutoAdvance = 0;

	/**
	 * Must be 0, 1 or 2; any other value throws in execRequestOpen when a track without an advance
	 * flag is opened.
	 */
	public int fadeManualAdvance = 1;

	public boolean pauseFade = true;

	public boolean seekAllowed = true;

	/**
	 * Track whose decoder open has been requested but whose DSP start has not yet been reported.
	 */
	@Nullable private PipelineTrack pendingTrack;

	/**
	 * At most one queued track. A newer enqueueTrack stops and recycles the older one.
	 */
	@Nullable private PipelineTrack nextTrack;

	@NonNull	
	protected final FreeListPool trackPool = new FreeListPool(PipelineTrack.class);

	@NonNull
	protected final Context context;

	@NonNull 
	private final NativePluginManager pluginManager;

	@NonNull
	protected final PipelineController listener;

	/**
	 * 8-byte direct buffer in native byte order, handed to native_build and wrapped by
	 * statusHolder.
	 */
	@NonNull
	private final ByteBuffer msgBuffer;
	private final int outputPluginId;
	private final int outputIndex;
	@NonNull
	public final EqualizerState dspPlayer;
	@NonNull
	public final OutputOptions options;
	@NonNull
	public final DataBlock statusHolder;

	/**
	 * Frame count read from native parameter group 1, id 4, right after the build.
	 */
	public final int dspFrames;


	/**
	 * Creates and builds the native pipeline for the given output plugin.
	 * @throws PipelineException if native_build() returns -2
	 * @throws RuntimeException on other native error codes
	 */
	@SuppressLint("InlinedApi")
	public Pipeline2(@NonNull Context context, @NonNull PipelineController listener, @NonNull VolumeHandler volumeHandler, @NonNull NativePluginManager pluginManager, @NonNull OutputOptions outputOpts) {
		// Fails before anything native is allocated, so a bad plugin leaves nothing to release.
		if(outputOpts.outputPlugin == null || (outputOpts.outputPlugin.flags & 3) == 0) {
			throw new IllegalArgumentException("bad outputOpts.outputPlugin=" + outputOpts.outputPlugin);
		}

		synchronized(mInnerLock) {
			this.pluginManager = pluginManager;
			this.listener = listener;
			this.context = context;

			int ret;
			// Allocated direct and set to native byte order so native code can read and write it
			// in place.
			msgBuffer = (ByteBuffer) UiUtils.assertNonNull(ByteBuffer.allocateDirect(8));
			msgBuffer.order(ByteOrder.nativeOrder());

			nativeHandle = native_create();
			if(nativeHandle == 0) {
				throw new RuntimeException("native_create() failed");
			}
			// Any non-zero result releases the handle before throwing; -2 becomes
			// PipelineException and every other code becomes RuntimeException.
			ret = native_build(nativeHandle, outputOpts.outputPlugin.id, outputOpts.device, outputOpts.bufferFrames, outputOpts.configBytes, msgBuffer);
			if(ret != 0) {
				native_release(nativeHandle);
				nativeHandle = 0;
			}
			if(ret == -2) {
				throw new PipelineException("native_build() failed");
			}
			if(ret != 0) {
				throw new RuntimeException("native_build() failed");
			}

			this.outputPluginId = outputOpts.outputPlugin.id;
			this.outputIndex = outputOpts.device;

			this.options = outputOpts;

			// The DSP plugin must be installed. Without it the freshly built pipeline is released
			// again before throwing.
			NativePluginInfo inf = this.pluginManager.getNativePluginByName("com.lanvobex.audioplayer/plugin.dspi");
			if(inf == null) {
				native_release(nativeHandle);
				nativeHandle = 0;
				throw new RuntimeException("Failed to find DSPI=com.lanvobex.audioplayer/plugin.dspi");
			}
			// Stream format values are read from parameter group 1 once the build has succeeded.
			int dspFrames = native_get_int_param(nativeHandle, 1, 4, 0);
			int sampleRate = native_get_int_param(nativeHandle, 1, 6, 0);
			this.dspFrames = dspFrames;
			int channels = native_get_int_param(nativeHandle, 1, 5, 0);
			int mimeId = native_get_int_param(nativeHandle, 1, 2, 0);
			int bitrate = native_get_int_param(nativeHandle, 1, 8, 0);
			int bitsPerSample = native_get_int_param(nativeHandle, 1, 7, 0);

			String outputId = null;
			// Only the athd output gets an outputId; for every other output it stays null.
			if("com.lanvobex.audioplayer/output.athd".equals(outputOpts.outputPlugin.uniq_name)) {
				outputId = AthdPluginService.getOutputId(this.context, outputOpts.outputPlugin.id);
			}
			int channelMask = native_get_int_param(nativeHandle, 1, 3, 0);
			// Both helpers take mInnerLock again, which is allowed because Java monitors are
			// reentrant. nativeHandle is already valid at this point.
			final int replayGainRate = getReplayGain(outputIndex);
			final int bitDepth = getBitDepth(outputIndex);

			// Display name built from the plugin name plus a formatted string resource holding
			// bitDepth and the formatted rate.
			String deviceName = outputOpts.outputPlugin.name + " " + UiUtils.formatVarargs(this.context.getString(2131231388), bitDepth, DataUtils.formatSampleRate(replayGainRate));

			DataBlock.Header dataHeader = new DataBlock.Header(channels, dspFrames, mimeId, bitrate, bitsPerSample, replayGainRate, sampleRate, bitDepth, outputOpts.outputPlugin.id, outputOpts.outputPlugin.name, outputOpts.outputPlugin.uniq_name, outputId, deviceName, channelMask, outputOpts.device, outputOpts.outputFormat, outputOpts.deviceName, outputOpts.deviceAddress);
			statusHolder = new DataBlock(msgBuffer, dataHeader);

			// The DSP state receives this pipeline as its BufferSink, so its messages come back
			// through uploadBuffer, uploadIndices and drawRange.
			dspPlayer = new EqualizerState(this.context, inf.id, this, volumeHandler, pluginManager, this.dspFrames, sampleRate, statusHolder.header);

			this.pluginManager.sendToServices(16, this);
		}
	}

	/**
	 * Returns -3 with no current track, -2 when serial does not match it, and -1 without a handle.
	 * Passing -1 means the current track's serial. For a cue track with cueOffsetMs 60000, a
	 * native position of 61500 returns 1500, and 59000 is clamped to 0.
	 */
	public final int getPositionMs(int serial) {
		synchronized(mInnerLock) {
			PipelineTrack cur = currentTrack; 
			if(cur == null) {
				return -3;
			}
			if(serial == -1) {
				serial = cur.serial;
			} else if(serial != cur.serial) {
				return -2;
			}
			int res = nativeHandle != 0 ? native_get_position_ms(nativeHandle, serial) : -1;
			// Cue section: position is relative to the section start
			if((cur.flags & 0x10000) != 0 && res != -1) {
				res-= cur.cueOffsetMs;
				if(res < 0) {
					res = 0;
				}
			}
			return res;
		}
	}

	@Override
	public final void uploadBuffer(ByteBuffer msg) {
		// Messages shorter than AudioMath.MIN_MSG_BYTES are dropped before the lock is taken.
		if(msg.capacity() < AudioMath.MIN_MSG_BYTES) {
			Log.e(TAG, "bad msg.capacity=" + msg.capacity() + " expected at least=" + AudioMath.MIN_MSG_BYTES);
			return;
		}
		synchronized(mInnerLock) {
			if(nativeHandle != 0) {
				boolean ret = native_route_msg(nativeHandle, msg.array(), null);
				if(!ret) {
					// The plugin id is read only to name the plugin in the error log.
					int pluginId = msg.getInt(AudioMath.PLUGIN_ID_OFFSET);
					final NativePluginInfo plugin = pluginId >= 0 ? pluginManager.getNativePluginById(pluginId) : null;
					Log.e(TAG, "Failed to queue plugin msg: ret=" + ret + " plugin=" + plugin + " msg=" + AudioMath.formatBuffer(msg));
				}
			} else {
				Log.e(TAG, "failed queueMessage(ByteBuffer msg) - no pipeline yet");
			}
		}
	}

	@Override
	public final void uploadIndices(int[] msg) {
		if(msg.length < AudioMath.MIN_MSG_INTS) {
			Log.e(TAG, "bad msg.legnth=" + msg.length + " expected at least=" + AudioMath.MIN_MSG_INTS);
			return;
		}
		synchronized(mInnerLock) {
			if(nativeHandle != 0) {
				boolean ret = native_route_msg(nativeHandle, null, msg);
				if(!ret) {
					// PLUGIN_ID_OFFSET is a byte offset, so dividing by 4 gives the int index of
					// the same field.
					int pluginId = msg[AudioMath.PLUGIN_ID_OFFSET / 4];
					final NativePluginInfo plugin = pluginId >= 0 ? pluginManager.getNativePluginById(pluginId) : null;
					Log.e(TAG, "Failed to queue plugin msg: ret=" + ret + " plugin=" + plugin + " msg=" + AudioMath.formatInts(msg));
				}
			} else {
				Log.e(TAG, "failed queueMessage(int[] msg) - no pipeline yet me=" + this, new Exception());
			}
		}
	}

	@Override
	public final void drawRange(int pluginId, int msgID, int flags, int param1, int param2, int frame1, int frame2) {
		synchronized(mInnerLock) {
			if(nativeHandle != 0) {
				// Routes the seven values as a single message without building a buffer.
				boolean ret = native_route_msg(nativeHandle, pluginId, msgID, flags, param1, param2, frame1, frame2);
				if(!ret) {
					final NativePluginInfo plugin = pluginId >= 0 ? pluginManager.getNativePluginById(pluginId) : null;
					Log.e(TAG, "Failed to queue plugin msg: ret=" + ret + " plugin=" + plugin + " msgID=" + msgID + " flags=0x" + Integer.toHexString(flags) + " p1=" + param1 + " p2=" + param2 + " f1=" + frame1 + " f2=" + frame2);
				}
			} else {
			    Log.e(TAG, "failed queueMessage(IIIIIII) - no pipeline yet");            
			}
		}
	}

	@Keep 
	public final boolean callbackOnMsg(int msgID, byte[] buf) {
		// Native-to-Java hook that forwards a raw plugin message to the plugin manager along with
		// the controller's buffer.
		return pluginManager.sendRaw(msgID, buf, listener.getBuffer());
	}

	@Keep 
	public final boolean callbackOnMsg(int msgID, int serial, int flags) {
		NativePluginManager pluginManager = this.pluginManager;
		listener.getBuffer();
		return pluginManager.sendMessage(msgID, serial, flags);
	}

	/**
	 * Requires a non-null tag and a non-empty path. Any track already queued is reported stopped
	 * with 0x30000 and recycled. Command 0x100 then wakes runLoop, which opens the new track
	 * through execRequestOpen.
	 */
	public final void enqueueTrack(PipelineController.TrackListener tag, @NonNull String path, @Nullable ParcelFileDescriptor pfd, int flags, int durationMs, int cueOffsetMs, int index, int seekMs) {
		if(tag == null) {
			throw new IllegalArgumentException("tag");
		}
		if(TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("path");
		}
		synchronized(mInnerLock) {
			if(nextTrack != null) {
				notifyTrackStopped(nextTrack, lastKnownState, 0x30000);
				trackPool.recycle(nextTrack);
			}
			PipelineTrack t = (PipelineTrack) trackPool.obtain();
			t.tag = tag;
			t.path = path;
			t.pfd = pfd;
			t.flags = flags;
			t.durationMs = durationMs;
			t.cueOffsetMs = cueOffsetMs;
			t.index = index;
			t.seekMs = seekMs;
			nextTrack = t;

			native_post_cmd(nativeHandle, 0x100, 0);
		}
	}

	/**
	 * Only the low 4 bits are posted, with mask 0xF. For example, 0x12 posts 2, which runLoop
	 * treats as a pause, while 0x10 throws because its low nibble is 0.
	 */
	public final boolean postStateCommand(final int stateCommand) {
		synchronized(mInnerLock) {
			if(nativeHandle == 0) {
				Log.e(TAG, "no pipeline", new Exception());
				return false;
			}
			int cmd = stateCommand & 0xF;
			if(cmd == 0) {
				throw new RuntimeException("stateCommand=0");
			}
			native_post_cmd(nativeHandle, cmd, 0xF);
			return true;
		}
	}

	/**
	 * Always true while playing. Otherwise it is false when released, or when nothing is queued
	 * and neither the pending nor the current track is in an initing, inited, started or ended
	 * state.
	 */
	public final boolean isReady() {
		synchronized(mInnerLock) {
			PipelineTrack cur = currentTrack;
			PipelineTrack pend = pendingTrack;
			boolean ready = true;
			if(lastKnownState != STATE_PLAYING 
					&& (lastKnownState == STATE_RELEASED 
						|| nextTrack == null 
							&& (pend == null  
							     || (pend.state != TRACK_PENDING_INITING
							    		 && pend.state != TRACK_PENDING_INITED
							    		 && pend.state != TRACK_STARTED
							    		 && pend.state != TRACK_ENDED)) 
					&& (cur == null 
					|| (cur.state != TRACK_PENDING_INITING
							&& cur.state != TRACK_PENDING_INITED
							&& cur.state != TRACK_STARTED
							&& cur.state != TRACK_ENDED)))
				) {
				ready = false;
			}
			return ready;
		}
	}

	public final int getDspStatus() {
		synchronized(mInnerLock) {
			// Returns -1 when the pipeline has been released.
			return nativeHandle != 0 ? native_get_int_param(nativeHandle, 3, 3, 0) : -1; 
		}
	}

	/**
	 * An index of 0xFF means this pipeline's own output. When the output options have bit
	 * 0x1000000000000L set, the rate AudioFlingerProxy reports for the native output value is
	 * returned if it is positive. Otherwise the pipeline's own output falls back to native
	 * parameter (3, 1) and any other index returns 0.
	 */
	private int getReplayGain(int outputIndex) {
		final int outputPluginId = this.outputPluginId;
		final int thisOutputIndex = this.outputIndex; 
		outputIndex = outputIndex == 0xFF ? thisOutputIndex : outputIndex;  
		if ((NativePluginManager.NativeOutputQueries.getOptions(outputPluginId, outputIndex) & 0x1000000000000L) != 0L) {
			int sr;
			synchronized (mInnerLock) {
				if (nativeHandle != 0) {
					sr = native_get_int_param(nativeHandle, 3, -2147483647, outputIndex);
				} else {
					sr = 0;
				}
			}
			if(sr > 0) {
				final int srout = AudioFlingerProxy.getSampleRateForOutput(sr);
				if(srout > 0) {
					return srout;
				}
			}
		}
		if (outputIndex == this.outputIndex) {
			synchronized (mInnerLock) {
				if (nativeHandle != 0) {
					return native_get_int_param(nativeHandle, 3, 1, 0xFF);
				}
			}
		}
		return 0;
	}

	/**
	 * Uses the same lookup as getReplayGain, keyed on option bit 0x800000000000L. The low 24 bits
	 * of the output format map 4, 5 and 6 to 24 bits, 3 to 32 bits and anything else to 16 bits.
	 * The fallback is native parameter (3, 2) for this output only.
	 */
	private int getBitDepth(int outputIndex) {
		final int outputPluginId = this.outputPluginId;
		final int thisOutputIndex = this.outputIndex; 
		outputIndex = outputIndex == 0xFF ? thisOutputIndex : outputIndex;  
		if ((NativePluginManager.NativeOutputQueries.getOptions(outputPluginId, outputIndex) & 0x800000000000L) != 0L) {
			int sr;
			synchronized (mInnerLock) {
				if (nativeHandle != 0) {
					sr = native_get_int_param(nativeHandle, 3, -2147483647, outputIndex);
				} else {
					sr = 0;
				}
			}
			if(sr > 0) {
				final int aformat = AudioFlingerProxy.getFormatForOutput(sr) & 0xFFFFFF;
				if(aformat == 6 || aformat == 4 || aformat == 5) { 
				    return 24; 
				} else {
				    return aformat == 3 ? 32 : 16;
				}
			}
		}
		if (outputIndex == this.outputIndex) {
			synchronized (mInnerLock) {
				if (nativeHandle != 0) {
					return native_get_int_param(nativeHandle, 3, 2, 0);
				}
			}
		}
		return 0;
	}

	/**
	 * Group 3 ids 1 and 2 go through the helpers with index 0. Everything else is read from
	 * native, returning Integer.MIN_VALUE once released.
	 */
	public final int getParam(int group, int id) {
		if(group == 3) {
			if(id == 1) {
				return getReplayGain(0);
			} else if(id == 2) {
				return getBitDepth(0);
			}
		}
		synchronized(mInnerLock) {
			return nativeHandle != 0 ? native_get_int_param(nativeHandle, group, id, 0) : Integer.MIN_VALUE; 
		}
	}

	/**
	 * Executes commands posted to the native pipeline until it is shut down, then releases all tracks and the native pipeline.
	 */
	public final void runLoop() {
		// Returns at once if the constructor did not leave a live handle.
		synchronized(mInnerLock) {
			if(nativeHandle == 0) {
				Log.e(TAG, "no pipeline", new Exception());
				return;
			}
		}
		try {
			while(true) {
				// Blocks until native code returns a non-zero command word.
				int next = waitForCommand();
				synchronized(mInnerLock) {
					// The high bit ends the loop. If native code has already reached the released
					// state, the current track is first reported stopped with 0x50000.
					if((next & 0x80000000) != 0) {
						if(getState() == STATE_RELEASED && lastKnownState != STATE_RELEASED) {
							lastKnownState = STATE_RELEASED;
							if(currentTrack != null) {
								releaseCurrent(lastKnownState, 0x50000);
							}
						}
						break;
					}
					// Open and seek requests are handled before the state command carried in the
					// same word.
					if((next & 0x100) != 0) {
						execRequestOpen();
					}
					if((next & 0x200) != 0) {
						execRequestSeek();
					}
					// Low nibble: 1 and 6 resume, 2, 4 and 5 pause, 3 and 7 stop, and 0 means no
					// state change.
					switch(next & 0xF) {
					case 0:
						break;
					case 1: 
					case 6: {
						int state = getState();
						// Resume only applies from stopped or paused; while playing or released
						// the command is ignored.
						if(state != STATE_STOPPED && state != STATE_PAUSED) {
							break;
						}
						final boolean pauseFade = this.pauseFade;
						int ret = native_resume(nativeHandle, pauseFade);
						lastKnownState = getState();
						if(ret == 0 && lastKnownState == STATE_PLAYING) {
							notifyPipelineState(0);
						} else {
							Log.e(TAG, "failed to resume ret=" + ret + " mLastKnownState=" + lastKnownState);
						}
						break;
					}
					case 2:
					case 4: 
					case 5: {
						if(getState() == STATE_PLAYING) {
							// Command 4 never fades, and command 5 uses the hard pause call
							// instead of the fading one.
							final boolean pauseFade = this.pauseFade && (next & 0xF) != 4;
							int ret;
							switch (next & 0xF) {
							case 5:
								ret = native_pause_hard(nativeHandle);
								break;
							default:
								ret = native_pause(nativeHandle, pauseFade);
							}
							lastKnownState = getState();
							if(ret == 0 && lastKnownState == STATE_PAUSED) {
								notifyPipelineState(0x200000);
							} else {
								Log.e(TAG, "failed to pause ret=" + ret);
							}
						}
						break;
					}
					case 3:
						stop(false);
						break;
					case 7:
						stop(true);
						break;
					default:
						Log.e(TAG, "bad command received=0x" + Integer.toHexString(next & 0xF) + " mLastKnownState=" + lastKnownState);
					}
					// Refreshes the cache after every command word, including the ones that
					// changed nothing.
					lastKnownState = native_get_state(nativeHandle);
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Exception in outerLoop", t);
		} finally {
			// The handle is captured before the field is cleared so it can still be released. All
			// three slots are recycled without notifying listeners.
			int handle = this.nativeHandle;
			dspPlayer.reset();
			synchronized(mInnerLock) {
				lastKnownState = STATE_RELEASED;
				if(pendingTrack != null) {
					trackPool.recycle(pendingTrack);
					pendingTrack = null;
				}
				if(currentTrack != null) {
					trackPool.recycle(currentTrack);
					currentTrack = null;
				}
				if(nextTrack != null) {
					trackPool.recycle(nextTrack);
					nextTrack = null;
				}
				pipelineThread = null;
				this.nativeHandle = 0;
				native_release(handle);
			}
		}
	}


	/**
	 * Reports released instead of calling native code once the handle is 0.
	 */
	private final int getState() {
		return nativeHandle == 0 ? STATE_RELEASED : native_get_state(nativeHandle);
	}

	private int nextSerial() {
		return serialCounter++;
	}

	// Moves the end event position earlier by the crossfade length, depending on the auto advance mode
	private int adjustEndPositionMs(int pos, boolean fromPlayer) {
		// Only positions longer than crossfadeMs + 5000 (10000 ms with the defaults) are moved.
		// For pos 180000, mode 2 gives 175000, mode 1 gives 175000 only when fromPlayer is false,
		// and mode 0 leaves it unchanged.
		if(pos > crossfadeMs + 5000) {
			int adjusted;
			switch (crossfadeAutoAdvance) {
			case 0: {
				adjusted = pos;
				break;
			}
			case 1: {
				if(fromPlayer) {
					adjusted = pos;
				} else {
					adjusted = pos - crossfadeMs;
				}
				break;
			}
			case 2: {
				adjusted = pos - crossfadeMs; 
				break;
			}
			default:
				throw new RuntimeException("crossfade_auto_advance=" + crossfadeAutoAdvance);
			}
			// Keeps the result only within 0..pos; for instance a negative crossfadeMs would make
			// adjusted larger than pos, so pos is kept.
			if(adjusted >= 0 && adjusted <= pos) { // sanity
				pos = adjusted;
			}
		}
		return pos;
	}

	/* Callbacks */

	@Keep
	protected final void callbackOnDecoderOpened(int serial, final int duration, int channels, long fileSizeInBytes, int sampleRate, final int bitsPerSample, int channelMask, int lossless, String mime, boolean isGapless, int bitrate, float rgTrack, float peakTAG, float rgAlbum, float peakTAGAlbum) {
		// Acts only for the pending track with a matching serial. For non-cue tracks the end event
		// is moved earlier for crossfade, with isGapless passed as fromPlayer.
		synchronized(mInnerLock) {
			final PipelineTrack pending = this.pendingTrack;
			if(pending != null && pending.serial == serial) {
				pending.tag.onTrackInfo(duration, channels, sampleRate, bitsPerSample, channelMask, lossless, mime, isGapless, bitrate, rgTrack, peakTAG, rgAlbum, peakTAGAlbum);
				if((pending.flags & 0x10000) == 0) {
					int oldDurationMs = duration;
					int newDurationMs = adjustEndPositionMs(oldDurationMs, isGapless);
					if(newDurationMs != oldDurationMs) {
						native_set_end_event_position_ms(nativeHandle, pending.serial, newDurationMs);
					}
				}
				pending.state = TRACK_PENDING_INITED;
				lastKnownState = getState();
			} else {
				Log.e(TAG, "callbackOnDecoderOpened no pending track for serial=" + serial + ", ignoring");
			}
		}
	}

	/* assumes synchronized! */
	private void releaseCurrent(int state, int flags) {
		// The caller must hold mInnerLock and ensure currentTrack is non-null, because
		// notifyTrackStopped dereferences track.tag.
		notifyTrackStopped(currentTrack, state, flags);
		trackPool.recycle(currentTrack);
		currentTrack = null;
	}

	/* assumes synchronized! */
	private void releasePending(int state, int flags) {
		// Same contract as releaseCurrent, applied to pendingTrack.
		notifyTrackStopped(pendingTrack, state, flags);
		trackPool.recycle(pendingTrack);
		pendingTrack = null;
	}

	@Keep
	protected final void callbackOnDecoderOpenFailed(int serial, int err) {
		// A serial that does not match pendingTrack throws; a match reports the pending track
		// stopped with 0x40000.
		synchronized(mInnerLock) {
			if(pendingTrack == null || pendingTrack.serial != serial) {
				Log.w(TAG, "callbackOnDecoderFailed bad serial serial=" + serial + " mLastOpenedTrack.serial=" + (pendingTrack != null ? pendingTrack.serial : "<null>"));
				throw new RuntimeException("REVIST");
			}
			lastKnownState = getState();

			releasePending(lastKnownState, 0x40000);
		}
	}

	@Keep
	protected final void callbackOnDecoderClosed(int serial, int stateAfterClose) {
		final Object mInnerLock = this.mInnerLock;
		synchronized(mInnerLock) {
			// A close state of 2 maps to 0x30000 and any other to 0x20000. The current track is
			// only marked ended and stays in its slot, while a pending track is released.
			int flags = stateAfterClose == 2 ? 0x30000 : 0x20000;
			lastKnownState = getState();

			if(currentTrack != null && currentTrack.serial == serial) {
				notifyEnded(lastKnownState, flags);
			} else if(pendingTrack != null && pendingTrack.serial == serial) {
				releasePending(lastKnownState, 0x40000);
			}
		}
	}

	@Keep
	protected final void callbackOnEnded(int pendingEndFlags) {
		synchronized(mInnerLock) {
			lastKnownState = getState();
			PipelineTrack current = currentTrack;
			PipelineTrack pending = pendingTrack;
			// Codes 8, 32, 4 and 1 end playback. Auto-advance is tried unless the code is 4 or the
			// pipeline is not playing. The pending track is released first and consumes the
			// advance. If a track was released without an advance, setMode reports the code. For
			// example, code 8 while playing with only a current track releases it and skips
			// setMode.
			if(pendingEndFlags == 8 || pendingEndFlags == 32 || pendingEndFlags == 4 || pendingEndFlags == 1) {
				boolean tryAutoAdvance = pendingEndFlags != 4 && lastKnownState == STATE_PLAYING; 
				boolean endedWithAutoAdvance = false;
				if(pending != null) {
					Log.e(TAG, "callbackOnEnded pendingEnd=" + pendingEndFlags + " tryAutoAdvance=" + tryAutoAdvance + " mLastKnownState=" + lastKnownState + " still has mPending=" + pending + " current=" + current);
					releasePending(lastKnownState, tryAutoAdvance ? 0x20000 : 0x50000);
					endedWithAutoAdvance = tryAutoAdvance;
					// The auto advance is consumed by the pending track
					tryAutoAdvance = false;
				}
				if(current != null) {
					Log.e(TAG, "callbackOnEnded pendingEnd=" + pendingEndFlags + " tryAutoAdvance=" + tryAutoAdvance + " still has mCurrent=" + current);
					releaseCurrent(lastKnownState, 0x50000);
					if(tryAutoAdvance) {
						endedWithAutoAdvance = true;
					}
				}
				if(pending != null || current != null) {
					if(!endedWithAutoAdvance) {
						Log.e(TAG, "callbackOnEnded pendingEnd=" + pendingEndFlags + " !endedWithAutoAdvance =>sendOnPipelineStoppedEvent");
						listener.setMode(pendingEndFlags);
					}
				}
			} else {
				// Code 2 reports a pause with 0x600000 only if native code is paused. Code 16
				// marks the current track ended with 0x22000 but keeps it in its slot.
				if(pendingEndFlags == 2) {
					if(lastKnownState == STATE_PAUSED) {
						notifyPipelineState(0x600000);
					}
				} else if(pendingEndFlags == 16) {
					if(current != null) {
						notifyEnded(lastKnownState, 0x22000);
					}
				}
			}
		}
	}


	/**
	 * callback to handle connecting of DSP pipeline
	 */
	@Keep
	protected final void callbackOnDspTrackStarted(final int serial) {
		// Promotes the matching pending track to current, first reporting any previous current
		// track stopped with 0x30000.
		synchronized(mInnerLock) {
			PipelineTrack pending = pendingTrack; 
			lastKnownState = getState();
			if(pending == null || pending.serial != serial) {
				Log.e(TAG, "handleOnTrackStarted no pending track for serial=" + serial + " mPendingPath=" + (pending != null ? pending.path : "") + " mPendingSerial=" + (pending != null ? pending.serial : "") + ", ignoring");
			} else {
				if(currentTrack != null) {
					releaseCurrent(lastKnownState, 0x30000);
				}
				currentTrack = pendingTrack;
				pendingTrack = null;
				notifyTrackStarted();
			}
		}
	}


	@Keep
	protected final void callbackOnDspTrackEnded(final int serial) {
		// Releases the current track only when the serial matches, so a late end for an already
		// replaced track is ignored.
		synchronized(mInnerLock) {
			final PipelineTrack cur = currentTrack; 
			lastKnownState = getState();
			if(cur != null && cur.serial == serial) {
				releaseCurrent(lastKnownState, 0x30000);
			}
		}
	}

	/* private code and listener notifications */

	@Keep
	protected final void callbackOnSeeked() {
		// Tells the controller a seek completed, but only while a current track exists.
		synchronized(mInnerLock) {
			lastKnownState = getState();
			if(currentTrack != null) {
				if(currentTrack == null) {
					throw new RuntimeException("mCurrent == null");
				}
				listener.release();
			}
		}
	}

	/* assumes synchronized! */
	private void execRequestOpen() {
		// The queued track is taken out of its slot whether or not the open succeeds.
		PipelineTrack decoderTrack = nextTrack;
		nextTrack = null;
		if(decoderTrack != null) {
			int mSeekPosition = decoderTrack.seekMs;
			int crossfadeMode;
			boolean overlapFade;
			// Crossfade mode: flag 0x800 gives mode 1 with overlap, 0x400 gives mode 4, and 0x1000
			// maps crossfadeAutoAdvance 0/1/2 to modes 1/5/3. Other tracks map fadeManualAdvance
			// 0/2 to modes 4/3, and 1 picks 4 or 2 depending on native parameter (1, 3) being at
			// least 500.
			if((decoderTrack.flags & 0x800) != 0) {
				crossfadeMode = 1;
				overlapFade = true;
			} else if((decoderTrack.flags & 0x400) != 0) {
				crossfadeMode = 4;
				overlapFade = false;
			} else if((decoderTrack.flags & 0x1000) != 0) {
				overlapFade = false;
				switch(crossfadeAutoAdvance) {
				case 0:
					crossfadeMode = 1;
					break;                    
				case 1:
					crossfadeMode = 5;
					break;
				case 2:
					crossfadeMode = 3;
					break;
				default: 
					throw new RuntimeException("crossfade_auto_advance=" + crossfadeAutoAdvance);
				}
			} else {
				overlapFade = false;
				switch(fadeManualAdvance) {
				case 0:
					crossfadeMode = 4;
					break;                    
				case 1: {
					final int rg = native_get_int_param(nativeHandle, 1, 3, 0);
					if(rg >= 500) {
						crossfadeMode = 4;
					} else {
						crossfadeMode = 2;
					}
					break;
				}
				case 2:
					crossfadeMode = 3;
					break;
				default: 
					throw new RuntimeException("fade_manual_advance=" + fadeManualAdvance);
				}
			}
			// A negative seek is clamped to 0 here; the -5000 sentinel is set later, after this
			// check.
			if (mSeekPosition < 0) {
				Log.e(TAG, "got seekMS < 0", new Exception());
				mSeekPosition = 0;
			}
			int subflags;
			decoderTrack.serial = nextSerial();
			// With flag 0x100, a cue track starts 5000 ms before its section ends, and a plain
			// file gets -5000. For durationMs 3000 and cueOffsetMs 120000 the start is max(0,
			// -2000) + 120000 = 120000.
			if((decoderTrack.flags & 0x10000) != 0) {
				if((decoderTrack.flags & 0x100) != 0) {
					mSeekPosition = Math.max(0, decoderTrack.durationMs - 5000);
				}
				mSeekPosition+= decoderTrack.cueOffsetMs;				
			} else if((decoderTrack.flags & 0x100) != 0) {
				mSeekPosition = -5000;
			}

			// A newer open replaces any track still opening, reporting it stopped with 0x30000.
			if(pendingTrack != null) {
				releasePending(lastKnownState, 0x30000);
			}
			PipelineTrack current = currentTrack;
			if((decoderTrack.flags & 0x10000) != 0) {
				boolean simulated = false;
				boolean sameTrack = current != null && TextUtils.equals(current.path, decoderTrack.path);
				if(lastKnownState == STATE_PLAYING && sameTrack && (decoderTrack.flags & 0x1000) != 0 && crossfadeAutoAdvance != 2 && lastSerial > 0 && lastTrackIndex > 0 && decoderTrack.index == lastTrackIndex + 1 && current != null && decoderTrack.cueOffsetMs > current.cueOffsetMs) { 
					// Next cue section of the same file: keep the running decoder and just switch tracks
					simulated = true;
					lastKnownState = native_get_state(nativeHandle);
					decoderTrack.tag.onTrackChanged(current.tag);
					releaseCurrent(lastKnownState, 0x30000);
					pendingTrack = decoderTrack;
					decoderTrack.state = TRACK_PENDING_INITING;
					// Takes the running decoder's serial so that later native callbacks still
					// match the new current track.
					decoderTrack.serial = lastSerial;  
					currentTrack = decoderTrack;
					decoderTrack.state = TRACK_PENDING_INITED;  
					pendingTrack = null;
					notifyTrackStarted();
					current = decoderTrack;
				} else {
					// Reopening the same file outside the seamless switch uses the auto-advance
					// start mode instead.
					if(sameTrack) {
						crossfadeMode =  crossfadeStartMode();
					}
					decoderTrack.serial = nextSerial(); 
					lastSerial = decoderTrack.serial;
				}
				lastTrackIndex = decoderTrack.index;
				// The end event sits at the section's end in the file, adjusted with fromPlayer
				// true. For cueOffsetMs 60000, durationMs 200000 and mode 2 with crossfadeMs 5000,
				// it lands at 255000.
				int adjusted1 = adjustEndPositionMs(decoderTrack.cueOffsetMs + decoderTrack.durationMs, true);
				native_set_end_event_position_ms(nativeHandle, lastSerial, adjusted1);
				// The seamless switch reuses the running decoder, so no open is requested.
				if(simulated) { // no need to call codec
					return;
				}
				subflags = 0x1000;
			} else {
				// A non-cue open clears the cue continuation state, so the next cue track cannot
				// take the seamless path.
				lastTrackIndex = -1;
				lastSerial = 0;
				decoderTrack.serial = nextSerial();
				subflags = 0;
			}
			// Leaving a cue-sectioned file overrides the mode: overlap keeps mode 1, otherwise the
			// auto-advance start mode applies.
			if(current != null && (current.flags & 0x10000) != 0) {
				crossfadeMode = overlapFade ? 1 :  crossfadeStartMode(); 
			}
			// Passes -1 as the fd when there is no descriptor; the cue subflag and the crossfade
			// mode share one flags word.
			int ret = native_request_open(nativeHandle, decoderTrack.path, decoderTrack.pfd != null ? decoderTrack.pfd.getFd() : -1, decoderTrack.serial, mSeekPosition, subflags | crossfadeMode);
			// A failed open recycles the track without any listener notification.
			if(ret < 0) {
				Log.e(TAG, "failed to start track=" + decoderTrack + " err=" + ret);
				trackPool.recycle(decoderTrack);
			} else {
				if(pendingTrack != null) {
					trackPool.recycle(pendingTrack);
				}
				pendingTrack = decoderTrack;
				pendingTrack.state = TRACK_PENDING_INITING;
			}
		} else {
			Log.e(TAG, "execRequestOpen - no track");
		}
	}

	/**
	 * Maps crossfadeAutoAdvance 0 to 4 and 2 to 3; every other value, including 1, gives 2.
	 */
	private int crossfadeStartMode() {
		switch(crossfadeAutoAdvance) {
		case 0:
			return 4;                    
		case 2: 
			return 3; 
		default: 
			return 2;
		}
	}

	/* assumes synchronized! */
	private void execRequestSeek() {
		// Needs a current track and a pipeline that is neither released nor stopped. For a cue
		// track, seekOffsetMs 30000 with cueOffsetMs 60000 seeks to 90000. Bit 1 carries
		// seekPending and bit 2 a disallowed seek.
		final PipelineTrack cur = currentTrack;
		if(lastKnownState != STATE_RELEASED && lastKnownState != STATE_STOPPED && cur != null) {
			int seekMs = this.seekOffsetMs;
			if((cur.flags & 0x10000) != 0) {
				seekMs+= cur.cueOffsetMs;
			}
			int flags = 0;
			if(seekPending) {
				flags = 1;
			}
			if(!seekAllowed) {
				flags|= 2;
			}
			native_seek(nativeHandle, cur.serial, seekMs, flags);
			this.seekOffsetMs = 0;
			seekPending = false;
		} else {
			Log.e(TAG, "execRequestSeek - bad state");
		}
	}	

	/**
	 * Called from runLoop under the lock. A successful soft stop that reaches the stopped state
	 * releases both slots with 0x50000, while a hard stop leaves them in place.
	 */
	private void stop(final boolean hard) {
		if(getState() != STATE_RELEASED) {
			final boolean pauseFade = this.pauseFade;
			int ret = native_stop(nativeHandle, pauseFade, hard);
			lastKnownState = getState();
			if(ret == 0) {
				if(!hard && lastKnownState == STATE_STOPPED) {
					if(currentTrack != null) {
						releaseCurrent(lastKnownState, 0x50000);
					}
					if(pendingTrack != null) {
						releasePending(lastKnownState, 0x50000);
					}
				}
			} else {
				Log.e(TAG, "failed to stop ret=" + ret);
			}
		}
	}


	/* assumes synchronized! */
	private void notifyTrackStarted() {
		// Marks the current track started and passes its serial and the cached state to the
		// controller.
		final PipelineTrack cur = currentTrack;
		if(cur != null) {
			cur.state = TRACK_STARTED;
			listener.setTrackRange(cur.tag, lastKnownState, cur.serial);
		}
	}

	/* assumes synchronized! */
	private void notifyEnded(int state, int flags) {
		// Requires a current track with a positive serial. The track is marked ended but kept in
		// its slot until a later release.
		final PipelineTrack cur = currentTrack;
		if(cur == null) {
			throw new RuntimeException("track == null");
		}
		if(cur.serial <= 0) {
			throw new RuntimeException("bad serial=" + cur.serial); 
		}
		currentTrack.state = TRACK_ENDED;
		listener.setListener(cur.tag, state | flags);
	}

	/**
	 * Only the current or pending slot gets the stopped state; a queued track is notified
	 * unchanged. State and flags are ORed together, so a paused pipeline with 0x30000 reports
	 * 0x30002.
	 */
	private void notifyTrackStopped(PipelineTrack track, int state, int flags) {
		if(track == currentTrack) {
			currentTrack.state = TRACK_STOPPED;
		} else if(track == pendingTrack) {
			pendingTrack.state = TRACK_STOPPED;
		}
		listener.setTrack(track.tag, state | flags);
	}

	private void notifyPipelineState(int state) {
		listener.attachPipeline(state, this);
	}

	/**
	 * Repeats the native wait until it returns a non-zero word, which runLoop then decodes.
	 */
	private int waitForCommand() {
		int ret;
		while(true) {
			ret = native_sleep_until_java_cmd(nativeHandle);
			if(ret != 0) {
				break;
			}
		}
		return ret;
	}


	/* Native methods */

	private final native int native_create();

	/**
	 * Every call takes the handle returned by native_create and must not be made once nativeHandle
	 * is 0.
	 */
	private final native int native_get_int_param(int handle, int group, int paramId, int outputIndex);
	private final native int native_get_position_ms(int handle, int serial);
	public final native boolean native_route_msg(int handle, int pluginId, int msgID, int param1, int param2);
	private final native boolean native_route_msg(int handle, int pluginId, int msgID, int flags, int param1, int param2, int frameInSample, int durationInSamples);
	private final native boolean native_route_msg(int handle, byte[] msg, int[] buf);
	private final native int native_build(int handle, int outputPluginId, int outputIndex, int frames, byte[] configData, ByteBuffer buf);

	private final native int native_stop(int handle, boolean fade, boolean hard);
	private final native int native_pause_hard(int handle);
	private final native int native_pause(int handle, boolean fade);
	private final native int native_resume(int handle, boolean fade);
	private final native void native_seek(int handle, int serial, int ms, int flags);
	private final native int native_request_open(int handle, String path, int fd, int serial, int ms, int flags); 
	private final native void native_set_rg(int handle, int serial, int mode, int mre, int nrm);
	private final native void native_set_end_event_position_ms(int handle, int serial, int ms);

	/**
	 * enqueueTrack posts 0x100 with mask 0 and postStateCommand posts the low nibble with mask
	 * 0xF; runLoop decodes the same bit layout.
	 */
	public final native void native_post_cmd(int handle, int cmd, int mask);

	private final native int native_sleep_until_java_cmd(int handle);
	private final native int native_get_state(int handle);
	private final native void native_test_mode(int handle);
	private final native void native_release(int handle);
	

}
