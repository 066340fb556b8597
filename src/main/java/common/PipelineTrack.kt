package common

/** A track as the pipeline opens it: its id and path, and what the decoder reported of it ([info]). */
class PipelineTrack(@JvmField val id: Long, @JvmField val path: String) {

	/** What the decoder said once it opened the track. */
	class Info {
		@JvmField var seekDuration = 0
		@JvmField var pregapMs = 0
		@JvmField var sessionDuration = 0
		@JvmField var playerDuration = 0
		@JvmField var durationMs = 0
		@JvmField var flags = 0
		@JvmField var endSilenceMs = 0
		@JvmField var decoderName: String? = null
		@JvmField var decoderPackage: String? = null
		@JvmField var codecName: String? = null
		@JvmField var eq30Hash29 = 0
		@JvmField var fade = false
		@JvmField var formatBase = 0
		@JvmField var playerForwardMS = 0f
		@JvmField var playerBackwardMS = 0f
		@JvmField var formatTempo = 0f
		@JvmField var appendFrames = 0f
		@JvmField var extras: Any? = null

		fun set(
			seekDuration: Int, pregapMs: Int, sessionDuration: Int, playerDuration: Int, durationMs: Int, flags: Int,
			endSilenceMs: Int, decoderName: String?, decoderPackage: String?, codecName: String?, eq30Hash29: Int,
			fade: Boolean, formatBase: Int, playerForwardMS: Float, playerBackwardMS: Float, formatTempo: Float,
			appendFrames: Float, extras: Any?,
		) {
			this.seekDuration = seekDuration
			this.pregapMs = pregapMs
			this.sessionDuration = sessionDuration
			this.playerDuration = playerDuration
			this.durationMs = durationMs
			this.flags = flags
			this.endSilenceMs = endSilenceMs
			this.decoderName = decoderName
			this.decoderPackage = decoderPackage
			this.codecName = codecName
			this.eq30Hash29 = eq30Hash29
			this.fade = fade
			this.formatBase = formatBase
			this.playerForwardMS = playerForwardMS
			this.playerBackwardMS = playerBackwardMS
			this.formatTempo = formatTempo
			this.appendFrames = appendFrames
			this.extras = extras
		}
	}

	@JvmField
	val info = Info()
}
