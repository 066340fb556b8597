package common

/**
 * The preferences of one audio output on one device, in its own file named after the prefix; [instance] holds the
 * settings of the outputs as a whole.
 */
class OutputPrefs private constructor(@JvmField val prefix: String) : PrefsPlugin("output_" + prefix.replace('/', '_').replace(':', '_')) {
	@JvmField val bufPreset = IntOption(this, "buf_preset", 0)
	@JvmField val bufMs = IntOption(this, "buf_ms", 0)
	@JvmField val dspBufs = IntOption(this, "dsp_bufs", 0)
	@JvmField val postFadeBlocks = IntOption(this, "post_fade_blocks", 0)
	@JvmField val visLatencyMs = IntOption(this, "vis_latency_ms", 0)
	@JvmField val noDvc = BoolOption(this, "no_dvc", false)
	@JvmField val noHeadroom = BoolOption(this, "no_headroom", false)
	@JvmField val noEqu = BoolOption(this, "no_equ", false)
	@JvmField val noDuck = BoolOption(this, "no_duck", false)
	@JvmField val useFloat = BoolOption(this, "float", false)
	@JvmField val noAf = BoolOption(this, "no_af", false)
	@JvmField val sampleRate = IntOption(this, "sample_rate", 0)
	@JvmField val sampleFormat = IntOption(this, "sample_fmt", 0)
	@JvmField val allowedSampleRates = IntOption(this, "allowed_srs", 0)
	@JvmField val hwVolume = BoolOption(this, "hw_volume", false)
	@JvmField val hwVolumeLevel = IntOption(this, "hw_volume_level", 0)
	@JvmField val usbExclusive = BoolOption(this, "usb_exclusive", false)
	private val migratedOption = IntOption(this, "migrated", 0)

	/** 1 once the settings were moved here from the app's default preferences. */
	var migrated: Int
		get() = migratedOption.value
		set(value) = migratedOption.set(value)

	fun setNoHeadroom(value: Boolean) = noHeadroom.set(value)

	fun setSampleRate(rate: Int) = sampleRate.set(rate)

	/** Saves this output; with its file known to the outputs' list. */
	fun save(sync: Boolean, notify: Boolean): Boolean {
		Outputs.remember(prefix)
		return save(sync)
	}

	companion object {
		private val byPrefix = HashMap<String, OutputPrefs>()

		@JvmField val instance = OutputPrefs("")
		@JvmField val lastOutput = StringOption(instance, "last_output", null)

		@JvmStatic fun forPrefix(prefix: String): OutputPrefs = synchronized(byPrefix) {
			byPrefix.getOrPut(prefix) { OutputPrefs(prefix) }
		}

		/** The prefs of the output [outputId] on the device [device] (its default device when null). */
		@JvmStatic fun forOutput(outputId: String, device: String?, extra: String?): OutputPrefs =
			forPrefix(Outputs.prefixOf(outputId, device))
	}
}
