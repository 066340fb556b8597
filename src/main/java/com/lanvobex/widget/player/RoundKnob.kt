/*
 * Implements a rotatable knob view that stores a normalized value in 0..1 and turns it into
 * rotation angles between startAngle and endAngle. The constructor reads styled attributes into
 * the two drawables, the angle limits, the value-range mapping and an optional stroked progress
 * arc. onSizeChanged then lays out the drawables and caches the center, insets and touch radius
 * that onTouchEvent and onDraw depend on. Touch drags, dpad keys, the trackball, accessibility
 * scroll actions and the text dialog all end in applyValue or setValueInternal, which round,
 * clamp, refresh the label and ring state, redraw and notify the listener. Sibling buttons and the
 * value view are looked up by id in the parent when the view is attached.
 */
package com.lanvobex.widget.player

import _u5c5.AccessibilityActions
import _u5c5.ArcMath
import _u5c5.BaseKnobView
import _u5c5.PlatformFlags
import common.ClickHelper
import _u5c5.ColorResolver
import _u5c5.ColorStateHolder
import _u5c5.ExtraStatesView
import _u5c5.Haptics
import _u5c5.KnobAnimator2
import _u5c5.KnobOutlineProvider
import _u5c5.KnobValueMapper
import _u5c5.RangeInfoCompat
import common.StyleableAttrs
import _u5c5.TempObjects
import _u5c5.ValueChangeListener
import _u5c5.ValueDialogHost
import _u5c5.ViewAnimatorHolder
import _u5c5.ViewStateAnimator

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import com.lanvobex.utils.AUtils
import com.lanvobex.utils.Utils
import com.lanvobex.widget.base.FastTextView

import java.text.DecimalFormat

import kotlin.math.roundToInt

/**
 * A rotating knob.
 * View has 2 layered drawables: the bottom one is the knob base, optionally rotated, and the
 * top one is the overlay which rotates with the value.
 * View also listens to the trackball and dpad events to rotate as well as allows buttons
 * and value TextView positioned over the overlay (see attributes)
 */
open class RoundKnob : BaseKnobView, KnobValueMapper, ValueDialogHost {

  /** Draws the arc of the pie/knob */
  var arcPath: Path? = null
  /**
   * Stroke paint for arcPath. It is created only together with arcPath, and a non-null value makes
   * onSizeChanged derive ringInset from the stroke width instead of fallbackInset.
   */
  var arcPaint: Paint? = null
  /** Inset required to prevent clipping of the ring arc */
  var ringInset = 0f
  /**
   * Half the width and height of the knob area after padding and ring inset are removed, measured
   * after onDraw's translate; both drawables rotate around this point.
   */
  var centerX = 0f
  var centerY = 0f

  /**
   * Inset read from attributes only when no ring color is set; onSizeChanged copies it into
   * ringInset in place of the stroke-based inset.
   */
  var fallbackInset = 0f

  /**
   * Used to rotate the overlay drawable between [0,1] normalized values, from startAngle to endAngle
   */
  var displayValue = 0.0

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // XML attributes
  //////////////////////////////////////////////////////////////////////////////////////////////////
  var mainDrawable: Drawable? = null // Drawable drawn behind the overlay
  var overlayDrawable: Drawable? = null // Drawable that is rotated with the value
  /**
   * Multiplies the overlay's intrinsic size and its top padding when onSizeChanged computes the
   * overlay bounds; defaults to 1.
   */
  val overlayScale: Float // Scale of the overlay

  /**
   * Set only when the attribute is present, so a default of 0 differs from no default; while
   * dragging, values within 0.01 of defaultValue are displayed as defaultValue.
   */
  var hasDefaultValue = false
  var defaultValue = 0.0
  /**
   * Only the horizontal bits are used when the knob area is wider than tall, and only the vertical
   * bits otherwise; CENTER leaves both offsets at zero.
   */
  val gravity: Int //Gravity flags determining where to place the drawable inside bounds
  val rotateDrawable: Boolean // if true, mainDrawable rotates along with the overlay
  /**
   * Resource ids of views searched for in the parent on attach; 0 means no view is looked up.
   */
  val buttonOneId: Int
  val buttonTwoId: Int
  val buttonThreeId: Int
  /**
   * Defaults to this view's own mapper; replacing it changes how label text, dialog text and
   * animateToValue arguments are converted.
   */
  var valueMapper: KnobValueMapper = this
  val valueId: Int // View that displays the formatted value

  /**
   * When non-null, formatValue passes the mapped value and this pattern to AUtils.formatWithArg;
   * when null it uses the double's toString.
   */
  var valuePattern: String? = null

  /**
   * Float.MAX_VALUE (the attribute default) marks these as unset; setIndicatorVisible checks
   * scaleMax against it.
   */
  var scaleMin = 0.0
  var scaleMax = 0.0
  /**
   * Example: step 10 turns 0.537 into 5.37, rounds it to 5 and divides back to 0.5. Zero turns
   * rounding off.
   */
  var step = 0.0 // value is rounded to 1/step increments

  /**
   * Pixel gap between the main drawable's edge and the first arc, and between successive arcs of a
   * multi-turn sweep.
   */
  var arcGap = 0

  /**
   * Normalized value where the arc begins; the sweep is measured from it, so values below it
   * produce a negative sweep.
   */
  var arcOrigin = 0f

  var ringDrawable: ColorStateHolder? = null
  var shadowRingDrawable: ColorStateHolder? = null
  /**
   * Blur radius passed to setShadowLayer; it is nonzero only on the path that creates
   * shadowRingDrawable.
   */
  var shadowRadius = 0

