/*
 * Builds the audio analysis overlay and drives its background run: the first attach with a
 * non-null filePath starts one AnalysisLoader thread for trackId and that path, with this view as
 * its listener. The row, tab and verdict helpers inflate layouts into a grid passed in by the
 * caller, and bindLabel adds a tinted info icon whose hint string id is stored as the label's tag.
 * Clicks go through onClick: cancel buttons and detaching both set cancelled and cancel
 * pendingAnalysis and cancelSignal, hint labels pop up a message, and tabs redraw the spectrogram
 * from result. The format helpers turn doubles into display strings, giving "-" for NaN or
 * out-of-range input.
 */
package com.lanvobex.audioplayer.widget

import common.AnalysisListener
import common.AnalysisLoader
import common.ActivityHost
import common.AttrReader
import common.ErrorLog
import common.StringUtils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.CancellationSignal
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.decoder.AudioAnalysis
import com.lanvobex.utils.AUtils
import com.lanvobex.utils.Utils
import com.lanvobex.widget.app.PseudoAlertDialog
import com.lanvobex.widget.base.DialogBehavior
import com.lanvobex.widget.base.FastLayout

import kotlin.math.round
import kotlin.math.roundToLong
import kotlin.text.HexFormat
import kotlin.text.toHexString

/**
 * Overlay showing audio analysis results as rows of label/value columns, plus a spectrogram
 * with tabs to switch between its slices. The analysis runs in a background thread started on attach.
 */
// @formatter:off
class AudioAnalysisLayout(ctx: Context, attrs: AttributeSet?) : FastLayout(ctx, attrs), View.OnClickListener, AnalysisListener {

    val inflater: LayoutInflater = LayoutInflater.from(ctx)
    @Volatile var cancelled = false
    // The analysis in progress, published so cancellation can stop it.
    @Volatile var pendingAnalysis: AudioAnalysis? = null
    /**
     * Cancelled together with pendingAnalysis in both onClick and onDetachedFromWindow.
     */
    val cancelSignal = CancellationSignal()
    /**
     * trackId and filePath must be set before the view is attached, since onAttachedToWindow hands
     * them to the loader and does nothing while filePath is null.
     */
    var trackId: Long = 0
    var filePath: String? = null
    /**
     * Guards the loader so that at most one thread starts per view, even if the view is detached
     * and attached again.
     */
    var loadStarted = false
    /**
     * Looked up again on every attach and null before the first one, so updateProgress and cancel
     * clicks do nothing with the dialog until then.
     */
    var dialog: DialogBehavior? = null
    var selectedIndex = -1
    // The analysis whose results are shown.
    var result: AudioAnalysis? = null
    /**
     * Selects the DSD title string in updateProgress.
     */
    var dsdMode = false

    /** Update the progress text of the dialog. */
    fun updateProgress(progressPct: Int) {
        val dialog = this.dialog
        if (!isAttachedToWindow || cancelled || dialog == null) return
        // The title is rewritten only while the dialog's state equals 2; in any other state the
        // progress value is dropped.
        if (dialog.state == 2) {
            dialog.setDialogTitle(context.getString(if (dsdMode) R.string.analyzing_dsd_d else R.string.analyzing_d, progressPct))
        }
    }

