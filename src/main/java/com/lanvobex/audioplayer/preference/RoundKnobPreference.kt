/*
 * Binds an integer setting to a RoundKnob widget. The setting is stored as an int, or, when
 * precision is nonzero, as value divided by precision in a float. Stored integers and knob
 * positions are translated through min, max, maxMapped and maxRaw with Utils helpers, or through a
 * KnobValueMapper when one is set. Knob moves pass through onValueChanged into updateFromKnob,
 * which stores the value, rewrites the summary TextView in place and notifies the progress
 * listener; onChangesEnded then fires the change listener. PrefSummaryHelper holds the summary
 * text pieces, and typed dialog input is parsed by setValueFromDialog.
 */
package com.lanvobex.audioplayer.preference

import _u5c5.ActivityLifecycleListener
import _u5c5.DspParamDef
import _u5c5.FastLayoutParams
import _u5c5.KnobValueMapper
import _u5c5.OnProgressChangedListener
import _u5c5.PrefSummaryHelper
import _u5c5.RegexSupplier
import common.StyleableAttrs
import _u5c5.ValueChangeListener
import _u5c5.ValueDialogHost

import android.content.Context
import android.content.res.TypedArray
import android.preference.Preference
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.TextView

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.Utils
import com.lanvobex.widget.player.KnobLabelAndValue
import com.lanvobex.widget.player.RoundKnob

import java.util.regex.Pattern

import kotlin.math.abs
import kotlin.math.roundToInt

class RoundKnobPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0): Preference(context, attrs, defStyleAttr, defStyleRes), ActivityLifecycleListener, ValueChangeListener, ValueDialogHost {
  var progressChangedListener: OnProgressChangedListener? = null
  var dspValueSupport: KnobValueMapper? = null
  private var value: Int = 0
  var titleResId: Int = 0
  /**
   * When above 1, knob results are rounded to a multiple of this step and clamped to min..max.
   */
  var stepMinMax: Int = 1
  private var max: Int = 0
  var min: Int = 0
  /**
   * Divides stored integers for display. A negative scale makes getSummary and onBindView use the
   * stored integer unscaled.
   */
  var scale: Float = 0f
  /**
   * NaN, the default, leaves the knob's default-value marker untouched. An infinite value turns
   * the marker off.
   */
  val centerValue: Float
  /**
   * Zero means the value is stored as an int. Otherwise the stored float is value / precision, so
   * precision 10 stores value 25 as 2.5.
   */
  val precision: Float
  var valueFormat: String? = null
  val arcSize: Float
  var maxMapped: Float = 0f
  var maxRaw: Float = 0f

  var valueLabel: CharSequence? = null
  val summaryFormatter: PrefSummaryHelper

  init {
    val a = context.obtainStyledAttributes(attrs, StyleableAttrs.roundKnobPreference,
      defStyleAttr, defStyleRes)
    val resWithRoundSeekBar = a.getResourceId(0, R.layout.preference_roundknob)
    max = a.getInteger(5, 100)
    min = a.getInteger(6, 0)
    val maxScaled = a.getInteger(13, Integer.MAX_VALUE)
    scale = a.getFloat(4, 1f)
    centerValue = a.getFloat(2, Float.NaN)
    precision = a.getFloat(8, 0f)
    valueFormat = a.getString(3)
    arcSize = a.getFloat(12, 0f)
    // The Integer.MAX_VALUE default means the attribute is absent, which gives Float.MAX_VALUE.
    // Otherwise the attribute is divided by scale, so 200 with scale 2 gives 100.
    maxMapped = if (maxScaled == Integer.MAX_VALUE) Float.MAX_VALUE else (maxScaled / scale)
    maxRaw = a.getFloat(14, Float.MAX_VALUE)
    // Falls back to the title when no label attribute is given.
    valueLabel = a.getString(1) ?: title
    a.recycle()
    layoutResource = resWithRoundSeekBar
    summaryFormatter = PrefSummaryHelper(context, attrs, this, super.getSummary(), true)
  }

