package common

/** Per-track playback parameters sent to the pipeline with a track: tempo and the skip steps. */
class TrackInfo(
	@JvmField val formatBase: Int,
	@JvmField val formatTempo: Float,
	@JvmField val appendFrames: Float,
	@JvmField val playerForwardMS: Float,
	@JvmField val playerBackwardMS: Float,
)
