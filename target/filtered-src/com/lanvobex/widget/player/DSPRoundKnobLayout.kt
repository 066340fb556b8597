package com.lanvobex.widget.player

import common.AnimState
import common.DefaultPrefValues
import common.DspKnob
import common.FastLayoutParams
import common.KnobHost
import common.KnobParamInfo
import common.RippleStateHandler
import common.StateHandlers
import common.StyleableAttrs
import common.ValueDialogHost

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.TUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper
import com.lanvobex.widget.base.BusActionButton
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.base.FastTextView

/**
 * Layout hosting a DspKnob plus optional left, right, main, value and lock labels, all configured
 * from styled attributes.
 */
public open class DSPRoundKnobLayout @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
     defStyleAttr: Int = 0, defStyleRes: Int = 0
): FastLayout(context, attrs, defStyleAttr, defStyleRes), MsgBusSubscriber, View.OnLongClickListener, ValueDialogHost,
  KnobHost {

  public var knobAnimId: Int = 0
  public var knobStyleId: Int = 0
  public var lockLabelId: Int = 0
  public var objectStateId: Int = 0
  public val knob: DspKnob
  public var lockLabel: FastTextView? = null
  public var leftLabel: FastTextView? = null
  public var rightLabel: FastTextView? = null
  public var label: FastTextView? = null
  public var valueLabel: FastTextView? = null
  public var noLabels: Boolean = false // When set, labels are not long-clickable and no value label is created
  public var labelText: CharSequence? = null

  public val stateBus: StateBus

  init {
    // Must run before the knob is built: it sets knobStyleId and lockLabelId. Labels it creates
    // are added before the knob in child order.
    val labelText: CharSequence? = readAttributes(context, attrs, defStyleAttr, defStyleRes)
    knob = DspKnob(context, attrs, knobStyleId)
    knob.id = R.id._knob
    if (!TUtils.isEmpty(labelText)) {
      knob.contentDescription = labelText
    } else {
      val contentDescription = contentDescription
      if (contentDescription != null) {
        knob.contentDescription = contentDescription
        setContentDescription(null)
      }
    }

    addViewInLayout(knob, -1, FastLayoutParams(context, null, 0, knobStyleId), true)

    if (lockLabelId != 0) {
      lockLabel = createLabelView(
        context = this.context, styleId = lockLabelId, text = null, viewId = R.id._lock_label,
        labelForKnob = false,
        actionButton = true, attrs = attrs
      )
    }

    // Construction fails when the context provides no DSP state bus.
    stateBus = StateBusHelper.fromContextOrThrow(this.context, R.id.bus_dsp)
  }

  final override fun onAttachedToWindow() {
    // setupKnob also calls super.onAttachedToWindow, so it must only run from here.
    setupKnob()

    val stateBus = this.stateBus
    stateBus.stateMsgBus.subscribe(this)

    // Only with an object state id does the knob read parameters from the state bus.
    if (objectStateId != 0) {
      val knob = knob
      knob.paramStateBus = stateBus
      knob.useParamStateBus = true
      applyKnobState(knob, stateBus)
    }
  }

  final override fun onBusMsg(bus: MsgBus, what: Int, arg1: Int, arg2: Int, obj: Any?) {
    // On DSP start the knob parameter info is reapplied before the message is forwarded. Every
    // message still reaches the knob.
    val stateChange: Boolean = objectStateId != 0 && what == R.id.msg_dsp_started
    val knob = knob
    if (stateChange) {
      applyKnobState(knob, stateBus)
    }
    knob.onBusMsg(bus, what, arg1, arg2, obj)
  }

  final override fun onDetachedFromWindow() {
    stateBus.stateMsgBus.unsubscribe(this)
    super.onDetachedFromWindow()
  }

  final override fun onLongClick(v: View): Boolean {
    // A disabled knob opens no value dialog, and the long click is not consumed.
    if (!knob.isEnabled) return false
    return KnobLabelAndValue.showValueDialog(context, this, labelText,
      resources.getString(R.string.value_change_volume_warning), null)
  }

  final override fun setValueFromDialog(value: String) {
    knob.setValueFromDialog(value)
  }

  final override fun getValueForDialog(oldValue: String): String {
    return knob.getValueForDialog(oldValue)
  }

  fun createLabelView(
    context: Context, styleId: Int, text: CharSequence?, viewId: Int,
    labelForKnob: Boolean, actionButton: Boolean, attrs: AttributeSet?,
  ): FastTextView {
    val label: FastTextView
    if (actionButton) {
      label = BusActionButton(context, attrs, 0, styleId, attrs != null)
      if (text != null) label.setLabelText(text)
    } else {
      label = FastTextView(context, attrs, 0, styleId)
      if (text != null) label.setLabelText(text)
    }
    label.id = viewId
    if (labelForKnob) {
      label.setLabelFor(R.id._knob)
    }

    addViewInLayout(label, -1, FastLayoutParams(context, null, 0, styleId), true)
    return label
  }

  fun setupKnob() {
    super.onAttachedToWindow()

    val knob = knob
    knob.buttonOneView = leftLabel
    knob.buttonTwoView = rightLabel
    knob.buttonThreeView = label
    val valueLabel = valueLabel
    if (valueLabel != null) {
      val knobAnimId = knobAnimId
      if (knobAnimId != 0) {
        // The press animation is only added when the view has a state handler. It is expected to
        // be a RippleStateHandler.
        val handler = StateHandlers.fromView(this)
        if (handler != null) {
          val anim = AnimState(this, -1, null, knobAnimId, valueLabel, false)
          val states = DefaultPrefValues.singleState
          // Index 0 is overwritten with the pressed state before the array is passed on.
          states[0] = R.id.anim_knob_pressed
          (handler as RippleStateHandler).addAnim(anim, states)
        }
      }
      knob.valueView = valueLabel
    }

    val lockLabel = lockLabel
    if (lockLabel != null) {
      knob.extraView = lockLabel
    }
  }

  public open fun readAttributes(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int,
  ): CharSequence? {
    var labelForText: CharSequence? = null
    var knobLeftLabel = 0
    var leftLabelText: CharSequence? = null
    var knobRightLabel = 0
    var rightLabelText: CharSequence? = null
    var knobLabel = 0
    var knobValueLabel = 0
    var lockLabel = 0
    val a = context.obtainStyledAttributes(attrs, StyleableAttrs.DSPRoundKnobLayout, defStyleAttr, defStyleRes)
    knobLeftLabel = a.getResourceId(0, 0)
    knobRightLabel = a.getResourceId(2, 0)
    knobLabel = a.getResourceId(4, 0)

    knobValueLabel = a.getResourceId(6, 0)
    lockLabel = a.getResourceId(10, 0)

    knobAnimId = a.getResourceId(7, 0)
    knobStyleId = a.getResourceId(8, 0)

    // Left and right texts are only read when a style for that label is given.
    if (knobLeftLabel != 0) {
      leftLabelText = a.getText(1)
    }
    if (knobRightLabel != 0) {
      rightLabelText = a.getText(3)
    }
    labelForText = a.getText(5)
    this.labelText = labelForText
    objectStateId = a.getResourceId(9, 0)

    if (knobLeftLabel != 0) {
      leftLabel = createLabelView(
        context = context, styleId = knobLeftLabel,
        viewId = R.id._left_label, text = leftLabelText,
        labelForKnob = false, actionButton = false, attrs = null
      )
    }
    if (knobRightLabel != 0) {
      rightLabel = createLabelView(
        context = context, styleId = knobRightLabel,
        viewId = R.id._right_label, text = rightLabelText,
        labelForKnob = false, actionButton = false, attrs = null
      )
    }
    if (knobLabel != 0) {
      label = createLabelView(
        context = context, styleId = knobLabel,
        viewId = R.id._label, text = labelForText,
        labelForKnob = true, actionButton = false, attrs = null
      )
      if (!noLabels) {
        label!!.isLongClickable = true
        label!!.setOnLongClickListener(this)
      }
    }
    if (!noLabels && knobValueLabel != 0) {
      valueLabel = createLabelView(
        context = this.context, styleId = knobValueLabel,
        viewId = R.id._value_label, text = null,
        labelForKnob = false, actionButton = false, attrs = null
      )
      if (!noLabels) {
        valueLabel!!.isLongClickable = true
        valueLabel!!.setOnLongClickListener(this)
      }
    }
    // Read by init right after this call to create the lock label.
    lockLabelId = lockLabel
    a.recycle()

    // Used by init as the knob content description.
    return labelForText
  }

  fun applyKnobState(knob: DspKnob, stateBus: StateBus) {
    val state = stateBus.getObjectState(objectStateId)
    // Any state that is not a KnobParamInfo is ignored, and the knob keeps its previous setup.
    if (state is KnobParamInfo) {
      val valuesSelectId = state.valuesResId
      val label = label
      if (label != null) {
        val text = resources.getString(state.labelResId)
        // Also kept in labelText, which titles the value dialog.
        labelText = text
        label.setLabelText(text)
      }

      // Scale and factor are only copied when a values resource is given. Otherwise the knob keeps
      // its previous values.
      if (valuesSelectId != 0) {
        val text = resources.getString(valuesSelectId)
        val factor = state.factor
        val scaleMin = state.scaleMin
        val scaleCenter = state.scaleCenter
        val scaleMax = state.scaleMax
        val paramId = state.paramId
        // An empty values string is stored as null.
        knob.valuesText = if (text.isNotEmpty()) text else null
        knob.factor = factor
        knob.scaleMin = scaleMin
        knob.scaleCenter = scaleCenter
        knob.scaleMax = scaleMax
        knob.paramId = paramId
      }
      knob.paramInfo = state
    }
  }

}