  fun setValue(value2: Int) {
    value = value2
    // Both branches keep value as the unscaled integer; only the stored form differs.
    if (precision == 0f) {
      persistInt(value2)
    } else {
      persistFloat(value2 / precision)
    }
  }

  override fun getSummary(): CharSequence? {
    // For example, value 150 with scale 10 is formatted as 15.0.
    val v = if (scale < 0) value else value / scale
    return summaryFormatter.formatSummary(v)
  }


  override fun getValueForDialog(value: String): String {
    return dialogValueStrippingRegex.matcher(value).replaceAll("")
  }

  override fun setSummary(summary: CharSequence?) {
    summaryFormatter.setSummaryText(summary)
    super.setSummary(summary)
  }

  /**
   * Drops the cached text so the new sup text is not masked by an older result.
   */
  fun setSup(text: String?) {
    summaryFormatter.supText = text
    summaryFormatter.cachedText = null
  }

  fun setSummary2(str: String) {
    summaryFormatter.setSubSummary(str)
  }

  fun setSummary2(res: Int) {
    summaryFormatter.setSubSummary(summaryFormatter.preference.context.getString(res))
  }

  override fun notifyChanged2() {
    notifyChanged()
  }

  override fun onBindView(view: View?) {
    summaryFormatter.bindView(view)
    super.onBindView(view)

    // Assumes the layout's title view uses FastLayoutParams. The title is centered vertically when
    // no summary piece has text, and otherwise pinned to the top.
    val titleLp: FastLayoutParams = view!!.findViewById<View>(android.R.id.title).layoutParams as FastLayoutParams

    if (summaryFormatter.primaryText.isNullOrEmpty() && summaryFormatter.secondaryText.isNullOrEmpty() && summaryFormatter.supText.isNullOrEmpty() && summaryFormatter.subText.isNullOrEmpty()) {
      titleLp.gravity = Gravity.CENTER_VERTICAL or Gravity.START
    } else {
      titleLp.gravity = Gravity.TOP or Gravity.START
    }

    val seekBar = view.findViewById<RoundKnob>(R.id.seekbar)
    seekBar.contentDescription = title
    seekBar.valueListener = this
    val centerValue2 = centerValue
    if (!centerValue2.isNaN()) {
      // The check excludes infinities, so only a finite centerValue becomes the knob's default.
      if (Math.abs(centerValue2) <= Float.MAX_VALUE) {
        seekBar.hasDefaultValue = true
        seekBar.defaultValue = centerValue2.toDouble()
      } else {
        seekBar.hasDefaultValue = false
      }
    }

    var mappedValue: Float
    // The value is reread from storage on every bind. A stored float is multiplied back and
    // rounded, so 2.5 with precision 10 gives 25.
    if (precision == 0f) {
      value = getPersistedInt(value)
      mappedValue = valueToMapped(value).toFloat()
    } else {
      value = (getPersistedFloat(value / precision) * precision).roundToInt()
      mappedValue = valueToMapped(value).toFloat()
    }

    val mapper = dspValueSupport
    // Without a mapper, an empty valueFormat zeroes the knob's range. Otherwise min and max are
    // shown divided by the scale factor, and maxMapped and maxRaw go to scaleMin and scaleMax.
    if (mapper == null) {
      if (valueFormat.isNullOrEmpty()) {
        seekBar.valuePattern = null
        seekBar.minValue = 0.0
        seekBar.scaleMin = 0.0
        seekBar.maxValue = 0.0
        seekBar.scaleMax = 0.0
        seekBar.maxFractionDigits = -1
      } else {
        val scaleFactor = if (scale < 0) 1f else scale

        seekBar.valuePattern = valueFormat
        seekBar.minValue = (min / scaleFactor).toDouble()
        seekBar.scaleMin = (maxMapped).toDouble()
        seekBar.maxValue = (max / scaleFactor).toDouble()
        seekBar.scaleMax = (maxRaw).toDouble()
        seekBar.maxFractionDigits = -1
      }
    } else {
      // With a mapper, the knob position is first rounded by that mapper.
      mappedValue = mapper.roundValue(mappedValue.toDouble(), false).toFloat()
    }


    // When no mapper is set, the knob acts as its own mapper.
    seekBar.valueMapper = mapper ?: seekBar
    seekBar.step = arcSize
    seekBar.isEnabled = isEnabled
    seekBar.animateToValue(mappedValue.toDouble(), 0,false,)



    val valueView = view.findViewById<KnobLabelAndValue>(R.id._value)
    // A title resource id from setTitle(Int) takes precedence over the plain label text; each
    // setTitle overload clears the other form.
    val title = titleResId
    if (title != 0) {
      valueView.labelResId = title
      valueView.defaultText = null
    } else {
      val text = valueLabel
      valueView.labelResId = 0
      valueView.defaultText = text
    }
    valueView.valueProvider = this
  }

