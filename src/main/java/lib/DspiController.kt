package lib

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.player.PlayerServiceCore
import com.lanvobex.audioplayer.preference.TypedPrefs
import com.lanvobex.audioplayer.processing.Pipeline2
import com.lanvobex.widget.MsgBus

import java.util.Locale

/**
 * The DSP of a pipeline: equalizer bands, preamp, tone and reverb, as the API commands and the
 * data changes set them. Each change goes to the DSP plugin as a plugin message through [apply]
 * and is posted as msg_dsp_eq_changed.
 */
class DspiController(@JvmField val core: PlayerServiceCore, @JvmField val pipeline: Pipeline2) {

    /** One equalizer band: its label, and its frequency in Hz. */
    class EqBand(@JvmField var name: String, private val frequency: Float) {
        @JvmField var gain = 0f
        @JvmField var hasCustomName = false
        @JvmField var isAutoLabel = true

        fun getFrequency(): Float = frequency
    }

    /** The bands of the equalizer; a fixed set keeps its labels. */
    class EqBands(@JvmField val bands: Array<EqBand>, private val fixed: Boolean) {
        fun isFixed(): Boolean = fixed
    }

    /** A reverb preset and its strength (0..1). */
    class ReverbPreset(@JvmField val presetId: Int, @JvmField val strength: Float)

    class Reverb {
        @JvmField var preset: ReverbPreset? = null

        /** Sends the preset to the pipeline's reverb. */
        fun applyPreset(pipeline: Pipeline2, presetId: Int, strength: Float) {
            pipeline.queuePluginMessage(REVERB_PLUGIN, 1, 0, presetId, (strength * 1000).toInt(), 0, 0)
        }
    }

    /** The state a preset loads into: its id and its values by band name ("preamp" for the preamp). */
    inner class PresetState {
        @JvmField var presetId = 0L
        @JvmField val values = LinkedHashMap<String, Float>()

        /** The values just read go to the bands. */
        fun onLoaded() = applyPresetState()
    }

    @JvmField val lock = Any()
    @JvmField val msgBus: MsgBus = core.playerMsgBus
    @JvmField val reverb = Reverb()
    @JvmField val presetState = PresetState()
    @JvmField var locale: Locale? = null
    @JvmField val eqBands = EqBands(Array(FREQS.size) { EqBand(FreqFormatter.format(FREQS[it], java.util.Formatter(Locale.getDefault())), FREQS[it]) }, false)

    @JvmField var preamp = 0f
    @JvmField var eqEnabled = true
    @JvmField var toneEnabled = true

    /** Sets a band's gain in dB (-15..15); false when the band already had it. */
    fun setBandGain(index: Int, gain: Float): Boolean {
        val g = gain.coerceIn(-15f, 15f)
        val band = eqBands.bands[index]
        if (band.gain == g) return false
        band.gain = g
        return true
    }

    fun setPreamp(value: Float) {
        synchronized(lock) {
            preamp = value.coerceIn(-15f, 15f)
            apply(false, false)
        }
    }

    fun setEqEnabled(enabled: Boolean) {
        eqEnabled = enabled
    }

    fun setToneEnabled(enabled: Boolean) {
        toneEnabled = enabled
    }

    /** Loads the stored preset [presetId] (its eq_presets._data) into the bands. */
    fun loadPreset(presetId: Long) {
        val uri = core.crossfadeHelper.library.rootUri.buildUpon().appendEncodedPath("eq_presets/$presetId").build()
        val row = try {
            core.context.contentResolver.query(uri, arrayOf("_data", "name"), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null }
        } catch (t: Throwable) {
            null
        } ?: return
        PresetLoader.apply(presetState, false, presetId, 255, row.first, 0L, false)
        // The DSP state bus shows the chosen preset and its bands
        core.foregroundHelper.eq?.setPreset(true, row.second, presetId, row.first, true)
    }

    /** Sets the bands and the preamp that [presetState] names, and sends them on. */
    fun applyPresetState() {
        synchronized(lock) {
            for ((name, value) in presetState.values) {
                if (name == "preamp") preamp = value else eqBands.bands.firstOrNull { it.name == name }?.gain = value
            }
            apply(false, false)
        }
    }

    /** Sends the equalizer's state and the replay gain settings to the DSP plugin and posts msg_dsp_eq_changed. */
    fun apply(force: Boolean, silent: Boolean) {
        val flags = (if (eqEnabled) 1 else 0) or (if (toneEnabled) 2 else 0) or (if (force) 4 else 0)
        for ((i, band) in eqBands.bands.withIndex()) {
            pipeline.queuePluginMessage(DSP_PLUGIN, 2, flags, i, java.lang.Float.floatToIntBits(band.gain), 0, 0)
        }
        pipeline.queuePluginMessage(DSP_PLUGIN, 3, flags, java.lang.Float.floatToIntBits(preamp), 0, 0, 0)
        setReplayGain(4, TypedPrefs.rg_type, TypedPrefs.rg_source)
        setReplayGain(5, TypedPrefs.rg_default_mb, TypedPrefs.rg_preamp_mb)
        if (!silent) msgBus.postFrom(this, R.id.msg_dsp_eq_changed, flags, 0, this)
    }

    /** The replay gain settings to the DSP plugin: [msg] 4 its type and source, 5 its default gain and preamp in mB. */
    fun setReplayGain(msg: Int, a: Int, b: Int) = pipeline.queuePluginMessage(DSP_PLUGIN, msg, 0, a, b, 0, 0)

    /**
     * A new output, end device or track: the preset bound to the track, else the one bound to
     * the output ([outputType], a route of AudioRouter), is loaded; without one the settings are
     * sent again.
     */
    fun onOutputChanged(track: TrackInfo?, outputType: Int, endDevice: String?, force: Boolean) {
        val presets = core.crossfadeHelper.library.rootUri.buildUpon().appendEncodedPath("eq_presets")
        val bound = track?.takeIf { it.id > 0 }?.let {
            boundPreset(presets.appendQueryParameter("check_file_id", it.id.toString()).build(), "eq_preset_songs.file_id IS NOT NULL", null)
        } ?: boundPreset(presets.build(), BIND_COLUMNS.getOrElse(outputType) { "bind_to_other" } + "=?", arrayOf("1"))
        if (bound == null || !PresetLoader.apply(presetState, false, bound.first, 255, bound.second, 0L, false)) {
            synchronized(lock) { apply(force, false) }
        }
        // The DSP state bus (EqualizerState, as the screens show it) takes the bound preset by its own lookup
        core.foregroundHelper.eq?.applyBinding(track, outputType, force)
    }

    /** The id and data of the first preset that [selection] finds at [uri], or null. */
    private fun boundPreset(uri: android.net.Uri, selection: String, args: Array<String>?): Pair<Long, String>? = try {
        core.context.contentResolver.query(uri, arrayOf("eq_presets._id", "eq_presets._data"), selection, args, null)?.use {
            if (it.moveToFirst() && !it.isNull(1)) it.getLong(0) to it.getString(1) else null
        }
    } catch (t: Throwable) {
        null
    }

    companion object {
        const val DSP_PLUGIN = 3
        const val REVERB_PLUGIN = 4

        /** The binding column of each output route: headset, speaker, Bluetooth, USB, other. */
        private val BIND_COLUMNS = arrayOf("bind_to_wired", "bind_to_speaker", "bind_to_bt", "bind_to_usb", "bind_to_other")

        /** The equalizer's ten octave bands, in Hz. */
        @JvmField
        val FREQS = floatArrayOf(31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f)
    }
}
