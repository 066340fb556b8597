/*
 * Draws a list's fast-scroll control and handles its touches in one of several integer modes: -1
 * leaves scrolling to the platform scrollbars, 0 shows nothing, 1 and 3 show a draggable thumb,
 * and 2 shows a strip of letters that jumps the list to a section. The owner supplies scroll
 * metrics, the scroll target, the letters and the popup through the ListScroller overrides, then
 * switches modes with changeMode, which starts thumb or text fades and re-lays out the indicator.
 * In the thumb modes dragState moves from 0 to 1 on a press and to 2 once the touch slop is
 * passed, and thumb movement becomes scroll deltas on the target. In the letter mode touches map y
 * to a slot index, jump the target to the matching cursor section and refresh the popup. fadeThumb
 * and fadeText start animations from the current alpha of the thumb drawable and text paint, and
 * onDraw skips each part while its alpha is zero.
 */
package com.lanvobex.widget.list

import shared.AnimCancelable
import shared.LockableList
import shared.ScrollerConfig
import shared.ScrollTarget
import shared.AttrReader
import shared.PhaseRunnable
import shared.ScrollMetrics
import shared.ItemPosition
import shared.FaderInitializer
import common.StyleableAttrs
import shared.ListScroller
import shared.ListIndexer
import shared.PositionScroller
import shared.RippleStateHandler
import shared.UsbFormatUtils
import shared.TextStyleUtils
import shared.LazyFactory
import shared.CursorItemInfo
import common.ActivityUtils
import shared.ItemInfoHost

import android.content.Context
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.base.NonOverlappingView

import kotlin.math.abs

class ListScrollerView : NonOverlappingView, ListScroller {

    /**
     * Display mode: -1 platform scrollbars, 0 hidden, 1 and 3 draggable thumb (3 also refreshes
     * the popup while dragging), 2 letter index strip. Set it through changeMode so that fades and
     * layout follow.
     */
    @JvmField var mode = 0
    /**
     * 0 idle, 1 thumb pressed but not yet past the touch slop, 2 dragging (thumb or letter strip);
     * isDragging reports true for 1 or 2.
     */
    @JvmField var dragState = 0

    /**
     * Event time of the latest thumb-mode touch, returned by getLastTouchTime; letter-strip
     * touches do not update it.
     */
    @JvmField var lastEventTime: Long = 0

    /**
     * Top of the thumb in view pixels; in the letter mode it holds the last touch y instead, which
     * updatePopup adds to the view's own y.
     */
    @JvmField var thumbY = 0f

    /**
     * Thumb size in pixels, taken from the drawable's intrinsic size or a density-scaled default;
     * invalidateDrawable replaces both values when the intrinsic size changes.
     */
    @JvmField var thumbWidth = 0
    @JvmField var thumbHeight = 0

    /**
     * Supplied by the owner; while null every compute*Scroll* override returns 0 and
     * updateThumbPosition leaves thumbY as it is.
     */
    @JvmField var scrollInfo: ScrollMetrics? = null
    /**
     * List that receives jumps, scroll deltas and drag callbacks; onTouchEvent declines every
     * touch while it is null.
     */
    @JvmField var scrollTarget: ScrollTarget? = null

    @JvmField val dividerPaint = Paint()
    @JvmField val textPaint = Paint()
    /**
     * One-character buffer reused by onDraw for each letter, so drawing allocates nothing per
     * letter.
     */
    @JvmField val charBuffer = CharArray(1)
    @JvmField val thumbDrawable: Drawable
    @JvmField var backgroundDrawable: Drawable? = null
    /**
     * Background drawn behind the selected letter, or behind the cap slot when the cap is
     * selected.
     */
    @JvmField val selectedDrawable: Drawable?
    @JvmField var indexDrawable: Drawable? = null
    /**
     * Optional extra slot above the letters; when present it takes index -1 and every letter moves
     * down by one item height.
     */
    @JvmField var capDrawable: Drawable? = null
    /**
     * Remembers whether the cap was last given the pressed state, so setState runs only when that
     * changes.
     */
    @JvmField var capPressed = false

    /**
     * One strip slot per character; layoutIndicator, onDraw and onTouchEvent use !!, so it must
     * stay non-null.
     */
    @JvmField var letters: String? = null
    /**
     * Strip height and top in view pixels, per-slot height and baseline offset, all computed by
     * layoutIndicator in mode 2.
     */
    @JvmField var indicatorHeight = 0
    @JvmField var indicatorTop = 0
    @JvmField var itemHeight = 0f
    @JvmField var textOffset = 0f
    /**
     * Read only when fixedHeight is Integer.MIN_VALUE, meaning the height attribute was a fraction
     * of the view height.
     */
    @JvmField var heightFraction = 0f
    /**
     * Strip height rule: a positive pixel height, Integer.MIN_VALUE for a fraction held in
     * heightFraction, or Integer.MAX_VALUE (or zero and below) to fill the view minus topPadding
     * and bottomPadding.
     */
    @JvmField val fixedHeight: Int
    /**
     * Letter text size as a multiple of the slot height; 1 by default.
     */
    @JvmField val textSizeScale: Float
    /**
     * Strip-specific paddings from attributes, used by the letter layout and drawing; the thumb
     * modes use the view's own padding instead.
     */
    @JvmField val topPadding: Int
    @JvmField val bottomPadding: Int
    @JvmField val leftPadding: Int
    @JvmField val rightPadding: Int

    /**
     * While positive, modes -1 and 0 still run onDraw and awakenScrollBars keeps the platform
     * scrollbars from showing.
     */
    @JvmField var activeCount = 0
    /**
     * Finger y at the previous thumb-drag event, so each move applies only the change since then.
     */
    @JvmField var lastTouchY = 0f
    /**
     * Press position for the thumb; each axis advances by one slop once that axis crosses it.
     */
    @JvmField val pressPoint = PointF()
    /**
     * Slot under the finger: a letter index, -1 for the cap, or Integer.MIN_VALUE when nothing is
     * selected, so the first indexAt result always counts as a change.
     */
    @JvmField var selectedIndex = Integer.MIN_VALUE
    /**
     * Color for the selected letter, re-read from textColors whenever the drawable state changes.
     */
    @JvmField var highlightColor = 0