  override fun setTitle(titleRes: Int) {
    super.setTitle(titleRes)
    titleResId = titleRes
    valueLabel = null
  }

  override fun setTitle(title: CharSequence?) {
    super.setTitle(title)
    titleResId = 0
    valueLabel = title
  }

  /**
   * Converts a stored integer to a knob position. A mapper receives value / scale; otherwise
   * value, min, max, maxMapped and maxRaw go to Utils.toRange.
   */
  fun valueToMapped(value: Int): Float {
    val mapper: KnobValueMapper? = dspValueSupport
    if (mapper != null) return mapper.toRawValue(value / scale).toFloat()
    return Utils.toRange(value.toFloat(), min.toFloat(), max.toFloat(), maxMapped, maxRaw)
  }

  /**
   * Rebinds only when the maximum actually changes.
   */
  fun setMax(value: Int) {
    if (value != max) {
      this.max = value
      notifyChanged()
    }
  }

  fun setDSPParamDef(paramDef: DspParamDef?) {
    setDSPValueSupport(paramDef)
    // A null definition clears the mapper but keeps the previous format and range.
    if (paramDef != null) setValueFormat(context.getString(paramDef.formatResId), paramDef.minValue.toFloat(), paramDef.maxMappedValue.toFloat(), paramDef.maxValue.toFloat(), paramDef.maxRawValue.toFloat())
  }

  fun setDSPValueSupport(mapper: KnobValueMapper?) {
    dspValueSupport = mapper
  }

  fun setOnProgressChangedListener(listener: OnProgressChangedListener?) {
    progressChangedListener = listener
  }

  /**
   * Bounds arrive in display units and are multiplied by scale and rounded, so min -12.5 with
   * scale 10 becomes -125. maxRaw is kept as given.
   */
  fun setValueFormat(valueFormat: String?, min: Float, maxMapped: Float, max: Float, maxRaw: Float) {
    this.valueFormat = valueFormat
    this.min = (min * scale).roundToInt()
    this.maxMapped = (maxMapped * scale).roundToInt().toFloat()
    this.max = (max * scale).roundToInt()
    this.maxRaw = maxRaw
  }

  fun setValueRaw(value: Double) {
    setValue(Utils.mapRawToPosition(value, min.toDouble(), max.toDouble(), maxMapped.toDouble(), maxRaw.toDouble()).roundToInt())
  }

  fun updateFromKnob(value: Double, seekBar: RoundKnob?) {
    // Stepping example: with stepMinMax 5, position 13 becomes 13 / 5 = 2.6, which rounds to 3 and
    // gives 15. The result is then clamped to min..max.
    var k: Int = Utils.mapRawToPosition(value, min.toDouble(), max.toDouble(), maxMapped.toDouble(), maxRaw.toDouble()).roundToInt()
    if (stepMinMax > 1) {
      k = ((k.toDouble() / stepMinMax).roundToInt() * stepMinMax).coerceIn(min, max)
    }
    setValue(k)

    // Clears the cached summary so getSummary below reflects the new value.
    summaryFormatter.cachedText = null
    var view: View? = seekBar

    // Walk up to the preference container to refresh its summary text
    var p: ViewParent?
    while (view != null) {
      p = view.parent
      if (p != null && p is ViewGroup) {
        view = p
        if (view.id == R.id.container) {
          break
        }
      } else {
        view = null
      }
    }
    // This is null when seekBar is null, as on the dialog path, or when no ancestor has the
    // container id. In that case only the stored value changes here.
    val container = view

    if (container != null) {
      (container.findViewById<View>(android.R.id.summary) as TextView).text = getSummary()
    }

    // The listener receives the rounded, stepped position together with the raw knob value.
    progressChangedListener?.onProgressChanged(k, value.toFloat())
  }


