/*
 * Holds the equalizer and DSP effect settings for one audio session, keeps them in the "eq"
 * SharedPreferences file, and sends them through a BufferSink. Every setter changes dspState under
 * `lock`, increments `revision`, and passes a bit mask to commitUpdates. commitUpdates uploads the
 * band layout, the changed band gains, the bass and treble gains, and each flagged effect. While
 * `holdCount` is positive it only collects masks in `pendingFlags`, and releaseAndCommit later
 * sends them all in one flush. Presets arrive by id, from a track, or from an output-binding
 * query, and are parsed by setBandsFromData. Reverb, tempo and resampler settings are handled by
 * the plugin services.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lanvobex.audioplayer.jni.NativeUtils;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.plugin.resampler3.Resampler3PluginService;
import com.lanvobex.audioplayer.plugin.reverb.ReverbPluginService;
import com.lanvobex.audioplayer.plugin.tempo.TempoPluginService;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Bands 0 and 1 are the two tone bands, and the graphic bands start at index 2. That is why band
 * numbers from callers are shifted by 2 throughout.
 */
public final class EqualizerState extends AbstractVolumeControl {
    /**
     * Monitor that guards dspState, the revision counters and the preset fields. The private
     * helpers commitUpdates, formatText and setBandsFromData take no lock of their own. Every
     * caller here reaches them while already holding this lock.
     */
    @NonNull
    protected final Object lock = new Object();
    @NonNull
    protected final DspState dspState;
    @NonNull
    private final VolumeHandler volumeController;
    @NonNull
    protected final BufferSink dspPipe;
    /**
     * Nesting count of held updates. While it is above zero, commitUpdates only ORs its mask into
     * pendingFlags.
     */
    protected int holdCount;
    /**
     * Masks collected during a hold. They are sent, and then cleared, by the next commitUpdates
     * call made with holdCount at zero.
     */
    protected int pendingFlags;
    @NonNull
    private final RestLibrary mediaContext;
    @NonNull
    private final SharedPreferences prefs;
    private final int streamType;
    /**
     * Switch for the non-adjustable (tone) bands. Its value is copied into their `active` flags by
     * setSpatialOn.
     */
    private boolean tonesEnabled = true;
    /**
     * Switch for the adjustable (graphic) bands. Its value is copied into their `active` flags by
     * setEqOn.
     */
    private boolean eqEnabled = true;
    private String presetName;
    private long presetId = 0;
    private boolean userSelected;
    /**
     * 0xff means no output binding has been looked up yet. applyBinding compares it with its
     * binding argument, so a repeated unforced binding reuses boundId, boundName and boundInfo
     * without a new query.
     */
    private int bindType = 0xff;
    private long boundId = 0;
    private String boundName;
    private String boundInfo;
    /**
     * Incremented on every state change. formatText writes preferences only when this differs from
     * savedRevision or the save is forced, and then copies it into savedRevision.
     */
    private int revision;
    private int savedRevision;
    /**
     * True when the last parsed preset data set a non-adjustable band. When true, setBandGain2
     * also detaches the preset for edits to bands 0 and 1.
     */
    private boolean hasCustomBands;
    /**
     * Value of dspState.revisionCounter at the last gain upload. Only bands whose revision is
     * above it are sent again.
     */
    private int paramGeneration;
    protected int sessionId;
    /**
     * Maps each dspState band index to its position in the last uploaded layout, or -1 for an
     * inactive band. Only the layout branch of commitUpdates fills it. That branch runs before the
     * gain branch in the same call, so the constructor's flush fills it before any gain upload
     * reads it.
     */
    private int[] nativeBandIndices;
    /**
     * Set by bit 0x40 of the constructor flags. While it is true, the two band switches are
     * neither loaded from nor saved to prefs, and setSpatialOn(true) is ignored. setEqOn(true)
     * clears it, as does applyPreset when both selected and eqOn are true.
     */
    private boolean skipBandDefaults;
    @NonNull
    private ReverbPluginService reverbService;
    @NonNull
    private TempoPluginService tempoService;
    @NonNull
    private Resampler3PluginService resamplerService;