    @JvmField var popup: ListIndexer? = null
    @JvmField var positionFixed = false
    /**
     * Set while this view changes its own drawables' bounds, so invalidateDrawable returns at once
     * instead of re-measuring or redrawing.
     */
    @JvmField var ignoreDrawableChanges = false

    /**
     * Created lazily on first use; fadeThumb and fadeText cast their values to AnimCancelable.
     */
    @JvmField val thumbFader = LazyFactory.create(FaderInitializer(this, 0))
    @JvmField val textFader = LazyFactory.create(FaderInitializer(this, 1))

    /**
     * Fractions of the laid-out width and height that onLayout uses to place the view's pivot; the
     * default 0.5 centers it.
     */
    @JvmField val pivotXFraction: Float
    @JvmField val pivotYFraction: Float

    /**
     * Color state list for the letters; also tints the cap and supplies highlightColor for each
     * state.
     */
    @JvmField val textColors: ColorStateList

    /**
     * Posted when a letter-strip drag ends, delayed by the pressed-state duration; a new
     * ACTION_DOWN removes any pending post.
     */
    @JvmField val releaseRunnable = PhaseRunnable(8, this)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : this(context, attrs, defStyle, 0)

    /**
     * Reads all styled attributes once and keeps mutated copies of the drawables, so their alpha,
     * bounds and tint changes do not reach other users of the same resource.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defResId: Int) : super(context, attrs, defStyle, defResId) {
        // The view paints its own thumb and letters, so onDraw must run.
        setWillNotDraw(false)
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        // A failure while setting the over-scroll mode is logged and construction continues.
        try {
            overScrollMode = View.OVER_SCROLL_ALWAYS
        } catch (t: Throwable) {
            Log.e("ListScrollerView", "", t)
        }
        val theme = context.theme
        val a = theme.obtainStyledAttributes(attrs, StyleableAttrs.LIST_SCROLLER_VIEW, defStyle, defResId)

        val thumb = a.getDrawable(5)
        val bg = a.getDrawable(6)
        backgroundDrawable = bg

        pivotXFraction = a.getFraction(8, 1, 1, 0.5f)
        pivotYFraction = a.getFraction(9, 1, 1, 0.5f)

        selectedDrawable = a.getDrawable(11)
        topPadding = a.getDimensionPixelSize(17, ZERO_VALUE)
        bottomPadding = a.getDimensionPixelSize(18, ZERO_VALUE)
        leftPadding = a.getDimensionPixelSize(15, ZERO_VALUE)
        rightPadding = a.getDimensionPixelSize(16, ZERO_VALUE)

        indexDrawable = a.getDrawable(10)
        textSizeScale = a.getFloat(12, 1f)
        letters = "0ABCDEFGHIJKLMNOPQRSTUVWXYZ#"
        // The height attribute's type picks the strip height rule: a dimension gives fixed pixels,
        // a fraction gives a share of the view height, and any other type (or none) fills the
        // padded height.
        when (a.getType(19)) {
            TypedValue.TYPE_DIMENSION -> fixedHeight = a.getDimensionPixelSize(19, ZERO_VALUE)
            TypedValue.TYPE_FRACTION -> {
                heightFraction = a.getFraction(19, 1, 1, 1f)
                fixedHeight = Integer.MIN_VALUE
            }
            else -> fixedHeight = Integer.MAX_VALUE
        }
        val cap = a.getDrawable(13)
        if (cap != null) {
            capDrawable = cap.mutate()
            cap.callback = this
        }

        val drawable: Drawable
        // With no thumb attribute a solid color drawable of 16 by 64 dp is used; at density 2 that
        // is (32 + 0.5).toInt() = 32 by 128 pixels.
        if (thumb == null) {
            drawable = ColorDrawable(0xFFFF00FF.toInt())
            thumbDrawable = drawable
            val metrics = context.resources.displayMetrics
            thumbWidth = (16f * metrics.density + 0.5f).toInt()
            thumbHeight = (metrics.density * 64f + 0.5f).toInt()
        } else {
            drawable = thumb.mutate() ?: throw AssertionError()
            thumbDrawable = drawable
            thumbWidth = drawable.intrinsicWidth
            thumbHeight = drawable.intrinsicHeight
        }

        // Bounds start at the origin because onDraw translates the canvas to the thumb's position;
        // alpha 0 keeps the thumb invisible until a fade raises it.
        drawable.setBounds(0, 0, thumbWidth, thumbHeight)
        drawable.alpha = 0
        drawable.callback = this
        // The background also starts fully transparent.
        if (bg != null) {
            backgroundDrawable = bg.mutate()
            backgroundDrawable!!.alpha = 0
            backgroundDrawable!!.callback = this
        }
        if (indexDrawable != null) {
            indexDrawable = indexDrawable!!.mutate()
            indexDrawable!!.callback = this
        }

        isClickable = true

        // A divider color of 0 turns the divider lines off in onDraw.
        dividerPaint.color = a.getColor(22, Color.BLACK)
        dividerPaint.isAntiAlias = false
        dividerPaint.strokeWidth = 1f
        textPaint.color = Color.BLACK
        textPaint.textAlign = Paint.Align.CENTER
        textColors = TextStyleUtils.loadTextColors(context, theme, a, textPaint, null, ZERO_VALUE,
                1, 3, 2,
                7, 4, -1, 20)
        // Recycled only after every attribute, including the text colors, has been read.
        a.recycle()
        // Letters also start fully transparent; fadeText raises their alpha.
        textPaint.color = textColors.defaultColor
        textPaint.alpha = 0
        highlightColor = Color.RED

        // The cap follows the same color states as the letters.
        if (cap != null) {
            cap.setTintList(textColors)
        }
    }

    /**
     * These setters only store references; nothing is laid out or redrawn until the next layout,
     * mode change or touch.
     */
    override fun attachPopup(popup: ListIndexer) {
        this.popup = popup
    }

