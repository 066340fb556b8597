package lib

/**
 * Reads an equalizer preset's data: lines (or ';'-separated items) of "name=value", a band's
 * label or "preamp" with its gain in dB. For example "preamp=-2\n1 kHz=3.5".
 */
object PresetLoader {

    /**
     * Loads [data] into [state] as preset [presetId]; without data, [state] is left as it is.
     * [mask] bit 0 takes the preamp and bit 1 the bands. What was read goes to the DSP; false
     * when nothing was read.
     */
    @JvmStatic
    fun apply(state: DspiController.PresetState, fromUser: Boolean, presetId: Long, mask: Int, data: String?, timestamp: Long, notify: Boolean): Boolean {
        if (data == null || data.isEmpty()) return false
        state.values.clear()
        state.presetId = presetId
        for (item in data.split('\n', ';')) {
            val eq = item.indexOf('=')
            if (eq <= 0) continue
            val name = item.substring(0, eq).trim()
            val value = item.substring(eq + 1).trim().toFloatOrNull() ?: continue
            val bit = if (name == "preamp") 1 else 2
            if ((mask and bit) != 0) state.values[name] = value
        }
        if (state.values.isEmpty()) return false
        state.onLoaded()
        return true
    }
}