    public EqualizerState(@NonNull Context context, int audioSessionId, @NonNull BufferSink dspPipeIn, @NonNull VolumeHandler volumeControllerIn, @NonNull NativePluginManager serviceRegistry, int stratFlag, int streamType, @NonNull DataBlock.Header audioStream) {
        super(context, audioStream);
        synchronized (lock) {
            dspPipe = dspPipeIn;
            sessionId = audioSessionId;
            volumeController = volumeControllerIn;
            mediaContext = RestLibrary.get(context);
            dspState = new DspState();
            prefs = UiUtils.assertNonNull(this.context.getSharedPreferences("eq", 0));
            this.streamType = streamType;

            // Bit 0x40 forces both band groups off before any stored value can turn them on.
            if ((stratFlag & 0x40) != 0) {
                setEqOn(false);
                setSpatialOn( false);
                skipBandDefaults = true;
            }
            // Starts a hold so that every setter below only collects masks. The finally block
            // flushes them once, even if loading throws.
            holdCount++;
            try {
                if (!skipBandDefaults) {
                    setEqOn(prefs.getBoolean("eq_eq_bands_enabled", true));
                    setSpatialOn(prefs.getBoolean("eq_tone_bands_enabled", true));
                }
                setLoudnessOn(prefs.getBoolean("eq_limiter_enabled", true));
                setPostGain( prefs.getFloat("dsp_stereowide", 0f));
                setBalanceInternal(prefs.getFloat("dsp_balance", 0f));
                setBassBoostOn(prefs.getBoolean("dsp_mix_to_mono", false));
                // The default is true, so an empty prefs file takes the user-preset path (the
                // eq_user_* keys). Otherwise the last bound preset is restored from eq_preset_*
                // and eq_data.
                if (prefs.getBoolean("eq_user_selected", true)) {
                    loadUserPreset(false);
                } else {
                    setPresetInternal(prefs.getString("eq_preset_name", ""), prefs.getLong("eq_preset_id", 0), false);
                    resetBands(prefs.getString("eq_data", null));
                }
                // Full mask: layout, gains, bass and treble gains, and effects 1 to 3 (low bits
                // 0xE). These are sent even when the stored values matched the defaults and no
                // setter flagged anything.
                commitUpdates(0xD800000E);
            } finally {
                releaseAndCommit();
            }
            // Marks the freshly loaded state as already saved, so the changes made while loading
            // do not trigger a write.
            savedRevision = revision;
            // The services are fetched only after loading, yet formatText uses them. Loading does
            // not reach formatText, because setPresetInternal saves only when userSelected is
            // already true, and userSelected starts false.
            reverbService = UiUtils.assertNonNull((ReverbPluginService) serviceRegistry.getService("com.lanvobex.audioplayer/plugin.reverb"));
            tempoService = UiUtils.assertNonNull((TempoPluginService) serviceRegistry.getService("com.lanvobex.audioplayer/plugin.tempo"));
            resamplerService = UiUtils.assertNonNull((Resampler3PluginService) serviceRegistry.getService("com.lanvobex.audioplayer/plugin.resampler3"));
            msgBus.post(this, 2131558641, 0, 0, this);
        }
    }

    /**
     * Forces a save of all settings, plugin services included, before posting the message and
     * releasing.
     */
    public final void reset() {
        synchronized (lock) {
            formatText(true);
            msgBus.post(this, 2131558642, 0, 0, this);
        }
        release();
    }

    @Override
    public final float getVolume() {
        synchronized (lock) {
            // Returns the gain of tone band 0.
            return dspState.bands[0].getGain();
        }
    }

    @Override
    public final float getBassLevel() {
        synchronized (lock) {
            return dspState.bands[1].getGain();
        }
    }

    private EqBand[] getBands() {
        synchronized (lock) {
            return dspState.bands;
        }
    }

    @Override
    public final int[] getBandIndexes() {
        EqBand[] bands;
        // Only the array reference is read under the lock. The loop below reads from that
        // reference.
        synchronized (lock) {
            bands = dspState.bands;
        }

        // Skips the two tone bands. For example, 12 bands give 10 centre frequencies, read from
        // bands[2] to bands[11].
        int count = bands.length - 2;
        int[] frequencies = new int[count];

        for (int i = 0; i < count; ++i) {
            frequencies[i] = bands[i + 2].centerFrequency;
        }

        return frequencies;
    }

    @Override
    @Nullable
    public final float[] getBandGains() {
        EqBand[] bands;
        synchronized (lock) {
            bands = dspState.bands;
        }

        int count = bands.length - 2;
        float[] gains = new float[count];

        for (int i = 0; i < count; ++i) {
            gains[i] = bands[i + 2].getNormalizedGain();
        }

        return gains;
    }

    @Override
    public final float getPreamp() {
        synchronized (lock) {
            // masterGain is kept on a doubled scale, so a stored 1.0 reads back as preamp 0.5.
            // setPreamp applies the inverse.
            return dspState.masterGain / 2f;
        }
    }

    /**
     * Stores the doubled preamp and derives trebleGain from it, then resends all band gains and
     * the treble value. An equal value does nothing, and revision is not bumped.
     */
    private void setPreampInternal(float gain) {
        synchronized (lock) {
            if (gain != dspState.masterGain) {
                dspState.masterGain = gain;
                // Values above 1 are compressed by half. For example, masterGain 2 becomes 1.5 and
                // gives trebleGain 600, masterGain 0.5 gives -600, and masterGain 1 gives 0.
                if (gain > 1f) {
                    gain = 1f + (gain - 1f) / 2f;
                }

                dspState.trebleGain = (gain - 1f) * 1200f;
                refreshBands();
                ++revision;
                commitUpdates(0x10000000);
            }
        }
    }

    @Override
    public final void setPreamp(float preamp) {
        setPreampInternal(2f * preamp);
    }

    /**
     * Indices outside the band array are ignored. Editing an adjustable band (or a tone band when
     * hasCustomBands is set) turns the current state into an unnamed user state (id 0, selected).
     * This detach happens even when the gain itself did not change.
     */
    private void setBandGain2(int index, float gain) {
        synchronized (lock) {
            if (index >= 0 && index < dspState.bands.length) {
                EqBand band = dspState.bands[index];
                if (band.gain != gain) {
                    ++revision;
                    band.setGain(gain);
                    commitUpdates(0x40000000);
                }

                if (presetId != 0 && (band.isAdjustable() || hasCustomBands) && presetId != 0) {
                    setPresetInternal("", 0, true);
                    notifyListeners();
                }
            }
        }
    }

    @Override
    public final void setParam(int band, float level) {
        // Maps a level of 0..1 onto a gain of -1..1 for graphic band `band`. For example, band 0
        // at level 0.75 sets bands[2] to 0.5.
        setBandGain2(band + 2, 2f * level - 1f);
    }

    @Override
    public final void setVolume(float volume) {
        setBandGain2(0, volume);
    }

    @Override
    public final void setBassLevel(float level) {
        setBandGain2(1, level);
    }