    override fun updateLetters(letters: String) {
        this.letters = letters
    }

    override fun updateScrollInfo(scrollInfo: ScrollMetrics) {
        this.scrollInfo = scrollInfo
    }

    override fun updateScrollTarget(scrollTarget: ScrollTarget) {
        this.scrollTarget = scrollTarget
    }

    override fun isDragging(): Boolean {
        val s = dragState
        return s == 1 || s == 2
    }

    override fun currentMode(): Int {
        return mode
    }

    /**
     * Repeating the current mode does nothing; otherwise the parts for the new mode are faded and
     * the indicator is laid out again.
     */
    override fun changeMode(mode: Int) {
        if (this.mode != mode) {
            this.mode = mode
            when (mode) {
                -1 -> if (!fadeText(false) && !fadeThumb(false)) {
                    isVerticalScrollBarEnabled = this.mode == -1
                }
                // Hidden mode fades out both the letters and the thumb.
                0 -> {
                    fadeText(false)
                    fadeThumb(false)
                }
                // Reading isScrollable fades the thumb in when the content is longer than the
                // viewport and out otherwise, while the letters fade out.
                1 -> {
                    fadeText(false)
                    isScrollable
                }
                // The letter strip fades its text in and the thumb out.
                2 -> {
                    fadeText(true)
                    fadeThumb(false)
                }
                3 -> {
                    fadeText(false)
                    isScrollable
                }
            }
            // Runs after the fades so the geometry matches the new mode.
            layoutIndicator()
        }
    }

    override fun getLastTouchTime(): Long {
        return lastEventTime
    }

    /**
     * In modes 0 to 3 the custom control replaces the platform scrollbars: the thumb modes report
     * whether the thumb is shown and redraw when it is not, and modes 0 and 2 report false. Only
     * mode -1 and other values reach the platform, and only while activeCount is zero.
     */
    override fun awakenScrollBars(): Boolean {
        when (mode) {
            0 -> return false
            1, 3 -> {
                if (!isScrollable) {
                    invalidate()
                    return false
                }
                return true
            }
            2 -> return false
            else -> return if (activeCount > 0) false else super.awakenScrollBars()
        }
    }

    /**
     * Same mode handling as the overload without arguments.
     */
    override fun awakenScrollBars(startDelay: Int, invalidate: Boolean): Boolean {
        when (mode) {
            0 -> return false
            1, 3 -> {
                if (!isScrollable) {
                    invalidate()
                    return false
                }
                return true
            }
            2 -> return false
            else -> return if (activeCount > 0) false else super.awakenScrollBars(startDelay, invalidate)
        }
    }

    /**
     * Returns whether a thumb fade runs after the call, starting one from the drawable's current
     * alpha when needed.
     */
    fun fadeThumb(fadeIn: Boolean): Boolean {
        return animateFade(thumbFader.value as AnimCancelable, fadeIn, thumbDrawable.alpha)
    }

    fun fadeText(fadeIn: Boolean): Boolean {
        return animateFade(textFader.value as AnimCancelable, fadeIn, textPaint.alpha)
    }

    /**
     * Each scroll computation forwards to the supplied metrics, so the platform scrollbars in mode
     * -1 describe the list rather than this view.
     */
    override fun computeHorizontalScrollExtent(): Int {
        return scrollInfo?.horizontalExtent ?: 0
    }

    override fun computeHorizontalScrollOffset(): Int {
        return scrollInfo?.horizontalOffset ?: 0
    }

    override fun computeHorizontalScrollRange(): Int {
        return scrollInfo?.horizontalRange ?: 0
    }

    override fun computeVerticalScrollExtent(): Int {
        return scrollInfo?.verticalExtent ?: 0
    }

    override fun computeVerticalScrollOffset(): Int {
        return scrollInfo?.verticalOffset ?: 0
    }

    override fun computeVerticalScrollRange(): Int {
        return scrollInfo?.verticalRange ?: 0
    }

    /**
     * Maps the scroll offset to a thumb top within the padded track. With range 1000, extent 200,
     * offset 400, height 500, thumbHeight 100 and no padding: 400 / 800 = 0.5, so thumbY = 0.5 *
     * 400 = 200.
     */
    fun updateThumbPosition() {
        val height = height
        val paddingTop = paddingTop
        val paddingBottom = paddingBottom
        val info = scrollInfo
        if (info == null || info.verticalRange <= 0) return
        val range = info.verticalRange
        val offset = info.verticalOffset
        // When range equals extent this divides by zero, which gives NaN for offset 0 or an
        // infinity otherwise; the clamp below turns these into 0 or 1.
        var scrollY: Float = offset.toFloat() / (range - info.verticalExtent).toFloat()
        // Keep the fraction within 0..1
        if (scrollY.isNaN() || scrollY < 0f) {
            scrollY = 0f
        } else if (scrollY.isInfinite() || scrollY > 1f) {
            scrollY = 1f
        }
        thumbY = scrollY * (height - thumbHeight - paddingTop - paddingBottom) + paddingTop.toFloat()
    }

    /**
     * Forwarding the hotspot lets the thumb and selection effects start at the finger.
     */
    override fun drawableHotspotChanged(x: Float, y: Float) {
        super.drawableHotspotChanged(x, y)
        thumbDrawable.setHotspot(x, y)
        if (selectedDrawable != null) selectedDrawable.setHotspot(x, y)
    }

