package common

/** The audio outputs the app knows, their prefs prefixes ("<output id>:<device>:") and the switches over them. */
object Outputs {
	/** Output id to output type. */
	private val types = linkedMapOf(
		"com.lanvobex.audioplayer/output.at" to 0,
		"com.lanvobex.audioplayer/output.osl" to 1,
		"com.lanvobex.audioplayer/output.cc" to 2,
		"com.lanvobex.audioplayer/output.athd" to 3,
		"com.lanvobex.audioplayer/output.usbx" to 4
	)
	private val hiResEnabled = BoolOption(OutputPrefs.instance, "hi_res_enabled", true)
	private val history = StringOption(OutputPrefs.instance, "prefixes", null)

	@JvmStatic fun prefixOf(outputId: String, device: String?): String = outputId + ':' + (device ?: "default") + ':'

	@JvmStatic fun outputIdOf(prefix: String, strict: Boolean): String? {
		val i = prefix.indexOf(':')
		if (i < 0) return if (strict) null else prefix
		return prefix.substring(0, i)
	}

	/** The output type of the prefix's output, or -1 for an unknown output. */
	@JvmStatic fun typeOf(prefix: String, strict: Boolean): Int = types[outputIdOf(prefix, strict)] ?: -1

	internal fun remember(prefix: String) {
		if (prefix.isEmpty()) return
		val known = remembered()
		if (known.contains(prefix)) return
		history.set((known + prefix).joinToString("\n"))
	}

	private fun remembered(): List<String> = history.value?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()

	/** The prefixes of the devices met so far; with [withDefaults], also each output's default device. */
	@JvmStatic fun prefixes(withDefaults: Boolean): List<String> {
		val res = LinkedHashSet<String>()
		if (withDefaults) for (id in types.keys) res.add(prefixOf(id, null))
		res.addAll(remembered())
		return ArrayList(res)
	}

	@JvmStatic fun allPrefixes(): List<String> = prefixes(true)

	@JvmStatic fun setHiResEnabled(enabled: Boolean) = hiResEnabled.set(enabled)

	@JvmStatic fun setEnabled(outputId: String, enabled: Boolean) = enabledOption(outputId).set(enabled)

	private fun enabledOption(outputId: String): BoolOption =
		OutputPrefs.instance.options()["enabled_$outputId"] as BoolOption? ?: BoolOption(OutputPrefs.instance, "enabled_$outputId", true)

	private fun modeOption(outputId: String): IntOption =
		OutputPrefs.instance.options()["mode_$outputId"] as IntOption? ?: IntOption(OutputPrefs.instance, "mode_$outputId", 0)

	/** Sets the routing mode of an output on a device and whether it takes hi-res. */
	@JvmStatic fun configure(outputId: String, device: String?, mode: Int, hiRes: Boolean) {
		modeOption(outputId).set(mode)
		if (!hiRes) OutputPrefs.forOutput(outputId, device, null).sampleRate.set(0)
	}

	/** Brings stored values back into range. */
	@JvmStatic fun validate(prefs: OutputPrefs) {
		for (option in arrayOf(prefs.bufPreset, prefs.bufMs, prefs.dspBufs, prefs.postFadeBlocks, prefs.visLatencyMs, prefs.sampleRate)) {
			if (option.value < 0) option.reset()
		}
	}

	/** Resets an output's settings to the defaults of its type; bit-perfect outputs (type 4) bypass the DSP. */
	@JvmStatic fun applyDefaults(prefs: OutputPrefs, outputId: String?, type: Int) {
		for (option in prefs.options().values) if (option.key != "migrated") option.reset()
		if (type == 4) {
			prefs.noDvc.set(true)
			prefs.setNoHeadroom(true)
		}
	}

	/** Forgets the devices whose settings were never saved. */
	@JvmStatic fun cleanupHistory() {
		history.set(remembered().filter { OutputPrefs.forPrefix(it).changes.count > 0 }.joinToString("\n"))
		OutputPrefs.instance.save(false)
	}

	/** Every output back to its default routing mode. */
	@JvmStatic fun resetRouting() {
		for (id in types.keys) modeOption(id).reset()
		OutputPrefs.instance.save(false)
	}

	@JvmStatic fun saveAll() {
		for (prefix in allPrefixes()) OutputPrefs.forPrefix(prefix).save(false, false)
		OutputPrefs.instance.save(false)
	}
}