  /**
   * In degrees, with startAngle at value 0 and endAngle at value 1; a range over 360 makes onDraw
   * stack several arcs and onSizeChanged enlarge the inset.
   */
  var startAngle = 30f
  var endAngle = 330f
  /**
   * Sweep for which arcPath was last built; Float.MAX_VALUE matches no real sweep, so resetting to
   * it in onSizeChanged forces a rebuild.
   */
  var cachedArcSweep = Float.MAX_VALUE
  /**
   * Number of snap points per full turn of the range, with 0 meaning none; snapTolerance is the
   * snap width in degrees.
   */
  val snapCount: Int
  val snapTolerance: Float
  //////////////////////////////////////////////////////////////////////////////////////////////////
  /** X координата рисунка относительно View */
  var drawableCenterX = 0f
  /** Y координата рисунка относительно View */
  var drawableCenterY = 0f
  /** Максимальное расстояние от центра рисунка до точки касания */
  var touchRadius = 0f
  /** Offsets of the knob applied according to gravity */
  var offsetX = 0f
  /**
   * Added both to onDraw's translation and to the touch center, so drawing and hit tests move
   * together.
   */
  var offsetY = 0f

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // Обработка событий Touch
  //////////////////////////////////////////////////////////////////////////////////////////////////

  /** Вектор последней точки касания. Считается от центра рисунка  */
  val lastTouch = PointF()
  /** Temp Вектор текущей точки касания. Считается от центра рисунка  */
  val touchPoint = PointF()
  /** Аккумулятор событий трекбола */
  var trackballAccum = 0f
  /** Происходит ли сейчас обработка перетаскивания */
  var dragging = false
  /**
   * NaN while not snapped; it is set on entering a snap zone so that the haptic fires once per
   * entry rather than on every move event.
   */
  var snappedValue = Float.NaN
  /** Listener of value changes */
  var valueListener: ValueChangeListener? = null
  /**
   * Normalized 0..1 value kept by applyValue; displayValue can differ from it while a drag snaps
   * to the default value.
   */
  var value = 0.0
  /**
   * Minimum distance in pixels from the knob center for a touch to start or continue a drag,
   * because the angle near the center is unstable.
   */
  var touchSlop = 0
  var valueView: View? = null // If set, will be used to display the value as text
  /**
   * Only its visibility is changed here, by setIndicatorVisible; this class never assigns it.
   */
  var extraView: FastTextView? = null
  /**
   * Makes the first window focus change jump the drawables to their current state.
   */
  var focusInitialized = false
  /**
   * True between onAttachedToWindow and onDetachedFromWindow; drawableStateChanged reports focus
   * to the rings only while it is true.
   */
  var attached = false

  /**
   * When either is Float.MAX_VALUE, fromDisplayValue and toRange return their input unchanged.
   */
  var minValue = 0.0
  var maxValue = 0.0
  /**
   * Created on first use in getValueForDialog and reused afterwards.
   */
  var valueFormat: DecimalFormat? = null
  /**
   * -1 means the dialog shows up to 4 fraction digits.
   */
  var maxFractionDigits = 0

  /**
   * Интерполятор для движения ручки к нужному значению
   */
  val interpolator = DecelerateInterpolator(2f)
  /**
   * Resolved on the first attach and kept across later attaches.
   */
  var buttonOneView: View? = null
  var buttonTwoView: View? = null
  var buttonThreeView: View? = null
  /**
   * Created lazily by setValueInternal on the first animated change.
   */
  var animator: KnobAnimator2? = null