  override fun onCreateView(parent: ViewGroup): View {
    val view = super.onCreateView(parent)

    // Lets PrefSummaryHelper prepare the new view before any binding happens.
    PrefSummaryHelper.prepareView(view)

    return view
  }

  override fun onClick(view: View?) {
    onClick()
  }


  override fun onChangesEnded(k: RoundKnob) {
    // With stepping, the knob can rest between steps. notifyChanged rebinds it, which animates the
    // knob to the snapped stored value.
    if (stepMinMax > 1) notifyChanged()
    // The change listener is only called once a gesture ends, not for every move.
    callChangeListener(value)
  }

  override fun onValueChanged(k: RoundKnob, `val`: Double, fromUser: Boolean) {
    if (!fromUser) return
    // When the knob has a default marker, its displayValue is used instead of currentValue.
    val value = if (k.hasDefaultValue) k.displayValue else k.currentValue
    updateFromKnob(value, k)
  }

  override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
    return a.getInt(index, 0)
  }

  override fun setValueFromDialog(value: String?) {
    if (value.isNullOrEmpty()) return
    // Accepts comma decimals, so "2,5" parses as 2.5. Non-numeric, infinite or NaN input is
    // ignored.
    val v = value.replace(',', '.')
    var f: Float?
    try {
      f = v.toFloat()
    } catch (e: NumberFormatException) {
      f = null
    }

    if (f != null && abs(f) <= Float.MAX_VALUE) {
      // A scale of -1 is treated as 1. The bounds are converted to display units before being
      // passed to Utils.toRange with the typed number.
      val scaleFactor = if (scale == -1f) 1f else scale
      updateFromKnob(Utils.toRange(f, min/scaleFactor, max/scaleFactor, maxMapped/scaleFactor, maxRaw/scaleFactor).toDouble(), null)
      callChangeListener(this.value)
      notifyChanged()
    }
  }

  /**
   * Restores the value from storage, or takes an Int default, a Float default scaled by precision,
   * or a String default parsed as an int or a float. Any other type leaves value unchanged.
   */
  override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
    val precision2 = precision

    try {
      if (restoreValue) {
        if (precision2 == 0f) {
          setValue(getPersistedInt(value))
        } else {

          setValue((getPersistedFloat(value / precision2) * precision2).roundToInt())
        }
        return
      } else if (defaultValue is Int) {
        setValue((defaultValue as Number).toInt())
        return
      } else if (defaultValue is Float && precision2 != 0f) {
        setValue((defaultValue * precision2).roundToInt())
        return
      } else if (defaultValue !is String) {
        return
      }
    } catch (e: ClassCastException) {
      e.printStackTrace()
      return
    }

    try {
      if (precision2 == 0f) {
        setValue((defaultValue as String).toInt())
        return
      }

      // For example, the default "0.5" with precision 100 stores value 50, which is persisted as
      // 0.5.
      setValue(((defaultValue as String).toFloat() * precision2).roundToInt())
    } catch (e2: Exception) {
      e2.printStackTrace()
    }
  }

  fun setValueScaled(value: Double) {
    // Input is in display units: it is multiplied by scale and rounded, so 3.14 with scale 100
    // gives 314, then passed to Utils.clampToRange with min and max.
    setValue(Utils.clampToRange((value * scale).roundToInt(), min, max))
  }

  companion object {
    /**
     * The pattern is built lazily on first use. getValueForDialog removes every match of it from
     * the dialog text.
     */
    private val dialogValueStrippingRegex: Pattern by lazy(RegexSupplier(15))
  }
}