    /**
     * The state goes only to the drawables in use for the current mode: the thumb in 1 and 3, the
     * index background and selection in 2. highlightColor updates in every mode and falls back to
     * red when no state matches.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val state = drawableState
        val m = mode
        if (m == 1 || m == 3) {
            if (thumbDrawable.isStateful) thumbDrawable.state = state
        }
        if (m == 2) {
            val ind = indexDrawable
            if (ind != null && ind.isStateful) ind.state = state
            val sel = selectedDrawable
            if (sel != null && sel.isStateful) sel.state = state
        }
        highlightColor = textColors.getColorForState(state, Color.RED)
    }

    /**
     * Recomputes geometry for the current mode; changeMode and onLayout call it, and its results
     * depend on the view already having a size.
     */
    fun layoutIndicator() {
        val m = mode
        when (m) {
            // A hidden control takes no clicks.
            0 -> setClickable(false)
            -1 -> setClickable(true)
            2 -> {
                setClickable(true)
                // The cap takes a slot of its own, so 28 letters plus a cap give 29 slots.
                var count = letters!!.length
                val cd = capDrawable
                if (cd != null) count += 1
                ignoreDrawableChanges = true
                val height = height
                val h = height - topPadding - bottomPadding
                var top: Int
                // Fraction case, centered: with height 1000 and fraction 0.8, fh = 800 and top =
                // (1000 - 800) / 2 = 100.
                if (fixedHeight == Integer.MIN_VALUE) {
                    val fh = (height * heightFraction + 0.5f).toInt()
                    top = (height - fh) / 2
                    indicatorHeight = fh
                } else if (fixedHeight == Integer.MAX_VALUE || fixedHeight <= 0) {
                    top = topPadding
                    indicatorHeight = h
                } else {
                    top = (height - fixedHeight) / 2
                    indicatorHeight = fixedHeight
                }
                // Slots share the strip evenly; 580 px over 29 slots gives 20 px each, and the
                // text size is that times textSizeScale.
                val itemH = indicatorHeight.toFloat() / count
                val size = itemH * textSizeScale
                textPaint.textSize = size
                // Baseline offset inside a slot that centers the ascent-minus-descent height: with
                // itemH 20 and a text height of 14, offset = 20 - 3 = 17.
                val textHeight = -textPaint.ascent() - textPaint.descent()
                val offset = itemH - (itemH - textHeight) / 2.0f
                indicatorTop = top
                textOffset = offset
                itemHeight = itemH
                // The index background and cap fit the strip width between the strip paddings.
                val dw = width - rightPadding - leftPadding
                indexDrawable?.setBounds(0, 0, dw, indicatorHeight)
                if (cd != null) {
                    // The cap is a square one slot high, narrowed to the strip width and centered.
                    // itemH 20 with dw 30 gives w 20 and left 5; with dw 16, w is 16 and offsetY 2
                    // centers it vertically.
                    val intrinsicWidth = (itemH + 0.5f).toInt()
                    val w = if (dw > intrinsicWidth) intrinsicWidth else dw
                    val left = (dw - w) / 2
                    val offsetY = (intrinsicWidth - w) / 2
                    cd.setBounds(left, offsetY, left + w, w + offsetY)
                }
                ignoreDrawableChanges = false
            }
            // Thumb modes: the background fills a column suggestedMinimumWidth wide at the right
            // edge, shifted by paddingLeft, between the vertical paddings, and then the thumb is
            // placed from the scroll offset.
            1, 3 -> {
                ignoreDrawableChanges = true
                val pt = paddingTop
                val pb = paddingBottom
                val pr = paddingRight
                val w = width
                val h = height
                val left = paddingLeft + w - suggestedMinimumWidth
                if (backgroundDrawable != null) {
                    backgroundDrawable!!.setBounds(left, pt, w - pr, h - pb)
                }
                updateThumbPosition()
                ignoreDrawableChanges = false
                setClickable(true)
            }
        }
    }

    /**
     * Converts a view y to a slot by flooring against itemHeight. Without a cap the result is at
     * least 0; with a cap slot 0 becomes -1 and letters start at 0. For example indicatorTop 100,
     * itemHeight 20, y 145 gives floor 2, which is letter 1. Results past the last letter are not
     * limited here; onTouchEvent clamps them.
     */
    fun indexAt(y: Float): Int {
        val floor = kotlin.math.floor(((y - indicatorTop) / itemHeight).toDouble()).toFloat().toInt()
        if (capDrawable != null) {
            val idx = floor - 1
            return if (idx < -1) -1 else idx
        }
        return if (floor < 0) 0 else floor
    }

    /**
     * Clears the drag and the pressed state and lets the parent intercept again. Only a real drag
     * (state 2) calls onScrollerDragEnd and returns true, so ACTION_UP is consumed only when a
     * drag took place.
     */
    fun cancelDrag(target: ScrollTarget?): Boolean {
        if (dragState == 0) return false
        isPressed = false
        parent?.requestDisallowInterceptTouchEvent(false)
        if (dragState == 2) {
            dragState = 0
            target?.onScrollerDragEnd()
            return true
        }
        dragState = 0
        return false
    }

    override fun getSuggestedMinimumHeight(): Int {
        return thumbHeight
    }

    /**
     * At least the thumb plus horizontal padding, or minimumWidth when that is larger.
     */
    override fun getSuggestedMinimumWidth(): Int {
        val minimum = minimumWidth
        val base = thumbWidth + paddingLeft + paddingRight
        return if (minimum > base) minimum else base
    }

