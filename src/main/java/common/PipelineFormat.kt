package common

/** The format a pipeline plays, as native code wrote it to the state buffer. */
class PipelineFormat(
	@JvmField val sampleRate: Long,
	@JvmField val numChannels: Int,
	@JvmField val bitDepth: Int,
	@JvmField val bitRate: Int,
	@JvmField val outputType: Int,
	@JvmField val decoderType: Int,
	@JvmField val realChannels: Int,
	@JvmField val streamApiID: Int,
	@JvmField val streamID: Int,
	@JvmField val dspiOptionsHash: String?,
	@JvmField val dspiPackage: Int,
	@JvmField val eqHash: Int,
	@JvmField val config: PipelineConfig,
	@JvmField val reconfigureNeeded: Boolean,
	@JvmField val outFormat: OutputFormat,
	@JvmField val dspiNameID: Int,
	@JvmField val playerDuration: Long,
	@JvmField val dspiFlags: Int,
) {
	/** The DSP's flags; 8 means the output takes no fades (nor fine seeks). */
	@JvmField val flags: Long = dspiFlags.toLong()

	/** The output's latency in ms, as the sink reports it. */
	@JvmField var latencyMs = 0

	companion object {
		@JvmField
		val EMPTY = PipelineFormat(0L, 0, 0, 0, 0, 0, 0, 0, 0, null, 0, 0, PipelineConfig.DEFAULT, false, OutputFormat.PCM_16, 0, 0L, 0)
	}
}
