package com.lanvobex.widget.player

import common.AALayout
import common.FeatureFlags
import common.ItemHolder
import common.ItemPosition
import common.LayoutInfoProvider
import common.StyleableAttrs
import common.ThemeHolder

import android.content.Context
import android.graphics.Insets
import android.os.Build
import android.util.AttributeSet
import android.view.WindowInsets

import com.lanvobex.widget.base.InvisibleView

import kotlin.math.max

class AABounds @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0, defStyleRes: Int = 0) : InvisibleView(
		context, attrs, defStyleAttr, defStyleRes) {

	val arrangement: AALayout?

	init {
		ItemHolder(false)
	}

	private val measureBounds: ItemPosition = ItemPosition()

	private var insetMode = 0
	val fitToTopNav: Boolean

	private val paddingLeftBase: Int
	private val paddingTopBase: Int
	private val paddingRightBase: Int
	private val paddingBottomBase: Int

	/**
	 * Padding is rebuilt from the base values on each call, so repeated insets never add up. An
	 * insetMode of 0 leaves padding untouched.
	 */
	override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
		if (insetMode != 0) {
			val top: Int
			val bottom: Int
			val left: Int
			val right: Int
			// From API 30, insets ignore visibility, so hidden bars and cutouts still count.
			if (Build.VERSION.SDK_INT >= 30) {
				val inset = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())

				top = inset.top
				bottom = inset.bottom
				left = inset.left
				right = inset.right
			} else if (Build.VERSION.SDK_INT == 29) {
				@Suppress("DEPRECATION")
				val inset: Insets = insets.systemWindowInsets

				top = inset.top
				bottom = inset.bottom
				left = inset.left
				right = inset.right

			} else {
				@Suppress("DEPRECATION")
				top = insets.systemWindowInsetTop
				@Suppress("DEPRECATION")
				bottom = insets.systemWindowInsetBottom
				@Suppress("DEPRECATION")
				left = insets.systemWindowInsetLeft
				@Suppress("DEPRECATION")
				right = insets.systemWindowInsetRight
			}
			var paddingTop = paddingTopBase

			// bit 1: top padding
			if ((insetMode and 1) != 0) {
				// The top inset is not added when edge-to-edge is enabled.
				if (!FeatureFlags.edgeToEdge.enabled) {
					paddingTop += top
				}
			}
			var paddingBottom = paddingBottomBase
			var paddingLeft = paddingLeftBase
			var paddingRight = paddingRightBase

			// bit 2: bottom, left and right padding
			if ((insetMode and 2) != 0) {
				// A zero bottom inset keeps the base padding. Left and right are always added.
				if (bottom != 0) {
					paddingBottom += bottom
				}
				paddingLeft += left
				paddingRight += right
			}

			setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
		}
		return super.onApplyWindowInsets(insets)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// The parent's measured size is taken only when the parent is a LayoutInfoProvider with a
		// ready state. Otherwise normal measuring follows.
		if (fitToTopNav) {
			val p = parent
			val h = if (p is LayoutInfoProvider) p else null
			val ms = if (h == null) null else h.measureState
			if (ms != null && ms.ready) {
				val width = ms.width
				val height = ms.height
				setMeasuredDimension(width, height)
				return
			}
		}
		val a = arrangement

		if (a != null) {
			val width: Int
			val height: Int
			width = MeasureSpec.getSize(widthMeasureSpec)
			height = MeasureSpec.getSize(heightMeasureSpec)

			val left = paddingLeft
			val top = paddingTop
			val right = paddingRight
			val bottom = paddingBottom

			a.measure(width, height, left, top, right, bottom)

			val b = measureBounds
			a.layoutInto(0, 0, b)
			b.end -= a.insetLeft
			b.startPadding += a.insetRight
			b.endPadding -= a.insetBottom

			// Negative sizes are clamped to 0.
			val finalW = max(0, b.width())
			val finalH = max(0, b.height())

			val finalWidth = finalW
			// Top padding is added to the height only.
			val finalHeight = paddingTop + finalH

			// With AT_MOST, the result never exceeds the spec size, whatever the parent's mode. An
			// oversized request sets the too-small state bit.
			val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
			val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
			val w = resolveSizeAndState(finalWidth, widthSpec, 0)
			val h = resolveSizeAndState(finalHeight, heightSpec, 0)

			setMeasuredDimension(w, h)
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		}
	}

	init {
		val sa = context.obtainStyledAttributes(attrs, StyleableAttrs.AABounds, defStyleAttr, defStyleRes)
		fitToTopNav = sa.getBoolean(17, false)
		// arrangement and insetMode are only read when this attribute is set. Otherwise insetMode
		// stays 0 and insets are ignored.
		if (sa.getBoolean(14, false)) {
			insetMode = sa.getInteger(2, 0)

			arrangement = AALayout(vdpi = sa.getFraction(0, 1, 1, 1f),
									hdpi = sa.getInt(1, 0),

									width = sa.getDimensionPixelSize(7, 0),
									height = sa.getDimensionPixelSize(13, 0),

									gravity = sa.getInteger(8, 0),
									left = ThemeHolder.resolveAttr(sa, 9),
									top = ThemeHolder.resolveAttr(sa, 10),
									right = ThemeHolder.resolveAttr(sa, 11),
									bottom = ThemeHolder.resolveAttr(sa, 12),

									padLeft = sa.getDimensionPixelOffset(3, 0),
									padTop = sa.getDimensionPixelOffset(4, 0),
									padRight = sa.getDimensionPixelOffset(5, 0),
									padBottom = sa.getDimensionPixelOffset(6, 0),

									ldpi = 1f,

									aspectMin = sa.getFloat(15, 1.75f),
									maxHeight = sa.getDimensionPixelSize(16, 0)

			)
		} else {
			arrangement = null
		}
		// Recycled only after every attribute has been read.
		sa.recycle()

		// The base padding is captured after the styled attributes are read. onApplyWindowInsets
		// adds insets to these values.
		paddingLeftBase = paddingLeft
		paddingTopBase = paddingTop
		paddingRightBase = paddingRight
		paddingBottomBase = paddingBottom
	}
}