    /**
     * Places and fills the section popup. A codepoint of 0 reads the section letter from the
     * list's cursor at its current item, a positive code shows that character in upper case, and a
     * negative value hides the popup.
     */
    fun updatePopup(codepoint: Int) {
        val p = popup ?: return
        val mode = mode
        // The view's own y plus thumbY, which is the thumb (or the touch, in mode 2) in the
        // parent's coordinates.
        var y = y + thumbY
        val itemSize = if (mode == 2) itemHeight else thumbHeight.toFloat()
        val viewSize = width.toFloat()
        val handleSize = if (mode == 1 || mode == 3) thumbDrawable.intrinsicWidth.toFloat() else 0f
        val scale = scaleX
        val proactive = mode == 2
        val popupView = p as ListIndexerPopupView

        // With animDuration 1 the popup follows the finger vertically, centered on it in mode 2,
        // and is clamped so it stays between the parent's top and bottom.
        if (popupView.animDuration == 1) {
            val popupSize = popupView.height
            if (proactive) y = (popupView.top + (y + 0.5f).toInt() - popupSize / 2).toFloat()
            val newY = popupView.top + (0.5f + y).toInt()
            when {
                newY < 0 -> y = -popupView.top.toFloat()
                else -> {
                    val parent = popupView.parent as View
                    val parentHeight = parent.height
                    if (newY + popupSize > parentHeight) y = (parentHeight - popupSize - popupView.top).toFloat()
                }
            }
            popupView.translationY = y
        } else if (codepoint < 0) {
            if (popupView.scrollState != 0) {
                popupView.setPopupShown(false)
                popupView.scrollState = 0
            }
            return
        }

        // The list's current item index doubles as the cursor row to read.
        val list = popupView.list ?: return
        val itemState = list.itemStore.getItemState()
        val count = (itemState.itemPosition as ItemPosition).index
        val cb = popupView.charBuffer
        val oldLen = cb.sizeCopied
        // The previously shown character, kept so unchanged text is not sent again.
        val oldChar: Char = if (oldLen > 0) cb.data[0] else ' '

        // The first update after the popup was hidden shows it again.
        val state = popupView.scrollState
        if (state == 0 && state != 1) {
            popupView.setPopupShown(true)
            popupView.setVisibility(View.VISIBLE)
            popupView.scrollState = 1
        }

        // The cursor is read only when the list's index changed since the last lookup.
        if (codepoint == 0) {
            if (count == popupView.lastIndex) return
            popupView.lastIndex = count
            val adapter = ActivityUtils.getItemInfo(itemState)
            // The section column's string is copied into the buffer and cut to its first character
            // in upper case; a source without a cursor clears the buffer.
            if (adapter is CursorItemInfo) {
                val col = adapter.sectionColumn
                if (col != -1) {
                    val cursor: Cursor? = adapter.cursor
                    if (count >= 0) {
                        if (cursor != null) {
                            if (adapter.rowCount != 0) {
                                if (cursor.moveToPosition(count)) cursor.copyStringToBuffer(col, cb)
                            }
                        }
                    }
                }
                if (cb.sizeCopied >= 1) {
                    cb.sizeCopied = 1
                    cb.data[0] = Character.toUpperCase(cb.data[0])
                }
            } else {
                cb.sizeCopied = 0
            }
            // Skips showText when the length and first character match what is already shown.
            if (oldLen == cb.sizeCopied && (oldLen == 0 || oldChar == cb.data[0])) return
        } else if (codepoint > 0 && codepoint < 65535) {
            val upper = Character.toUpperCase(codepoint.toChar())
            if (oldChar == upper) return
            cb.sizeCopied = 1
            cb.data[0] = upper
        } else if (codepoint < 0) {
            if (popupView.scrollState != 0) {
                popupView.setPopupShown(false)
                popupView.scrollState = 0
            }
            return
        }
        popupView.showText(cb, 0)
    }

    /**
     * Changes made by this view itself are ignored. For the thumb, a new non-negative intrinsic
     * size becomes thumbWidth and thumbHeight and the bounds are reset at the origin with the
     * guard on, so this call does not run again, and then the view redraws. Other drawables take
     * the platform path.
     */
    override fun invalidateDrawable(drawable: Drawable) {
        if (ignoreDrawableChanges) return
        if (drawable === thumbDrawable) {
            val w = drawable.intrinsicWidth
            val h = drawable.intrinsicHeight
            if (w >= 0 && h >= 0 && (w != thumbWidth || h != thumbHeight)) {
                thumbWidth = w
                thumbHeight = h
                ignoreDrawableChanges = true
                drawable.setBounds(0, 0, w, h)
                ignoreDrawableChanges = false
            }
            invalidate()
        } else {
            super.invalidateDrawable(drawable)
        }
    }