    /** Render the spectrogram bitmap for the given tab. */
    fun updateSpectrogram(seekIdx: Int) {
        // Returns silently unless result holds both spectrum and waveform; the spectrum array
        // supplies numBins, maxFreq and duration from indices 18, 19 and 20.
        val result = this.result ?: return
        val sp = result.spectrum ?: return
        val xr = result.waveform ?: return
        val numBins = sp[18].toInt()
        val spectrogramView = findViewById<SpectrogramView>(R.id.spectrogram)
        // Each tab owns a block of numBins × 512 bytes in waveform; for example, numBins 4 and
        // seekIdx 1 read bytes 2048 to 4095.
        val xBase = seekIdx * numBins * 512
        if (spectrogramView != null && numBins > 0) {
            val maxFreq = sp[19]
            val dur = sp[20]
                val numPixels = numBins * 512
                // A tab whose block runs past the end of waveform leaves the bitmap unchanged, but
                // the tab highlighting below still runs.
                if (xBase + numPixels <= xr.size) {
                    var pixels = spectrogramView.pixels
                    // The pixel buffer is reused while its size matches, so switching tabs does
                    // not allocate a new array.
                    if (pixels == null || pixels.size != numPixels) {
                        pixels = IntArray(numPixels)
                        spectrogramView.pixels = pixels
                    }
                    val palette = spectrogramView.palette
                    // Each column's 512 values are stored contiguously and drawn bottom-up.
                    for (bin in 0..<numBins) {
                        val src = bin * 512 + xBase
                        // dst starts on the last row (511) of column bin and moves up one row per
                        // step, so time index 0 lands at the bottom.
                        var dst = (511 * numBins) + bin
                        for (time in 0..511) {
                            // Masking with 0xFF reads the byte as 0..255, which is then used as
                            // the palette index.
                            pixels!![dst] = palette[xr[src + time].toInt() and 0xFF]
                            dst -= numBins
                        }
                    }
                    var bitmap = spectrogramView.spectrogramBitmap
                    // The height is always 512, so only the width decides whether the bitmap is
                    // reused; the old bitmap is recycled before it is replaced.
                    if (bitmap == null || bitmap.width != numBins) {
                        bitmap?.recycle()
                        bitmap = Bitmap.createBitmap(numBins, 512, Bitmap.Config.ARGB_8888)
                        spectrogramView.spectrogramBitmap = bitmap
                    }
                    bitmap.setPixels(pixels, 0, numBins, 0, 0, numBins, 512)
                    spectrogramView.maxFreq = maxFreq
                    spectrogramView.duration = dur
                    spectrogramView.syncLayout()
                    spectrogramView.invalidate()
                }
        }
        val tabsLayout = findViewById<FastLayout>(R.id.analysis_tabs)
        if (tabsLayout != null) {
            // Tabs carry their index as their tag (see addTab); the matching tab is fully opaque
            // and the others are drawn at half alpha.
            for (i in 0..<tabsLayout.getChildCount()) {
                val tab = tabsLayout.getChildAt(i)
                tab.alpha = if (tab.getTag() == seekIdx) 1.0f else 0.5f
            }
        }
    }

