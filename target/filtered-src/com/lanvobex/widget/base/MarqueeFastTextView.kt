package com.lanvobex.widget.base

import common.BufferUtils
import common.BusMessageTarget
import common.ItemContainer
import common.MarqueeAnimator
import common.MarqueeTarget
import common.PhaseRunnable
import common.TextLine
import common.TextScrollable

import android.content.Context
import android.database.CharArrayBuffer
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import com.lanvobex.widget.player.list.AAItemView

/**
 * FastTextView with marquee (horizontal auto-scroll) support.
 *
 * When a single line of text is too wide for the available space and the marquee alignment is used,
 * the text is scrolled back and forth with pauses in between.
 * Otherwise falls back to regular rendering.
 *
 * Phase cycle:
 * ```
 *   1 (pause) ──► 2 (scroll forward) ──► 3 (pause) ──► 4 (scroll back) ──► 1
 * ```
 * Phases 2 and 4 use a MarqueeAnimator for smooth acceleration/deceleration.
 * Phases 1 and 3 are pauses implemented via Handler.postDelayed.
 *
 * Scroll is driven by [scrollOffset] being negative, which makes [drawLines] shift the text rendering.
 */
open class MarqueeFastTextView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0,
) : FastTextView(context, attrs, defStyleAttr, defStyleRes), TextScrollable, MarqueeTarget {

    /**
     * Width used to measure text in marquee mode, about 3000dp, so a single line can be measured
     * much wider than the view. At density 2 it is 6000px.
     */
    val scrollDistanceLimit: Int
    /** Lazily-created animator for smooth scroll phases (2 and 4). */
    var scroller: MarqueeAnimator? = null

    // ─── Marquee state ───
    /** Overflow width: line width minus available width, 0 when no overflow. */
    var overflowWidth: Int = 0
    /** Whether marquee scrolling is enabled on this item. */
    var marqueeEnabled: Boolean = true


    // ─── View visibility / alpha state ───
    /** Whether the view is aggregated-visible. */
    var shown = false
    /** Whether marquee scrolling is allowed (false = marquees stopped by parent). */
    var allowMarquee = false
    /** Animation interpolator for scrolling. */
    var scrollInterpolator: AccelerateDecelerateInterpolator? = null

    init {
        maxLines = 1
        val density = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel.
        scrollDistanceLimit = (3000 * density + 0.5f).toInt() // limit layout width for marquee measurement
    }

    override fun applyStyle(pm: BusMessageTarget, msgId: Int, isMulti: Boolean) {
        super.applyStyle(pm, msgId, isMulti)
        val pSceneParams = pendingSceneParams
        // Multi-target styles and styles without pending scene params leave alignment unchanged.
        if (isMulti || pSceneParams == null) return
        val sceneAlignment = pSceneParams.alignment
        // Switches to the marquee alignment 4 only when the scene asks for it, the view differs,
        // and the low three gravity bits of pm equal 2.
        if (sceneAlignment == 4 && alignment != sceneAlignment
            && (pm.gravity and 7) == 2) {
            alignment = sceneAlignment
            // The text must be laid out again, because layoutText only enters marquee mode when
            // alignment is 4.
            forceLayout() // need re-layout to reflect alignment change
        }
    }

    // ──────────────────────────────────────────────
    // ─── Marquee scroll state machine
    // ──────────────────────────────────────────────

    /** Marquee state: 0 idle, 1 paused while hidden, 2 running. */
    var scrollState: Int = IDLE_STATE
    /** Current scroll offset (negative = scrolled left). */
    var scrollOffset: Int = 0

    /** Current marquee phase: 0 none, 1-4 as in the cycle above. */
    var phase: Int = 0

    // ─── Runnable for deferred phase transitions (message code 12) ───
    val phaseCallback = PhaseRunnable(12, this)

    /**
     * Runs the current marquee phase: schedules a pause or starts the scroll animation.
     * Must be called on the main thread only.
     */
    fun startScroll(isStable: Boolean) {
        // Only the running state acts. Idle and paused-while-hidden states schedule nothing.
        if (scrollState == 2) {
            when (phase) {
                // Phases 1 and 3: pause, 1.5s right after layout, else 3s
                1, 3 -> {
                    // With no handler, nothing is scheduled and the cycle stops in this phase.
                    handler?.let { h ->
                        h.removeCallbacks(phaseCallback)
                        // The old callback is removed first so only one deferred phase change is
                        // pending at a time.
                        h.postDelayed(phaseCallback, if (isStable) 1500L else 3000L)
                    }
                }
                // Phase 2: scroll left by the remaining overflow distance
                2 -> {
                    // The animator is created once and reused by both scroll phases.
                    val scroller = scroller ?: MarqueeAnimator(this).also { scroller = it }
                    scroller.cancel()

                    // Scroll speed: about 42.5dp per second
                    val iDistance = (resources.displayMetrics.density * 42.5f + 0.5f).toInt()
                    // Only the overflow not yet scrolled is covered. With overflow 170, offset -40
                    // and density 2 (85px/s), this is 130px, so the duration is 1529ms.
                    val mScrollDistance = (overflowWidth - -scrollOffset).toFloat()
                    // This value is in seconds. It is converted to milliseconds when the animator
                    // starts.
                    val delay: Float = mScrollDistance / iDistance

                    scroller.startValue = scrollOffset // start offset
                    scroller.endValue = -overflowWidth // end offset (scroll left by overflow)
                    // The distance is negative because phase 2 moves the text left.
                    scroller.distance = -mScrollDistance
                    // Overflows over 50px ease in and out. Shorter ones run with no interpolator
                    // set.
                    if (overflowWidth > 50) {
                        val interpolator = scrollInterpolator ?: AccelerateDecelerateInterpolator().also { scrollInterpolator = it }
                        scroller.interpolator = interpolator
                    } else {
                        scroller.interpolator = null
                    }
                    scroller.start((delay * 1000 + 0.5f).toLong(), true)
                }
                // Phase 4: scroll back to the start
                4 -> {
                    val scroller = scroller ?: MarqueeAnimator(this).also { scroller = it }
                    scroller.cancel()

                    // Scroll speed: about 42.5dp per second
                    val iDistance = (resources.displayMetrics.density * 42.5f + 0.5f).toInt()
                    // The return trip covers exactly the distance already scrolled, ending at
                    // offset 0.
                    val distance = -scrollOffset
                    val delay: Float = distance.toFloat() / iDistance

                    scroller.startValue = scrollOffset // start offset
                    scroller.endValue = 0
                    scroller.distance = distance.toFloat()
                    if (overflowWidth > 50) {
                        val interpolator = scrollInterpolator ?: AccelerateDecelerateInterpolator().also { scrollInterpolator = it }
                        scroller.interpolator = interpolator
                    } else {
                        scroller.interpolator = null
                    }
                    scroller.start((delay * 1000 + 0.5f).toLong(), true)
                }
            }
        }
    }

    /** Resets marquee to idle state (offset = 0, state = IDLE). */
    fun resetScroll() {
        // cancelScroll picks what to cancel from the phase, so it must run before phase is cleared
        // to 0.
        if (scrollState != IDLE_STATE) {
            if (scrollState == 2) cancelScroll()
            scroller?.cancel()
            phase = 0
            scrollState = IDLE_STATE
        }
        // The offset is cleared even when already idle, so the text is drawn unscrolled.
        scrollOffset = 0
    }

    /** Evaluates visibility and marquee state, starts or cancels scrolling as needed. */
    fun updateScrollState() {
        // A hidden view, a view whose marquees are stopped by the parent, or a fully transparent
        // view pauses. The phase is kept, but the offset restarts at 0.
        if (!shown || !allowMarquee || baseAlpha == 0f) {
            if (scrollState == 2) { // pause until shown again
                cancelScroll()
                scrollOffset = 0
                scrollState = 1
            }
        } else if (scrollState == 1) {
            scrollState = 2 // scroll started
            // On resume, pause phases wait 3s, and scroll phases restart from offset 0.
            startScroll(false)
        }
    }

    /**
     * Steps the cycle 1→2→3→4→1 and runs the new phase. Phase 0 and non-running states do nothing.
     */
    fun advancePhase() {
        if (scrollState == 2) {
            phase = when (phase) {
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 1
                else -> return
            }
            startScroll(false)
        }
    }

    /**
     * Cancels only the mechanism of the current phase: the posted callback for pauses, the
     * animator for scrolls.
     */
    fun cancelScroll() {
        when (phase) {
            1, 3 -> handler?.removeCallbacks(phaseCallback) // deferred message
            2, 4 -> scroller?.cancel() // animator
        }
    }


    // ──────────────────────────────────────────────
    // ─── Text model update
    // ──────────────────────────────────────────────


    /**
     * Called when text is set. When new text differs from current,
     * cancels scrolling and resets to idle.
     */
    override fun onTextSet(text: Any?) {
        // Setting null text resets only if the buffer still holds text.
        if (text == null) {
            if (!BufferUtils.isEmpty(textBuffer)) resetScroll()
        } else if (text is StringBuilder) { // most likely text model is used
            // Identical text keeps the marquee running at its offset. Any length or character
            // difference from the buffer resets it.
            val rBuffer = textBuffer ?: return resetScroll()
            if (rBuffer.sizeCopied != text.length) return resetScroll()
            for (i in 0 ..< rBuffer.sizeCopied)
                if (rBuffer.data[i] != text[i]) return resetScroll()
        } else if (text is String) { // when view doesn't use text model
            val rBuffer = textBuffer ?: return resetScroll()
            if (rBuffer.sizeCopied != text.length) return resetScroll()
            for (i in 0 ..< rBuffer.sizeCopied)
                if (rBuffer.data[i] != text[i]) return resetScroll()
        }
    }

// ──────────────────────────────────────────────
// ─── Text model layout and rendering
// ──────────────────────────────────────────────

    override fun layoutText(size: Int) {
        // Marquee: only when enabled, single-line, and with the marquee alignment
        if (marqueeEnabled && maxLines == 1 && alignment == 4) {
            // The line is measured at scrollDistanceLimit instead of size, so its full width shows
            // how far it overflows.
            super.layoutText(scrollDistanceLimit)
            if (lineCount == 1) {
                val line = lines[0]
                val overflow = line.wid - size
                if (overflow > 0) {
                    // Text overflows: patch content width and line right edge, then start marquee
                    contentWidth = size
                    // The right edge is cut to the visible width, and drawLines clips to
                    // lState..rState.
                    line.rState = line.lState + size

                    // An overflow of 1-10px keeps the patched edges but falls through to the
                    // non-marquee reset.
                    if (overflow > 10) { // overflow of more than 10 pixels
                        // Marquee mode: set overflow flag for drawLines, prepare animator
                        overflowWidth = overflow
                        // The offset is clamped after relayout so the text never scrolls past its
                        // new end. For example, -300 with an overflow of 200 becomes -200.
                        if (scrollOffset < 0 && -scrollOffset > overflow) scrollOffset = -overflow // truncate scroll
                        // This must precede phase = 1, because cancelling depends on the old
                        // phase.
                        cancelScroll()
                        phase = 1

                        // Immediately evaluate visibility and potentially start scrolling after the 1st pause
                        if (shown && allowMarquee && baseAlpha != 0f) {
                            scrollState = 2 // start marquee
                            startScroll(true) // 1.5s wait
                        } else {
                            scrollState = 1
                        }
                        // Return here to skip the fallback reset below.
                        return
                    }
                }
            }
        } else {
            // Outside marquee mode, any set alignment is forced to 3 when the marquee is disabled.
            if (!marqueeEnabled && alignment > 0) alignment = 3 // default alignment if forced
            scrollOffset = 0
            super.layoutText(size)
        }
        // Fallback: non-marquee layout
        overflowWidth = 0
        // overflowWidth is 0 here, so drawLines uses regular rendering.
        resetScroll()
    }

    // ──────────────────────────────────────────────
    // ─── ItemView: attach / detach / visibility
    // ──────────────────────────────────────────────

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val viewParent = parent
        // Marquee is allowed unless the parent is an ItemContainer whose marqueesStopped is set.
        // Such a parent is cast to AAItemView.
        allowMarquee = viewParent !is ItemContainer || !(viewParent as AAItemView).marqueesStopped
    }

    override fun onDetachedFromWindow() {
        // Stops any pending pause callback or running animator before the view leaves the window.
        resetScroll()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        shown = isVisible
        updateScrollState()
        super.onVisibilityAggregated(isVisible)
    }

    override fun onVisibilityChanged(changedView: View, newVisibility: Int) {
        // Before N, shown is derived from this view's visibility and isShown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // onVisibilityAggregated exists only since N
            shown = newVisibility == View.VISIBLE && isShown
            updateScrollState()
        }
        super.onVisibilityChanged(changedView, newVisibility)
    }

    override fun setBaseAlpha(alpha: Float) {
        super.setBaseAlpha(alpha)
        // Alpha 0 pauses the marquee, and a nonzero alpha can resume it.
        updateScrollState()
    }

    // ──────────────────────────────────────────────
    // ─── Rendering
    // ──────────────────────────────────────────────

    override fun drawLines(canvas: Canvas, lines: Array<TextLine>, numLines: Int,
                           rBuffer: CharArrayBuffer, paint: Paint) {
        // overflowWidth is nonzero only in marquee mode.
        if (overflowWidth != 0) {
            when (numLines) {
                1 -> { // single line marquee
                    val line = lines[0]
                    if (line.length > 0) { // marquee text: clip, translate, draw - everything just once
                        val outlinePaint = outlinePaint
                        if (outlinePaint != null) {
                            // The outline is drawn before the clip and translate, so it stays
                            // fixed while the text scrolls.
                            canvas.drawRect(line.lState.toFloat(), (line.dState + ascentOffset).toFloat(),
                                    (line.rState - 1).toFloat(), (line.end + ascentOffset - 1).toFloat(),
                                    outlinePaint)
                        }
                        // Clips only horizontally, to the visible line span. The vertical bounds
                        // of ±2^30 leave height unclipped.
                        canvas.clipRect(line.lState, -1073741824, line.rState, 1073741823)
                        // The translate comes after the clip, so the clip stays in view
                        // coordinates while only the text moves.
                        canvas.translate(scrollOffset.toFloat(), 0f) // change offset (scroll) only!
                        canvas.drawText(rBuffer.data, line.from, line.length, line.lState.toFloat(), line.offset,
                                paint)
                    }
                    // Integer.MIN_VALUE means no ellipsis.
                    if (line.ellipsisX != Integer.MIN_VALUE) canvas.drawText("\u2026", 0, 1, line.ellipsisX.toFloat(), line.offset, paint)

                }
                else -> return // more than one line in marquee mode; draw nothing
            }
        } else super.drawLines(canvas, lines, numLines, rBuffer, paint)
    }

    companion object {
        @JvmField
        val IDLE_STATE = 0
    }

}
