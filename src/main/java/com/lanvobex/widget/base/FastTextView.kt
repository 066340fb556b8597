/*
 * Lays out text held in a CharArrayBuffer into reusable TextLine records, positions them by
 * gravity, and draws them with an optional compound drawable, a per-line background and the view
 * background. Every text setter ends in setTextBuffer, which marks the layout dirty. onMeasure
 * then reserves drawable space in the cached paddings, runs layoutText and sizes the view. onDraw
 * resolves drawable bounds and the text origin lazily through dirty flags before drawing. A scene
 * transition records from-values and a flag mask in applySceneNode, stores clamped progress
 * through setSceneProgress, and is committed or rolled back by applySceneParams and
 * onSceneFinished. The companion scratch objects are shared by every instance, so their contents
 * are only meaningful within a single call.
 */
package com.lanvobex.widget.base

import common.BufferUtils
import common.ColorResolver
import common.DrawableHost
import common.DrawableSpec
import common.ErrorLog
import common.ExtendedEnabledView
import common.FloatAnimator
import common.LayerStackDrawable
import common.NumberUtils
import common.SceneDrawables
import common.SceneNode
import common.SceneParamsAware
import common.SceneUpdater
import common.SharedRects
import common.Skinnable
import common.StateAware
import common.StyleableAttrs
import common.TextLayoutState
import common.TextLine
import common.TextMetrics
import common.TextStateHolder
import common.TextStyleUtils
import common.TintAware
import common.ViewAction

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.database.CharArrayBuffer
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import com.lanvobex.utils.AUtils
import com.lanvobex.utils.Utils

import java.util.Locale

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Lightweight text view that lays out and draws text from a char buffer, with an optional
 * compound drawable, per-line background drawable and scene transitions.
 *
 * Scene change flags: 1 text color, 2 line background, 4 view background, 8 max lines,
 * 0x10 gravity, 0x20 text alignment, 0x40 compound padding, 0x80 drawable padding,
 * 0x100 drawable position, 0x200 flipped, 0x400/0x800 compound drawable.
 */