  @JvmOverloads
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
    super(context, attrs, defStyleAttr, defStyleRes) {
    // Each attribute is read by index from StyleableAttrs.ROUND_KNOB, and the array is recycled at
    // the end of the constructor.
    val array = context.obtainStyledAttributes(attrs, StyleableAttrs.ROUND_KNOB, defStyleAttr, defStyleRes)
    // --------  main drawable:  ---------
    val main = array.getDrawable(1) // Bottom pie
    // Replaces the drawable in the usual View way: the old one is hidden, its callback cleared and
    // its callbacks unscheduled; the new one gets this view as callback, the current state and
    // visibility. In the constructor the field is still null, so only the new-drawable branch
    // runs.
    val oldMain = mainDrawable
    if (main !== oldMain) {
      if (oldMain != null) {
        if (isAttachedToWindow) {
          oldMain.setVisible(false, false)
        }
        oldMain.callback = null
        unscheduleDrawable(oldMain)
      }
      mainDrawable = main
      if (main != null) {
        // Ripples are passed through AUtils.prepareRipple before they are wired to this view.
        if (main is RippleDrawable) {
          AUtils.prepareRipple(main)
        }
        main.callback = this
        if (main.isStateful) {
          main.state = drawableState
          jumpDrawablesToCurrentState()
        }
        if (isAttachedToWindow) {
          main.setVisible(windowVisibility == View.VISIBLE && isShown, false)
        }
        // mutate() stops state changes on this instance from altering the constant state shared
        // with other drawables loaded from the same resource.
        mainDrawable = main.mutate()
      }
      invalidate()
    }
    // --------  overlay drawable:  ---------
    val overlay = array.getDrawable(2) // Top overlay
    // Follows the same replacement steps as the main drawable, but without ripple preparation,
    // without a jump to the current state and without mutate().
    val oldOverlay = overlayDrawable
    if (overlay !== oldOverlay) {
      if (oldOverlay != null) {
        if (isAttachedToWindow) {
          oldOverlay.setVisible(false, false)
        }
        oldOverlay.callback = null
        unscheduleDrawable(oldOverlay)
      }
      overlayDrawable = overlay
      if (overlay != null) {
        overlay.callback = this
        if (overlay.isStateful) {
          overlay.state = drawableState
        }
        if (isAttachedToWindow) {
          overlay.setVisible(windowVisibility == View.VISIBLE && isShown, false)
        }
      }
      invalidate()
    }
    overlayScale = array.getFloat(3, 1f)

    // --------  default value:  ---------
    if (array.hasValue(5)) {
      hasDefaultValue = true
      defaultValue = array.getFloat(5, 0f).toDouble()
    }

    gravity = array.getInteger(0, Gravity.CENTER)
    rotateDrawable = array.getBoolean(4, false)

    // --------  buttons and value displays:  ---------
    buttonOneId = array.getResourceId(6, 0)
    buttonTwoId = array.getResourceId(7, 0)
    buttonThreeId = array.getResourceId(8, 0)
    valueId = array.getResourceId(14, 0)
    valuePattern = array.getString(9)
    step = array.getFloat(15, 0f).toDouble()

    // A Float.MAX_VALUE default marks a bound as absent; the mapper methods and
    // setIndicatorVisible test for it.
    minValue = array.getFloat(10, Float.MAX_VALUE).toDouble()
    maxValue = array.getFloat(11, Float.MAX_VALUE).toDouble()
    scaleMin = array.getFloat(12, Float.MAX_VALUE).toDouble()
    scaleMax = array.getFloat(13, Float.MAX_VALUE).toDouble()

    // --------  rotation angles:  ---------
    startAngle = array.getFloat(31, 30f)
    endAngle = array.getFloat(30, 330f)

    // --------  snap to the presets (degrees): ---------
    snapCount = array.getInt(29, 0)
    snapTolerance = array.getFloat(28, 1.0f)

    // --------  drawable ring:  ---------
    val ringColor = ColorResolver.getColorStateList(16, context, array)
    if (ringColor != null) {
      val dimensionPixelSize = array.getDimensionPixelSize(19, 0)
      if (dimensionPixelSize > 0) {
        val shadowColor = ColorResolver.getColorStateList(18, context, array)
        val shadowDepth = ColorResolver.getColorStateList(17, context, array)
        arcOrigin = array.getFloat(25, 0f)
        ringDrawable = ColorStateHolder(this, ringColor, shadowDepth, shadowColor)

        arcPath = Path()
        arcPaint = Paint().apply {
          isAntiAlias = true
          style = Paint.Style.STROKE
          strokeWidth = dimensionPixelSize.toFloat()
          // Round caps extend each arc end by half the stroke; onDraw shortens the sweep to make
          // up for this.
          strokeCap = Paint.Cap.ROUND
        }

        arcGap = array.getDimensionPixelOffset(20, 0)

        // The shadow ring exists only when HAS_NATIVE_RIPPLE is true, the ripple color is set and
        // the shadow radius is positive.
        if (HAS_NATIVE_RIPPLE) {
          val rippleColor = ColorResolver.getColorStateList(21, context, array)
          if (rippleColor != null) {
            shadowRadius = array.getDimensionPixelSize(24, 0)
            if (shadowRadius > 0) {
              val rippleShadowColor = ColorResolver.getColorStateList(23, context, array)
              val rippleShadowDepth = ColorResolver.getColorStateList(22, context, array)
              shadowRingDrawable = ColorStateHolder(this, rippleColor, rippleShadowDepth, rippleShadowColor)
            }
          }
        }
      }
    } else {
      fallbackInset = array.getDimensionPixelSize(26, 0).toFloat()
    }

    maxFractionDigits = array.getInteger(27, -1)
    array.recycle()
    // Focusable so that dpad and enter keys reach onKeyDown and onKeyUp.
    isFocusable = true
    outlineProvider = OUTLINE_PROVIDER

    // Raises AUTO to YES so the knob is exposed to accessibility services; an explicit NO stays as
    // it is.
    if (importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // SECTION: KnobValueMapper overrides
  //////////////////////////////////////////////////////////////////////////////////////////////////
  final override fun fromDisplayValue(displayValue: Double): Double {
    // Converts a user-facing number back to the knob's scale with Utils.scaleFromRange over
    // minValue..maxValue and scaleMin..scaleMax; it returns the input unchanged when either bound
    // is unset.
    if (maxValue == Float.MAX_VALUE.toDouble()) return displayValue
    return if (minValue == Float.MAX_VALUE.toDouble()) displayValue else Utils.scaleFromRange(displayValue, minValue, maxValue, scaleMin, scaleMax)
  }

  /**
   * The default mapper leaves values unrounded for the label.
   */
  final override fun roundValue(displayValue: Double, animated: Boolean): Double {
    return displayValue
  }

  /**
   * Inverse of fromDisplayValue, using Utils.scaleToRange with the same bounds and the same
   * pass-through when they are unset.
   */
  final override fun toRange(displayValue: Double): Double {
    if (maxValue == Float.MAX_VALUE.toDouble()) return displayValue
    return if (minValue == Float.MAX_VALUE.toDouble()) displayValue else Utils.scaleToRange(displayValue, minValue, maxValue, scaleMin, scaleMax)
  }

  /**
   * Label text is the mapped value, formatted with valuePattern when there is one.
   */
  final override fun formatValue(r: Resources, displayValue: Double): String {
    val mapped = toRange(displayValue)
    val pattern = valuePattern
    return if (pattern != null) AUtils.formatWithArg(mapped, pattern) else mapped.toString()
  }

  /**
   * False, so getValueForDialog takes the DecimalFormat path for the default mapper.
   */
  final override fun isIntegerValued(): Boolean {
    return false
  }

  final override fun toRawValue(displayValue: Double): Double {
    return displayValue
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // SECTION: Animation
  //////////////////////////////////////////////////////////////////////////////////////////////////
  fun setValueAnimated(value: Double, fromUser: Boolean) {
    animator?.cancel()
    applyValue(value, value, fromUser, true, true, false)
  }

  /**
   * Converts through valueMapper.toRawValue first, and always passes fromUser as false.
   */
  fun animateToValue(value: Double, mode: Int, notify: Boolean) {
    setValueInternal(valueMapper.toRawValue(value), mode, false, notify)
  }

  /**
   * Mode 2, or mode 1 while attached and shown, animates the knob to the new value,
   * any other mode sets the value directly.
   */
  fun setValueInternal(value: Double, mode: Int, fromUser: Boolean, notify: Boolean) {
    var newValue = value
    var anim = animator

    // Any mode except 2, and mode 1 while detached or hidden, jumps straight to the value with
    // rounding.
    if (mode != 2 && (mode != 1 || !isAttachedToWindow || !isShown)) {
      anim?.cancel()
      applyValue(newValue, newValue, fromUser, notify, true, false)
      return
    }
    // Rounds before clamping; for example, step 4 turns 0.6 into 2.4, rounds it to 2 and gives
    // 0.5.
    if (step != 0.0) {
      newValue = (step * newValue).roundToInt() / step
    }
    if (newValue < 0.0) newValue = 0.0 else if (newValue > 1.0) newValue = 1.0

    // если уже анимируемся к этому же значению, то игнорируем
    if (anim == null || !anim.isRunning() || newValue != anim.endValue) {
      // Distance is measured from the current value, which may already equal the target when
      // notify was used on an earlier call.
      val distance = Math.abs(this.value - newValue)
      if (distance != 0.0) {
        if (anim != null && anim.isRunning()) {
          anim.cancel()
        }
        // Steps of 0.001 or less are applied directly without an animation; rounding is skipped
        // because newValue is already rounded.
        if (distance <= 0.001) {
          anim?.cancel()
          applyValue(newValue, newValue, fromUser, notify, false, false)
          return
        }
        // Example: 0.20 to 0.23 is 0.03 and takes 120 ms, while 0.2 to 0.8 takes 400 ms.
        val duration = if (distance <= 0.05) 120L else 400L
        if (anim == null) {
          anim = KnobAnimator2(this)
          animator = anim
          anim.interpolator = interpolator
        } else if (anim.isRunning()) {
          anim.cancel()
        } else {
          anim.interpolator = interpolator
        }
        // start is captured before value is overwritten, so the animation still runs from the old
        // position while value and the listener already hold the target.
        val start = this.value
        if (notify) {
          displayValue = newValue
          this.value = newValue
          notifyValueChanged(newValue, fromUser)
        }
        anim.fromUser = fromUser
        anim.start(duration, true, false, start, newValue, false, 0L)
      }
    }
  }

  /**
   * Устанавливает значение без анимации перемещения.<br></br>
   * Значение может быть слегка отредактировано: например при округлении до определенного шага
   *
   * @param newValue новое значение
   * @param newDisplayValue значение для отрисовки knob'а
   * @param fromUser передается listener'у
   * @param notify если true, то уведомлять listeners
   * @param round если true, то округлять до шага
   * @param animated передается при обновлении текста
   */
  fun applyValue(newValue: Double, newDisplayValue: Double, fromUser: Boolean, notify: Boolean, round: Boolean, animated: Boolean) {
    // Rounding happens before clamping, so a step-rounded result outside 0..1 is still pulled back
    // into range.
    var adjustedValue = newValue
    if (round) {
      if (step != 0.0) {
        adjustedValue = (adjustedValue * step).roundToInt() / this.step
      }
    }
    // Ограничиваем 0..1
    val clampedValue = Math.max(0.0, Math.min(1.0, adjustedValue))
    val clampedDisplayValue = Math.max(0.0, Math.min(1.0, newDisplayValue))
    // When the clamped value equals the current one nothing changes, including displayValue, the
    // label and the redraw.
    if (value != clampedValue) {
      value = clampedValue
      displayValue = clampedDisplayValue
      updateValueLabel(animated)
      // The rings follow the displayed value rather than the stored one, so they show a snapped
      // default while dragging.
      ringDrawable?.setValue(clampedDisplayValue.toFloat(), false)
      shadowRingDrawable?.setValue(clampedDisplayValue.toFloat(), false)
      invalidate()
      if (notify) {
        notifyValueChanged(clampedValue, fromUser)
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // SECTION: Misc methods
  //////////////////////////////////////////////////////////////////////////////////////////////////
  fun setButtonsEnabled(enabled: Boolean) {
    buttonOneView?.isEnabled = enabled
    buttonTwoView?.isEnabled = enabled
    buttonThreeView?.isEnabled = enabled
    valueView?.isEnabled = enabled
  }

  /**
   * Subclasses return true to stop touch-down from starting a drag and to refuse accessibility
   * scroll actions.
   */
  open fun canStartDrag(): Boolean {
    return false
  }

  /**
   * Showing moves the knob to scaleMax, or to 0 when scaleMax is unset, after toRawValue
   * conversion and clamping; it animates only in mode 1, which also needs the view attached and
   * shown.
   */
  fun setIndicatorVisible(visible: Boolean, animated: Boolean) {
    if (visible) {
      if (scaleMax == Float.MAX_VALUE.toDouble()) {
        animateToValue(0.0, if (animated) 1 else 0, true)
      } else {
        animateToValue(scaleMax, if (animated) 1 else 0, true)
      }
      extraView?.visibility = View.VISIBLE
    } else {
      extraView?.visibility = View.GONE
    }
  }

  /**
   * Reports the SeekBar class name so accessibility services treat the knob as a slider.
   */
  final override fun getAccessibilityClassName(): CharSequence {
    return "android.widget.SeekBar"
  }

  /**
   * Builds the dialog text from displayValue mapped by valueMapper; for example, a mapped
   * 12.3456789 shows as "12.3457" with the default four fraction digits.
   */
  final override fun getValueForDialog(text: String?): String {
    val mapped = valueMapper.toRange(displayValue)
    if (valueMapper.isIntegerValued()) {
      // Данные отображаются целочисленно, нет никакого смысла отображать десятичный разряд
      return mapped.roundToInt().toString()
    }
    var format = valueFormat
    if (format == null) {
      format = DecimalFormat("#.####")
      valueFormat = format
    }
    format.maximumFractionDigits = if (maxFractionDigits == -1) 4 else maxFractionDigits
    return format.format(mapped)
  }

  /**
   * A comma is turned into a dot, so "0,5" parses as 0.5. The result is mapped through
   * fromDisplayValue and applied in mode 1 as a user change.
   */
  final override fun setValueFromDialog(text: String?) {
    if (text != null && text.length != 0) {
      val normalized = text.replace(',', '.')
      try {
        val parsed = valueMapper.fromDisplayValue(normalized.toDouble())
        // Rejects infinities and NaN, since neither passes this comparison; text that fails to
        // parse is dropped by the catch below.
        if (Math.abs(parsed) <= Double.MAX_VALUE) {
          setValueInternal(parsed, 1, true, true)
        }
      } catch (e: NumberFormatException) {
        // Invalid input is ignored
      }
    }
  }

  /**
   * Text goes to the first matching view type, with FastTextView checked before TextView; a
   * missing or other view is ignored.
   */
  fun updateValueLabel(animated: Boolean) {
    val rounded = valueMapper.roundValue(displayValue, animated)
    val text = valueMapper.formatValue(resources, rounded)
    val view = valueView
    if (view != null) {
      if (view is FastTextView) {
        view.setText(1, text)
        return
      }
      if (view is TextView) {
        view.text = text
        return
      }
      if (view is KnobLabelAndValue) {
        view.valueText = text
        view.requestLayout()
      }
    }
  }

  /**
   * Forwards only when the value view supports extra states.
   */
  final override fun setChildExtraState(state: Int, enabled: Boolean) {
    val view = valueView
    if (view is ExtraStatesView) {
      view.setExtraState(state, enabled)
    }
  }

  /**
   * TYPE_VIEW_SELECTED is sent only while this view holds accessibility focus.
   */
  open fun notifyValueChanged(value: Double, fromUser: Boolean) {
    valueListener?.onValueChanged(this, value, fromUser)

    if (isAccessibilityFocused) {
      sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }
  }

  /**
   * The label is told about the mode change before this view's own handling.
   */
  final override fun onModeChanged(enabled: Boolean) {
    val view = valueView
    val label: BaseKnobView? = if (view is KnobLabelAndValue) view else null
    label?.onModeChanged(enabled)
    super.onModeChanged(enabled)
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // SECTION: Drawables
  //////////////////////////////////////////////////////////////////////////////////////////////////
  final override fun drawableHotspotChanged(x: Float, y: Float) {
    super.drawableHotspotChanged(x, y)
    mainDrawable?.setHotspot(x, y)
    overlayDrawable?.setHotspot(x, y)
  }

  /**
   * Collects whether any drawable or ring changed state and redraws only in that case. The rings
   * are told about window focus only while the view is attached.
   */
  final override fun drawableStateChanged() {
    super.drawableStateChanged()
    val state = drawableState
    var focused = false
    val main = mainDrawable
    var changed = main?.setState(state) ?: false
    val overlay = overlayDrawable
    if (overlay != null && overlay.isStateful) {
      changed = changed or overlay.setState(state)
    }
    if (attached && hasWindowFocus()) {
      focused = true
    }
    val ring = ringDrawable
    if (ring != null) {
      changed = changed or ring.updateState(state, displayValue.toFloat(), focused)
    }
    val shadowRing = shadowRingDrawable
    // Folds the shadow ring's result into changed before deciding whether to invalidate.
    if (if (shadowRing != null) changed or shadowRing.updateState(state, displayValue.toFloat(), focused) else changed) {
      invalidate()
    }
  }

  /**
   * Skips state transition animations on both drawables' layers and finishes the rings'
   * transitions.
   */
  final override fun jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState()

    val main = mainDrawable
    if (main != null) {
      AUtils.jumpLayersToCurrentState(main)
    }
    val overlay = overlayDrawable
    if (overlay != null) {
      AUtils.jumpLayersToCurrentState(overlay)
    }

    ringDrawable?.jumpToEnd(true, true)
    shadowRingDrawable?.jumpToEnd(true, true)
  }

  /**
   * Accepting both drawables lets their invalidations and scheduled frames redraw this view.
   */
  final override fun verifyDrawable(who: Drawable): Boolean {
    return (who === overlayDrawable || who === mainDrawable) || super.verifyDrawable(who)
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // SECTION: View lifecycle
  //////////////////////////////////////////////////////////////////////////////////////////////////
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    val group = parent as ViewGroup
    if (buttonOneView == null) {
      if (buttonOneId != 0) {
        buttonOneView = group.findViewById<View>(buttonOneId)
      }
    }
    if (buttonTwoView == null) {
      if (buttonTwoId != 0) {
        buttonTwoView = group.findViewById<View>(buttonTwoId)
      }
    }
    if (buttonThreeView == null) {
      if (buttonThreeId != 0) {
        buttonThreeView = group.findViewById<View>(buttonThreeId)
      }
    }
    if (valueView == null) {
      if (valueId != 0) {
        valueView = group.findViewById<View>(valueId)
      }
    }
    setButtonsEnabled(isEnabled)
    updateValueLabel(false)
    refreshDrawableState()
    attached = true
  }

  override fun onDetachedFromWindow() {
    // Cleared before super so that state changes during detach report no focus to the rings.
    attached = false
    super.onDetachedFromWindow()
  }

  /**
   * Drawables count as visible only when both the changed view and this view are VISIBLE.
   */
  final override fun onVisibilityChanged(changedView: View, newVisibility: Int) {
    super.onVisibilityChanged(changedView, newVisibility)
    val visible = newVisibility == View.VISIBLE && visibility == View.VISIBLE
    overlayDrawable?.setVisible(visible, false)
    mainDrawable?.setVisible(visible, false)
    jumpDrawablesToCurrentState()
  }

  /**
   * Only the first focus change jumps the drawables, so the initial state appears without a
   * transition.
   */
  final override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (!focusInitialized) {
      focusInitialized = true
      jumpDrawablesToCurrentState()
    }
  }

  final override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    setButtonsEnabled(enabled)
  }

  /**
   * Lets a KnobLabelAndValue react to press changes, and when a state animator is found it
   * animates the value view to the pressed state id or to an empty state. The shared
   * TempObjects.STATE_SET has its first slot overwritten.
   */
  final override fun setPressed(pressed: Boolean) {
    super.setPressed(pressed)
    val view = valueView
    if (view != null) {
      if (view is KnobLabelAndValue) {
        view.onKnobPressed(pressed)
      }
      val stateAnimator = ViewAnimatorHolder.find(this)
      if (stateAnimator != null) {
        val states = TempObjects.STATE_SET
        states[0] = if (pressed) com.lanvobex.audioplayer.R.id.anim_knob_pressed else 0
        (stateAnimator as ViewStateAnimator).animateState(view, states, 0f)
      }
    }
  }

  /**
   * View.performClick plays the click sound only when a listener is set, so the sound is played
   * here for the case with no listener. An extra click handled by ClickHelper makes the result
   * true.
   */
  final override fun performClick(): Boolean {
    if (!clickMode && !hasOnClickListeners()) {
      playSoundEffect(SoundEffectConstants.CLICK)
    }
    val performClick = super.performClick()
    if (!ClickHelper.performExtraClick(this)) {
      return performClick
    }
    return true
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // SECTION: Layout and drawing
  //////////////////////////////////////////////////////////////////////////////////////////////////
  final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Asks for a square with the smaller spec size, resolved against each spec; for example,
    // AT_MOST 300 by 200 gives 200x200, while EXACTLY keeps 300x200.
    val size = View.MeasureSpec.getSize(widthMeasureSpec)
    val side = Math.min(View.MeasureSpec.getSize(heightMeasureSpec).toDouble(), size.toDouble()).toInt()
    setMeasuredDimension(View.resolveSize(side, widthMeasureSpec), View.resolveSize(side, heightMeasureSpec))
  }

  final override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
    super.onSizeChanged(w, h, oldW, oldH)
    val padLeft = paddingLeft
    val padTop = paddingTop
    val contentWidth = w - (paddingRight + padLeft)
    val contentHeight = h - (paddingBottom + padTop)
    val paint = arcPaint
    if (paint != null) {
      // Reserves one stroke plus gap per started turn of the angle range; for example, 30..330 is
      // 300/360, so 1 turn, and a 690° range gives 2 turns.
      val turns = Math.ceil(((endAngle - startAngle) / 360f).toDouble()).toFloat()
      ringInset = (paint.strokeWidth + arcGap) * turns
    } else {
      ringInset = fallbackInset
    }
    val inset = ringInset
    val knobWidth = (contentWidth - inset * 2f).toInt()
    val knobHeight = (contentHeight - inset * 2f).toInt()
    // The arc was built for the old bounds, so the cache is reset to force a rebuild.
    cachedArcSweep = Float.MAX_VALUE
    val halfWidth = knobWidth.toFloat() / 2f
    centerX = halfWidth
    val halfHeight = knobHeight.toFloat() / 2f
    centerY = halfHeight
    // 1% of the knob width scaled by density, then rounded; for example, 200 px at density 2 gives
    // 4.5, which truncates to 4.
    touchSlop = (knobWidth * 0.01 * resources.displayMetrics.density + 0.5f).toInt()
    val main = mainDrawable
    if (main != null) {
      // Fits the main drawable by aspect ratio: in a wider area it fills the height and is
      // centered horizontally, otherwise it fills the width and is centered vertically. For
      // example, a 300x200 area with ratio 1 gives 200x200 at left 50.
      val ratio = main.intrinsicWidth.toFloat() / main.intrinsicHeight
      var left = 0
      val drawWidth: Int
      val top: Int
      val drawHeight: Int
      if (knobWidth > knobHeight) {
        drawWidth = (knobHeight.toFloat() * ratio).toInt()
        left = (knobWidth - drawWidth) / 2
        top = 0
        drawHeight = knobHeight
      } else {
        drawHeight = (knobWidth.toFloat() / ratio).toInt()
        top = (knobHeight - drawHeight) / 2
        drawWidth = knobWidth
      }
      val rect = TempObjects.RECT
      rect.set(left, top, drawWidth + left, drawHeight + top)
      main.bounds = rect
      // The center is found in knob space and then shifted by padding and inset into view
      // coordinates for hit tests.
      drawableCenterX = rect.exactCenterX()
      drawableCenterY = rect.exactCenterY()
      // Half the drawable's larger side, at least 1, is the farthest distance at which a touch can
      // start a drag.
      touchRadius = Math.max(1.0, (Math.max(rect.width().toDouble(), rect.height().toDouble()).toFloat() / 2f).toDouble()).toFloat()
      val centerOffsetX = drawableCenterX
      val currentInset = ringInset
      drawableCenterX = padLeft + currentInset + centerOffsetX
      drawableCenterY = padTop + currentInset + drawableCenterY
      val overlay = overlayDrawable
      // The overlay is centered horizontally on the main drawable, with its bottom at the main
      // bottom minus its scaled top padding; onDraw rotates it around centerX and centerY.
      if (overlay != null) {
        val padding = TempObjects.PADDING_RECT
        overlay.getPadding(padding)
        val scale = overlayScale
        val overlayWidth = overlay.intrinsicWidth * scale
        val overlayHeight = overlay.intrinsicHeight * scale
        val paddingTopScaled = padding.top * scale
        val overlayLeft = (rect.centerX() - overlayWidth / 2f).roundToInt()
        val overlayTop = (rect.bottom - overlayHeight - paddingTopScaled).roundToInt()
        overlay.setBounds(overlayLeft, overlayTop, (overlayLeft + overlayWidth).roundToInt(), (overlayTop + overlayHeight).roundToInt())
      }
    } else {
      // Without a main drawable the knob area's center is used, and the touch radius is half its
      // smaller side.
      drawableCenterX = halfWidth
      drawableCenterY = halfHeight
      touchRadius = Math.max(1.0, Math.min(halfWidth.toDouble(), halfHeight.toDouble())).toFloat()
      drawableCenterX += padLeft.toFloat()
      drawableCenterY += padTop.toFloat()
    }
    val knobGravity = gravity
    if (knobGravity == Gravity.CENTER) {
      offsetX = 0f
      offsetY = 0f
      return
    }
    // Only LEFT/RIGHT or TOP/BOTTOM shift the knob, by half the size difference; for example, a
    // 300x200 area with RIGHT gives offsetX 50, and 200x300 with TOP gives offsetY -50.
    offsetX = 0f
    offsetY = 0f
    if (knobWidth != knobHeight) {
      if (knobWidth > knobHeight) {
        offsetY = 0f
        val horizontal = knobGravity and Gravity.HORIZONTAL_GRAVITY_MASK
        if (horizontal != Gravity.LEFT) {
          if (horizontal != Gravity.RIGHT) {
            offsetX = 0f
            return
          }
          offsetX = ((knobWidth - knobHeight) / 2).toFloat()
          return
        }
        offsetX = -((knobWidth - knobHeight) / 2).toFloat()
        return
      }
      offsetX = 0f
      val vertical = knobGravity and Gravity.VERTICAL_GRAVITY_MASK
      if (vertical != Gravity.TOP) {
        if (vertical != Gravity.BOTTOM) {
          offsetX = 0f
          return
        }
        offsetY = -((knobWidth - knobHeight) / 2).toFloat()
        return
      }
      offsetY = ((knobWidth - knobHeight) / 2).toFloat()
    }
  }

  final override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val padLeft = paddingLeft
    val padTop = paddingTop
    val inset = ringInset
    // Moves the origin to the knob area's top-left corner plus the gravity offset, matching the
    // space used for the drawable bounds.
    canvas.translate((padLeft + inset).toInt() + offsetX, (padTop + inset).toInt() + offsetY)
    // Example: displayValue 0.5 with 30..330 gives 180°.
    val angle = (displayValue * (endAngle - startAngle) + startAngle).toFloat()
    val main = mainDrawable
    val path = arcPath
    if (path != null && main != null) {
      val paint = arcPaint
      if (paint != null) {
        val ring = ringDrawable
        if (ring != null) {
          paint.color = ring.color
          val shadowRing = shadowRingDrawable
          if (shadowRing != null) {
            paint.setShadowLayer(shadowRadius.toFloat(), 0f, 0f, shadowRing.color)
          }
          val origin = arcOrigin
          // Measured from arcOrigin; for example, origin 0.5 and displayValue 0.25 over a 300°
          // range give -75°, drawn the other way.
          val sweep = (endAngle - startAngle) * (displayValue - origin).toFloat()
          // The path is rebuilt only when the sweep changes, and a zero sweep gives zero turns and
          // an empty path.
          if (cachedArcSweep != sweep) {
            cachedArcSweep = sweep
            path.rewind()
            val bounds = main.bounds
            val halfStroke = paint.strokeWidth / 2
            // One arc per full turn, each drawn further outside
            val turns = Math.ceil((Math.abs(sweep) / 360f).toDouble()).toFloat().toInt()
            var extraInset = 0f
            for (turn in 0 until turns) {
              val start = startAngle
              var arcStart = ArcMath.interpolate(endAngle, start, origin, 90 + start)
              var arcSweep = Math.min(359.999f, sweep - turn * 360f)
              val gap = arcGap
              if (arcSweep < 359.999f) {
                // Compensate for the round stroke caps
                val capAngle = 180f * halfStroke / (((bounds.right - bounds.left) / 2f + halfStroke + gap) * 3.1415927f)
                if (arcSweep > 0f) {
                  arcStart += capAngle
                  arcSweep -= if (arcSweep < 15f) capAngle * 2f * arcSweep / 15f else capAngle * 2f
                } else {
                  arcStart -= capAngle
                  if (arcSweep > -15f) {
                    arcSweep += arcSweep / -15f * (capAngle * 2f)
                  } else {
                    arcSweep += capAngle * 2f
                  }
                }
              }
              // Each arc's rectangle lies half a stroke plus the gap outside the drawable, and
              // each further turn moves out by another stroke plus gap.
              path.addArc(bounds.left - halfStroke - gap - extraInset, bounds.top - halfStroke - gap - extraInset,
                bounds.right + halfStroke + gap + extraInset, bounds.bottom + halfStroke + gap + extraInset, arcStart, arcSweep)
              extraInset = paint.strokeWidth + gap + extraInset
            }
          }
          canvas.drawPath(path, paint)
        }
      }
    }
    if (main != null) {
      // The base is rotated by the offset from startAngle, so it is unrotated at value 0; for
      // example, 0.5 over 30..330 gives 150°.
      if (rotateDrawable) {
        canvas.save()
        canvas.rotate(angle - startAngle, centerX, centerY)
        main.draw(canvas)
        canvas.restore()
      } else {
        main.draw(canvas)
      }
    }
    val overlay = overlayDrawable
    if (overlay != null) {
      // The overlay rotates by the full angle and is drawn last, so the canvas is not restored.
      canvas.rotate(angle, centerX, centerY)
      overlay.draw(canvas)
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // SECTION: Accessibility
  //////////////////////////////////////////////////////////////////////////////////////////////////
  final override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
    // Reports the value as an index out of 100; for example, 0.437 gives 44.
    super.onInitializeAccessibilityEvent(event)
    if (Build.VERSION.SDK_INT < 23) {
      event.className = "android.widget.SeekBar"
    }
    event.itemCount = 100
    event.currentItemIndex = (value * 100.0).roundToInt()
  }

  final override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    val sdk = Build.VERSION.SDK_INT
    if (sdk < 23) {
      info.className = "android.widget.SeekBar"
    }
    // The range is 0..100 as a percentage of the normalized value; SDK 30 and above builds it
    // through RangeInfoCompat.
    info.rangeInfo = if (sdk >= 30) RangeInfoCompat.create((value * 100f).roundToInt())
    else AccessibilityNodeInfo.RangeInfo.obtain(0, 0f, 100f, (value * 100f).roundToInt().toFloat())
    if (isEnabled) {
      val current = value
      // Scroll actions are offered only in a direction the value can still move.
      if (current < 1.0) {
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
      }
      if (current > 0.0) {
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
      }
    }
    if (sdk >= 24) {
      info.addAction(AccessibilityActions.actionSetProgress())
    }
  }

  final override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
    // The framework's own handling runs first; scrolling then moves by 5% per action unless
    // canStartDrag blocks it.
    if (super.performAccessibilityAction(action, arguments)) return true
    if (isEnabled && !canStartDrag()) {
      if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
        setValueAnimated(value + 0.05, true)
        return true
      }
      if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
        setValueAnimated(value - 0.05, true)
        return true
      }
    }
    return false
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // SECTION: Input
  //////////////////////////////////////////////////////////////////////////////////////////////////
  final override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // Up and down change the value by 0.01 only while the view is pressed, and pressing is toggled
    // by the center keys in onKeyUp; center keys are consumed here so that only the key-up acts.
    if (!clickMode && isEnabled) {
      if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
          if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE ||
            keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return true
          }
        } else if (isPressed) {
          setValueAnimated(value - 0.01, true)
          return true
        }
      } else if (isPressed) {
        setValueAnimated(value + 0.01, true)
        return true
      }
      return super.onKeyDown(keyCode, event)
    }
    return false
  }

  final override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
    // A center, space or enter release toggles the pressed state, which works as an adjust mode
    // for the dpad; up and down releases are consumed while pressed.
    if (!clickMode && isEnabled) {
      if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE ||
          keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
          isPressed = !isPressed
          invalidate()
          return true
        }
      } else if (isPressed) {
        return true
      }
      return super.onKeyUp(keyCode, event)
    }
    return false
  }

  final override fun onTouchEvent(event: MotionEvent): Boolean {
    // Touch is handled only with both drawables present and the view enabled; in click mode, an
    // ACTION_UP the framework did not consume triggers performClick and returns false.
    if (mainDrawable != null && overlayDrawable != null && isEnabled) {
      if (clickMode) {
        val handled = super.onTouchEvent(event)
        if (!handled && event.action == MotionEvent.ACTION_UP) {
          performClick()
          return false
        }
        if (handled) return true
      } else {
        val x = event.x
        val y = event.y
        val actionMasked = event.actionMasked
        val last = lastTouch
        if (actionMasked != MotionEvent.ACTION_DOWN) {
          if (actionMasked != MotionEvent.ACTION_UP) {
            if (actionMasked == MotionEvent.ACTION_MOVE) {
              if (dragging) {
                val dx = x - (drawableCenterX + offsetX)
                val dy = y - (drawableCenterY + offsetY)
                // Moves within touchSlop of the center are ignored and do not update the last
                // vector.
                if (Math.sqrt((dy * dy + dx * dx).toDouble()).toFloat() >= touchSlop) {
                  drawableHotspotChanged(x, y)
                  val currentX = x - (drawableCenterX + offsetX)
                  val current = touchPoint
                  current.x = currentX
                  val currentY = y - (drawableCenterY + offsetY)
                  current.y = currentY
                  val lastX = last.x
                  val lastY = last.y
                  // Angle between the last and the current touch vectors, in degrees
                  val delta = Math.min(Math.max(Math.atan2((lastX * currentY - lastY * currentX).toDouble(),
                    (lastY * currentY + lastX * currentX).toDouble()) * 57.29577951308232, -30.0), 30.0)
                  val range = (endAngle - startAngle).toDouble()
                  val newValue = delta / range + value
                  var newDisplayValue = newValue
                  // Inside 0..1 the default snap or the snap grid is checked; at or past either
                  // end the snapped state starts with a haptic, and applyValue clamps the value.
                  if (!(newValue <= 0.0) && !(newValue >= 1.0)) {
                    if (hasDefaultValue && newValue >= defaultValue - 0.01 && newValue <= 0.01 + defaultValue) {
                      // Snap to the default value
                      newDisplayValue = defaultValue
                      if (snappedValue.isNaN()) {
                        snappedValue = newValue.toFloat()
                        Haptics.perform(this, 3)
                      }
                    } else {
                      val count = snapCount
                      if (count > 0) {
                        // For example, a 300° range is 1 turn, so 12 snap points give a step of
                        // 1/12 and a 1° tolerance of 1/360; 0.251 sits 0.001 past a grid point and
                        // triggers the haptic. The grid only triggers the haptic and never changes
                        // the value.
                        val turns = Math.ceil(range / 360.0)
                        val stepSize = 1.0 / (count * turns)
                        val tolerance = snapTolerance / (turns * 360.0)
                        val remainder = newValue % stepSize
                        if (!(remainder <= tolerance) && !(stepSize - remainder <= tolerance)) {
                          snappedValue = Float.NaN
                        } else if (snappedValue.isNaN()) {
                          snappedValue = newValue.toFloat()
                          Haptics.perform(this, 3)
                        }
                      } else {
                        snappedValue = Float.NaN
                      }
                    }
                  } else if (snappedValue.isNaN()) {
                    snappedValue = newValue.toFloat()
                    Haptics.perform(this, 3)
                  }
                  // The raw value is stored while newDisplayValue may hold the snapped default;
                  // round is false so dragging stays continuous.
                  applyValue(newValue, newDisplayValue, true, true, false, true)
                  last.x = current.x
                  last.y = current.y
                }
              }
              return true
            }
            // Other actions such as pointer events are consumed; UP and CANCEL fall through to end
            // the drag.
            if (actionMasked != MotionEvent.ACTION_CANCEL) {
              return true
            }
          }
          // Returns touch interception to the parent; onChangesEnded fires only if a drag was
          // active.
          parent.requestDisallowInterceptTouchEvent(false)
          if (dragging) {
            isPressed = false
            dragging = false
            valueListener?.onChangesEnded(this)
          }
          invalidate()
          return true
        }
        if (!canStartDrag()) {
          val dx = x - (drawableCenterX + offsetX)
          val dy = y - (drawableCenterY + offsetY)
          val distance = Math.sqrt((dy * dy + dx * dx).toDouble()).toFloat()
          // A drag starts only in the ring between touchSlop and touchRadius around the shifted
          // center; other touches return false.
          if (distance >= touchSlop && distance <= touchRadius) {
            drawableHotspotChanged(x, y)
            // Stops the parent from taking the gesture, for example by scrolling, while the knob
            // is being turned.
            parent.requestDisallowInterceptTouchEvent(true)
            isPressed = true
            dragging = true
            last.x = event.x - (drawableCenterX + offsetX)
            last.y = event.y - (drawableCenterY + offsetY)
            invalidate()
            return true
          }
        }
      }
    }
    return false
  }

  final override fun onTrackballEvent(event: MotionEvent): Boolean {
    if (mainDrawable != null && overlayDrawable != null && isEnabled && !clickMode) {
      // Horizontal motion is accumulated. While its total stays under 0.5 in magnitude, vertical
      // motion moves the value by y/16, so y=1 lowers it by 0.0625, and only while pressed; any
      // other event resets the total.
      if (event.action == MotionEvent.ACTION_MOVE && isPressed) {
        trackballAccum = event.x + trackballAccum
        if (Math.abs(trackballAccum.toDouble()) < 0.5) {
          setValueAnimated(value - event.y / 16.0, true)
          return true
        }
      }
      trackballAccum = 0f
      return super.onTrackballEvent(event)
    }
    return false
  }

  /**
   * Both values are created once per process and shared by every knob instance.
   */
  companion object {
    /** Whether the shadow ring may be created */
    @JvmField
    val HAS_NATIVE_RIPPLE = Build.VERSION.SDK_INT >= 29 && PlatformFlags.isShadowSupported()

    @JvmField
    val OUTLINE_PROVIDER = KnobOutlineProvider()
  }
}