    override fun jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState()
        AUtils.jumpLayersToCurrentState(thumbDrawable)
        val sel = selectedDrawable
        if (sel != null) AUtils.jumpLayersToCurrentState(sel)
        val cap = capDrawable
        if (cap != null) AUtils.jumpLayersToCurrentState(cap)
    }

    /**
     * Not a plain read: it fades the thumb in when the content is longer than the viewport, out
     * otherwise, and returns fadeThumb's result.
     */
    val isScrollable: Boolean
        get() {
            val info = scrollInfo
            return if (info != null && info.verticalExtent < info.verticalRange) fadeThumb(true) else fadeThumb(false)
        }

    /**
     * The drawables' visibility follows the view's while it is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val v = visibility == View.VISIBLE
        thumbDrawable.setVisible(v, false)
        if (selectedDrawable != null) selectedDrawable.setVisible(v, false)
        if (capDrawable != null) capDrawable!!.setVisible(v, false)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        thumbDrawable.setVisible(false, false)
        if (selectedDrawable != null) selectedDrawable.setVisible(false, false)
        if (capDrawable != null) capDrawable!!.setVisible(false, false)
    }

    /**
     * Draws nothing in modes -1 and 0 unless activeCount is positive. The thumb part and the
     * letter part each draw only while their alpha is non-zero, so both can show during a
     * crossfade.
     */
    override fun onDraw(canvas: Canvas) {
        val m = mode
        if (m != -1 && m != 0 || activeCount > 0) {
            val thumb = thumbDrawable
            val thumbAlpha = thumb.alpha
            if (thumbAlpha != 0) {
                if (backgroundDrawable != null) backgroundDrawable!!.draw(canvas)
                // During a drag thumbY follows the finger, so it is not recomputed from the scroll
                // offset; positionFixed freezes it as well.
                if (dragState != 2) {
                    when (mode) {
                        1, 3 -> {
                            if (!positionFixed) updateThumbPosition()
                        }
                    }
                }
                // The thumb is right-aligned inside the right padding, with its top at thumbY
                // rounded to whole pixels.
                val rx = width - thumbWidth - paddingRight
                val ry = (0.5f + thumbY).toInt()
                canvas.save()
                canvas.translate(rx.toFloat(), ry.toFloat())
                thumb.draw(canvas)
                canvas.restore()
            }

            val tp = textPaint
            val textAlpha = tp.alpha
            if (textAlpha != 0) {
                // Letters are drawn in strip coordinates that start at leftPadding and
                // indicatorTop.
                val save = canvas.save()
                canvas.translate(leftPadding.toFloat(), indicatorTop.toFloat())
                val w = width - leftPadding - rightPadding
                val endX = w.toFloat()
                val text = letters!!
                val count = text.length
                val startX = (w / 2).toFloat()
                val tOff = textOffset
                val itemH = itemHeight
                val origColor = tp.color
                val idx = selectedIndex
                if (indexDrawable != null) indexDrawable!!.draw(canvas)

                var top = 0f
                ignoreDrawableChanges = true
                val sel = selectedDrawable
                val cap = capDrawable
                // The cap fills the first slot. When it is selected (index -1) the selection
                // drawable goes behind it, and the letters start one slot lower.
                if (cap != null) {
                    if (idx == -1 && sel != null) {
                        val st = (0.0f + 0.5f).toInt()
                        val end = ((top + itemH) + 0.5f).toInt()
                        sel.setBounds(0, st, w, end)
                        sel.draw(canvas)
                    }
                    cap.draw(canvas)
                    top += itemH
                }
                // Each letter gets the selection background and highlight color when selected and
                // a divider at its top edge, and is drawn centered at the baseline offset.
                for (i in 0 until count) {
                    val ch = text[i]
                    charBuffer[0] = ch
                    if (i == idx) {
                        tp.color = highlightColor
                        if (sel != null) {
                            val st = (top + 0.5f).toInt()
                            val end = ((top + itemH) + 0.5f).toInt()
                            sel.setBounds(0, st, w, end)
                            sel.draw(canvas)
                        }
                    }
                    // The divider above the very first slot is left out, and none are drawn when
                    // the divider color is 0.
                    if ((i != 0 || cap != null) && dividerPaint.color != 0) {
                        canvas.drawLine(0f, top, endX, top, dividerPaint)
                    }
                    canvas.drawText(charBuffer, 0, 1, startX, top + tOff, tp)
                    // The default color is restored so only the selected letter uses the
                    // highlight.
                    if (i == idx) {
                        tp.color = origColor
                    }
                    top += itemH
                }
                ignoreDrawableChanges = false
                canvas.restoreToCount(save)
            }
        }
    }

    /**
     * Platform scrollbars are painted in the foreground pass, so they appear only in mode -1.
     */
    override fun onDrawForeground(canvas: Canvas) {
        if (mode == -1) {
            super.onDrawForeground(canvas)
        }
    }

    /**
     * Pivots move only when the bounds change; width 40 with fraction 0.5 gives pivotX 20.5. The
     * indicator is laid out on every pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (changed) {
            pivotX = (right - left) * pivotXFraction + 0.5f
            pivotY = (bottom - top) * pivotYFraction + 0.5f
        }
        layoutIndicator()
    }

    /**
     * resolveSize keeps the width within an AT_MOST limit; getDefaultSize takes the whole offered
     * height for AT_MOST and EXACTLY.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val suggestedWidth = suggestedMinimumWidth
        val suggestedHeight = suggestedMinimumHeight
        val w = View.resolveSize(suggestedWidth, widthMeasureSpec)
        val h = View.getDefaultSize(suggestedHeight, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    /**
     * Touch handling splits by mode: -1 and 0 never consume touches, 2 and any other value that is
     * not a thumb mode drive the letter strip, and 1 and 3 drive the thumb.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val m = mode

        when (m) {
            -1, 0 -> return false
        }

        // Letter index strip: every mode except the thumb modes 1 and 3
        if (m != 1 && m != 3) {
            val y = event.y
            val top = indicatorTop.toFloat()
            val bottom = (indicatorTop + indicatorHeight).toFloat()
            // With no target nothing can scroll, so the touch is declined.
            val targetCaught = scrollTarget ?: return false

            // A LockableList target with the 8 bit set in lockFlags refuses touches, and an active
            // strip drag is released the same way as on ACTION_UP.
            if (targetCaught is LockableList) {
                if ((targetCaught as PowerList).lockFlags and 8 != 0) {
                    if (dragState == 2) {
                        parent.requestDisallowInterceptTouchEvent(false)
                        postDelayed(releaseRunnable, ViewConfiguration.getPressedStateDuration().toLong())
                    }
                    return false
                }
            }

            val action = event.actionMasked
            val enabledState = ENABLED_STATE_SET
            val pressedState = PRESSED_ENABLED_STATE_SET
            val cap = capDrawable

            when (action) {
                // A down strictly inside the strip starts a drag at once, without any slop: any
                // running scroll animation stops, the parent may not intercept, and the pressed
                // state shows.
                MotionEvent.ACTION_DOWN -> {
                    removeCallbacks(releaseRunnable)
                    if (y > top && y < bottom) {
                        dragState = 2
                        val animator = targetCaught.getScrollAnimator()
                        if (animator is ScrollerConfig) animator.stop()
                        parent.requestDisallowInterceptTouchEvent(true)
                        drawableHotspotChanged(event.x, y)
                        isPressed = true
                        invalidate()
                    }
                    // A down outside the strip is declined unless a strip drag was already active.
                    if (dragState != 2) return false

                    // Haptic feedback and the cap's state change only when the slot under the
                    // finger changes.
                    if (y > top && y < bottom) {
                        val newIndex = indexAt(y)
                        if (newIndex != selectedIndex) {
                            if (cap != null) {
                                if (newIndex == -1) {
                                    if (!capPressed) {
                                        cap.setState(pressedState)
                                        capPressed = true
                                    }
                                } else if (capPressed) {
                                    cap.setState(enabledState)
                                    capPressed = false
                                }
                            }
                            AttrReader.performFeedback(this, 3)
                        }
                        // Stored for updatePopup, which places the popup at this y.
                        thumbY = y
                        selectedIndex = newIndex
                        // Slots past the end map to the last letter, so 28 letters and index 30
                        // give 27; the cap's -1 passes through.
                        val safeIndex = if (newIndex >= letters!!.length) letters!!.length - 1 else newIndex
                        var codepoint = 0
                        // The cap jumps the list to its first position and hides the popup through
                        // codepoint -1.
                        if (safeIndex == -1) {
                            if (targetCaught !is PositionScroller) throw AssertionError(targetCaught)
                            targetCaught.jumpToPosition(0)
                            codepoint = -1
                        } else if (targetCaught is ItemInfoHost) {
                            val itemInfo = (targetCaught as PowerList).itemStore.getItemInfo()
                            val adapter = if (itemInfo is CursorItemInfo) itemInfo else null
                            if (adapter != null) {
                                val pos = adapter.getPositionForSection(safeIndex)
                                if (pos != -1) {
                                    if (targetCaught !is PositionScroller) throw AssertionError(targetCaught)
                                    targetCaught.jumpToPosition(pos)
                                    codepoint = letters!![safeIndex].code
                                }
                            }
                        }
                        updatePopup(codepoint)
                        invalidate()
                        return true
                    }
                    return true
                }

                // Moves repeat the down path's selection logic, but only during a strip drag;
                // moves outside the strip are consumed without changing the selection.
                MotionEvent.ACTION_MOVE -> {
                    if (dragState != 2) return false
                    if (y > top && y < bottom) {
                        val newIndex = indexAt(y)
                        if (newIndex != selectedIndex) {
                            if (cap != null) {
                                if (newIndex == -1) {
                                    if (!capPressed) {
                                        cap.setState(pressedState)
                                        capPressed = true
                                    }
                                } else if (capPressed) {
                                    cap.setState(enabledState)
                                    capPressed = false
                                }
                            }
                            AttrReader.performFeedback(this, 3)
                        }
                        thumbY = y
                        selectedIndex = newIndex
                        val safeIndex = if (newIndex >= letters!!.length) letters!!.length - 1 else newIndex
                        var codepoint = 0
                        if (safeIndex == -1) {
                            if (targetCaught !is PositionScroller) throw AssertionError(targetCaught)
                            targetCaught.jumpToPosition(0)
                            codepoint = -1
                        } else if (targetCaught is ItemInfoHost) {
                            val itemInfo = (targetCaught as PowerList).itemStore.getItemInfo()
                            val adapter = if (itemInfo is CursorItemInfo) itemInfo else null
                            if (adapter != null) {
                                val pos = adapter.getPositionForSection(safeIndex)
                                if (pos != -1) {
                                    if (targetCaught !is PositionScroller) throw AssertionError(targetCaught)
                                    targetCaught.jumpToPosition(pos)
                                    codepoint = letters!![safeIndex].code
                                }
                            }
                        }
                        updatePopup(codepoint)
                        invalidate()
                        return true
                    }
                    return true
                }

                // Ending a strip drag gives interception back at once and posts releaseRunnable
                // after the pressed-state duration; dragState is not cleared here.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragState == 2) {
                        parent.requestDisallowInterceptTouchEvent(false)
                        postDelayed(releaseRunnable, ViewConfiguration.getPressedStateDuration().toLong())
                        return true
                    }
                    return false
                }

                else -> return false
            }
        }

        // Thumb modes 1 and 3
        if (m == 1 || m == 3) {
            val y = event.y
            val x = event.x
            // Recorded for every thumb-mode event, even ones that are later declined.
            lastEventTime = event.eventTime

            val targetCaught = scrollTarget ?: return false

            // A locked target cancels any thumb drag and refuses the touch.
            if (targetCaught is LockableList) {
                if ((targetCaught as PowerList).lockFlags and 8 != 0) {
                    cancelDrag(targetCaught)
                    return false
                }
            }

            val action = event.actionMasked
            val pt = pressPoint

            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // Only a down within the thumb's vertical span, edges included, arms a drag;
                    // state 1 then waits for the slop.
                    if (y >= thumbY && y <= thumbY + thumbHeight) {
                        pt.set(event.x, event.y)
                        dragState = 1
                        parent.requestDisallowInterceptTouchEvent(true)
                        drawableHotspotChanged(event.x, y)
                        isPressed = true
                        return true
                    }
                    return false
                }

                MotionEvent.ACTION_MOVE -> {
                    val ds = dragState
                    if (ds == 0) return false
                    // Once either axis moves a full slop, that axis of the press point advances by
                    // one slop and the target is asked to begin a drag; if it refuses, the state
                    // stays 1 and later moves ask again. With slop 16, a down at y 100 and a move
                    // to 120, pt.y becomes 116 and seeds lastTouchY, so later deltas count from
                    // 116.
                    if (ds == 1) {
                        val dx = x - pt.x
                        val dy = y - pt.y
                        val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
                        if (abs(dx) >= slop || abs(dy) >= slop) {
                            if (abs(dx) >= slop) {
                                if (dx > 0f) pt.x += slop else pt.x -= slop
                            }
                            if (abs(dy) >= slop) {
                                if (dy > 0f) pt.y += slop else pt.y -= slop
                            }
                            if (targetCaught.beginScrollerDrag()) {
                                dragState = 2
                                lastTouchY = pt.y
                                val animator = targetCaught.getScrollAnimator()
                                if (animator is ScrollerConfig) animator.stop()
                            }
                        }
                        if (mode == 3) updatePopup(0)
                        return true
                    }
                    // The thumb moves by the finger's delta and is clamped to the padded track,
                    // and the list scrolls by that delta scaled from track pixels to content
                    // pixels with the sign inverted.
                    if (ds == 2) {
                        var dy = y - lastTouchY
                        thumbY += dy
                        lastTouchY = y
                        val paddingTop = paddingTop.toFloat()
                        val maxY = height - thumbHeight - paddingBottom.toFloat()
                        val current = thumbY
                        // Clamp the thumb to the track and drop the overshoot from the scroll delta
                        if (current < paddingTop) {
                            dy += paddingTop - current
                            thumbY = paddingTop
                        } else if (current > maxY) {
                            dy += maxY - current
                            thumbY = maxY
                        }
                        val info = scrollInfo
                        if (info != null) {
                            val thumbRange = info.verticalRange - info.verticalExtent
                            val track = maxY - paddingTop
                            // Range 1000, extent 200 and a 400 px track give a factor of 2, so a
                            // 10 px thumb move requests scrollByDelta(0, -20); a move that only
                            // pushes past the clamp gives 0.
                            val adjusted = -dy * (thumbRange / track)
                            targetCaught.scrollByDelta(0f, adjusted, true)
                        }
                        if (mode == 3) updatePopup(0)
                        invalidate()
                        return true
                    }
                    return false
                }

                // Consumed only if a real drag was under way.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    return cancelDrag(targetCaught)
                }
            }
            return false
        }

        return false
    }

    /**
     * Focus changes are not passed on to View.onWindowFocusChanged.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) { }

    /**
     * In the thumb modes a press animates this view's state animator to or from the pressed state.
     * With a popup attached, modes 2 and 3 hide it on press through updatePopup(-1) and shift it
     * sideways by textPadding for cursor sources; a release, or any other mode, hides a shown
     * popup.
     */
    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        val m = mode
        if (m == 1 || m == 3) {
            // A thumb mode without a state animator throws AssertionError here.
            val anim = UsbFormatUtils.findStateAnimator(this) ?: throw AssertionError(this)
            val stateSet = if (pressed) intArrayOf(R.id.anim_scrollbar_pressed) else null
            (anim as RippleStateHandler).animateToState(this, stateSet, 0.25f)
        }
        val p = popup
        if (p != null) {
            val popupView = p as ListIndexerPopupView
            if (m == 2 || m == 3) {
                if (pressed) {
                    updatePopup(-1)
                    val horizontal = m == 2
                    val offset = popupView.textPadding
                    val list = popupView.list
                    if (list != null) {
                        val itemInfo = list.itemStore.getItemInfo()
                        val adapter = if (itemInfo is CursorItemInfo) itemInfo else null
                        if (adapter != null) {
                            // The popup's visible flag keeps the textPadding shift from being
                            // applied twice: it shifts right for mode 3 with animDuration 1 and
                            // back in other cases.
                            if (popupView.animDuration == 1 && !horizontal) {
                                if (!popupView.visible) {
                                    popupView.translationX = popupView.translationX + offset
                                    popupView.visible = true
                                }
                            } else if (popupView.visible) {
                                popupView.translationX = popupView.translationX - offset
                                popupView.visible = false
                            }
                        }
                    }
                } else if (popupView.scrollState != 0) {
                    popupView.setPopupShown(false)
                    popupView.scrollState = 0
                }
            } else if (popupView.scrollState != 0) {
                popupView.setPopupShown(false)
                popupView.scrollState = 0
            }
        }
    }

    /**
     * The drawables' visibility follows each visibility change.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        val v = visibility == View.VISIBLE
        thumbDrawable.setVisible(v, false)
        if (selectedDrawable != null) selectedDrawable.setVisible(v, false)
        if (capDrawable != null) capDrawable!!.setVisible(v, false)
    }

    /**
     * Lets the platform accept invalidation and scheduling from the drawables this view owns,
     * whose callbacks were pointed at this view in the constructor.
     */
    override fun verifyDrawable(drawable: Drawable): Boolean {
        return drawable === thumbDrawable || drawable === selectedDrawable ||
                drawable === indexDrawable || drawable === capDrawable || super.verifyDrawable(drawable)
    }

    companion object {
        /**
         * Default for the dimension reads, so missing padding or height attributes give 0.
         */
        const val ZERO_VALUE = 0

        // Ends an index-strip drag and clears the pressed state
        @JvmStatic
        fun resetDragState(view: ListScrollerView) {
            // Only a strip drag (state 2) is reset; the selection is cleared as well, so the next
            // touch counts as a change.
            if (view.dragState == 2) {
                view.dragState = 0
                if (view.capPressed) {
                    view.capDrawable?.state = ENABLED_STATE_SET
                    view.capPressed = false
                }
                view.scrollTarget?.onScrollerDragEnd()
                view.selectedIndex = Integer.MIN_VALUE
                view.isPressed = false
                view.invalidate()
            }
        }

        // Starts a fade unless one already runs in the requested direction or the alpha is already there
        @JvmStatic
        fun animateFade(anim: AnimCancelable, fadeIn: Boolean, currentAlpha: Int): Boolean {
            // Bit 1 of the flags marks a running fade-in. The call returns true when a fade runs
            // or is started, and false only when idle with the alpha already at 255 for a fade-in
            // or 0 for a fade-out.
            if (anim.isRunning()) {
                val isFadingIn = anim.flags and 1 != 0
                if (isFadingIn == fadeIn) return anim.isRunning()
            } else if (currentAlpha == (if (fadeIn) 0xFF else 0)) {
                return anim.isRunning()
            }
            anim.cancel()
            // Progress starts from the current alpha, so alpha 128 restarts at about 0.5 instead
            // of jumping to an end.
            anim.start(250L, fadeIn, currentAlpha / 255.0)
            return true
        }
    }
}