    @Override
    public final boolean setPostGain(float ratio) {
        synchronized (lock) {
            // Effect slot 2. Mask bit 4 is 1 << 2, and that bit makes the effect loop in
            // commitUpdates apply effects[2].
            ParamEffect effect = dspState.effects[2];
            boolean changed;
            if (effect.ratio != ratio) {
                effect.ratio = ratio;
                ++revision;
                commitUpdates(4);
                changed = true;
            } else {
                changed = false;
            }

            return changed;
        }
    }

    @Override
    public final float getPostGain() {
        synchronized (lock) {
            return dspState.effects[2].ratio;
        }
    }

    @Override
    public final boolean isPostGainOn() {
        synchronized (lock) {
            return dspState.effects[2].ratio != 0f;
        }
    }

    @Override
    public final void setBassBoostOn(boolean on) {
        synchronized (lock) {
            // Effect slot 3 uses `channel` here and `ratio` in the balance methods. Mask 8 (1 <<
            // 3) applies both.
            ParamEffect effect = dspState.effects[3];
            int channel = on ? 1 : 0;
            if (effect.channel != channel) {
                effect.channel = channel;
                ++revision;
                commitUpdates(8);
            }
        }
    }

    @Override
    public final boolean isBassBoostOn() {
        synchronized (lock) {
            return dspState.effects[3].channel == 1;
        }
    }

    private boolean setBalanceInternal(float balance) {
        boolean changed = false;
        synchronized (lock) {
            // Values outside -1..1 are logged and rejected, and false is returned.
            if (!(balance < -1f) && !(balance > 1f)) {
                ParamEffect effect = dspState.effects[3];
                if (effect.ratio != balance) {
                    ++revision;
                    effect.ratio = balance;
                    commitUpdates(8);
                    changed = true;
                }
            } else {
                Log.e("DSPIController", "wrong balance value=" + balance);
            }
            return changed;
        }
    }

    @Override
    public final boolean setBalance(float value) {
        // Maps 0..1 onto -1..1, so 0.5 gives 0. getBalance() applies the inverse.
        return this.setBalanceInternal(2f * value - 1f);
    }

    private float getBalanceInternal() {
        synchronized (lock) {
            return dspState.effects[3].ratio;
        }
    }

    @Override
    public final float getBalance() {
        // Inverse of setBalance. For example, a ratio of -1 gives 0, and 0 gives 0.5.
        return (getBalanceInternal() + 1f) / 2f;
    }

    @Override
    public final boolean isBalanceOn() {
        synchronized (lock) {
            return dspState.effects[3].ratio != 0f;
        }
    }