open class FastTextView : NonOverlappingView, SceneParamsAware, StateAware, SceneUpdater,
	ExtendedEnabledView, DrawableHost, TintAware, TextStateHolder, Skinnable {

	/** 0 = not initialized, 1 = setAlpha called before init completed, 10 = initialized. */
	private var alphaInitState = 0

	/** Extra offset added between lines. */
	private var lineStride = 0
	/**
	 * Color state list for the text itself; updateTextColor resolves it against drawableState into
	 * textColor and the paint color.
	 */
	private var textColorStateList: ColorStateList? = null

	/** Tint for the compound drawable. */
	private var textColors: ColorStateList? = null
	/**
	 * Reusable line records that obtainLayoutLine grows and never shrinks, so entries at or past
	 * lineCount can hold data from an earlier layout.
	 */
	private var lines = arrayOf(TextLine())
	/**
	 * Per-char advance widths filled by layoutText and resized with copyOf to the current text
	 * length on each layout.
	 */
	private var charWidths: FloatArray? = null

	/** Cached measured char count for layout, -1 = not measured. */
	private var cachedCharCount = -1

	/** Content bounds from last layoutText(). */
	private var contentWidth = 0
	/**
	 * contentWidth is the widest line rounded up; contentHeight is the total line height minus
	 * ascentOffset and descentOffset, or 0 when the text is hidden.
	 */
	private var contentHeight = 0

	/**
	 * Line limit for layoutText; a value of 1 also turns newlines into spaces. Without a limit
	 * attribute it is Int.MAX_VALUE.
	 */
	private var maxLines = 0
	/**
	 * Ceiling of -fontTop + fontBottom; every line record spans this many pixels, and lineStride
	 * is added between lines.
	 */
	private var lineHeight = 0
	/**
	 * Number of valid entries in lines. setTextBuffer resets it to 0, onDraw draws nothing while
	 * it is 0, and setDrawableInternal only requests layout when it is nonzero.
	 */
	private var lineCount = 0
	/**
	 * Gravity bits select both the horizontal alignment of lines in layoutText and the text origin
	 * in computeDrawableBounds.
	 */
	private var gravity = 0
	/**
	 * Font metrics top, stored so that onMeasure can compare it with the measured bounds of "Z" to
	 * get ascentOffset.
	 */
	private var fontTop = 0
	/**
	 * Font metrics bottom; obtainLayoutLine subtracts it from the line bottom to place the
	 * baseline.
	 */
	private var fontBottom = 0

	/**
	 * Used both for measuring (getTextWidths, getTextBounds) and for drawing; during a color scene
	 * onDraw overwrites its color every frame.
	 */
	val textPaint = Paint()

	/**
	 * Distance from the view edge to the compound drawable; onMeasure also reserves it as part of
	 * the drawable space.
	 */
	@JvmField var compoundPadding = 0

	/** Drawable dimensions in pixels (-1 = use intrinsic). */
	private var drawableWidthAttr = 0
	/**
	 * Last color resolved from textColorStateList, compared in updateTextColor to skip redundant
	 * paint updates, and restored to the paint when a color scene is rolled back.
	 */
	private var textColor = 0
	/**
	 * Set when text changes or a measure runs, and cleared by onDraw or onLayout; while set,
	 * onLayout invalidates.
	 */
	private var layoutDirty = false
	/**
	 * The text; setTextBuffer stores null instead of a buffer with no characters, so null means
	 * there is no text.
	 */
	private var textBuffer: CharArrayBuffer? = null

	/** Cached measured dimensions. */
	private var lastMeasuredWidth = 0
	/**
	 * Both cached sizes are reset to 0 by forceLayout, so the EXACTLY shortcut in onMeasure can
	 * only match after a fresh measure.
	 */
	private var lastMeasuredHeight = 0
	/**
	 * Lower bound applied to the measured width in onMeasure.
	 */
	private var minWidth = 0

	@JvmField var baselineShift = 0f

	/**
	 * Lower bound applied to the measured height in onMeasure.
	 */
	private var minHeight = 0

	/** -1 = ascent/descent offsets computed on next measure, 0 = no offsets, 1 = offsets computed. */
	private var measureState = 0

	/**
	 * Alpha multiplier used while disabled; it defaults to 0.7 when the attribute is absent.
	 */
	private var disabledAlpha = 0f
	/**
	 * When true, left and right drawable layouts measure to the taller of the text content and the
	 * drawable.
	 */
	private var fitWidth = false
	/**
	 * On API 31 or later, makes setDrawableSpec pass each new drawable through
	 * AUtils.replaceRipplesInDrawable.
	 */
	private var tintEnabled = false
	/**
	 * Set only when a drawable tint list attribute exists; it defaults to SRC_IN and is applied
	 * together with textColors.
	 */
	private var tintMode: PorterDuff.Mode? = null

	/** Lays out text immediately and defers requestLayout while a scene is running. */
	private var deferLayout = false

	/** Lays out text immediately when attached and no layout is pending. */
	private var relayoutOnAttach = false

	/** Background drawn behind each text line. */
	@JvmField
	var backgroundSpec: DrawableSpec? = null

	/** View background. */
	var backgroundDrawableSpec: DrawableSpec? = null
		private set
	/**
	 * When non-null, the text setters upper-case incoming text with this locale.
	 */
	private var locale: Locale? = null
	/**
	 * ascentOffset is the gap between the font top and the top of the "Z" bounds; descentOffset is
	 * the gap at the bottom. Both stay 0 unless measureState was -1.
	 */
	private var ascentOffset = 0
	private var descentOffset = 0
	/**
	 * True only when there is neither text nor a drawable spec; isEmptyState returns it.
	 */
	@JvmField protected var isEmptyText = false

	/** Paddings including the compound drawable space. Set in onMeasure. */
	private var paddingStartCached = 0
	/**
	 * paddingEndCached, paddingTopCached and paddingBottomCached are the view paddings plus the
	 * space reserved on that side for a compound drawable.
	 */
	private var paddingEndCached = 0
	private var paddingTopCached = 0
	private var paddingBottomCached = 0
	/**
	 * Compound drawable placement. -2 applies gravity inside the whole view, -1 applies gravity
	 * inside the padding, 0 places it on the left, 1 on top and 2 on the right. Any other value
	 * throws in onDraw and onMeasure.
	 */
	@JvmField var drawablePosition = 0

	/** Computed text X/Y position. */
	private var drawableX = Int.MIN_VALUE
	/**
	 * drawableX and drawableY are the text origin; drawableX stays Int.MIN_VALUE until
	 * computeDrawableBounds has run once.
	 */
	private var drawableY = 0

	/** Ellipsis dimensions, 0 = not yet measured. */
	private var ellipsisHeight = 0f
	/**
	 * Rounded width of the ellipsis glyph; 0 means measureEllipsis still has to measure it.
	 */
	private var ellipsisWidth = 0
	/**
	 * In layoutText, only the value 3 ellipsizes the last allowed line when text remains.
	 */
	private var textAlignment = 0
	/**
	 * When true, layoutText produces only an empty line and onDraw skips text and line
	 * backgrounds, so only the drawable shows.
	 */
	private var drawableFlipped = false

	/**
	 * Raised around bounds and alpha changes on drawables so the resulting invalidateDrawable
	 * callbacks do not invalidate the view.
	 */
	private var suppressInvalidate = false
	/**
	 * Set while onSceneFinished swaps the view background, so the overridden requestLayout returns
	 * early.
	 */
	private var inRequestLayoutGuard = false
	/**
	 * Compound drawable bounds must be recomputed in onDraw from drawablePosition.
	 */
	private var drawableBoundsDirty = false
	/**
	 * The text origin must be recomputed by computeDrawableBounds before it is read.
	 */
	private var positionDirty = false
	/**
	 * Width for text from the last onMeasure; setTextBuffer reuses it to relayout immediately
	 * without a measure pass.
	 */
	private var lastAvailableWidth = 0

	/**
	 * Created by setEnabled the first time the enabled state changes while the view is shown.
	 */
	private var alphaAnimator: FloatAnimator? = null

	/** Alpha requested via setAlpha (without the disabled multiplier). */
	private var requestedAlpha = 0f
	/**
	 * 1 when enabled and disabledAlpha when disabled; it is multiplied into requestedAlpha
	 * whenever alpha is applied.
	 */
	private var enabledAlpha = 1.0f
	/**
	 * Non-null only when the outline color attribute is nonzero; it strokes hairline rectangles
	 * around the drawable and around each drawn line.
	 */
	var outlinePaint: Paint? = null
		private set

	/**
	 * May hold emptyDrawableSpec, which carries no drawable; getDrawableResId reads its resId.
	 */
	var drawableSpec: DrawableSpec? = null
		private set
	/**
	 * Set together with drawableSpec in setDrawableSpec to that spec's drawable, and null when
	 * there is none.
	 */
	var compoundDrawable: Drawable? = null
		private set

	/** Drawable dimensions in pixels. */
	private var drawableWidth = 0
	/**
	 * drawableWidth and drawableHeight are resolved in setDrawableSpec from the size attributes,
	 * or from the intrinsic size when an attribute is -1. Both are 0 without a drawable.
	 */
	private var drawableHeight = 0

	/** Scene transition state: 0 = idle, 1 = entering, 2 = deferred requestLayout. */
	private var sceneState = 0

	/**
	 * Target state of the running scene. It stays non-null from applySceneNode until
	 * onSceneFinished and gates interpolation in onDraw and setSceneProgress.
	 */
	private var pendingSceneParams: TextLayoutState? = null

	/** Reused across scene runs, lazily created. */
	private var sceneDrawables: SceneDrawables? = null
	/**
	 * Gap between the compound drawable and the text, added to the reserved drawable space in
	 * onMeasure.
	 */
	private var drawablePadding = 0

	/** Treats \n as a space and never wraps. */
	@JvmField
	var singleLineMode = false

	/** When true, measures to zero height when there is no content. */
	private var hideWhenEmpty = false
	/**
	 * Extra width added in onMeasure when a left or right drawable has no text next to it.
	 */
	private var compoundPaddingEnd = 0
	/**
	 * -1 means the drawable's intrinsic height is used, matching the width attribute's rule.
	 */
	private var drawableHeightAttr = 0
	/**
	 * When true and gravity is not horizontally centered, the ellipsis is shifted by half the free
	 * space instead of shrinking the line to end at it.
	 */
	private var ellipsizeAtEnd = false

	constructor(context: Context, set: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, set, defStyleAttr, defStyleRes) {
		cachedCharCount = -1

		textPaint.apply {
			textAlign = Paint.Align.LEFT
		}

		// The companion metrics object is shared by all instances. It is cleared here, before
		// TextStyleUtils.loadStyle receives it, so no field keeps a value left over from another
		// view.
		val metrics = FastTextView.metrics
		metrics.ascent = 0
		metrics.descent = 0
		metrics.leading = 0
		metrics.bottom = 0
		metrics.top = 0
		metrics.allCaps = false
		metrics.letterSpacing = 0f
		metrics.fontFeatureSettings = null
		metrics.typeface = null
		metrics.fontStyle = 0

		val theme = context.theme
		val a = theme.obtainStyledAttributes(set, StyleableAttrs.TextView, defStyleAttr, defStyleRes)
		// loadStyle fills the paint and metrics from the style and returns the text color state
		// list, which is stored only after the TypedArray is recycled.
		val sharedColorStateList = TextStyleUtils.loadStyle(
			context, theme, a, textPaint, metrics,
			2, 3, 5, 4, 21, 6, 20, 34
		)
		fontTop = metrics.top
		fontBottom = metrics.bottom
		gravity = a.getInteger(8, 51)
		// A true single-line attribute forces one line; otherwise the max-lines attribute applies,
		// which is unlimited by default.
		maxLines = if (a.getBoolean(14, false)) 1 else a.getInt(13, Int.MAX_VALUE)
		singleLineMode = a.getBoolean(33, false)
		drawablePadding = a.getDimensionPixelSize(16, 0)
		compoundPadding = a.getDimensionPixelSize(24, 0)
		compoundPaddingEnd = a.getDimensionPixelSize(32, 0)
		drawableWidthAttr = a.getDimensionPixelSize(27, -1)
		drawableHeightAttr = a.getDimensionPixelSize(28, -1)
		tintEnabled = a.getBoolean(41, false)

		// TypedArray.getColorStateList is used from API 23; earlier versions resolve the list
		// through ColorResolver.
		val colorStateList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) a.getColorStateList(26)
			else ColorResolver.resolveColorStateList(26, context, a)
		textColors = colorStateList
		if (colorStateList != null) {
			// The tint mode is read only when a tint list exists, so tintMode stays null without
			// one.
			tintMode = AUtils.blendModeFromInt(a.getInteger(37, 0), PorterDuff.Mode.SRC_IN)
		}

		backgroundSpec = loadDrawableSpec(a, 22, null)

		val initialCompoundSpec = loadDrawableSpec(a, 17, null)
		if (initialCompoundSpec != null) {
			// A spec without a drawable is stored directly, leaving compoundDrawable null.
			// Otherwise setDrawableSpec tints the drawable, sets its state and resolves its size.
			if (initialCompoundSpec.drawable == null) drawableSpec = initialCompoundSpec else setDrawableSpec(initialCompoundSpec, true, false)
		}
		drawableFlipped = a.getBoolean(23, false)
		// With no position attribute, a flipped view defaults to -1 (gravity inside the padding)
		// and other views default to 0 (left).
		drawablePosition = a.getInteger(25, if (drawableFlipped) -1 else 0)
		textAlignment = a.getInteger(7, 0)

		// Assigning locale is what turns on upper-casing in every text setter.
		if (metrics.allCaps || a.getInteger(15, 0) == 3) locale = Locale.getDefault()
		minWidth = a.getDimensionPixelSize(10, 0)
		minHeight = a.getDimensionPixelSize(11, 0)

		disabledAlpha = a.getFloat(1, 0.7f)
		val lineSpacingFactor = a.getFloat(19, 1f)
		val lineSpacingExtra = a.getDimensionPixelSize(18, 0)
		// This runs the overridden setEnabled. When the view is not shown it only stores
		// enabledAlpha, because alphaInitState is not yet 10, and the end of the constructor
		// applies it.
		if (!a.getBoolean(0, true)) isEnabled = false
		hideWhenEmpty = a.getBoolean(29, false)
		ellipsizeAtEnd = a.getBoolean(31, true)
		baselineShift = a.getDimensionPixelOffset(36, 0).toFloat()
		// -1 asks onMeasure to measure ascentOffset and descentOffset once; 0 leaves them at zero.
		measureState = if (a.getBoolean(38, false)) -1 else 0
		val outlineColor = a.getInt(35, 0)
		// Stroke width 0 draws hairlines, and the paint exists only for a nonzero outline color.
		if (outlineColor != 0) {
			val p = Paint()
			p.color = outlineColor
			p.style = Paint.Style.STROKE
			p.strokeWidth = 0f
			p.isAntiAlias = false
			outlinePaint = p
		}
		fitWidth = a.getBoolean(39, true)
		deferLayout = a.getBoolean(42, false)
		relayoutOnAttach = a.getBoolean(43, false)
		// An earlier call to setBackground assigns the spec only for a transparent ColorDrawable,
		// setting it to emptyDrawableSpec. Otherwise the current background is wrapped here
		// together with its resource id.
		if (backgroundDrawableSpec == null) {
			val bgDrawable = background
			if (bgDrawable != null) {
				backgroundDrawableSpec = DrawableSpec(bgDrawable, a.getResourceId(9, 0))
			}
		}
		val text = a.getString(12)
		a.recycle()
		// Assigned before updateTextColor so the first resolve uses it; textColor starts at 0, so
		// any other resolved color updates the paint.
		textColorStateList = sharedColorStateList

		updateTextColor()

		// Example: metrics top -20 and bottom 6 give a line height of 26 pixels.
		val lineHeightPx = (-metrics.top + metrics.bottom).toFloat()
		lineHeight = ceil(lineHeightPx).toInt()
		// Stride added to lineTop before every line after the first, on top of lineHeight. It
		// combines NumberUtils.lerpFloat over the spacing factor and line height with the extra
		// spacing.
		lineStride = NumberUtils.lerpFloat(lineSpacingFactor, 1f, lineHeightPx, 0.5f).toInt() + lineSpacingExtra
		// The text is set only after the paint, metrics and line height are ready. It goes through
		// setTextBuffer, which only requests layout.
		if (text != null) setText(text)
		// A setAlpha during construction set alphaInitState to 1 and saved requestedAlpha; that
		// value is applied now with the enabled multiplier.
		if (alphaInitState == 1) {
			// Alpha was set before init completed - apply it now
			setBaseAlpha(requestedAlpha * enabledAlpha)
		} else {
			// Without an earlier setAlpha, the requested alpha is 1, and the view alpha changes
			// only when the view was created disabled.
			requestedAlpha = 1f
			if (enabledAlpha != 1f) setBaseAlpha(enabledAlpha)
		}
		// From here on, setAlpha and setEnabled apply alpha immediately and setBackground records
		// specs.
		alphaInitState = 10
	}

	constructor(context: Context) : this(context, null, 0, 0)
	constructor(context: Context, set: AttributeSet?) : this(context, set, 0, 0)

	@OptIn(ExperimentalStdlibApi::class)
	fun setDrawableResource(resId: Int) {
		val spec = drawableSpec
		// The same resource id as the current spec is a no-op, so repeated calls do not recreate
		// the drawable.
		if (spec != null && resId == spec.resId) return

		// A missing resource is only logged and the current drawable stays; resId 0 clears the
		// drawable.
		if (resId != 0) {
			try {
				val drawable = context.getDrawable(resId)

				setDrawableInternal(drawable, resId)
			} catch (e: Resources.NotFoundException) {
				ErrorLog.e("FAIL no drawable=0x", resId.toHexString(), "FastTextView")
			}
			return
		}
		setDrawableInternal(null, 0)
	}

	/**
	 * Sets a transition drawable that fades from the current compound drawable (or its top layer)
	 * to the given drawable.
	 *
	 * @param resid     the drawable to fade in
	 * @param level     if != -1, sets level on the drawable
	 * @param duration  transition duration
	 * @param isTransi  cross fade flag of the transition drawable
	 */
	@OptIn(ExperimentalStdlibApi::class)
	fun setLayeredDrawableResource(resid: Int, level: Int, duration: Int, isTransi: Boolean) {
		// resid 0, a null drawable and a missing resource all clear the compound drawable.
		if (resid != 0) {
			try {
				val overlay = context.getDrawable(resid)
				if (overlay != null) {
					var bgDrawable = compoundDrawable
					if (bgDrawable != null) {
						// The current drawable is jumped to its final state so the base layer does
						// not continue an old animation under the fade.
						AUtils.jumpLayersToCurrentState(bgDrawable)
						// Only the top layer of an existing LayerStackDrawable is reused, which
						// keeps the new stack at two layers.
						if (bgDrawable is LayerStackDrawable) {
							val numLayers = bgDrawable.numberOfLayers
							if (numLayers > 0) {
								bgDrawable = bgDrawable.getDrawable(numLayers - 1)
							}
						}
					} else {
						// With no current drawable, a transparent ColorDrawable serves as the base
						// layer.
						bgDrawable = ColorDrawable(0)
					}
					if (level != -1) overlay.setLevel(level)
					val layeredDrawable = LayerStackDrawable(arrayOf(bgDrawable, overlay))
					// The transition fields are written before setDrawableInternal, which may set
					// the drawable's state and start it if it is Animatable. The final fade
					// parameters are written afterwards, followed by invalidateSelf.
					layeredDrawable.transitionState = 2
					layeredDrawable.fromAlpha = 0
					layeredDrawable.crossFade = isTransi

					setDrawableInternal(layeredDrawable, resid)
					layeredDrawable.toAlpha = 255
					layeredDrawable.fromAlpha = 0
					layeredDrawable.duration = duration
					layeredDrawable.transitionState = 0
					layeredDrawable.invalidateSelf()
					return
				}
				setDrawableInternal(null, 0)
				return
			} catch (e: Resources.NotFoundException) {
				Log.e("FastTextView", "resId=0x" + resid.toHexString(), e)
				setDrawableInternal(null, 0)
				return
			}
		}
		setDrawableInternal(null, 0)
	}

	/**
	 * Resolves the string and goes through the same path as setText.
	 */
	fun setTextResource(resId: Int) {
		setTextInternal(resources.getString(resId))
	}

	override fun applySceneNode(state: SceneNode, stateIndex: Int, isEnter: Boolean) {
		// Calls during an active scene are ignored. sceneState becomes 1 even when the node
		// carries no TextLayoutState, and only onSceneFinished resets it.
		if (sceneState != 0) return
		sceneState = 1
		val props = state.data
		val textState = if (props is TextLayoutState) props else null

		if (textState == null) return

		// SceneDrawables is created once and reused by later scenes; onSceneFinished clears its
		// fields but keeps the object.
		var ds = sceneDrawables
		if (ds == null) {
			ds = SceneDrawables()
			sceneDrawables = ds
		}

		// Drawables are mutated and re-bounded below, so their invalidate callbacks are muted
		// until the end of this method.
		suppressInvalidate = true
		pendingSceneParams = textState

		val drawableState = drawableState
		val newTextColors = textState.textColors
		val paint: Paint = textPaint
		var flags: Int

		// Flag 1 is set only when the resolved target color differs from the current paint color.
		// Alpha is the top byte: 0x80FF0000 gives 0x80.
		if (newTextColors != null) {
			ds.colorFrom = paint.color
			val colorTo = newTextColors.getColorForState(drawableState, 0)
			ds.colorTo = colorTo
			val colorFrom = ds.colorFrom
			if (colorFrom != colorTo) {
				ds.alphaFrom = (colorFrom and 0xffffff.inv()) ushr 24
				ds.alphaTo = (colorTo and 0xffffff.inv()) ushr 24
				flags = 1
			} else {
				flags = 0
			}
		} else {
			flags = 0
		}

		// Line background
		val curBackground = this.backgroundSpec
		val newBackground = textState.background
		if (newBackground != null && !newBackground.isSameAs(curBackground)) {
			val newDrawable = newBackground.drawable
			ds.backgroundSpecDrawable = newDrawable?.mutate()
			flags = flags or 2
			if (curBackground != null) {
				curBackground.drawable?.mutate()
			}
		}

		// View background
		val curBgDrawable = this.backgroundDrawableSpec
		val newBgDrawable = textState.backgroundDrawable
		if (newBgDrawable != null && !newBgDrawable.isSameAs(curBgDrawable)) {
			val drawable = newBgDrawable.drawable
			ds.drawable = drawable
			if (drawable != null) {
				drawable.mutate()
				drawable.setBounds(0, 0, width, height)
				drawable.callback = this
			}
			if (curBgDrawable != null) {
				curBgDrawable.drawable?.mutate()
			}
			flags = flags or 4
		} else {
			ds.drawable = null
		}

		// Compound drawable - resolve incoming drawableSpec + tint
		var staleDrawable = ds.textDrawable
		if (staleDrawable != null) {
			staleDrawable.callback = null
			staleDrawable = null
		}
		val curDrawable = drawableSpec
		val existingDrawable = compoundDrawable
		val newSpec = textState.drawable
		val tintMode = tintMode
		var outgoingSpec: DrawableSpec?
		var outDrawable: Drawable? = null
		// 1024 is flag 0x400. Paths that replace compoundDrawable immediately use 3072 (0x400 or
		// 0x800), and paths without a drawable change use 0.
		var drawableFlags = 1024
		if (newSpec != null && !newSpec.isSameAs(curDrawable)) {
			val resolvedIncoming = newSpec.drawable
			if (resolvedIncoming != null) {
				// The node's tint wins, and the view's current tint list applies when the node has
				// none.
				val effectiveTint: ColorStateList? = textState.tint ?: textColors
				outgoingSpec = textState.drawable

				resolvedIncoming.mutate()
				if (resolvedIncoming.isStateful) resolvedIncoming.setState(drawableState)
				AUtils.jumpLayersToCurrentState(resolvedIncoming)
				resolvedIncoming.callback = this
				if (effectiveTint != null) {
					resolvedIncoming.setTintList(effectiveTint)
					if (tintMode != null) {
						resolvedIncoming.setTintMode(tintMode)
					}
				}

				// With an existing drawable, the new one is kept aside as textDrawable. tintMode 1
				// fades it in with inAlpha, while drawableMode 2 fades the existing one out with
				// outAlpha, and applySceneParams later decides which one remains.
				if (existingDrawable != null) {
					// Crossfade from the existing drawable
					existingDrawable.mutate()
					ds.drawableMode = 2
					ds.tintMode = 1
					resolvedIncoming.setBounds(existingDrawable.bounds)
					outDrawable = resolvedIncoming
				} else {
					// No existing drawable - set directly and fade in
					ds.drawableMode = 1
					setDrawableSpec(textState.drawable, false, true)
					outgoingSpec = null
					drawableFlags = 3072
				}
			} else if (curDrawable?.drawable != null && existingDrawable != null) {
				// Drawable removed
				if (!isEnter) {
					staleDrawable = existingDrawable.mutate()
					outgoingSpec = this.drawableSpec
					ds.tintMode = 2
				} else {
					outgoingSpec = null
				}
				setDrawableSpec(null, true, false)
				outDrawable = staleDrawable
				drawableFlags = 3072
			} else {
				outgoingSpec = null
				outDrawable = staleDrawable
				drawableFlags = 0
			}
		} else {
			// Drawable unchanged: check tint change
			val tint = textState.tint
			if (tint != null && tint !== textColors && existingDrawable != null) {
				existingDrawable.mutate()
				outgoingSpec = null
				// On enter, the existing drawable itself is retinted. Otherwise a copy from
				// constantState is tinted and cross-faded in over the original, and with no
				// constantState there is no tint change.
				if (isEnter) {
					outgoingSpec = this.drawableSpec
					outDrawable = existingDrawable
				} else {
					val cs = existingDrawable.constantState
					val copy = cs?.newDrawable(resources)
					outDrawable = copy?.mutate()
					if (outDrawable != null) {
						ds.drawableMode = 2
						ds.tintMode = 1
						outgoingSpec = this.drawableSpec
					}
				}
				if (outDrawable != null) {
					outDrawable.setTintList(textState.tint)
					outDrawable.setBounds(existingDrawable.bounds)
					if (outDrawable.isStateful) outDrawable.setState(drawableState)
					AUtils.jumpLayersToCurrentState(outDrawable)
					outDrawable.callback = this
					if (tintMode != null) {
						outDrawable.setTintMode(tintMode)
					}
				} else {
					drawableFlags = 0
				}
			} else {
				outgoingSpec = null
				outDrawable = staleDrawable
				drawableFlags = 0
			}
		}

		ds.textDrawable = outDrawable
		ds.drawableSpecOut = outgoingSpec
		flags = flags or drawableFlags

		// Parameter changes: store the current value and apply the incoming one
		val providedMaxLines = textState.maxLines
		if (providedMaxLines != Int.MIN_VALUE) {
			val cur = maxLines
			if (cur != providedMaxLines) {
				ds.lineCountFrom = cur
				maxLines = providedMaxLines
				flags = flags or 8
			}
		}
		val providedGravity = textState.gravity
		if (providedGravity != Int.MIN_VALUE) {
			val cur = gravity
			if (providedGravity != cur) {
				ds.gravityFrom = cur
				gravity = providedGravity
				flags = flags or 0x10
			}
		}
		// The new alignment applies now only when the node's horizontal gravity is centered;
		// otherwise applySceneParams(true) applies it. Flag 0x20 is excluded from the redraw mask
		// in setSceneProgress.
		val providedTextAlignment = textState.textAlignment
		if (providedTextAlignment != Int.MIN_VALUE) {
			val cur = textAlignment
			if (providedTextAlignment != cur) {
				ds.textAlignmentFrom = cur
				if ((state.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
					textAlignment = providedTextAlignment
				}
				flags = flags or 0x20
			}
		}
		// The node's drawablePadding feeds compoundPadding, while its drawableHeightAttr feeds
		// drawablePadding below, as applyLayoutNode also maps them.
		val providedPadding = textState.drawablePadding
		if (providedPadding != Int.MIN_VALUE) {
			val cur = compoundPadding
			if (providedPadding != cur) {
				ds.paddingFrom = cur
				compoundPadding = providedPadding
				flags = flags or 0x40
			}
		}
		val providedDrawablePadding = textState.drawableHeightAttr
		if (providedDrawablePadding != Int.MIN_VALUE) {
			val cur = drawablePadding
			if (providedDrawablePadding != cur) {
				ds.drawablePaddingFrom = cur
				drawablePadding = providedDrawablePadding
				flags = flags or 0x80
			}
		}
		val providedPosition = textState.drawablePosition
		if (providedPosition != Int.MIN_VALUE) {
			val cur = drawablePosition
			if (providedPosition != cur) {
				ds.drawablePositionFrom = cur
				drawablePosition = providedPosition
				flags = flags or 0x100
			}
		}
		// Leaving the flipped state starts the text at the drawable center and fades its alpha
		// from 0. For example, bounds centered at (50, 40) with lineHeight 20 start the text at y
		// 30. Entering the flipped state fades the text alpha to 0, and applySceneParams sets the
		// flag at the end.
		val providedFlipped = textState.drawableFlipped
		if (providedFlipped != Int.MIN_VALUE) {
			val flipped = providedFlipped != 0
			val cur = drawableFlipped
			if (flipped != cur) {
				ds.flippedFrom = cur
				if (cur) {
					// Text fades in from the drawable center
					val cd = compoundDrawable
					if (cd != null) {
						val bounds = cd.bounds
						drawableX = bounds.centerX()
						drawableY = bounds.centerY() - (lineHeight / 2.0f).roundToInt()
					}
					// When no color change was recorded, from and to are both the current color,
					// so only the alpha channel animates.
					ds.alphaFrom = 0
					if ((flags and 1) == 0) {
						val color = paint.color
						ds.colorTo = color
						ds.alphaTo = (color and 0xffffff.inv()) ushr 24
						ds.colorFrom = color
						flags = flags or 1
					}
					drawableFlipped = false
				} else {
					// Text fades out
					ds.alphaTo = 0
					if ((flags and 1) == 0) {
						val color = paint.color
						ds.colorTo = color
						ds.colorFrom = color
						ds.alphaFrom = (color and 0xffffff.inv()) ushr 24
						flags = flags or 1
					}
				}
				flags = flags or 0x200
			}
		}

		// 0xbd8 covers flags 8, 0x10, 0x40, 0x80, 0x100, 0x200 and 0x800, which are the ones that
		// move the drawable or the text. The current bounds and origin are saved as the start of
		// the interpolation. boundsRectOut is emptied so onDraw fills it from the new layout, and
		// forceLayout drops the measure cache.
		if ((flags and 0xbd8) != 0) {
			// Store the bounds to interpolate from
			val c = compoundDrawable
			if (c != null) {
				var stub = ds.boundsRect
				val bnds = c.bounds
				if (stub != null) stub.set(bnds)
				else stub = Rect(bnds)
				ds.boundsRect = stub

				val outStub = ds.boundsRectOut
				if (outStub == null) ds.boundsRectOut = Rect()
				else outStub.setEmpty()
			}
			val x = drawableX
			if (x != Int.MIN_VALUE) {
				ds.drawableXOut = x
				ds.drawableYOut = drawableY
			}

			positionDirty = true
			drawableBoundsDirty = true
			forceLayout()
		} else if (isEnter && flags != 0) {
			invalidate()
		}

		suppressInvalidate = false
		// Progress starts at 0 so the first frame shows the from-values.
		ds.flags = flags
		ds.alphaTrack = 0f
	}

	/** Sets text (upper-cased if needed), reusing the internal buffer. */
	fun setTextWithCase(value: Int, text: String?) {
		var buf: CharArrayBuffer? = null
		val locale = locale
		val upperText = if (locale != null) text?.uppercase(locale) else text
		val charCount = upperText?.length ?: 0
		onTextSet(upperText)
		val current = textBuffer
		val prevCount: Int
		if (current != null) {
			prevCount = current.sizeCopied
			if (upperText != null) {
				BufferUtils.copyInto(current, upperText)
				buf = current
			}
		} else {
			if (upperText != null) {
				buf = CharArrayBuffer(upperText.toCharArray())
				buf.sizeCopied = upperText.length
			}
			prevCount = 0
		}
		setTextBuffer(buf, if (prevCount != charCount) 0 else value)
	}

	/**
	 * With isTransi, the isEnabled setter runs the overridden setEnabled, which may animate.
	 * Otherwise the alpha switches immediately. super.setEnabled then runs either way.
	 */
	override fun setEnabledAnimated(enabled: Boolean, isTransi: Boolean) {
		if (isTransi) this.isEnabled = enabled
		else {
			enabledAlpha = if (enabled) 1.0f else disabledAlpha
			setAlpha(requestedAlpha) // recalculate to apply enabled state
		}
		super.setEnabled(enabled)
	}

	/**
	 * Null clears the text. Otherwise the text is upper-cased when locale is set, copied into the
	 * existing buffer when there is one, and always requests layout through mode 0.
	 */
	fun setTextInternal(text: String?) {
		if (text == null) {
			onTextSet(null)
			setTextBuffer(null, 0)
			return
		}
		val locale = locale
		val upperText = if (locale != null) text.uppercase(locale) else text
		onTextSet(upperText)
		// Reuse the character buffer when possible
		var buf = textBuffer
		if (buf != null) {
			BufferUtils.copyInto(buf, upperText)
		} else {
			buf = CharArrayBuffer(upperText.toCharArray())
			buf.sizeCopied = upperText.length
			textBuffer = buf
		}
		setTextBuffer(buf, 0)
	}

	override fun onSceneFinished(state: SceneNode, applyState: Boolean, stateIndex: Int, directionIndex: Int) {
		val params = pendingSceneParams

		// sceneState 2 means setTextBuffer deferred a layout request during the scene, so it is
		// posted now.
		if (sceneState == 2) post(ViewAction(29, this)) // deferred requestLayout

		sceneState = 0
		if (params == null) return
		val sd = sceneDrawables ?: return

		suppressInvalidate = true

		val bgDrawable = sd.drawable
		val flags = sd.flags
		// Committing installs the target text colors, line background and view background, and
		// restores full alpha on the drawables that faded.
		if (applyState) {
			if ((flags and 1) != 0) {
				textColorStateList = params.textColors
				updateTextColor()
			}
			if ((flags and 2) != 0) {
				val bg = params.background
				backgroundSpec = bg
				if (bg != null) {
					bg.drawable?.alpha = 255
				}
			}
			if ((flags and 4) != 0) {
				// super.setBackground skips the transparent-color handling of the overridden
				// setBackground. It can also replace the padding with the drawable's own, so the
				// padding saved just below is restored afterwards. The guard mutes the layout
				// requests this causes.
				inRequestLayoutGuard = true
				val props = params.backgroundDrawable

				// Keep the current paddings when swapping the background
				val pl = this.paddingLeft
				val pt = this.paddingTop
				val pb = this.paddingBottom
				val pr = this.paddingRight
				super.setBackground(props?.drawable)
				backgroundDrawableSpec = props
				setPadding(pl, pt, pr, pb)

				inRequestLayoutGuard = false

				if (bgDrawable != null && bgDrawable.alpha != 255) {
					bgDrawable.alpha = 255
				}
			}
		} else {
			if ((flags and 2) != 0) {
				backgroundSpec?.drawable?.alpha = 255
			}
			if ((flags and 4) != 0) {
				backgroundDrawableSpec?.drawable?.alpha = 255
			}
			bgDrawable?.callback = null
			if ((flags and 1) != 0) {
				textPaint.color = textColor
			}
		}
		suppressInvalidate = false

		// Only per-scene fields are cleared; the SceneDrawables object stays for reuse.
		sd.drawable = null
		sd.flags = 0
		pendingSceneParams = null
	}

	/**
	 * When locale is set, the builder is converted to a String so it can be upper-cased. Otherwise
	 * its chars are copied by BufferUtils.fromBuilder, which is given the existing buffer.
	 */
	fun setTextLines(text: StringBuilder?) {
		if (text == null) {
			onTextSet(null)
			setTextBuffer(null, 0)
		} else if (locale != null) {
			setTextInternal(text.toString())
		} else {
			onTextSet(text)
			setTextBuffer(BufferUtils.fromBuilder(text, textBuffer), 0)
		}
	}

	/**
	 * @param prevCharCount 0 = request layout, 1 = lay out text immediately and invalidate
	 */
	open fun setTextBuffer(buf: CharArrayBuffer?, prevCharCount: Int) {
		@Suppress("NAME_SHADOWING")
		var buf = buf
		if (buf != null) { // null data/empty -> null
			if (buf.sizeCopied > 0) {
				val data = buf.data
				if (data == null || data.isEmpty()) buf = null
			} else buf = null
		}
		textBuffer = buf

		lineCount = 0
		cachedCharCount = -1
		// isEmptyText stays false while a drawable spec exists, even without text.
		isEmptyText = buf == null && drawableSpec == null
		layoutDirty = true
		// Mode 0 requests layout, and mode 1 lays out at lastAvailableWidth and redraws without a
		// measure. Any other nonzero value only marks the state dirty.
		if (prevCharCount != 0) {
			if (prevCharCount == 1) {
				layoutText(lastAvailableWidth)
				invalidate()
			}
		} else {
			// With deferLayout during a scene, the text is laid out now. sceneState 2 makes
			// onSceneFinished post the layout request again once the scene ends.
			if (deferLayout && sceneState != 0) {
				layoutText(lastAvailableWidth)
				invalidate()
				requestLayout()
				sceneState = 2 // requestLayout is posted again in onSceneFinished
				return
			}
			requestLayout()
			// With relayoutOnAttach, when the view is attached and the root has no layout pending,
			// the text is laid out immediately at the previous width so the new text draws before
			// any measure pass.
			if (relayoutOnAttach && isAttachedToWindow && !rootView.isLayoutRequested) {
				layoutText(lastAvailableWidth)
				invalidate()
			}
		}
	}

	/**
	 * Returns true only when the resolved color changed; a state with no match resolves to 0.
	 */
	fun updateTextColor(): Boolean {
		val colorStateList = textColorStateList
		if (colorStateList != null) {
			val tintColor = colorStateList.getColorForState(drawableState, 0)
			if (tintColor != textColor) {
				textColor = tintColor
				textPaint.color = tintColor
				return true
			}
		}
		return false
	}

	/**
	 * Progress is clamped to [0, 1]; for example, 1.2 becomes 1. Nothing happens outside a scene.
	 */
	final override fun setSceneProgress(state: SceneNode, progress0: Float) {
		val params = pendingSceneParams
		val sd = sceneDrawables
		if (params != null && sd != null) {
			var progress = progress0
			if (progress > 1f) progress = 1f
			else if (progress < 0f) progress = 0f
			sd.alphaTrack = progress

			// Invalidate only for channels interpolated in onDraw (all but 0x20 text alignment)
			if ((sd.flags and 0xfdf) != 0) invalidate()
		}
	}

	/**
	 * Measures "… " into the shared widthsBuffer. Index 0, the ellipsis, is rounded into
	 * ellipsisWidth, and index 1, the space, goes to ellipsisHeight, which layoutText uses as the
	 * width of a newline turned into a space.
	 */
	fun measureEllipsis() {
		if (ellipsisWidth == 0) {
			val widthsBuffer = widthsBuffer
			textPaint.getTextWidths("\u2026 ", 0, 2, widthsBuffer) // ellipsis + space
			ellipsisWidth = (0f + widthsBuffer[0]).roundToInt()
			ellipsisHeight = widthsBuffer[1]
		}
	}

	/**
	 * The actual View alpha, which includes the enabled multiplier, unlike getAlpha.
	 */
	open fun getBaseAlpha(): Float {
		return super.getAlpha()
	}

	override fun drawableHotspotChanged(x: Float, y: Float) {
		super.drawableHotspotChanged(x, y)
		compoundDrawable?.setHotspot(x, y)
	}

	/**
	 * The new state is pushed to the compound drawable and to both scene drawables; the view is
	 * invalidated only when the text color actually changed.
	 */
	final override fun drawableStateChanged() {
		super.drawableStateChanged()
		val textColors = textColorStateList
		if (textColors != null && textColors.isStateful && updateTextColor()) {
			invalidate()
		}
		val drawable = compoundDrawable
		val state = drawableState

		if (drawable != null && drawable.isStateful) drawable.setState(state)
		val sd = sceneDrawables
		if (sd != null) {
			val backgroundDrawable = sd.drawable
			if (backgroundDrawable != null && backgroundDrawable.isStateful) backgroundDrawable.setState(state)

			val outDrawable = sd.textDrawable
			if (outDrawable != null && outDrawable.isStateful) outDrawable.setState(state)
		}
	}

	/**
	 * Returns 0 both when there is no spec and for emptyDrawableSpec.
	 */
	fun getDrawableResId(): Int {
		val spec = drawableSpec
		if (spec != null) {
			return spec.resId
		}
		return 0
	}

	@OptIn(ExperimentalStdlibApi::class)
	final override fun setDrawableResId(resId: Int) {
		if (getDrawableResId() != resId) {
			if (resId != 0) {
				try {
					val drawable = context.getDrawable(resId)
					setDrawableInternal(drawable, resId)
				} catch (e: Resources.NotFoundException) {
					Log.e("FastTextView", "drawable not found: resId=0x" + resId.toHexString() + " me=" + this, e)
				}
			} else {
				setDrawableInternal(null, 0)
			}
		}
		val cd = compoundDrawable
		if (cd != null) {
			AUtils.jumpLayersToCurrentState(cd)
			cd.setLevel(0)
			val drawable = sceneDrawables?.textDrawable
			if (drawable != null) {
				AUtils.jumpLayersToCurrentState(drawable)
				drawable.setLevel(0)
			}
		}
	}

	/**
	 * Grows lines to at least index + 1 entries, to at least double the old size, and to at least
	 * 4. For example, size 4 with index 9 grows to 10. Existing records are kept. The baseline is
	 * lineTop + lineHeight - fontBottom, so lineTop 0, height 26 and fontBottom 6 give 20.
	 */
	fun obtainLayoutLine(lineIndex: Int, lineTop: Int): TextLine {
		var newSize = lineIndex + 1
		var lines = lines
		if (lines.size < newSize) {
			val doubled = lines.size * 2
			if (doubled >= newSize) newSize = doubled
			if (newSize < 4) newSize = 4
			val oldLines = lines
			lines = Array(newSize) {
				if (it < oldLines.size) oldLines[it]
				else TextLine()
			}
			this.lines = lines
		}
		val line = lines[lineIndex]
		line.start = lineTop
		val lineBottom = lineTop + lineHeight
		line.baseline = lineBottom - fontBottom
		line.top = lineBottom - descentOffset - ascentOffset
		return line
	}

	final override fun forceLayout() {
		// Reset cached measured dimensions so the next measure is not skipped
		lastMeasuredHeight = 0
		lastMeasuredWidth = 0
		super.forceLayout()
	}

	/**
	 * Returns null when there is no text, so accessibility gets no empty string.
	 */
	open fun getTextString(): String? {
		val buf = textBuffer
		if (buf != null && buf.sizeCopied > 0) return BufferUtils.toStringOrNull(buf)
		return null
	}

	override fun getAccessibilityClassName(): CharSequence {
		return "com.lanvobex.widget.base.FastTextView"
	}

	/**
	 * Returns the requested alpha, not the applied one. For example, with setAlpha(1) while
	 * disabled at 0.7, getAlpha is 1 and getBaseAlpha is 0.7.
	 */
	final override fun getAlpha(): Float {
		return requestedAlpha
	}

	/**
	 * Recomputes the origin when it is dirty, so the value matches what onDraw would use.
	 */
	fun getResolvedDrawableX(): Int {
		if (positionDirty) computeDrawableBounds(width, height)
		return drawableX
	}

	fun getResolvedDrawableY(): Int {
		if (positionDirty) computeDrawableBounds(width, height)
		return drawableY
	}

	/**
	 * Callbacks are dropped while this view itself changes a drawable's bounds or alpha.
	 */
	final override fun invalidateDrawable(who: Drawable) {
		if (!suppressInvalidate) super.invalidateDrawable(who)
	}

	final override fun jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState()
		val cd = compoundDrawable
		if (cd != null) AUtils.jumpLayersToCurrentState(cd)
		val sd = sceneDrawables
		if (sd != null) {
			val outDrawable = sd.textDrawable
			if (outDrawable != null) AUtils.jumpLayersToCurrentState(outDrawable)
			val backgroundDrawable = sd.drawable
			if (backgroundDrawable != null) AUtils.jumpLayersToCurrentState(backgroundDrawable)
		}
	}

	/**
	 * Called with the text after any upper-casing and before it is copied into the buffer, or with
	 * null when the text is cleared.
	 */
	open fun onTextSet(chars: Any?) {
		// Override in subclasses needing chars
	}

	/**
	 * Finishes compound drawable and parameter changes of the pending scene: applies the target
	 * values when [applying], otherwise restores the original ones.
	 */
	fun applySceneParams(applying: Boolean) {
		val props = pendingSceneParams
		if (props != null) {
			val sceneDrawables = sceneDrawables
			if (sceneDrawables != null) {
				val drawable = compoundDrawable
				val outDrawable = sceneDrawables.textDrawable

				// Committing sets the view's tint list to the node's tint, even when that is null,
				// before any drawable is reapplied with it.
				if (applying) {
					textColors = props.tint
					val drawableMode = sceneDrawables.drawableMode
					// drawableMode 1 (faded in) ends at full alpha, and drawableMode 2 (faded out)
					// clears the compound drawable.
					if (drawableMode != 0) {
						if (drawable != null) {
							suppressInvalidate = true
							if (drawableMode == 1) drawable.alpha = 255
							else if (drawableMode == 2) setDrawableSpec(null, true, false)
							suppressInvalidate = false
						}
						sceneDrawables.drawableMode = 0
					}
					// tintMode 1 makes drawableSpecOut the compound drawable again with reapply,
					// so it picks up the tint just set. tintMode 2, a removed drawable that was
					// fading out, is only detached.
					val outMode = sceneDrawables.tintMode
					if (outMode != 0) {
						if (outDrawable != null) {
							if (outMode == 1) {
								suppressInvalidate = true
								outDrawable.alpha = 255
								setDrawableSpec(sceneDrawables.drawableSpecOut, true, true)
								val cd = compoundDrawable
								if (cd != null) cd.alpha = 255
								suppressInvalidate = false
							} else if (outMode == 2) {
								outDrawable.callback = null
							}
						}
						sceneDrawables.tintMode = 0
					}
				} else {
					val drawableMode = sceneDrawables.drawableMode
					if (drawableMode != 0) {
						if (drawable != null) {
							suppressInvalidate = true
							if (drawableMode == 1) {
								setDrawableSpec(null, true, false)
								forceLayout()
							} else if (drawableMode == 2) {
								drawable.alpha = 255
							}
							suppressInvalidate = false
						}
						sceneDrawables.drawableMode = 0
					}
					val outMode = sceneDrawables.tintMode
					if (outMode != 0) {
						if (outDrawable != null) {
							suppressInvalidate = true
							if (outMode == 1) {
								outDrawable.callback = null
							} else if (outMode == 2) {
								outDrawable.alpha = 255
								setDrawableSpec(sceneDrawables.drawableSpecOut, true, true)
								val cd = compoundDrawable
								if (cd != null) cd.alpha = 255
							}
							suppressInvalidate = false
						}
						sceneDrawables.tintMode = 0
					}
				}
				sceneDrawables.textDrawable = null
				sceneDrawables.drawableSpecOut = null

				val flags = sceneDrawables.flags
				val paint = textPaint
				var requestLayout = false
				// Alignment, flip and final color are what applySceneNode did not apply in
				// advance.
				if (applying) {
					if ((flags and 0x20) != 0) {
						val old = this.textAlignment
						val new = props.textAlignment
						if (old != new) {
							textAlignment = new
							requestLayout = true
						}
					}
					if ((flags and 0x200) != 0) {
						drawableFlipped = props.drawableFlipped != 0
						requestLayout = true
					}
					if ((flags and 1) != 0) {
						paint.color = sceneDrawables.colorTo
					}
				} else {
					if ((flags and 0x20) != 0) {
						val old = this.textAlignment
						val new = sceneDrawables.textAlignmentFrom
						if (old != new) {
							textAlignment = new
							requestLayout = true
						}
					}
					if ((flags and 8) != 0) {
						maxLines = sceneDrawables.lineCountFrom
						requestLayout = true
					}
					if ((flags and 0x10) != 0) {
						gravity = sceneDrawables.gravityFrom
						requestLayout = true
					}
					if ((flags and 0x40) != 0) {
						compoundPadding = sceneDrawables.paddingFrom
					}
					if ((flags and 0x80) != 0) {
						drawablePadding = sceneDrawables.drawablePaddingFrom
					}
					if ((flags and 0x100) != 0) {
						drawablePosition = sceneDrawables.drawablePositionFrom
					}
					if ((flags and 0x200) != 0) {
						drawableFlipped = sceneDrawables.flippedFrom
					}
					if ((flags and 0xbd8) != 0) {
						drawableX = sceneDrawables.drawableXOut
						drawableY = sceneDrawables.drawableYOut
						suppressInvalidate = true
						val savedBounds = sceneDrawables.boundsRect
						if (savedBounds != null) {
							drawableSpec?.drawable?.bounds = savedBounds
							sceneDrawables.textDrawable?.bounds = savedBounds
						}
						suppressInvalidate = false
					}
					if ((flags and 1) != 0) {
						paint.color = sceneDrawables.colorFrom
					}
				}

				// forceLayout only marks this view and clears the measure cache; it does not
				// schedule a layout pass itself.
				if (requestLayout) forceLayout()
			}
		}
	}

	final override fun applyLayoutNode(state: SceneNode, id: Int, attrs: AttributeSet?, defStyle: Int, defStyleAttr: Int, index: Int, parentState: SceneNode?) {
		val context = getContext()
		val node = state.child
		// Without data, the child node gets a snapshot of the view's current values, with the same
		// cross mapping of the padding fields that applySceneNode uses.
		var ds = node.data as TextLayoutState?
		if (ds == null) {
			// Default params from the current view state
			ds = TextLayoutState()
			ds.backgroundDrawable = this.backgroundDrawableSpec
			ds.background = this.backgroundSpec
			ds.drawable = drawableSpec
			ds.textColors = textColorStateList
			ds.maxLines = maxLines
			ds.tint = textColors
			ds.textAlignment = textAlignment
			ds.gravity = gravity
			ds.drawablePadding = compoundPadding
			ds.drawableHeightAttr = drawablePadding
			ds.drawablePosition = drawablePosition
			ds.drawableFlipped = if (drawableFlipped) -1 else 0
			node.data = ds
		}

		// Every node except a mode-0 node with the scene-zero id starts from a clone of the
		// parent's params, or from empty params. A failing clone is rethrown as AssertionError.
		if (state.mode != 0 || id != com.lanvobex.audioplayer.R.id._tag_scene_zero) {
			var source: TextLayoutState? = null
			if (parentState != null) {
				val parentParams = parentState.data as TextLayoutState?
				if (parentParams != null) {
					source = try {
						parentParams.clone() as TextLayoutState
					} catch (e: Throwable) {
						throw AssertionError(e)
					}
				}
			}
			ds = source ?: TextLayoutState()
		}
		state.data = ds

		// Each attribute overrides one field, and a missing attribute keeps the field's current
		// value as the default.
		val a = context.obtainStyledAttributes(attrs, StyleableAttrs.TextViewSceneParams, defStyle, defStyleAttr)

		if (a.hasValue(0)) ds.textColors = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			a.getColorStateList(0)
		else ColorResolver.resolveColorStateList(0, context, a)
		ds.maxLines = a.getInteger(4, ds.maxLines)
		ds.textAlignment = a.getInteger(1, ds.textAlignment)
		ds.gravity = a.getInteger(2, ds.gravity)
		ds.drawablePadding = a.getDimensionPixelOffset(9, ds.drawablePadding)
		ds.drawableHeightAttr = a.getDimensionPixelOffset(5, ds.drawableHeightAttr)
		ds.drawablePosition = a.getInteger(10, ds.drawablePosition)
		ds.drawableFlipped = a.getInteger(8, ds.drawableFlipped)
		// Through loadDrawableSpec, an empty or 0 value yields emptyDrawableSpec, which removes
		// the drawable, and an absent value keeps the inherited spec.
		ds.background = loadDrawableSpec(a, 7, ds.background)
		ds.backgroundDrawable = loadDrawableSpec(a, 3, ds.backgroundDrawable)
		ds.drawable = loadDrawableSpec(a, 6, ds.drawable)

		if (a.hasValue(11)) ds.tint = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			a.getColorStateList(11)
		else ColorResolver.resolveColorStateList(11, context, a)

		a.recycle()
	}

	/**
	 * Breaks the text into lines for the given width and aligns them horizontally.
	 */
	@Suppress("DEPRECATION")
	open fun layoutText(availableWidth: Int) {
		@Suppress("NAME_SHADOWING")
		var availableWidth = availableWidth
		val chars = textBuffer
		val flipped = drawableFlipped
		val lineHeight = lineHeight

		// Lines are broken only for unflipped, non-empty text with positive width; everything else
		// falls through to a single empty line at the end.
		if (!flipped && chars != null && !BufferUtils.isEmpty(chars) && availableWidth > 0) {
			positionDirty = true
			val textLength = chars.sizeCopied
			val oldWidths = charWidths
			val widths = if (oldWidths != null) oldWidths.copyOf(textLength) else FloatArray(textLength)
			charWidths = widths

			val text = chars.data
			var charCount = cachedCharCount
			// cachedCharCount -1, set by setTextBuffer, triggers measuring. The measured count is
			// cached, and a result that differs trims sizeCopied.
			if (charCount == -1) {
				charCount = textPaint.getTextWidths(text, 0, chars.sizeCopied, widths)
				cachedCharCount = charCount
			}
			if (charCount >= 0 && charCount != chars.sizeCopied) chars.sizeCopied = charCount

			// breakPos is the last space that can end the line and breakWidth is the line width
			// before it. wordCharCount counts the chars in the current line. canBreak is false
			// when the line began with a space.
			val maxLines = maxLines
			val singleLine = maxLines == 1
			var breakPos = -1
			var lineTop = 0
			var wordCharCount = 0
			var lineNo = 0
			var textWidth = 0f
			var canBreak = true
			var lineStart = 0
			var afterWord = false
			var breakWidth = 0f
			var maxWidth = 0f
			var i = 0
			while (i < charCount) {
				var c = text[i]
				var w = widths[i]
				val noWrap = singleLineMode
				var isNewLine = false
				// In single-line mode, or with a limit of one line, a newline is measured and
				// treated as a space.
				if (c == '\n') {
					if (!singleLine && !noWrap) {
						isNewLine = true
					} else {
						// Replace \n with a space
						measureEllipsis()
						w = ellipsisHeight
						c = ' '
					}
				}

				// Skip leading whitespace of continuation lines
				if (wordCharCount == 0 && lineNo > 0) {
					while (i < charCount - 1 && (c == ' ' || c == '\t' || singleLine && c == '\n')) {
						lineStart = i + 1
						c = text[lineStart]
						w = widths[lineStart]
						i = lineStart
					}
					if (i == charCount) {
						addEmptyLine(lineNo, lineTop)
						lineNo++
						lineTop += lineHeight
						break
					}
				}

				textWidth += w
				val nextCount = wordCharCount + 1
				// The width is rounded before comparison: with 100 available, 100.4 fits but 100.5
				// rounds to 101 and overflows.
				val exceeded = !noWrap && (0.5f + textWidth).toInt() > availableWidth
				val lastIndex = charCount - 1
				// A char that fits, is not a newline and is not the last char extends the line. A
				// non-space continues a word, and the first space after a word becomes the break
				// candidate, with breakWidth excluding that space.
				if (!exceeded && !isNewLine && i != lastIndex) {
					if (!singleLine) {
						if (!Character.isSpace(c)) {
							wordCharCount = nextCount
							canBreak = true
							afterWord = true
							i++
							continue
						}
						if (nextCount == 1) canBreak = false
						if (breakPos == -1 || afterWord) {
							breakWidth = textWidth - w
							wordCharCount = nextCount
							breakPos = i
							afterWord = false
							i++
							continue
						}
					}
					wordCharCount = nextCount
				} else {
					val lineEnd: Int
					if (isNewLine) {
						val next = i + 1
						// The newline's own width is removed and the result clamped to the
						// available width.
						if (w > 0f) {
							textWidth -= w
							val maxW = availableWidth.toFloat()
							if (textWidth > maxW) textWidth = maxW
						}
						lineEnd = i
						i = next
					} else if (exceeded && nextCount == 1) {
						// A single char doesn't fit - place it anyway
						textWidth = availableWidth.toFloat()
						breakPos = i + 1
						if (Character.isHighSurrogate(c) && i < lastIndex) {
							i += 2
							wordCharCount += 2
							lineEnd = breakPos
						} else {
							wordCharCount = nextCount
							lineEnd = i
							i = breakPos
						}
					} else if (!exceeded) {
						wordCharCount = nextCount
						lineEnd = i
					} else {
						// On overflow, the line ends before the last space when a break is
						// allowed. Otherwise it ends before the overflowing char, which starts the
						// next line.
						if (Character.isSpace(c)) {
							breakWidth = textWidth - w
							breakPos = i
						}
						if (breakPos != -1 && canBreak) {
							wordCharCount = breakPos - lineStart
							lineEnd = breakPos - 1
							textWidth = breakWidth
							i = breakPos
						} else if (textWidth > availableWidth) {
							textWidth -= w
							lineEnd = i - 1
						} else {
							breakPos = i + 1
							wordCharCount = nextCount
							lineEnd = i
							i = breakPos
						}
					}

					// lineStride is added only between lines, never above the first.
					if (lineNo > 0) lineTop += lineStride
					val line = obtainLayoutLine(lineNo, lineTop)
					// line.end receives lineStart, the index of the line's first char, which
					// drawLines uses as the offset into the buffer.
					line.end = lineStart
					line.length = wordCharCount
					line.x0 = 0
					line.width = ceil(textWidth).toInt()
					line.right = line.width
					line.ellipsisStart = Int.MIN_VALUE
					line.ellipsisEnd = Int.MIN_VALUE
					lineTop += lineHeight
					if (textWidth > maxWidth) maxWidth = textWidth

					val nextLineNo = lineNo + 1
					// On the last allowed line, the loop stops after this line.
					if (nextLineNo >= maxLines) {
						// Last allowed line - add ellipsis if text remains
						if (textAlignment == 3 && lineEnd < lastIndex) {
							measureEllipsis()
							var ellipsisOffset = line.width
							var end = lineEnd
							val ellipsisW = ellipsisWidth
							if (ellipsisOffset > availableWidth - ellipsisW) {
								if (availableWidth > ellipsisW) {
									var freed = max(0, availableWidth - ellipsisOffset).toFloat()
									var start: Int
									while (true) {
										start = line.end
										if (end < start) break
										freed += widths[end]
										if (freed >= ellipsisWidth) break
										end--
									}
									line.length = end - start
									ellipsisOffset = availableWidth - freed.roundToInt()
								} else {
									line.length = 0
									ellipsisOffset = 0
								}
							}

							// When not centered and ellipsizing at the end, the ellipsis moves by
							// half the slack. Otherwise the line width shrinks so the line ends
							// right after the ellipsis.
							if (ellipsizeAtEnd && (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.CENTER_HORIZONTAL) {
								if (ellipsisOffset > 0) {
									ellipsisOffset += (availableWidth - ellipsisOffset - ellipsisWidth) / 2
								}
							} else {
								val ellipsisRight = ellipsisWidth + ellipsisOffset
								if (ellipsisRight <= availableWidth) availableWidth = ellipsisRight
							}
							line.ellipsisStart = ellipsisOffset
							line.ellipsisEnd = ellipsisOffset
							line.right = availableWidth
							line.width = availableWidth
							val lineWidth = availableWidth.toFloat()
							if (lineWidth > maxWidth) maxWidth = lineWidth
						}
						lineNo = nextLineNo
						break
					}
					// A trailing newline adds an empty line after this one, so two lines are
					// counted.
					if (isNewLine && lineEnd == lastIndex) {
						// Trailing \n: add an empty line
						addEmptyLine(nextLineNo, lineTop)
						lineTop += lineHeight
						lineNo += 2
						if (lineNo >= maxLines) break
						lineStart = i
						// lineStart takes the resume index held in i, and i is rewound to lineEnd
						// so the i++ at the end of the loop lands back on that index.
						i = lineEnd
					} else {
						lineStart = i
						i = lineEnd
						lineNo = nextLineNo
					}

					breakPos = -1
					wordCharCount = 0
					textWidth = 0f
					canBreak = true
					afterWord = false
					breakWidth = 0f
				}
				i++
			}

			// Lines are aligned within the widest line, not the view. For example, widths 80 and
			// 60 centered put the second line at x0 10, and the view places the block through
			// computeDrawableBounds.
			if (lineNo > 0) {
				lineCount = lineNo
				val resolvedWidth = ceil(maxWidth).toInt()
				contentWidth = resolvedWidth
				contentHeight = lineTop - ascentOffset - descentOffset

				// Apply horizontal alignment to each line
				val hGravity = gravity and Gravity.HORIZONTAL_GRAVITY_MASK
				val count = lineCount
				val lines = lines
				if (hGravity != Gravity.CENTER_HORIZONTAL) {
					if (hGravity != Gravity.RIGHT) {
						for (j in 0 until count) {
							val ln = lines[j]
							ln.x0 = 0
							ln.right = ln.width
							ln.ellipsisEnd = ln.ellipsisStart
						}
					} else {
						for (j in 0 until count) {
							val ln = lines[j]
							ln.x0 = resolvedWidth - ln.width
							ln.right = resolvedWidth
							if (ln.ellipsisEnd != Int.MIN_VALUE) {
								ln.ellipsisEnd = resolvedWidth - ellipsisWidth
								if (ln.ellipsisEnd < 0) ln.ellipsisEnd = 0
							}
						}
					}
				} else {
					for (j in 0 until count) {
						val ln = lines[j]
						ln.x0 = ((resolvedWidth - ln.width) / 2.0f).roundToInt()
						val right = ln.x0 + ln.width
						ln.right = right
						if (ln.ellipsisEnd != Int.MIN_VALUE) {
							ln.ellipsisEnd = max(0, right - ellipsisWidth)
						}
					}
				}
				return
			}
			// Text that produced no line still yields one empty line with a full line height.
			addEmptyLine(0, 0)
			lineCount = 1
			contentWidth = 0
			contentHeight = lineHeight - ascentOffset - descentOffset
			return
		}
		// Flipped or hideWhenEmpty views report zero content height, so onMeasure can collapse
		// them.
		val hidden = drawableFlipped || hideWhenEmpty
		addEmptyLine(0, 0)
		lineCount = 1
		contentWidth = 0
		contentHeight = if (hidden) 0 else lineHeight - ascentOffset - descentOffset
	}

	override fun onDraw(canvas: Canvas) {
		layoutDirty = false

		val lines = this.lines
		val lineCount = this.lineCount
		if (lineCount == 0) return

		val viewWidth = width
		val viewHeight = height

		// Bounds are recomputed only when a drawable exists, so the dirty flag survives until one
		// is set. -2 and -1 use the shared SharedRects scratch rects.
		val boundsDirty = drawableBoundsDirty
		if (boundsDirty) {
			val drawable = compoundDrawable
			if (drawable != null) {
				when (drawablePosition) {
					-2 -> {
						val container = SharedRects.containerRect
						val out = SharedRects.outRect
						container.set(0, 0, viewWidth, viewHeight)
						Gravity.apply(gravity, drawableWidth, drawableHeight, container, 0, 0, out)
						suppressInvalidate = true
						drawable.bounds = out
						sceneDrawables?.textDrawable?.bounds = out
						suppressInvalidate = false
					}

					-1 -> {
						val container = SharedRects.containerRect
						val out = SharedRects.outRect
						container.set(paddingLeft, paddingTop, viewWidth - paddingRight, viewHeight - paddingBottom)
						Gravity.apply(gravity, drawableWidth, drawableHeight, container, 0, 0, out)
						suppressInvalidate = true
						drawable.bounds = out
						sceneDrawables?.textDrawable?.bounds = out
						suppressInvalidate = false
					}

					// Left placement is vertically centered in the padding. Example: height 100,
					// paddings 10 and 10, drawable 24 gives (80 - 24) / 2 + 10 = 38.
					0 -> {
						val dy = ((viewHeight - paddingTop - paddingBottom - drawableHeight) / 2.0f + paddingTop).roundToInt()
						setCompoundBounds(drawable, compoundPadding, dy)
					}

					1 -> {
						val dx = ((viewWidth - paddingLeft - paddingRight - drawableWidth) / 2.0f + paddingLeft).roundToInt()
						setCompoundBounds(drawable, dx, compoundPadding)
					}

					2 -> {
						val dy = ((viewHeight - paddingTop - paddingBottom - drawableHeight) / 2.0f + paddingTop).roundToInt()
						setCompoundBounds(drawable, viewWidth - drawableWidth - compoundPadding, dy)
					}

					else -> throw AssertionError(drawablePosition)
				}

				drawableBoundsDirty = false
			}
		}

		if (positionDirty) computeDrawableBounds(viewWidth, viewHeight)
		var paddingTop = paddingTop
		val paddingBottom = paddingBottom
		val count = canvas.save()
		val sceneDrawables = sceneDrawables
		val pendingParams = pendingSceneParams
		var drawableX = this.drawableX
		var drawableY = this.drawableY
		val compoundDrawable = compoundDrawable
		val inAlpha: Int
		val outAlpha: Int
		// During a scene, the text origin is interpolated from the saved position. Progress 0.5
		// gives inAlpha 128 and outAlpha 127.
		if (pendingParams != null && sceneDrawables != null) {
			if ((sceneDrawables.flags and 0xbd8) != 0) {
				drawableX = Utils.lerp(sceneDrawables.drawableXOut, drawableX, sceneDrawables.alphaTrack)
				drawableY = Utils.lerp(sceneDrawables.drawableYOut, drawableY, sceneDrawables.alphaTrack)
			}

			inAlpha = (255 * sceneDrawables.alphaTrack + 0.5f).toInt()
			outAlpha = 255 - inAlpha

			// View background crossfade
			val incomingBackground = sceneDrawables.drawable
			val currentBackground = backgroundDrawableSpec?.drawable
			// View.draw paints the current background before onDraw, so the incoming background
			// drawn here covers it with a growing alpha. Without flag 4, the current background is
			// restored to full alpha.
			if ((sceneDrawables.flags and 4) == 0) {
				if (currentBackground != null && currentBackground.alpha != 255) {
					suppressInvalidate = true
					currentBackground.alpha = 255
					suppressInvalidate = false
				}
			} else {
				if (incomingBackground != null) {
					suppressInvalidate = true
					incomingBackground.alpha = inAlpha
					suppressInvalidate = false
					incomingBackground.draw(canvas)
				}
				if (currentBackground != null) {
					suppressInvalidate = true
					currentBackground.alpha = outAlpha
					suppressInvalidate = false
				}
			}

			suppressInvalidate = true
			val targetImage = sceneDrawables.textDrawable

			// Interpolate the compound drawable bounds
			if ((sceneDrawables.flags and 0xbd8) != 0) {
				val fromBounds = sceneDrawables.boundsRect
				var toBounds = sceneDrawables.boundsRectOut
				if (fromBounds != null && toBounds != null && (compoundDrawable != null || targetImage != null)) {
					if (boundsDirty || toBounds.isEmpty) {
						val resolved = compoundDrawable?.bounds ?: targetImage?.bounds ?: throw AssertionError(this)
						toBounds.set(resolved)
					}
					if (!fromBounds.isEmpty) {
						val progress = sceneDrawables.alphaTrack
						val rect = tmpRect
						rect.left = Utils.lerp(fromBounds.left, toBounds.left, progress)
						rect.top = Utils.lerp(fromBounds.top, toBounds.top, progress)
						rect.right = Utils.lerp(fromBounds.right, toBounds.right, progress)
						rect.bottom = Utils.lerp(fromBounds.bottom, toBounds.bottom, progress)
						toBounds = rect
					}
					compoundDrawable?.bounds = toBounds
					targetImage?.bounds = toBounds
				}
			}

			// tintMode 1 fades the outgoing slot in, and any other value fades it out.
			if (targetImage != null) {
				targetImage.alpha = if (sceneDrawables.tintMode == 1) inAlpha else outAlpha
				targetImage.draw(canvas)
			}

			if (compoundDrawable != null) {
				val drawableMode = sceneDrawables.drawableMode
				if (drawableMode != 0) compoundDrawable.alpha = if (drawableMode == 1) inAlpha else outAlpha
			}
			suppressInvalidate = false
		} else {
			inAlpha = 0
			outAlpha = 255
		}

		if (compoundDrawable != null) {
			val outline = outlinePaint
			if (outline != null) {
				val bounds = compoundDrawable.bounds
				canvas.drawRect(
					bounds.left.toFloat(),
					bounds.top.toFloat(),
					(bounds.right - 1).toFloat(),
					(bounds.bottom - 1).toFloat(),
					outline,
				)
			}
			compoundDrawable.draw(canvas)
		}

		val padStart = this.paddingLeft
		val padRight = this.paddingRight
		// The canvas is moved by drawableX - paddingLeft so line backgrounds extended by the
		// paddings line up. The later translation by padStart makes the net text origin drawableX,
		// and drawableY minus ascentOffset when offsets are measured.
		val translateX = (drawableX - padStart).toFloat()
		val translateY = (drawableY - paddingTop).toFloat()
		if (!drawableFlipped) {
			canvas.translate(translateX, translateY)
			suppressInvalidate = true

			val hPad = padRight + padStart
			val vPad = paddingBottom + paddingTop
			val lineBackground = backgroundSpec?.drawable
			// The incoming line background is drawn first at inAlpha, and the current one then
			// fades with outAlpha.
			if (sceneDrawables != null && (sceneDrawables.flags and 2) != 0) {
				// Line background crossfade
				val incoming = sceneDrawables.backgroundSpecDrawable
				if (incoming != null) {
					incoming.alpha = inAlpha
					for (i in 0 until lineCount) {
						val line = lines[i]
						if (line.length > 0 || line.ellipsisEnd != Int.MIN_VALUE) {
							drawSpanDrawable(canvas, line, incoming, hPad, vPad)
						}
					}
				}
				if (lineBackground != null) lineBackground.alpha = outAlpha
			}

			if (lineBackground != null) {
				for (i in 0 until lineCount) {
					val line = lines[i]
					if (line.length > 0 || line.ellipsisEnd != Int.MIN_VALUE) {
						drawSpanDrawable(canvas, line, lineBackground, hPad, vPad)
					}
				}
			}
			val text = textBuffer
			if (text != null && text.sizeCopied > 0) {
				val paint = textPaint
				// Each channel is interpolated by inAlpha. From 0xFF000000 to 0xFFFFFFFF at
				// inAlpha 128, every color channel becomes 128, giving 0xFF808080.
				if (pendingParams != null && sceneDrawables != null && (sceneDrawables.flags and 1) != 0) {
					// Interpolate text color per channel
					val colorFrom = sceneDrawables.colorFrom
					val colorTo = sceneDrawables.colorTo
					val alphaFrom = sceneDrawables.alphaFrom
					val alphaTo = sceneDrawables.alphaTo
					if (colorFrom != colorTo || alphaFrom != alphaTo) {
						val fromB = colorFrom and 0xff
						val fromG = (colorFrom ushr 8) and 0xff
						val toB = colorTo and 0xff
						val fromR = (colorFrom ushr 16) and 0xff
						val toG = (colorTo ushr 8) and 0xff
						val r = (((colorTo ushr 16) and 0xff) - fromR) * inAlpha / 255 + fromR
						val g = (toG - fromG) * inAlpha / 255 + fromG
						val b = (toB - fromB) * inAlpha / 255 + fromB
						val a = (alphaTo - alphaFrom) * inAlpha / 255 + alphaFrom
						paint.color = ((g and 0xff) shl 8) or ((r and 0xff) shl 16) or ((a and 0xff) shl 24) or (b and 0xff)
					}
				}

				val drawOffsetX: Float
				if (measureState == 0) {
					drawOffsetX = padStart.toFloat()
				} else {
					drawOffsetX = padStart.toFloat()
					paddingTop -= ascentOffset
				}
				canvas.translate(drawOffsetX, paddingTop.toFloat())
				drawLines(canvas, lines, lineCount, text, paint)
			}

			suppressInvalidate = false
		}
		canvas.restoreToCount(count)
	}

	override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
		super.onInitializeAccessibilityNodeInfo(info)
		// Before API 23, the class name is set explicitly from getAccessibilityClassName.
		if (Build.VERSION.SDK_INT < 23) info.className = accessibilityClassName
		val text = getTextString()
		info.text = text
		if (text != null && text.isNotEmpty()) {
			info.addAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY)
			info.addAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY)
			info.movementGranularities =
				AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER or
						AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD or AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE or
						AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH or AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PAGE
		}
		// Multi-line is reported from maxLines, not from the number of lines actually laid out.
		if (maxLines > 1) {
			info.isMultiLine = true
		}
	}

	/**
	 * No children are laid out here; a pending text layout only triggers a redraw.
	 */
	final override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		if (layoutDirty) {
			invalidate()
			layoutDirty = false
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val tempWidthMode = View.MeasureSpec.getMode(widthMeasureSpec)
		val tempHeightMode = View.MeasureSpec.getMode(heightMeasureSpec)
		var widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
		var height = View.MeasureSpec.getSize(heightMeasureSpec)
		var width = Int.MAX_VALUE
		val minWidth = minWidth
		// An unspecified height is treated as unbounded. The minWidth clamp here runs only when
		// the height mode is specified, and the minHeight clamp below only when the width mode is.
		if (tempHeightMode == View.MeasureSpec.UNSPECIFIED) {
			height = Int.MAX_VALUE
		} else if (widthSize < minWidth) {
			widthSize = minWidth
		}
		val minHeight = minHeight
		if (tempWidthMode != View.MeasureSpec.UNSPECIFIED) {
			width = widthSize
			if (height < minHeight) height = minHeight
		}

		// With lines present, EXACTLY modes and sizes equal to the cached ones, the previous
		// result is reused and layoutText is skipped.
		if (lineCount != 0 && tempWidthMode == View.MeasureSpec.EXACTLY) {
			val cachedWidth = lastMeasuredWidth
			if (width == cachedWidth && tempHeightMode == View.MeasureSpec.EXACTLY) {
				val cachedHeight = lastMeasuredHeight
				if (height == cachedHeight) {
					setMeasuredDimension(cachedWidth, cachedHeight)
					return
				}
			}
		}

		// This runs once: fontTop -20 with a "Z" bounds top of -15 gives ascentOffset 5.
		if (measureState == -1) {
			val bounds = tmpRect
			textPaint.getTextBounds("Z", 0, 1, bounds)
			ascentOffset = bounds.top - fontTop
			descentOffset = fontBottom - bounds.bottom
			measureState = 1
		}

		val initialPL = paddingLeft
		val initialPR = paddingRight
		val initialPB = paddingBottom
		val initialPT = paddingTop
		paddingStartCached = initialPL
		paddingEndCached = initialPR
		paddingTopCached = initialPT
		paddingBottomCached = initialPB
		// Reserve space for the compound drawable
		if (compoundDrawable != null) {
			val pad = drawableWidth + compoundPadding + drawablePadding
			when (drawablePosition) {
				0 -> paddingStartCached = initialPL + pad
				1 -> paddingTopCached = compoundPadding + drawableHeight + drawablePadding + initialPT
				2 -> paddingEndCached = initialPR + pad
			}
		}

		// An unspecified width mode leaves width at Int.MAX_VALUE, so the text is laid out with
		// nearly unbounded width.
		val availableWidth = width - paddingStartCached - paddingEndCached
		layoutDirty = true
		lastAvailableWidth = availableWidth
		layoutText(availableWidth)

		// Content size according to text, drawable and paddings
		var resultWidth: Int
		var resultHeight: Int
		if (compoundDrawable != null) {
			// Positions -2 and -1 size to the larger of the drawable and the text, ignoring the
			// text when flipped. Left and right add the drawable height only with fitWidth. Top
			// stacks the drawable above the text.
			when (drawablePosition) {
				-2 -> {
					resultWidth = drawableWidth
					resultHeight = drawableHeight
					if (!drawableFlipped) {
						val textWidth = contentWidth + paddingEndCached + paddingStartCached
						if (textWidth > resultWidth) resultWidth = textWidth
						val textHeight = contentHeight + initialPT + initialPB
						if (textHeight > resultHeight) resultHeight = textHeight
					}
				}

				-1 -> {
					resultWidth = drawableWidth + initialPL + initialPR
					resultHeight = drawableHeight + initialPT + initialPB
					if (!drawableFlipped) {
						val textWidth = contentWidth + paddingEndCached + paddingStartCached
						if (textWidth > resultWidth) resultWidth = textWidth
						val textHeight = contentHeight + initialPT + initialPB
						if (textHeight > resultHeight) resultHeight = textHeight
					}
				}

				0, 2 -> {
					resultHeight = (if (fitWidth) max(contentHeight, drawableHeight) else contentHeight) + (paddingTopCached + paddingBottomCached)
					resultWidth = paddingStartCached + contentWidth + paddingEndCached
					if (contentWidth == 0) resultWidth += compoundPaddingEnd
				}

				1 -> {
					resultHeight = paddingTopCached + contentHeight + paddingBottomCached
					resultWidth = max(contentWidth + paddingStartCached + paddingEndCached, drawableWidth + initialPL + initialPR)
				}

				else -> throw AssertionError(drawablePosition)
			}
		} else {
			resultWidth = paddingEndCached + contentWidth + paddingStartCached
			resultHeight = contentHeight + initialPT + initialPB
		}

		// A non-exact width shrinks to the content only when the content fits within the limit.
		if (tempWidthMode != View.MeasureSpec.EXACTLY && resultWidth <= width) {
			width = resultWidth
		}
		if (tempHeightMode != View.MeasureSpec.EXACTLY) {
			// hideWhenEmpty collapses the height to 0 when the result adds nothing beyond the
			// vertical padding.
			height = if (resultHeight <= initialPT + initialPB && hideWhenEmpty) 0 else resultHeight
		}

		val measuredWidth = if (width >= minWidth) width else minWidth
		val measuredHeight = if (height >= minHeight) height else minHeight

		lastMeasuredWidth = measuredWidth
		lastMeasuredHeight = measuredHeight
		setMeasuredDimension(measuredWidth, measuredHeight)
	}

	final override fun onPopulateAccessibilityEvent(event: AccessibilityEvent) {
		super.onPopulateAccessibilityEvent(event)
		val text = getTextString()
		if (text != null) event.text.add(text)
	}

	/**
	 * A new size invalidates both the drawable bounds and the text origin, and resizes an incoming
	 * scene background to the view.
	 */
	final override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		positionDirty = true
		drawableBoundsDirty = true
		val sd = sceneDrawables
		if (sd != null) {
			val bgDrawable = sd.drawable
			if (bgDrawable != null) {
				suppressInvalidate = true
				bgDrawable.setBounds(0, 0, w, h)
				suppressInvalidate = false
			}
		}
	}

	override fun onVisibilityChanged(changedView: View, visibility: Int) {
		super.onVisibilityChanged(changedView, visibility)
		// Drawables are visible only when both the changed ancestor and this view are VISIBLE.
		val visible = visibility == VISIBLE && getVisibility() == VISIBLE
		compoundDrawable?.setVisible(visible, false)
		val sd = sceneDrawables
		if (sd != null) {
			sd.textDrawable?.setVisible(visible, false)
			sd.drawable?.setVisible(visible, false)
		}
	}

	final override fun setText(text: CharSequence?) {
		if (text != null) setTextInternal(text.toString())
		else setTextInternal(null)
	}

	/**
	 * An empty line has zero length and no ellipsis, so drawLines and the line backgrounds skip
	 * it.
	 */
	fun addEmptyLine(lineIndex: Int, lineTop: Int) {
		val line = obtainLayoutLine(lineIndex, lineTop)
		line.end = 0
		line.length = 0
		line.x0 = 0
		line.right = 0
		line.ellipsisEnd = Int.MIN_VALUE
		line.ellipsisStart = Int.MIN_VALUE
	}

	final override fun requestLayout() {
		// Suppressed while the background is swapped in onSceneFinished
		if (inRequestLayoutGuard) return
		super.requestLayout()
	}

	final override fun setAlpha(alpha: Float) {
		// Clamped before storing, so setAlpha(1.5f) stores 1. Before the constructor ends, the
		// value is only recorded.
		val tempAlpha = Utils.clampFloat(alpha, 0f, 1f)
		requestedAlpha = tempAlpha
		if (alphaInitState == 10) {
			setBaseAlpha(tempAlpha * enabledAlpha) // apply disabled state
			return
		}
		alphaInitState = 1 // applied at the end of the constructor
	}

	final override fun setBackground(newBG: Drawable?) {
		// A transparent ColorDrawable is dropped, so the view draws no background, and recorded as
		// emptyDrawableSpec. That happens even during construction.
		val useEmpty = newBG != null && newBG is ColorDrawable && newBG.color == Color.TRANSPARENT
		super.setBackground(if (useEmpty) null else newBG) // transparent color -> no background
		if (useEmpty) {
			backgroundDrawableSpec = emptyDrawableSpec
			return
		}
		// Other specs are recorded only after the constructor has finished; the constructor wraps
		// the initial background itself.
		if (alphaInitState == 10) {
			if (newBG == null) {
				backgroundDrawableSpec = null
				return
			}
			backgroundDrawableSpec = DrawableSpec(newBG, 0)
		}
	}

	/**
	 * Animates the disabled alpha when shown, otherwise applies it immediately.
	 */
	override fun setEnabled(enabled: Boolean) {
		// Disabling also clears the pressed state.
		if (!enabled) {
			isPressed = false
		}
		val newEnabledAlpha: Float = if (enabled) 1.0f else disabledAlpha
		var alphaAnimation = alphaAnimator

		// With an unchanged target, only a running animation is cancelled, so it stops at its
		// current value.
		if (this.enabledAlpha == newEnabledAlpha) {
			alphaAnimation?.cancel()
		} else if (this.isShown) {
			// The animator gets start, target and delta, for example 1 to 0.7 gives a delta of
			// -0.3, and runs for 250 ms.
			if (alphaAnimation == null) {
				alphaAnimation = FloatAnimator(2, this)
				alphaAnimator = alphaAnimation
			} else {
				alphaAnimation.cancel()
			}
			alphaAnimation.targetValue = newEnabledAlpha
			val startValue = this.enabledAlpha
			alphaAnimation.startValue = startValue
			alphaAnimation.delta = newEnabledAlpha - startValue
			alphaAnimation.start(250L, true)
		} else {
			// When not shown, the change is immediate; during construction it is applied at the
			// end of the constructor.
			this.enabledAlpha = newEnabledAlpha
			// During construction the alpha is applied at the end of the constructor.
			if (alphaInitState == 10) setAlpha(requestedAlpha) // recalculate to apply enabled state
		}
		super.setEnabled(enabled)
	}

	open fun setBaseAlpha(alpha: Float) {
		super.setAlpha(alpha)
	}

	final override fun toString(): String {
		val className = super.toString()
		val spec = drawableSpec
		val text = BufferUtils.toStringOrNull(this.textBuffer)
		return "$className drawable=$spec text=$text"
	}

	/**
	 * @param spec    drawable to set
	 * @param update  true to apply the tint to the drawable
	 * @param reapply true to set the drawable even if the specs are equal
	 */
	fun setDrawableSpec(spec: DrawableSpec?, update: Boolean, reapply: Boolean): Boolean {
		val oldSpec = drawableSpec

		// Returns false without any change when the spec is the same instance and not reapplied,
		// which is always the case for null and emptyDrawableSpec. It also returns false when it
		// is not reapplied and isSameAs matches.
		if (oldSpec === spec && (!reapply || spec == null || spec === emptyDrawableSpec) ||
			!reapply && oldSpec != null && oldSpec.isSameAs(spec)) {
			return false
		}
		val oldDrawable = oldSpec?.drawable
		val drawable = spec?.drawable

		// The old drawable is detached, its scheduled callbacks are removed and it is stopped if
		// it is Animatable, so it no longer invalidates or animates this view.
		if (oldDrawable != null) {
			oldDrawable.callback = null
			this.unscheduleDrawable(oldDrawable)
			if (oldDrawable is Animatable) oldDrawable.stop()
		}

		if (isApi31OrLater && drawable != null && tintEnabled) AUtils.replaceRipplesInDrawable(drawable)

		drawableSpec = spec
		compoundDrawable = drawable
		if (drawable != null) {
			drawable.callback = this
			drawable.setVisible(visibility == VISIBLE, false)
			// The tint is applied only with update and an existing tint list, and the drawable is
			// mutated first so the tint stays local to it.
			if (update) {
				val textColors = this.textColors
				if (textColors != null) {
					drawable.mutate()
					drawable.setTintList(textColors)
					val tintMode = tintMode
					if (tintMode != null) {
						drawable.setTintMode(tintMode)
					}
				}
			}
			if (drawable.isStateful) drawable.setState(drawableState)
			if (drawable is Animatable) drawable.start()
			// A drawable keeps the view from counting as empty even without text.
			isEmptyText = false
		} else {
			isEmptyText = textBuffer == null
		}

		val compoundDrawable = compoundDrawable
		if (compoundDrawable != null) {
			drawableWidth = if (drawableWidthAttr == -1) compoundDrawable.intrinsicWidth else drawableWidthAttr
			drawableHeight = if (drawableHeightAttr == -1) compoundDrawable.intrinsicHeight else drawableHeightAttr
		} else {
			drawableHeight = 0
			drawableWidth = 0
		}

		// Returns true after any change, and both dirty flags make the next draw recompute the
		// bounds and the origin.
		drawableBoundsDirty = true
		positionDirty = true
		return true
	}

	fun setCompoundBounds(d: Drawable, x: Int, y: Int) {
		// The outgoing scene drawable takes the same bounds, so a crossfade draws both at one
		// place.
		suppressInvalidate = true // guard: setBounds -> invalidateDrawable
		d.setBounds(x, y, drawableWidth + x, drawableHeight + y)
		val sd = sceneDrawables
		if (sd != null) {
			sd.textDrawable?.bounds = d.bounds
		}
		suppressInvalidate = false
	}

	final override fun verifyDrawable(who: Drawable): Boolean {
		// Scene drawables count as this view's drawables, so their invalidate and schedule
		// callbacks are accepted.
		if (who !== this.compoundDrawable && !super.verifyDrawable(who)) {
			val sd = sceneDrawables
			return sd != null && (who === sd.textDrawable || who === sd.drawable)
		}
		return true
	}

	fun setDrawableInternal(drawable: Drawable?, resId: Int) {
		// Null becomes emptyDrawableSpec, so the spec records an explicit absence. Layout and
		// redraw are requested only when the spec changed and lines exist.
		if (setDrawableSpec(if (drawable == null) emptyDrawableSpec else DrawableSpec(drawable, resId), true, false) && lineCount != 0) {
			requestLayout()
			invalidate()
		}
	}

	override fun isEmptyState(): Boolean = isEmptyText

	/**
	 * Computes the text position from gravity, content size and the cached paddings.
	 */
	fun computeDrawableBounds(w: Int, h: Int) {
		// Skipped until the view has a positive size, and positionDirty stays set until then.
		if (w > 0 && h > 0) {
			positionDirty = false
			val wasUnset = drawableX == Int.MIN_VALUE

			val hGravity = gravity and Gravity.HORIZONTAL_GRAVITY_MASK
			if (hGravity != Gravity.CENTER_HORIZONTAL) {
				if (hGravity != Gravity.RIGHT) {
					drawableX = this.paddingStartCached
				} else {
					val padStart = this.paddingStartCached
					// Right alignment works out to w - paddingEndCached - contentWidth; for
					// example, w 200, end padding 10 and content 80 give 110.
					drawableX = w - padStart - paddingEndCached + padStart - contentWidth
				}
			} else {
				val padStart = this.paddingStartCached
				// Centered: w 200, paddings 46 and 10, content 80 give (144 - 80) / 2 + 46 = 78.
				drawableX = ((w - padStart - paddingEndCached - contentWidth) / 2.0f + padStart).roundToInt()
			}
			val vGravity = gravity and Gravity.VERTICAL_GRAVITY_MASK
			if (vGravity != Gravity.CENTER_VERTICAL) {
				if (vGravity != Gravity.BOTTOM) {
					drawableY = this.paddingTopCached
				} else {
					drawableY = h - contentHeight - paddingBottomCached
				}
			} else {
				val padTop = this.paddingTopCached
				drawableY = ((h - padTop - paddingBottomCached - contentHeight) / 2.0f + padTop).roundToInt()
			}
			val sd = sceneDrawables
			// The first computation also seeds the scene's start position, so interpolation never
			// starts from Int.MIN_VALUE.
			if (sd != null && wasUnset) {
				sd.drawableXOut = drawableX
				sd.drawableYOut = drawableY
			}
		}
	}

	/**
	 * Each line's text is drawn from offset line.end for line.length chars at its baseline, and
	 * the ellipsis glyph at ellipsisEnd when that is set.
	 */
	open fun drawLines(canvas: Canvas, lines: Array<TextLine>, count: Int, text: CharArrayBuffer, paint: Paint) {
		for (i in 0 until count) {
			val line = lines[i]
			if (line.length > 0) {
				val outline = outlinePaint
				if (outline != null) {
					// Debug border around the line
					val top = line.start
					val offset = ascentOffset
					canvas.drawRect(
						line.x0.toFloat(),
						(top + offset).toFloat(),
						(line.right - 1).toFloat(),
						(line.top + offset - 1).toFloat(),
						outline,
					)
				}
				canvas.drawText(text.data, line.end, line.length, line.x0.toFloat(), line.baseline.toFloat(), paint)
			}

			val ellipsisEnd = line.ellipsisEnd
			if (ellipsisEnd != Int.MIN_VALUE) {
				canvas.drawText("\u2026", 0, 1, ellipsisEnd.toFloat(), line.baseline.toFloat(), paint)
			}
		}
	}

	/**
	 * Scratch objects shared by all instances; each call overwrites them before reading.
	 */
	companion object {
		@JvmField
		val isApi31OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
		@JvmField
		val widthsBuffer = FloatArray(2)
		@JvmField
		val tmpRect = Rect()
		@JvmField
		val metrics = TextMetrics()
		/**
		 * Explicit no-drawable marker, which differs from null: null means no value was given.
		 */
		@JvmField
		val emptyDrawableSpec = DrawableSpec(null, 0)

		/** Draws a drawable behind the given line, extended by the given paddings. */
		@JvmStatic
		fun drawSpanDrawable(canvas: Canvas, line: TextLine, drawable: Drawable, extraWidth: Int, extraHeight: Int) {
			drawable.setBounds(
				(line.x0 + 0.5f).toInt(),
				(line.start + 0.5f).toInt(),
				(line.right + 0.5f).toInt() + extraWidth,
				(line.top + 0.5f).toInt() + extraHeight
			)
			drawable.draw(canvas)
		}

		/**
		 * Reads a drawable attribute. An integer 0 or an explicitly empty value gives [emptyDrawableSpec],
		 * a missing value gives [defaultSpec].
		 */
		@JvmStatic
		fun loadDrawableSpec(a: TypedArray, index: Int, defaultSpec: DrawableSpec?): DrawableSpec? {
			val type = a.getType(index)
			// 16..31 are the integer value types
			if (type < 16 || type > 31 || a.getInteger(index, 0) != 0) {
				// Any non-null value other than integer 0, including a nonzero integer, is loaded
				// as a drawable together with its resource id.
				if (type != 0) {
					val drawable = a.getDrawable(index)
					return DrawableSpec(drawable, a.getResourceId(index, 0))
				}
				if (Build.VERSION.SDK_INT < 22 || !a.hasValueOrEmpty(index)) {
					return defaultSpec
				}
			}
			return emptyDrawableSpec
		}
	}
}
