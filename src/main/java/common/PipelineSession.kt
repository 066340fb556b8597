package common

import android.os.ParcelFileDescriptor

/**
 * One open request of the pipeline and its life: [serial] names it to native code, [state] is
 * 1 open requested, 2 DSP started, 4 decoder opened, 8 started, 16 ending, 32 ended. [flags]
 * are the open flags (0x10000 cue, 0x1000 auto advance, 0x400 no crossfade, 0x800 gapless ...).
 */
class PipelineSession(
	@JvmField val track: PipelineTrack,
	@JvmField val path: String,
	@JvmField val fd: ParcelFileDescriptor?,
	@JvmField val flags: Int,
	@JvmField val startOffsetMs: Int,
	@JvmField var durationMs: Int,
	@JvmField val seekMs: Int,
	@JvmField val cueIndex: Int,
	@JvmField val crossfadeAllowed: Boolean,
	@JvmField val wrappedFd: ByteArray?,
	@JvmField val trackParams: TrackInfo?,
) {
	@JvmField var serial = 0
	@JvmField var state = 0
	@JvmField var useEndFade = false
	/** A cue joined to the running session of the same file. */
	@JvmField var merged = false
}