    /**
     * Returns false and sends nothing when index is outside 0..volSteps. notifyPstn posts the
     * volume handler's fraction outside the lock, with the float passed as raw bits.
     */
    public final boolean setVolumeIndex(int index, int volSteps, boolean tapCheck, boolean leftFlag, int mode, boolean notifyPstn) {
        boolean changed;
        if (index >= 0 && index <= volSteps) {
            synchronized (lock) {
                // With the same index and mode, the current value is resent but nothing is marked
                // as changed.
                if (dspState.selectedBand == index && dspState.mode == mode) {
                    // No state change — just resend current volume params
                    sendVolume(dspState.bassGain, index, volSteps, tapCheck, leftFlag, 0, mode);
                    changed = false;
                } else {
                    dspState.mode = mode;
                    dspState.selectedBand = index;
                    // Mode 1 converts with conversion mode 2, and every other mode uses 1. The
                    // result is stored as bassGain and sent by the 0x08000000 branch of
                    // commitUpdates.
                    int destMode = (mode == 1) ? 2 : 1;
                    dspState.bassGain = NativeUtils.native_android_index_to_millib(destMode, index, volSteps, 0f);
                    sendVolume(dspState.bassGain, index, volSteps, tapCheck, leftFlag, 0, mode);
                    // With tapCheck, bit 0x20000 becomes the option word sent ahead of the gain in
                    // commitUpdates.
                    commitUpdates(tapCheck ? 0x08020000 : 0x08000000);
                    // Bumps every band so that all gains are resent after the volume change.
                    refreshBands();
                    changed = true;
                }
            }
            if (notifyPstn) {
                msgBus.post(this, R.id.msg_dsp_param_value, 2131558678, Float.floatToRawIntBits(volumeController.getVolumeFraction()), this);
            }
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Saves only when revision has moved since the last save. The plugin services are still asked
     * to save without forcing.
     */
    public final void commit() {
        synchronized (lock) {
            this.formatText(false);
        }
    }

    public final String getEqualizerState() {
        synchronized (lock) {
            return this.buildStateString();
        }
    }

    /**
     * Format read back by setBandsFromData. For example, bands labelled A and B with gains 0 and
     * 0.5 and a masterGain of 1 produce "A=0.0;B=0.5;preamp=1.0". The preamp value is on the
     * doubled scale, which setPreampInternal expects when it is parsed back.
     */
    private String buildStateString() {
        StringBuilder builder = new StringBuilder();
        for (EqBand band : dspState.bands) {
            builder.append(band.getLabel()).append('=').append(band.gain).append(';');
        }

        builder.append("preamp=").append(dspState.masterGain);
        return builder.toString();
    }

    /**
     * setPresetInternal runs before the new bands are parsed because it may first save the
     * outgoing user state. Parsing before it would overwrite eq_user_data with the new preset's
     * bands.
     */
    private void applyPreset(boolean eqOn, String presetName, long presetId, String presetData, boolean selected) {
        if (selected && eqOn) {
            skipBandDefaults = false;
        }
        // Apply preset name/id, parse band data, optionally enable EQ and persist, then notify listeners.
        this.setPresetInternal(presetName, presetId, selected);
        this.setBandsFromData(presetData);
        if (eqOn) {
            this.setEqOn(true);
        }
        if (selected) {
            // A selected preset becomes the user preset and is written at once, even if revision
            // matches savedRevision.
            this.formatText(true);
        }
        this.notifyListeners();
    }

    /**
     * Returns null when the same preset id is already active and the call is not forced. Otherwise
     * it applies the preset as bound (eqOn false, not selected) and returns the name.
     */
    private String setPresetIfChanged(String name, long presetId, String data, boolean force) {
        synchronized (lock) {
            if (!force && this.presetId == presetId) {
                name = null;
            } else {
                applyPreset(false, name, presetId, data, false);
            }
            return name;
        }
    }

    public final void setPreset(boolean eqOn, String presetName, long presetId, String presetData, boolean selected) {
        synchronized (lock) {
            applyPreset(eqOn, presetName, presetId, presetData, selected);
        }
    }

    @Override
    public final String formatGainText() {
        synchronized (lock) {
            return presetName;
        }
    }

    @Override
    public final String formatDeviceText() {
        synchronized (lock) {
            return buildStateString();
        }
    }

    private void setPresetInternal(String name, long id, boolean selected) {
        // A non-zero id always applies. An id of 0 applies only with an empty or null name, which
        // clears the preset, so a named preset without an id is ignored.
        if (id != 0 || UiUtils.isNullOrEmpty(name)) {
            // When leaving a user-selected state for a bound preset, the user state is saved
            // first, while userSelected is still true, so the eq_user_* keys keep the user's
            // bands.
            if (!selected && userSelected) {
                this.formatText(false);
            }

            presetName = name;
            presetId = id;
            userSelected = selected;
            ++revision;
        }
    }

    @Override
    public final long getTimestamp() {
        synchronized (lock) {
            return presetId;
        }
    }

    @Override
    public final void applySnapshot(boolean eqOn, @NonNull Snapshot snapshot) {
        // The snapshot's tag, timeMillis and label are passed on as the preset name, id and band
        // data, and it is applied as user-selected.
        this.setPreset(eqOn, snapshot.tag, snapshot.timeMillis, snapshot.label, true);
    }

    @Override
    public final boolean isEqOn() {
        synchronized (lock) {
            return eqEnabled;
        }
    }

    @Override
    public final void setEqOn(boolean on) {
        synchronized (lock) {
            if (on) {
                skipBandDefaults = false;
            }
            if (eqEnabled != on) {
                eqEnabled = on;
                ++revision;
                // Only adjustable bands follow this switch. A change in `active` shifts
                // nativeBandIndices, so the full mask below includes a layout upload.
                for (EqBand band : dspState.bands) {
                    if (band.adjustable) {
                        band.active = on;
                    }
                }
                commitUpdates(0xD800000E);
            }
        }
    }

    @Override
    public final boolean isSpatialOn() {
        boolean isTonesEnabled;
        synchronized (lock) {
            isTonesEnabled = tonesEnabled;
        }
        return isTonesEnabled;
    }

    @Override
    public final void setSpatialOn(boolean enabled) {
        synchronized (lock) {
            // Enabling is refused while skipBandDefaults is set. Disabling still works.
            if (skipBandDefaults && enabled) {
                return;
            }
            if (tonesEnabled != enabled) {
                tonesEnabled = enabled;
                ++revision;
                // Only non-adjustable bands follow this switch. A layout upload follows for the
                // same reason as in setEqOn.
                for (EqBand band : dspState.bands) {
                    if (!band.adjustable) {
                        band.active = enabled;
                    }
                }
                commitUpdates(0xD800000E);
            }
        }
    }

    @Override
    public final boolean isLoudnessOn() {
        boolean compressorOn;
        synchronized (lock) {
            compressorOn = dspState.effects[1].channel == 1;
        }
        return compressorOn;
    }

    @Override
    public final void setLoudnessOn(boolean on) {
        // Increments revision and sends effect 1 (mask 2) even when the value is unchanged.
        synchronized (lock) {
            dspState.effects[1].channel = on ? 1 : 0;
            ++this.revision;
            this.commitUpdates(2);
        }
    }

    /**
     * Compact mode appends short tags separated by spaces. The long form builds a comma-separated
     * sentence from string resources. An IOException from the Appendable is logged and ends the
     * output early.
     */
    @Override
    public final void appendStatus(@NonNull Appendable output, boolean compact) {
        synchronized (lock) {
            try {
                if (compact) {
                    if ((config.flags & 0x90) != 0) {
                        output.append("DVC ");
                    }
                    if (eqEnabled) {
                        output.append("EQ ");
                    }
                    if (tonesEnabled) {
                        output.append("TON ");
                    }
                    if (dspState.effects[1].channel == 1) {
                        output.append("LMT ");
                    }
                    if (dspState.effects[2].ratio != 0f) {
                        output.append("STX ");
                    }
                    if (dspState.effects[3].ratio != 0f) {
                        output.append("BAL ");
                    }
                    if (tempoService.enabled) {
                        output.append("TMP ");
                    }
                    if (dspState.effects[3].channel == 1) {
                        output.append("MON ");
                    }
                    if (reverbService.enabled) {
                        output.append("REV ");
                    }
                } else {
                    if (eqEnabled) {
                        output.append(UiUtils.formatOne(context.getString(R.string.equalizer_n_bands), Integer.valueOf(dspState.bands.length - 2)));
                    } else {
                        output.append(context.getString(R.string.status_eq_off));
                    }
                    output.append(", ");
                    if (tonesEnabled) {
                        output.append(context.getString(R.string.treble));
                        output.append(" (");
                        output.append(UiUtils.formatPercent(dspState.bands[1].getGain()));
                        output.append("%), ");
                        output.append(context.getString(R.string.bass));
                        output.append(" (");
                        output.append(UiUtils.formatPercent(dspState.bands[0].getGain()));
                        output.append("%)");
                    } else {
                        output.append(context.getString(R.string.status_tones_off));
                    }
                    if (isLoudnessOn()) {
                        output.append(", ");
                        output.append(context.getString(R.string.status_auto_gain));
                    }
                    if (isPostGainOn()) {
                        output.append(", ");
                        output.append(context.getString(R.string.stereo_wide));
                        output.append(" (");
                        output.append(UiUtils.formatPercent(getPostGain()));
                        output.append("%");
                        output.append(")");
                    }
                    if (isBalanceOn()) {
                        output.append(", ");
                        output.append(context.getString(R.string.balance));
                        output.append(" (");
                        output.append(UiUtils.formatPercent(getBalanceInternal()));
                        output.append("%");
                        output.append(")");
                    }
                    if (isBassBoostOn()) {
                        output.append(", ");
                        output.append(context.getString(R.string.loudness_to_mono));
                    }
                }
            } catch (IOException e) {
                Log.e("DSPIController", "", e);
            }
        }
    }

    private void commitUpdates(int paramMask) {
        // During a hold, the mask is collected and nothing is sent.
        if (holdCount > 0) {
            pendingFlags |= paramMask;
            return;
        }
        // Merges anything collected earlier, so a direct call after a hold also flushes those
        // bits.
        paramMask |= pendingFlags;
        pendingFlags = 0;
        // Full band layout upload
        if ((paramMask & 0x80000000) != 0) {
            int nativeCount = dspState.bands.length;
            nativeBandIndices = new int[nativeCount];
            boolean modEnabled = TypedPrefs.dsp_border_gain;
            // Two header ints plus three 4-byte values per band. For example, 12 bands need (12 *
            // 3 + 2) * 4 = 152 bytes, even though only the active bands are written.
            ByteBuffer buf = AudioMath.getBuffer(sessionId, 31, 0, (nativeCount * 3 + 2) * 4);
            buf.putInt(modEnabled ? 1 : 0);
            // The second header int is written as 0 and patched after the loop by the absolute put
            // at countOffset + 4, because the number of active bands is known only then.
            buf.putInt(0);
            int enabledIdx = 0;
            for (int i = 0; i < nativeCount; i++) {
                EqBand band = dspState.bands[i];
                if (band.active) {
                    buf.putInt(band.type);
                    buf.putInt(band.centerFrequency);
                    buf.putFloat(band.q);
                    // Bumps the revision of each uploaded band, so its gain at the new index is
                    // picked up by the next gain upload, including the one in this same call.
                    band.bumpRevision();
                    nativeBandIndices[i] = enabledIdx;
                    enabledIdx++;
                } else {
                    nativeBandIndices[i] = -1;
                }
            }
            buf.putInt(AudioMath.countOffset + 4, enabledIdx);
            dspPipe.uploadBuffer(buf);
        }
        // Gains of bands changed since the last upload
        if ((paramMask & 0x40000000) != 0) {
            // If the shared counter has not moved since the last upload, no gains are sent.
            int oldGen = paramGeneration;
            paramGeneration = dspState.revisionCounter.get();
            if (paramGeneration != oldGen) {
                int nativeCount = dspState.bands.length;
                // Layout: one count int, then an (index, gain bits) pair for each changed band.
                // For example, 3 changed bands give a count of 3 followed by 6 ints.
                int[] indices = AudioMath.getIntArray(sessionId, 32, 0, nativeCount * 2 + 1);
                int writePos = AudioMath.dataOffset + 1;
                int changed = 0;
                for (int i = 0; i < nativeCount; i++) {
                    EqBand band = dspState.bands[i];
                    if (band.revision > oldGen) {
                        int nativeIdx = nativeBandIndices[i];
                        // Inactive bands are skipped even when changed. Their gains go out when a
                        // later layout upload bumps them.
                        if (nativeIdx != -1) {
                            indices[writePos++] = nativeIdx;
                            indices[writePos++] = Float.floatToRawIntBits(band.gain);
                            changed++;
                        }
                    }
                }
                if (changed > 0) {
                    indices[AudioMath.dataOffset] = changed;
                    dspPipe.uploadIndices(indices);
                }
            }
        }
        // Bass gain (bit 0x08000000) and treble gain (bit 0x10000000) are each sent with the
        // option word, which is 0x20000 or 0.
        if ((paramMask & 0x18000000) != 0) {
            int optionFlag = paramMask & 0x20000;
            if ((paramMask & 0x08000000) != 0) {
                int[] indices = AudioMath.getIntArray(sessionId, 27, 0, 2);
                indices[AudioMath.dataOffset] = optionFlag;
                indices[AudioMath.dataOffset + 1] = Float.floatToRawIntBits(dspState.bassGain);
                dspPipe.uploadIndices(indices);
            }
            if ((paramMask & 0x10000000) != 0) {
                int[] indices = AudioMath.getIntArray(sessionId, 28, 0, 2);
                indices[AudioMath.dataOffset] = optionFlag;
                indices[AudioMath.dataOffset + 1] = Float.floatToRawIntBits(dspState.trebleGain);
                dspPipe.uploadIndices(indices);
            }
        }
        // Bit k of the mask applies effects[k]. For example, the low bits 0xE apply effects 1, 2
        // and 3. A null slot 0 is skipped silently, and any other null slot is logged.
        for (int paramKey = 0; paramKey < dspState.effects.length; paramKey++) {
            if ((paramMask & (1 << paramKey)) != 0) {
                DspEffect effect = dspState.effects[paramKey];
                if (effect != null) {
                    effect.apply(dspPipe, sessionId);
                } else if (paramKey != 0) {
                    Log.e("DSPIController", "null dspparam=" + paramKey);
                }
            }
        }
    }

    /**
     * Ends one hold level. Going below zero throws, and a release with nothing pending is logged
     * with a stack trace.
     */
    private void releaseAndCommit() {
        holdCount--;
        if (holdCount < 0) {
            throw new RuntimeException("mHoldCount < 0");
        }
        if (pendingFlags != 0) {
            commitUpdates(pendingFlags);
        } else {
            Log.e("DSPIController", "releaseAndCommitUpdates() with mHeldDirty=0", new Exception());
        }
    }

    private void sendVolume(float millibels, int volumeValue, int bassGainValue, boolean reset, boolean callFinishProcessing, int zeroVolumeValue, int volumeType) {
        // reset gives bit 1 and callFinishProcessing adds bit 2. Otherwise the caller's base value
        // is used as is.
        int flags = reset ? 1 : zeroVolumeValue;
        if (callFinishProcessing) {
            flags |= 2;
        }
        // Packs bassGainValue into the high 16 bits and volumeValue into the low 16. For example,
        // index 5 of 15 steps gives 0x000F0005, and values above 0xFFFF lose their high bits.
        int params = (bassGainValue << 16) & 0xFFFF0000 | (volumeValue & 0xFFFF);
        dspPipe.drawRange(AudioMath.PARAM_VOLUME, 1, AudioMath.FLAG_MUTE | AudioMath.FLAG_SCALE, Float.floatToRawIntBits(millibels), params, volumeType, flags);
    }

    /**
     * Marks every band as changed and resends all active gains.
     */
    private void refreshBands() {
        for (EqBand band : dspState.bands) {
            band.bumpRevision();
        }
        commitUpdates(0x40000000);
    }

    private void formatText(boolean forceFlush) {
        // The plugin services always get a save call, with the same force flag. The preference
        // write below is skipped when the state is unchanged and not forced.
        reverbService.save(forceFlush);
        tempoService.save(forceFlush);
        if (forceFlush || revision != savedRevision) {
            SharedPreferences.Editor editor = prefs.edit();
            if (!skipBandDefaults) {
                editor.putBoolean("eq_eq_bands_enabled", eqEnabled);
                editor.putBoolean("eq_tone_bands_enabled", tonesEnabled);
            }
            editor.putBoolean("eq_limiter_enabled", isLoudnessOn());
            String stateStr = buildStateString();
            editor.putString("eq_data", stateStr);
            editor.putString("eq_preset_name", presetName);
            // The user copy is written only while the state is user-selected, so applying a bound
            // preset never overwrites the user's own bands.
            if (userSelected) {
                editor.putLong("eq_user_preset_id", presetId);
                editor.putString("eq_user_data", stateStr);
                editor.putString("eq_user_preset_name", presetName);
            }
            editor.putLong("eq_preset_id", presetId);
            editor.putBoolean("eq_user_selected", userSelected);
            editor.putFloat("dsp_stereowide", getPostGain());
            editor.putBoolean("dsp_mix_to_mono", isBassBoostOn());
            editor.putFloat("dsp_balance", getBalanceInternal());
            // commit() writes synchronously, so savedRevision is updated only after the write has
            // returned.
            editor.commit();
            savedRevision = revision;
        }
    }

    private void loadUserPreset(boolean withNotify) {
        setPresetInternal(prefs.getString("eq_user_preset_name", ""), prefs.getLong("eq_user_preset_id", 0), true);
        // Bands are zeroed first, so the user preset replaces the previous bands instead of
        // merging with them.
        resetBands(prefs.getString("eq_user_data", null));
        if (withNotify) {
            notifyListeners();
        }
    }

    private void resetBands(String data) {
        // Every band is reset to 0 before parsing, so bands missing from `data` end up flat
        // instead of keeping their old gain.
        for (int i = 0, bandCount = dspState.bands.length; i < bandCount; i++) {
            dspState.bands[i].setGain(0f);
        }
        commitUpdates(0x40000000);
        setBandsFromData(data);
    }

    private void setBandsFromData(String data) {
        // Null or empty data only clears hasCustomBands. It does not bump revision or send
        // anything, and the band gains stay as they were.
        if (data == null || data.length() == 0) {
            hasCustomBands = false;
            return;
        }
        boolean customFound = false;
        int bandCount = dspState.bands.length;
        String[] tokens = DataUtils.SEMICOLON_PATTERN.split(data);
        for (String token : tokens) {
            // Tokens without '=' are skipped, and a value that fails to parse is logged and
            // skipped without stopping the remaining tokens.
            String[] parts = DataUtils.EQUALS_PATTERN.split(token, 2);
            if (parts.length == 2) {
                String key = parts[0];
                try {
                    float value = Float.parseFloat(parts[1]);
                    boolean matched = false;
                    // Searches from the last band down, so with duplicate labels the highest index
                    // wins.
                    for (int i = bandCount - 1; i >= 0; i--) {
                        EqBand band = dspState.bands[i];
                        if (band.getLabel().equals(key)) {
                            band.setGain(value);
                            if (!band.isAdjustable()) {
                                customFound = true;
                            }
                            matched = true;
                            break;
                        }
                    }
                    // "preamp" is used only when no band carries that label, and it goes through
                    // setPreampInternal on the doubled scale.
                    if (!matched && "preamp".equals(key)) {
                        setPreampInternal(value);
                    }
                } catch (NumberFormatException e) {
                    Log.e("DSPIController", "", e);
                }
            }
        }
        hasCustomBands = customFound;
        ++revision;
        commitUpdates(0x40000000);
    }

    public final void notifyListeners() {
        msgBus.post(this, 2131558643, 0, 0, this);
    }

    private void notifyStateChanged() {
        msgBus.post(this, 2131558645, 0, 0, this);
    }

    /**
     * The level and state getters from here on delegate to the volume handler and the tempo,
     * reverb and resampler services, and do not touch dspState.
     */
    @Override
    public final float getReverbLevel() {
        return volumeController.getVolumeFraction();
    }

    @Override
    public final float getSpatialLevel() {
        return tempoService.getParam(1);
    }

    @Override
    public final boolean isReverbOn() {
        return tempoService.enabled;
    }

    @Override
    public final float getBandGain(int band) {
        return reverbService.getParam(band);
    }

    @Override
    public final String formatPeakText() {
        return reverbService.serializeParams();
    }

    @Override
    public final boolean isDspEnabled() {
        return reverbService.enabled;
    }

    @Override
    public final long getSampleCount() {
        ReverbPluginService.Preset currentPreset = reverbService.getCurrentPreset();
        // Returns the reverb service's current preset id, or 0 when no preset is current.
        return currentPreset != null ? currentPreset.presetId : 0L;
    }

    @Override
    public final String formatRateText() {
        ReverbPluginService.Preset currentPreset = reverbService.getCurrentPreset();
        return currentPreset != null ? currentPreset.presetName : null;
    }

    @Override
    public final void applyProfile(boolean enable, @NonNull Snapshot snapshot) {
        reverbService.applyPreset(dspPipe, enable, snapshot.tag, snapshot.timeMillis, snapshot.label, true);
        notifyStateChanged();
    }

    @Override
    public final void setMuted(boolean state) {
        EffectsController.setPlatformFxEnabled(context, state);
    }

    @Override
    public final boolean isMuted() {
        return EffectsController.getPlatformFxState() == 1;
    }

    @Override
    public final boolean isCompressorOn() {
        return TypedPrefs.allow_platform_fx && EffectsController.getPlatformFxState() != 0;
    }

    @Override
    public final void resetLevels() {
        EffectsController.releaseSession(context);
    }

    /**
     * Disables the reverb service and zeros each of its parameters. Parameter numbers are 1-based
     * here, running from 1 to getParamCount().
     */
    @Override
    public final void reload() {
        setDspEnabled(false);
        for (int i = 0, count = ReverbPluginService.getParamCount(); i < count; i++) {
            setBandGain(i + 1, 0f);
        }
    }

    /**
     * Restores neutral settings. A balance of 0.5 maps to a ratio of 0, and each setter sends its
     * own update.
     */
    public final void stopMeter() {
        synchronized (lock) {
            setBalance(0.5f);
            setBassBoostOn(false);
            setPostGain(0f);
            setReverbOn(false);
            setMuted(false);
            setSpatialLevel(0.5f);
        }
    }

    /**
     * Flattens every band, turns all three switches on, clears the preset as user-selected, and
     * sets masterGain to 1, which gives a trebleGain of 0.
     */
    @Override
    public final void resetBands() {
        synchronized (lock) {
            for (EqBand band : dspState.bands) {
                band.setGain(0f);
            }
            commitUpdates(0x40000000);
            setEqOn(true);
            setSpatialOn(true);
            setLoudnessOn(true);
            setPresetInternal("", 0, true);
            setPreampInternal(1f);
        }
    }

    @Override
    public final void setBandGain(int param, float value) {
        // The reverb state change is announced only when a reverb preset was current before the
        // change.
        boolean hadPreset = reverbService.getCurrentPreset() != null;
        reverbService.setParam(dspPipe, param, value);
        if (hadPreset) {
            this.notifyStateChanged();
        }
    }

    @Override
    public final void setDspEnabled(boolean enabled) {
        reverbService.setEnabled(dspPipe, enabled);
    }

    @Override
    public final void setReverbOn(boolean enabled) {
        tempoService.setEnabled(dspPipe, enabled);
    }

    @Override
    public final void setSpatialLevel(float tempo) {
        tempoService.setParam(dspPipe, 1, tempo);
    }

    @Override
    public final void setReverbLevel(float fraction) {
        volumeController.setVolumeFraction(fraction);
    }

    @Override
    public final void setMetering(boolean force) {
        this.volumeController.refreshVolume(force);
    }

    @Override
    public final int getSrcEngine() {
        return this.resamplerService.resamplerType;
    }

    @Override
    public final int getEngineStages() {
        return this.resamplerService.cutoff;
    }

    @Override
    public final int getVisualization() {
        // Only stream types 1 and 6 report the resampler's dither value, and every other type
        // reports 0.
        return this.streamType != 1 && this.streamType != 6 ? 0 : this.resamplerService.dither;
    }

    @Override
    public final int getCustomLevels() {
        return TypedPrefs.volume_levels;
    }

    /**
     * Looks the preset up by _id, reading the name from column 1 and the data from column 2, and
     * applies it enabled and user-selected. Returns false for id 0, a null cursor or no row.
     */
    private boolean loadPresetById(long presetId) {
        if (presetId != 0) {
            Cursor cursor = context.getContentResolver().query(mediaContext.eqPresets.presetsUri, EqPresets.fullProjection, "_id=?", new String[]{Long.toString(presetId)}, null);
            if (cursor != null) {
                boolean found;
                if (cursor.moveToNext()) {
                    setPreset(true, cursor.getString(1), presetId, cursor.getString(2), true);
                    found = true;
                } else {
                    found = false;
                }
                cursor.close();
                return found;
            }
        }
        return false;
    }

    public final void onTrackChanged(Object source, @Nullable TrackEntry track, int binding) {
        // A change from the preset store drops the cached binding and re-resolves it with force. A
        // reverb preset change only reapplies the reverb preset.
        if (source instanceof EqPresets) {
            clearBindings();
            applyBinding(track, binding, true);
        } else if (source instanceof ReverbPresetProvider) {
            if (reverbService.applyCurrentPreset(dspPipe)) {
                notifyStateChanged();
            }
        }
    }

    public final boolean loadPresetIfNew(long presetId) {
        synchronized (lock) {
            // Skipped when the id is 0 or already active, so no query is made in those cases.
            return presetId != 0 && this.presetId != presetId && this.loadPresetById(presetId);
        }
    }

    /**
     * "preamp" goes to setPreampInternal. An adjustable band gets (1 + value) / 2, which setParam
     * maps back. For example, -0.5 becomes 0.25, and 2 * 0.25 - 1 = -0.5. A non-adjustable band
     * above index 1 breaks out of the loop and is logged as a bad name.
     */
    public final void setBandByName(String name, float value) {
        if (name.equals("preamp")) {
            setPreampInternal(value);
        } else {
            EqBand[] presetBands = getBands();
            for (int i = 0; i < presetBands.length; i++) {
                if (name.equals(presetBands[i].getLabel())) {
                    if (presetBands[i].isAdjustable()) {
                        setParam(i - 2, (1f + value) / 2f);
                    } else if (i == 0) {
                        setBandGain2(0, value);
                    } else if (i == 1) {
                        setBandGain2(1, value);
                    } else {
                        break;
                    }
                    notifyListeners();
                    return;
                }
            }
            Log.e("DSPIController", "bad band name=" + name);
        }
    }

    private void clearBindings() {
        bindType = 0xff;
        boundId = 0;
        boundName = null;
        boundInfo = null;
    }

    /**
     * Resolves a preset in three steps. First the track: a forced call queries presets linked to
     * the track's file, and an unforced call uses the preset stored on the track. Next the output
     * binding. Last, the user's own preset.
     */
    public final void applyBinding(@Nullable TrackEntry track, int binding, boolean force) {
        boolean bound = false;
        if (track != null) {
            if (force) {
                if (track.isInLibrary()) {
                    Cursor cursor = context.getContentResolver().query(
                            mediaContext.eqPresets.getContentUri().buildUpon().appendQueryParameter("check_file_id", Long.toString(track.fileId)).build(),
                            EqPresets.fullProjection, "eq_preset_songs.file_id IS NOT NULL", null, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            long presetId = cursor.getLong(0);
                            setPreset(false, cursor.getString(1), presetId, cursor.getString(2), false);
                            bound = true;
                        }
                        cursor.close();
                    }
                }
            } else {
                long presetId = track.presetId;
                if (presetId != 0) {
                    setPresetIfChanged(track.presetName, presetId, track.presetData, force);
                    bound = true;
                }
            }
        }
        if (!bound) {
            // For an unchanged binding without force, the cached preset from the last query is
            // reused. If that query found nothing (boundId 0), this step binds nothing.
            if (!force && binding == bindType) {
                if (boundId != 0 || force) {
                    setPresetIfChanged(boundName, boundId, boundInfo, force);
                    bound = true;
                }
            } else {
                clearBindings();
                String selection = null;
                // Binding values 0 to 4 select one bind_to_* column. Any other value leaves the
                // selection null, so no query runs.
                switch (binding) {
                    case 0:
                        selection = "bind_to_wired=1";
                        break;
                    case 1:
                        selection = "bind_to_speaker=1";
                        break;
                    case 2:
                        selection = "bind_to_bt=1";
                        break;
                    case 3:
                        selection = "bind_to_usb=1";
                        break;
                    case 4:
                        selection = "bind_to_other=1";
                        break;
                }
                // Recorded even when no row is found, so the next unforced call with the same
                // binding skips the query.
                bindType = binding;
                if (selection != null) {
                    Cursor cursor = null;
                    try {
                        // A database error is ignored and treated the same as no match.
                        cursor = context.getContentResolver().query(mediaContext.eqPresets.presetsUri, EqPresets.fullProjection, selection, null, null);
                    } catch (SQLiteException e) {
                        // ignore
                    }
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            long presetId = cursor.getLong(0);
                            String data = cursor.getString(2);
                            String name = cursor.getString(1);
                            setPresetIfChanged(name, presetId, data, force);
                            boundInfo = data;
                            boundId = presetId;
                            boundName = name;
                            bound = true;
                        }
                        cursor.close();
                    }
                }
            }
        }
        if (!bound) {
            synchronized (lock) {
                // Falls back to the stored user preset, unless the state is already user-selected
                // or that preset is already active.
                if (!userSelected && prefs.getLong("eq_user_preset_id", 0) != presetId) {
                    loadUserPreset(true);
                }
            }
        }
    }
}