    /** Bind label text, optional info-icon handler, and value text to a column. Does nothing if labelRes==0. */
    @OptIn(ExperimentalStdlibApi::class)
    fun bindLabel(row: View, labelViewId: Int, valueViewId: Int, labelRes: Int, value: CharSequence) {
        if (labelRes == 0) return
        val label = row.findViewById<TextView>(labelViewId)
        label.setText(labelRes)
        // Maps each known label to its hint text; labels without a hint get 0 and receive no icon
        // or click handler.
        val hintRes: Int = when (labelRes) {
            R.string.analysis_nyquist -> R.string.analysis_hint_nyquist
            R.string.analysis_cutoff -> R.string.analysis_hint_cutoff
            R.string.stereo -> R.string.analysis_hint_stereo
            R.string.analysis_side_mid -> R.string.analysis_hint_side_mid
            R.string.bass_tone -> R.string.analysis_hint_bass
            R.string.analysis_mid -> R.string.analysis_hint_mid
            R.string.treble -> R.string.analysis_hint_treble
            R.string.analysis_subsonic -> R.string.analysis_hint_subsonic
            R.string.analysis_ultrasonic -> R.string.analysis_hint_ultrasonic
            R.string.analysis_peak -> R.string.analysis_hint_peak
            R.string.analysis_true_peak -> R.string.analysis_hint_true_peak
            R.string.analysis_dc_offset -> R.string.analysis_hint_dc_offset
            R.string.analysis_rms -> R.string.analysis_hint_rms
            R.string.analysis_dr -> R.string.analysis_hint_dr
            R.string.analysis_per_channel -> R.string.analysis_hint_per_channel
            R.string.analysis_crest -> R.string.analysis_hint_crest
            R.string.analysis_loudness -> R.string.analysis_hint_loudness
            R.string.analysis_lra -> R.string.analysis_hint_lra
            R.string.analysis_plr -> R.string.analysis_hint_plr
            R.string.analysis_max_momentary -> R.string.analysis_hint_max_momentary
            R.string.analysis_max_short_term -> R.string.analysis_hint_max_short_term
            R.string.analysis_headroom -> R.string.analysis_hint_headroom_s
            R.string.analysis_clipping -> R.string.analysis_hint_clipping
            else -> 0
        }
        if (hintRes != 0) {
            val ctx = context
            // The icon and tint are resolved lazily on first use; if the theme lacks the
            // attribute, hintIconRes stays 0 and resolution is retried on the next call.
            if (hintIconRes == 0) {
                val tv = TypedValue()
                hintIconRes = if (ctx.theme.resolveAttribute(R.attr.info_16dp, tv, true)) tv.resourceId else 0
                hintTint = AttrReader.resolveAttrColorStateList(ctx, R.attr.colorIconPrimary)
            }
            val iconRes = hintIconRes
            val drawable: Drawable? = if (iconRes != 0 && iconRes != -1) {
                try {
                    ctx.getDrawable(iconRes)
                } catch (e: Throwable) {
                    ErrorLog.logConcat("BAD drawable=0x", iconRes.toHexString(HexFormat.Default), "AUtils")
                    null
                }
            } else {
                null
            }
            // mutate gives this drawable its own state, so tinting it does not change other
            // drawables loaded from the same resource.
            val icon: Drawable? = drawable?.mutate()
            if (icon != null) {
                icon.setTintList(hintTint)
            }
            label.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    /* start = */ null, /* top = */ null, /* end = */ icon, /* bottom = */ null)
            // The hint resource id travels in the tag, and onClick reads it back.
            label.setTag(hintRes)
            label.setOnClickListener(this)
        }
        // The value text is set whether or not the label has a hint.
        row.findViewById<TextView>(valueViewId).setText(value)
    }
    /**
     * 0 means not yet resolved; this value is shared by every label this layout binds.
     */
    var hintIconRes = 0
    var hintTint: ColorStateList? = null

    /** Format a dB/ratio-style double with a format arg, returning "-" for NaN. */
    fun formatValue(resId: Int, value: Double, style: Int): String {
        if (value.isNaN()) return "-"
        return context.getString(resId, formatDouble(value, style))
    }

    /** Like [formatValue], adding the time in seconds on a second line when both values are finite. */
    fun formatValueAt(resId: Int, value: Double, style: Int, atSec: Double): String {
        val text = formatValue(resId, value, style)
        // The time line is added only for a finite value and a non-NaN atSec; for example, a value
        // of 3.2 at 12.34 s gets a second line showing 12.3.
        return if (!value.isInfinite() && !value.isNaN() && !atSec.isNaN())
            StringUtils.concat(text, "\n", context.getString(R.string.analysis_at_s, formatSeconds(atSec)))
        else
            text
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        dialog = DialogBehavior.requireBehavior(context)
        val path = filePath
        if (!loadStarted && path != null) {
            loadStarted = true
            val appCtx = context.getApplicationContext()
            // The loader receives this view as its listener and the application context rather
            // than the view's own context.
            val t = Thread(AnalysisLoader(this, appCtx, trackId, path), "AudioAnalysis")
            t.start()
        }
    }

    /** Handle dialog button clicks (Cancel), tab clicks (switch spectrogram), and hint icon taps. */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.dialog_progress_button || id == R.id.button2) {
            // The flag makes cancellation run only once, even if several cancel buttons are
            // tapped; the dialog is still dismissed on each tap.
            if (!cancelled) {
                cancelled = true
                val pa = pendingAnalysis
                if (pa != null) {
                    pa.cancel()
                }
                cancelSignal.cancel()
            }
            val dialog = this.dialog
            if (dialog != null) {
                dialog.dismissDialog(false, true)
            }
        } else if (id == R.id.analysis_label1 || id == R.id.analysis_label2 || id == R.id.analysis_label3) {
            val hintRes = v.getTag() as? Int ?: return
            // Does nothing when no ActivityHost activity can be found for this context.
            val activityCtx = AUtils.findActivityOrNull(context) as? ActivityHost ?: return
            // The headroom hint takes a format argument, filled with -1.0, which formatDouble
            // style 0 turns into "-1" inside analysis_dbtp_s.
            val hint = if (hintRes == R.string.analysis_hint_headroom_s)
                context.getString(hintRes, formatValue(R.string.analysis_dbtp_s, -1.0, 0))
            else
                context.getString(hintRes)
            PseudoAlertDialog.Builder(activityCtx).setMessage(hint).setAutoDismissDelay(10_000).show()
        } else {
            // Tab click -- switch spectrogram to the selected tab (tag is the tab index)
            val tag = v.getTag()
            // Any other clicked view with an Int tag is treated as a tab.
            if (tag is Int) {
                updateSpectrogram(tag)
            }
        }
    }

    /** Cancel any in-flight analysis when the overlay is detached. */
    override fun onDetachedFromWindow() {
        // Mirrors the cancel path in onClick; afterwards updateProgress returns early because
        // cancelled is true.
        if (!cancelled) {
            cancelled = true
            val pa = pendingAnalysis
            if (pa != null) pa.cancel()
            cancelSignal.cancel()
        }
        super.onDetachedFromWindow()
    }

    /** Add a standard 2-column row. */
    fun addRow(grid: FastLayout, label1Res: Int, value1: CharSequence, label2Res: Int, value2: CharSequence) {
        // Inflated with attachToRoot false so the grid's layout params apply, then added to the
        // grid explicitly.
        val row = inflater.inflate(R.layout.audio_analysis_row, grid, false)
        bindLabel(row, R.id.analysis_label1, R.id.analysis_value1, label1Res, value1)
        bindLabel(row, R.id.analysis_label2, R.id.analysis_value2, label2Res, value2)
        grid.addView(row)
    }

    /** Add a 3-column row. A label of 0 leaves that column unbound. */
    fun addRow3(grid: FastLayout, label1Res: Int, value1: CharSequence, label2Res: Int, value2: CharSequence, label3Res: Int, value3: String) {
        // A label of 0 makes bindLabel return early, so that column's views keep their inflated
        // state.
        val row = inflater.inflate(R.layout.audio_analysis_row3, grid, false)
        bindLabel(row, R.id.analysis_label1, R.id.analysis_value1, label1Res, value1)
        bindLabel(row, R.id.analysis_label2, R.id.analysis_value2, label2Res, value2)
        bindLabel(row, R.id.analysis_label3, R.id.analysis_value3, label3Res, value3)
        grid.addView(row)
    }

    /** Add a spectrogram tab button. */
    fun addTab(grid: FastLayout, label: String, seekIdx: Int) {
        val tab = inflater.inflate(R.layout.audio_analysis_tab, grid, false) as TextView
        tab.setText(label)
        // The tag is the index that updateSpectrogram matches when highlighting and that onClick
        // passes back when the tab is tapped.
        tab.setTag(seekIdx)
        tab.setOnClickListener(this)
        grid.addView(tab)
    }

    /** Add a full-width verdict row (no labels, just the value). */
    fun addVerdict(grid: FastLayout, text: String) {
        val row = inflater.inflate(R.layout.audio_analysis_verdict, grid, false)
        row.findViewById<TextView>(R.id.analysis_value1).setText(text)
        grid.addView(row)
    }

    /** Extract a channel name from a channel mask by finding the Nth set bit. */
    fun channelName(ch: Int, mask: Long): String {
        var m = mask
        // Each m and (m - 1) clears the lowest set bit; for example, mask 0b1011 with ch 2 leaves
        // 0b1000, which is bit 3, giving "LFE".
        for (i in 0..<ch) m = m and (m - 1) // clear lowest set bit X ch times
        val bit = m.countTrailingZeroBits()
        // If mask has ch or fewer set bits, m becomes 0 and countTrailingZeroBits returns 64, so
        // the numbered fallback showing ch + 1 is used; bits 18 and above also fall back.
        return if (bit < 18) channelNames[bit] else context.getString(R.string.analysis_ch_d, ch + 1)
    }

    /** Format a frequency in Hz as a localized kHz string. */
    fun formatKilohertz(hz: Double): String {
        if (hz.isNaN() || hz <= 0) return "-"
        val khz = hz / 1000
        // Whole kHz values print with no decimals and others with one: 48000 gives "48" and 44100
        // gives "44.1".
        val str = if (khz == round(khz)) khz.toLong().toString() else "%.1f".format(khz)
        return context.getString(R.string.analysis_khz_s, str)
    }

    companion object {
        @JvmStatic
        fun formatDouble(value: Double, digits: Int): String {
            if (value.isNaN()) return "-"
            if (value == Double.NEGATIVE_INFINITY) return "-\u221e"
            if (value == Double.POSITIVE_INFINITY) return "\u221e"
            // String.format uses the default locale, so the decimal separator follows it.
            return if (digits == 0) "%.0f".format(value) else if (digits == 1) "%.1f".format(value) else if (digits == -1) "%+.1f".format(value) else if (digits == 2) "%.2f".format(value) else "%+.2f".format(value)
        }
        @JvmField
        val channelNames = arrayOf("L", "R", "C", "LFE", "Lb", "Rb", "Lc", "Rc", "Cb", "Ls", "Rs", "Tc", "Tfl", "Tfc", "Tfr", "Tbl", "Tbc", "Tbr")
        @JvmStatic
        fun formatSeconds(sec: Double): String {
            if (sec.isNaN() || sec < 0) return "-"
            // Rounding to tenths first carries correctly into the whole part: 59.96 becomes 600
            // tenths and prints "60.0", and 12.34 prints "12.3".
            val tenths = (sec * 10).roundToLong()
            val builder = StringBuilder()
            Utils.appendInt(builder, (tenths / 10).toInt(), false)
            return builder.append('.').append(tenths % 10).toString()
        }
    }
}

// @formatter:on
