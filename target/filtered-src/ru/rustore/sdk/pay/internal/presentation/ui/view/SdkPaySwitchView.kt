package ru.rustore.sdk.pay.internal.presentation.ui.view

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.animation.DecelerateInterpolator
import common.withAlpha
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.internal.ThemeAttributes

/**
 * A toggle drawn on the canvas. progress (0 to 1) drives the track fill, the stroke fade, and the
 * thumb's color, radius and position. A click only reports the requested state to listener; the
 * owner must set checked.
 */
class SdkPaySwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val onTrackColor = ThemeAttributes.resolveColor(context, R.attr.sdk_pay_surface_accent)
    private val offTrackColor = ThemeAttributes.resolveColor(context, R.attr.sdk_pay_icon_tertiary)
    private val strokeColor = ThemeAttributes.resolveColor(context, R.attr.sdk_pay_stroke_monochrome)
    private val thumbIconColor = ThemeAttributes.resolveColor(context, R.attr.sdk_pay_icon_tertiary)

    private val strokeWidth = resources.displayMetrics.density * 2f
    private val innerPadding = resources.displayMetrics.density * 4f
    /**
     * The thumb radius grows from 8dp when off to 10.5dp when on. At density 2 that is 16px to
     * 21px.
     */
    private val thumbMinRadius = resources.displayMetrics.density * 16f / 2f
    private val thumbMaxRadius = resources.displayMetrics.density * 21f / 2f
    private val trackInset = resources.displayMetrics.density * 8f

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@SdkPaySwitchView.strokeWidth
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val argbEvaluator = ArgbEvaluator()
    private val trackRect = RectF()

    private var thumbRadius = thumbMinRadius
    private var thumbCenterX = 0f
    private var centerY = 0f
    private var cornerRadius = 0f
    private var thumbEndX = 0f
    private var thumbStartX = 0f
    private var progress = 0f

    private var laidOut = false
    private var animator: ObjectAnimator? = null

    private val progressProperty = object : Property<SdkPaySwitchView, Float>(Float::class.java, "progress") {
        override fun get(obj: SdkPaySwitchView): Float = obj.progress

        override fun set(obj: SdkPaySwitchView, value: Float) {
            obj.setProgress(value)
        }
    }

    /**
     * Before layout, or after detach, this jumps straight to the end value. Otherwise it animates
     * from the current progress, so reversing mid-animation continues from where the thumb is.
     */
    var checked: Boolean = false
        set(value) {
            if (field == value) return
            field = value

            if (!laidOut) {
                animator?.cancel()
                animator = null
                setProgress(if (value) 1f else 0f)
                return
            }

            animator?.cancel()
            animator = ObjectAnimator
                .ofFloat(
                    this,
                    progressProperty,
                    progress,
                    if (value) 1f else 0f
                ).apply {
                    duration = 200L
                    interpolator = DecelerateInterpolator()
                    start()
                }
        }

    var listener: ((Boolean) -> Unit)? = null

    init {
        // checked is left unchanged here; only the listener's owner flips it.
        setOnClickListener {
            if (isEnabled) {
                listener?.invoke(!checked)
            }
        }
        // 40% opacity marks the disabled state, and setEnabled keeps it in sync.
        alpha = if (isEnabled) 1f else 0.4f
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        laidOut = false
        animator?.cancel()
        animator = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(
            context.resources.getDimensionPixelSize(R.dimen.sdk_pay_switch_width),
            widthMeasureSpec
        )
        val height = resolveSize(
            context.resources.getDimensionPixelSize(R.dimen.sdk_pay_switch_height),
            heightMeasureSpec
        )
        setMeasuredDimension(width, height)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        val half = strokeWidth / 2f
        trackRect.set(half, half, width - half, height - half)

        centerY = height / 2f
        cornerRadius = height.toFloat() / 2f

        thumbStartX = trackInset + thumbMinRadius
        // Example at density 2 with width 100px: thumbStartX = 16 + 16 = 32, and thumbEndX = 100 -
        // (8 + 4 + 21) = 67.
        thumbEndX = width - (innerPadding + strokeWidth + thumbMaxRadius)
        // These are recomputed because a size change moves both ends while progress stays the
        // same.
        thumbRadius = thumbMinRadius + (thumbMaxRadius - thumbMinRadius) * progress
        thumbCenterX = thumbStartX + (thumbEndX - thumbStartX) * progress
    }

    override fun onDraw(canvas: Canvas) {
        val trackFillColor = blendColor(Color.TRANSPARENT, onTrackColor, progress)
        trackPaint.color = trackFillColor
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint)

        val strokeAlphaColor = blendColor(offTrackColor, Color.TRANSPARENT, progress)
        strokePaint.color = strokeAlphaColor
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, strokePaint)

        val thumbColor = blendColor(thumbIconColor, strokeColor, progress)
        thumbPaint.color = thumbColor
        canvas.drawCircle(thumbCenterX, centerY, thumbRadius, thumbPaint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // This flag gates animation in checked. onDetachedFromWindow clears it, so a reattached
        // view snaps to its state until it is laid out again.
        laidOut = true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (isEnabled) 1f else 0.4f
    }

    private fun setProgress(value: Float) {
        progress = value
        thumbRadius = thumbMinRadius + (thumbMaxRadius - thumbMinRadius) * progress
        thumbCenterX = thumbStartX + (thumbEndX - thumbStartX) * progress
        invalidate()
    }

    private fun blendColor(
        startColor: Int,
        endColor: Int,
        fraction: Float
    ): Int {
        val startAlpha = Color.alpha(startColor)
        if (startAlpha == 0) {
            // A transparent start would pull the RGB channels toward black in ArgbEvaluator.
            // Instead the end color's RGB is kept and only the alpha fades; fraction 0.5 gives
            // alpha 127.
            return endColor.withAlpha((fraction * 255).toInt())
        }

        val endAlpha = Color.alpha(endColor)
        if (endAlpha == 0) {
            return startColor.withAlpha(((1f - fraction) * 255).toInt())
        }

        return argbEvaluator.evaluate(fraction, startColor, endColor) as Int
    }
}
