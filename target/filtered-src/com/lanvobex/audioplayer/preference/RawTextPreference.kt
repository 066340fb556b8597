package com.lanvobex.audioplayer.preference

import common.ActivityLifecycleListener
import common.ActivityUtils
import common.AnimHelper
import common.ColorCompat
import common.PrefSummaryHelper
import common.PrefViewUtils
import common.SpannableTitle
import common.StyleableAttrs
import common.TagCheckListener

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.preference.Preference
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.utils.TUtils

import java.lang.reflect.Field

/**
 * Preference whose summary is assembled from up to four lines, each with an optional hint, from
 * styled attributes. It also aligns and tints the icon, trims paddings, and delegates height
 * animations to AnimHelper.
 */
@SuppressLint("RtlHardcoded")
open class RawTextPreference @JvmOverloads constructor(context: Context,
                                                       attrs: AttributeSet? = null,
                                                       persistent: Boolean = false,) : PrefBase(context, attrs, persistent), ActivityLifecycleListener,
                                                                                       TagCheckListener {
    private val animHelper = AnimHelper()

    var applyIconTint: Boolean = true
    var summaryLineSpacingMultiplier: Float = 1.0f

    val preferenceHelper = PrefSummaryHelper(context, attrs, this, true)

    private val summaryGravity: Int

    var iconAlignedTop: Int = ICON_ALIGN_DEFAULT
    var iconAlignedHorCenter: Boolean = false

    var keepPaddings: Boolean = false
    private val excludeFontPaddingFlags: Int
    var summaryLineSpacing: Int = 0

    var zeroTopPad: Boolean = false
    var zeroBottomPad: Boolean = false
    var reducedPad: Boolean = false
    var background: Drawable? = null

    var indent: Boolean = false

    var iconAlpha: Int = 0

    // Resolved lazily from textColorSecondary when no tint was set and tinting is enabled
    var iconTint: ColorStateList? = null
        get() {
            // The resolved theme tint is cached in the field, so the lookup runs at most once. It
            // returns null when tinting is off or the attribute does not resolve.
            val tint = field
            if (tint != null) {
                return tint
            }
            if (this.applyIconTint) {
                val context = context
                val attrId = AUtils.resolveAttrResourceId(context, android.R.attr.textColorSecondary)
                // A zero id leaves the field null, so resolution is tried again on the next read.
                if (attrId != 0) {
                    // Resources.getColorStateList(id, theme) exists only from API 23; ColorCompat
                    // covers older releases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        field = context.getResources().getColorStateList(attrId, context.theme)
                    } else {
                        field = ColorCompat.getColorStateList(context, attrId)
                    }
                }
            }
            return field
        }
        set(value) {
            field = value
            // Any assignment turns tinting back on; assigning null restores the lazily resolved
            // theme tint.
            applyIconTint = true
        }

    // Suppresses change notifications while the summary is set directly
    private var summaryUpdating: Boolean = false

    init {
        // AnimHelper needs its preference before any view is bound.
        setPrefForAnimHelper(this)

        // Never persisted, whatever flag was passed to the superclass constructor.
        isPersistent = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isSingleLineTitle = false
        }

        // Indices are positions in the StyleableAttrs.RawTextPreference array, and every read must
        // happen before recycle().
        val ta = context.obtainStyledAttributes(attrs, StyleableAttrs.RawTextPreference, 0, 0)

        this.summaryGravity = ta.getInt(2, Gravity.TOP or Gravity.LEFT)
        this.iconAlignedTop = if (ta.getBoolean(15, false)) ICON_ALIGN_TOP else ICON_ALIGN_DEFAULT
        this.iconAlignedHorCenter = ta.getBoolean(20, false)

        val insertPeriods = ta.getBoolean(17, false)

        keepPaddings = ta.getBoolean(21, false)

        val firstSize = ta.getBoolean(19, false)
        excludeFontPaddingFlags = ta.getInt(18, 0)

        summaryLineSpacingMultiplier = ta.getFloat(28, summaryLineSpacingMultiplier)
        summaryLineSpacing = ta.getDimensionPixelSize(27, summaryLineSpacing)

        val isHtml = ta.getBoolean(13, false)

        setTarget(ta.getString(4))

        val lineCase: Int = ta.getInt(26, 0)

        val summaryText: CharSequence? = ta.getText(5)
        val secondText: CharSequence? = ta.getText(6)
        val thirdText: CharSequence? = ta.getText(7)
        val fourthText: CharSequence? = ta.getText(8)
        val dependencyText: CharSequence? = ta.getText(36)

        // A line gets a period only when it and the next line are both non-empty, so the last
        // present line never ends with one. For example, summary "A", second "B", no third gives
        // "A." and "B".
        val summaryText1 = summaryText?.let { applyLineCase(it, ta.getText(22), lineCase,
                                                            insertPeriods && it.isNotEmpty() && !secondText.isNullOrEmpty()
        ) }
        val secondText1 = secondText?.let { applyLineCase(it, ta.getText(23), lineCase,
                                                          insertPeriods && it.isNotEmpty() && !thirdText.isNullOrEmpty()
        ) }
        val thirdText1 = thirdText?.let { applyLineCase(it, ta.getText(24), lineCase,
                                                        insertPeriods && it.isNotEmpty() && !fourthText.isNullOrEmpty()
        ) }
        val fourthText1 = fourthText?.let { applyLineCase(it, ta.getText(25), lineCase, false) }

        val summaryTextHint: CharSequence? = ta.getText(9)
        val secondTextHint: CharSequence? = ta.getText(10)
        val thirdTextHint: CharSequence? = ta.getText(11)
        val fourthTextHint: CharSequence? = ta.getText(12)

        this.zeroTopPad = ta.getBoolean(31, false)
        this.zeroBottomPad = ta.getBoolean(30, false)
        this.reducedPad = ta.getBoolean(29, false)
        this.background = ta.getDrawable(3)

        this.applyIconTint = ta.getBoolean(16, true)

        ta.recycle()

        // appendPrefs is true here, so the summary already held by the superclass is placed first.
        preferenceHelper.setSummary(
            buildSummary(context, isHtml, firstSize, true, summaryText1, summaryTextHint, secondText1, secondTextHint, thirdText1, thirdTextHint,
                         fourthText1, fourthTextHint, dependencyText)
        )

        PrefViewUtils.applyDefaults(this, true)

        // Icon starts fully opaque; this is set after applyDefaults.
        iconAlpha = 255
    }

    /**
     * A resource id that fails to load drops the icon instead of throwing.
     */
    override fun setIcon(icon: Int) {
        try {
            super.setIcon(icon)
        } catch (e: Resources.NotFoundException) {
            super.setIcon(null)
        }
    }

    override fun setIcon(icon: Drawable?) {
        // The stored resource id is cleared only when the drawable actually changes, so it cannot
        // be preferred over the new drawable.
        if (icon != getIcon()) {
            var resIdCleared = false
            // Below API 28 the icon resource id is cleared via reflection
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Cache states: null means not looked up yet, a Field means usable, and any other
                // object means the lookup failed, so reflection is not retried.
                val cached = iconResIdFieldCache
                try {
                    if (cached == null) {
                        val field = Preference::class.java.getDeclaredField("mIconResId")
                        field.isAccessible = true
                        iconResIdFieldCache = field
                        field.setInt(this, 0)
                        resIdCleared = true
                    } else if (cached is Field) {
                        cached.setInt(this, 0)
                        resIdCleared = true
                    }
                } catch (e: Throwable) {
                    // Marks the failure so later calls go straight to setIcon(0).
                    iconResIdFieldCache = Any()
                    Log.e("RawTextPreference", e.message, null)
                }
            }
            // Falls back to the Int overload above, which also clears the id.
            if (!resIdCleared) {
                setIcon(0)
            }
        }
        super.setIcon(icon)
    }

    override fun animateRemoval(afterAction: (() -> Unit)?): Boolean {
        return animHelper.animateHeight(1, true, afterAction)
    }

    override fun isAimatingRemoval(): Boolean {
        return animHelper.isAnimatingRemoval
    }

    override fun animateSizeChangeOnBind() {
        animHelper.animateSizeChangeOnBind()
    }

    open fun animateResizeToInitialHeight(afterAction: (() -> Unit)?) {
        val height = this.animHelper.initialHeight
        // Zero means no height was recorded; the action runs at once with no animation.
        if (height == 0) {
            afterAction?.invoke()
            return
        }
        this.animHelper.animateHeight(height, false, afterAction)
    }

    override fun animateAppearanceOnceOnBind() {
        animHelper.animateAppearanceOnceOnBind()
    }

    open fun calcThrottleTimeDelayMs(index: Int): Long {
        return animHelper.calcThrottleTimeDelayMs(index)
    }

    open fun cancelNextAnimateOnBind() {
        // Drops only the pending bind animation; cancelAllAnims also stops the running animator
        // and resets its state.
        animHelper.pendingBindAnim = 0
    }

    open fun cancelAllAnims() {
        val helper = animHelper
        helper.pendingBindAnim = 0
        helper.cancelled = true
        helper.animator?.cancel()
        helper.animState = 0
    }

    open fun setPrefForAnimHelper(pref: PrefBase) {
        animHelper.pref = pref
    }

    open fun onBindViewAnimHelper(view: View) {
        animHelper.onBindView(view)
    }

    override fun onCreateView(parent: ViewGroup): View {
        return super.onCreateView(parent).also { preferenceHelper.setupView(it) }
    }

    override fun onBindView(view: View) {
        // Tint and alpha are applied before super binds the icon view. mutate() keeps them from
        // leaking to other users of the same drawable's shared state.
        val icon = this.icon
        if (icon != null) {
            icon.mutate()
            if (this.applyIconTint) {
                icon.setTintList(iconTint)
            }
            icon.alpha = iconAlpha
        }
        super.onBindView(view)

        val summaryView = view.findViewById<TextView>(android.R.id.summary)
        val titleView = view.findViewById<TextView>(android.R.id.title)

        val paddings = preferenceHelper.bindViews(view, summaryView, titleView, isSelectable = false, isClickable = hasClickAction())

        val excludeFontPadding = this.excludeFontPaddingFlags
        if (titleView != null) {
            titleView.includeFontPadding = (excludeFontPadding and EXCLUDE_FONT_PADDINGS_TITLE) == 0
        }
        // Lets row height follow content and the paddings set below rather than a theme minimum.
        view.minimumHeight = 0

        if (view.background != background) {
            view.background = background
            if (background != null) {
                // Read after the background is set, because a background drawable with padding
                // replaces the view's padding.
                paddings.backgroundStart = view.paddingStart
            }
        }

        val isLinear = view is LinearLayout
        if (isLinear) {
            (view as LinearLayout).gravity = if (iconAlignedTop != ICON_ALIGN_DEFAULT) Gravity.TOP else Gravity.CENTER_VERTICAL
        }
        // Without a click action, children such as summary links can take focus; with one, the row
        // keeps it.
        if (!hasClickAction()) (view as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        else (view as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        if (summaryView != null) {
            summaryView.includeFontPadding = (excludeFontPadding and EXCLUDE_FONT_PADDINGS_SUMMARY) == 0
            summaryView.gravity = summaryGravity
            summaryView.maxLines = Integer.MAX_VALUE
            if (!hasClickAction()) {
                // Summary links are clickable only when the row has no click action of its own.
                summaryView.movementMethod = LinkMovementMethod.getInstance()
            }
            summaryView.setLineSpacing(summaryLineSpacing.toFloat(), summaryLineSpacingMultiplier)
        }

        // Icon
        var frame: LinearLayout? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) view.findViewById<LinearLayout>(android.R.id.icon_frame) else null
        val iconV: View = frame ?: view
        val iconView = iconV.findViewById<View>(android.R.id.icon) as ImageView?

        if (frame == null && iconView != null) {
            val parent = iconView.parent
            // The parent must not be the row itself, or row gravity and padding would be
            // overwritten.
            if (parent is LinearLayout && parent != view) {
                frame = parent
            }
        }

        var gravity = if (iconAlignedHorCenter) Gravity.CENTER_HORIZONTAL else Gravity.START

        if (iconAlignedTop != ICON_ALIGN_DEFAULT) gravity = gravity or Gravity.TOP
        else gravity = gravity or Gravity.CENTER_VERTICAL

        val topDps = when (iconAlignedTop) {
            ICON_ALIGN_TOP -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) 20F else 16F
            ICON_ALIGN_TITLE_TOP -> 8F
            else -> 0F
        }
        // Rounded dp to px; for example, 8dp at density 2.625 gives 21.5, which becomes 21.
        val topMargin = (topDps * view.resources.displayMetrics.density + 0.5f).toInt()

        if (frame != null) {
            frame.gravity = gravity
            frame.setPadding(0, topMargin, 0, 0)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Below API 24 the frame is only ever the icon's parent, so iconView is non-null
                // here. The frame copies the icon's visibility.
                frame.visibility = iconView!!.visibility
            }
        } else {
            // With no frame, margin and gravity go on the icon itself, and only when its params
            // are LinearLayout's.
            val lp = iconView?.layoutParams as? LinearLayout.LayoutParams
            if (lp != null) {
                lp.topMargin = topMargin
                lp.gravity = gravity
            }
        }

        // zeroTopPad/zeroBottomPad win over reducedPad, which halves the helper's value, for
        // example 24 to 12. keepPaddings skips all of this and the indent.
        if (!keepPaddings) {
            val horPadding = if (indent) AUtils.resolveDimensionPixelSizeFromAttr(context, R.attr.preferenceIndentPadding)
            else when (background != null) {
                true -> paddings.backgroundStart
                else -> paddings.start
            }
            var topPadding = paddings.top
            var bottomPadding = paddings.bottom

            if (zeroTopPad) topPadding = 0
            else if (reducedPad) topPadding /= 2

            if (zeroBottomPad) bottomPadding = 0
            else if (reducedPad) bottomPadding /= 2

            if (isLinear) {
                // Vertical paddings go only to a RelativeLayout second child; otherwise they are
                // not applied.
                val rel = (view as LinearLayout).getChildAt(1)
                if (rel is RelativeLayout) {
                    rel.setPadding(rel.paddingLeft, topPadding, rel.paddingRight, bottomPadding)
                }
            }

            // Only the start side changes; the other paddings are kept.
            view.setPadding(horPadding, view.paddingTop, view.paddingEnd, view.paddingBottom)
        } else {
            val topPadding = paddings.top
            val bottomPadding = paddings.bottom
            if (isLinear) {
                val rel = (view as LinearLayout).getChildAt(1)
                if (rel is RelativeLayout) {
                    rel.setPadding(rel.paddingLeft, topPadding, rel.paddingRight, bottomPadding)
                }
            }

            view.setPadding(when (background != null) {
                                true -> paddings.backgroundStart
                                else -> paddings.start
                            }, view.paddingTop, view.paddingEnd, view.paddingBottom)
        }

        // Bound last, so the helper sees the final paddings and layout.
        onBindViewAnimHelper(view)
    }

    override fun onClick(v: View) {
        onClick()
    }

    override fun onClick() {
        clickTarget.perform()
    }

    open fun hasClickAction(): Boolean {
        // Clickable when a listener is set or the target string is non-empty.
        return onPreferenceClickListener != null || !(clickTarget.target as String?).isNullOrEmpty()
    }

    fun setLines(isHtml: Boolean,
                 firstSize: Boolean,
                 summaryText: CharSequence?,
                 summaryTextHint: CharSequence? = null,
                 secondText: CharSequence? = null,
                 secondTextHint: CharSequence? = null,
                 thirdText: CharSequence? = null,
                 thirdTextHint: CharSequence? = null,
                 fourthText: CharSequence? = null,
                 fourthTextHint: CharSequence? = null,
    ) {
        // appendPrefs is false, so the superclass summary is not prepended and no dependency text
        // is added.
        setSummary(buildSummary(context, isHtml, firstSize, false, summaryText, summaryTextHint, secondText, secondTextHint, thirdText,
                                thirdTextHint, fourthText, fourthTextHint, null))
    }

    fun buildSummary(context: Context,
                     isHtml: Boolean,
                     firstSize: Boolean,
                     appendPrefs: Boolean,
                     summaryText: CharSequence?,
                     summaryTextHint: CharSequence?,
                     secondText: CharSequence?,
                     secondTextHint: CharSequence?,
                     thirdText: CharSequence?,
                     thirdTextHint: CharSequence?,
                     fourthText: CharSequence?,
                     fourthTextHint: CharSequence?,
                     dependencyText: CharSequence?,
    ): SpannableTitle {
        // Order is: superclass summary, then each line followed by its hint, then dependency text.
        // Null or empty parts are skipped along with their separator. With firstSize, lines two to
        // four get a doubled separator; for example, non-HTML "A" then "B" gives A, four newlines,
        // B.
        val smallBreak = if (isHtml) "\n" else "\n\n"
        val fw = SpannableTitle()
        var first = true

        val prefPretendedSummary = if (appendPrefs) super.getSummary() else null
        if (!prefPretendedSummary.isNullOrEmpty()) {
            fw.appendText(linkify(prefPretendedSummary))
            first = false
        }

        if (!summaryText.isNullOrEmpty()) {
            if (!first) {
                fw.appendText(smallBreak)
            }
            fw.appendText(linkify(summaryText))
            first = false
        }

        if (!summaryTextHint.isNullOrEmpty()) {
            if (!first) {
                fw.appendStyled(smallBreak, context, R.style.Hint)
            }
            fw.appendStyled(linkify(summaryTextHint), context, R.style.Hint)
            first = false
        }

        if (!secondText.isNullOrEmpty()) {
            if (!first) {
                fw.appendText(smallBreak)
                if (firstSize) fw.appendText(smallBreak)
            }
            fw.appendText(linkify(secondText))
            first = false
        }

        if (!secondTextHint.isNullOrEmpty()) {
            if (!first) {
                fw.appendStyled(smallBreak, context, R.style.Hint)
            }

            fw.appendStyled(linkify(secondTextHint), context, R.style.Hint)
            first = false
        }

        if (!thirdText.isNullOrEmpty()) {
            if (!first) {
                fw.appendText(smallBreak)
                if (firstSize) fw.appendText(smallBreak)
            }
            fw.appendText(linkify(thirdText))
            first = false
        }

        if (!thirdTextHint.isNullOrEmpty()) {
            if (!first) {
                fw.appendStyled(smallBreak, context, R.style.Hint)
            }

            fw.appendStyled(linkify(thirdTextHint), context, R.style.Hint)
            first = false
        }

        if (!fourthText.isNullOrEmpty()) {
            if (!first) {
                fw.appendText(smallBreak)
                if (firstSize) fw.appendText(smallBreak)
            }

            fw.appendText(linkify(fourthText))
            first = false
        }

        if (!fourthTextHint.isNullOrEmpty()) {
            if (!first) {
                fw.appendStyled(smallBreak, context, R.style.Hint)
            }
            fw.appendSpanned(linkify(fourthTextHint), AUtils.safeNewTextAppearanceSpan(context, R.style.Hint))
            first = false
        }

        if (!dependencyText.isNullOrEmpty()) {
            if (!first) {
                fw.appendText(smallBreak)
            }
            // Dependency text is not linkified.
            fw.appendSpanned(dependencyText, PrefViewUtils.createSpan(context))
            first = false
        }
        return fw
    }

    fun linkify(text: CharSequence): CharSequence {
        // Spannable input is returned as is so its spans survive; a null result from the helper
        // falls back to the original text.
        return if (text !is Spannable && TUtils.mayContainLinks(text)) preferenceHelper.linkify(null, text) ?: text else text
    }

    /**
     * Returns true when unchanged or updated in place. Returns false, changing nothing, when no
     * bound view with a summary exists.
     */
    fun setSummaryDirect(summary: CharSequence?): Boolean {
        if (summary == getSummary()) return true

        getLastBoundValidView()?.also {
            val summaryView = it.findViewById<TextView>(android.R.id.summary)
            if (summaryView != null) {
                // Suppresses notifyChanged so the change does not trigger a full rebind; the text
                // is written straight into the view.
                summaryUpdating = true
                setSummary(summary)
                summaryUpdating = false
                preferenceHelper.setSummary(getSummary())

                summaryView.setText(summary)
                return true
            }
        }
        return false
    }

    override fun setSummary(summary: CharSequence?) {
        // getSummary reads from the helper, so the helper and the superclass are both kept in
        // step.
        preferenceHelper.setSummary(summary)
        super.setSummary(summary)
    }

    open fun getLastBoundValidView(): View? {
        return animHelper.getLastBoundValidView()
    }

    override fun getSummary(): CharSequence? {
        return preferenceHelper.getSummary(null)
    }

    override fun getTitle(): CharSequence? {
        var title = super.getTitle()
        // A positive id means a format is set; a null formatted result falls back to the plain
        // title.
        if (preferenceHelper.titleFormatId > 0) {
            title = ActivityUtils.applyTitleFormat(preferenceHelper.titleFormat, title)
        }
        return title ?: super.getTitle()
    }

    final override fun notifyChanged() {
        // Final so subclasses cannot bypass the summaryUpdating guard.
        if (summaryUpdating) return
        super.notifyChanged()
    }

    override fun notifyChanged2() {
        if (summaryUpdating) return
        super.notifyChanged()
    }

    companion object {
        const val EXCLUDE_FONT_PADDINGS_TITLE = 1
        const val EXCLUDE_FONT_PADDINGS_SUMMARY = 1

        const val ICON_ALIGN_DEFAULT = 0
        const val ICON_ALIGN_TOP = 1
        const val ICON_ALIGN_TITLE_TOP = 2

        // Prepends the optional prefix, optionally appends a period and changes the case of the first char
        @JvmStatic
        fun applyLineCase(text: CharSequence, secondPartText: CharSequence?, cases: Int, insertPeriod: Boolean): CharSequence {
            // With nothing to add or change, the original object is returned unchanged.
            return if ((secondPartText == null || secondPartText.isEmpty()) && cases == 0 && !insertPeriod) {
                text
            } else {
                SpannableTitle().let {
                    if (secondPartText != null && !secondPartText.isEmpty()) {
                        it.appendText(secondPartText)
                    }
                    it.appendText(text)

                    // A prefix alone never earns a period; the text itself must be non-blank.
                    if (insertPeriod && !text.isBlank()) {
                        it.appendChar('.')
                    }

                    // Case applies to the first char of the whole result, which is the prefix when
                    // one exists. For example, "Note: " + "Done" with decapitalize and a period
                    // gives "note: Done.". Unknown values leave the case alone.
                    when (cases) {
                        LINECASE_DECAPITALIZE -> {
                            if (!it.isEmpty()) {
                                it.replace(0, 1, Character.toLowerCase(it[0]).toString())
                            }
                        }
                        LINECASE_CAPITALIZE -> {
                            if (!it.isEmpty()) {
                                it.replace(0, 1, Character.toUpperCase(it[0]).toString())
                            }
                        }
                    }
                    it
                }
            }
        }

        const val LINECASE_NONE = 0
        const val LINECASE_CAPITALIZE = 1
        const val LINECASE_DECAPITALIZE = 2

        /**
         * Shared by all instances; see setIcon(Drawable).
         */
        var iconResIdFieldCache: Any? = null
    }
}
