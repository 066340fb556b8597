/*
 * A checkable text view that keeps its own checked flag, shows it in the drawable state and
 * accessibility info, and reports changes to an optional listener. Unless clicks are suppressed, a
 * click toggles the flag as a user change, then runs the base click and the shared click helper.
 */
package com.lanvobex.widget.base

import _u5c5.AttrReader
import _u5c5.CheckedChangeListener
import common.ClickHelper
import _u5c5.RouteHost
import common.StyleableAttrs

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.SoundEffectConstants
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable

open class FastCheckBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : FastTextView(context, attrs, defStyle, defStyleRes), RouteHost, Checkable {

  /**
   * When true, performClick neither toggles nor runs click handlers, yet still returns true.
   */
  @JvmField var clickSuppressed = false;

  @JvmField var checked = false

  /**
   * Guards against reentry: a listener that changes the state during dispatch updates the flag but
   * receives no nested callback.
   */
  @JvmField var notifyingChange = false
  /**
   * Must be null or a CheckedChangeListener, since dispatch casts it to that type.
   */
  @JvmField var checkedListener: Any? = null
  @JvmField var checkableId = -1

  init {
    var a = context.obtainStyledAttributes(attrs, StyleableAttrs.FastCheckBox, defStyle, defStyleRes)
    // The initial state goes through setCheckedInternal while invalidation is suppressed, so
    // construction refreshes the drawable state without an extra invalidate.
    suppressInvalidate = true
    val boolean = a.getBoolean(0, false)

    setCheckedInternal(boolean, false)
    a.recycle()

    suppressInvalidate = false
  }

  final override fun setRouteId(id: Int) {
    checkableId = id
  }

  final override fun getRouteId(): Int = checkableId

  final override fun suppressClicks(suppressClick: Boolean) {
    clickSuppressed = suppressClick
  }

  final override fun isChecked(): Boolean {
    return checked
  }

  final override fun setChecked(c: Boolean) {
    setCheckedInternal(c, false)
  }

  final override fun toggle() {
    setCheckedInternal(!checked, false)
  }

  open fun setCheckedInternal(checked: Boolean, fromUser: Boolean) {
    if (checked != this.checked) {
      this.checked = checked
      refreshDrawableState()

      if (!notifyingChange) {
        notifyingChange = true
        dispatchCheckedChanged(this.checked, fromUser)
        notifyingChange = false
      }
    }
  }

  open fun dispatchCheckedChanged(state: Boolean, fromUser: Boolean) {
    checkedListener?.let {
      it as CheckedChangeListener
      it.onCheckedChanged(this, state, fromUser)
    }
  }

  override fun onCreateDrawableState(extraSpace: Int): IntArray {
    // One extra slot is reserved and is filled with state_checked only when checked. When
    // unchecked it stays 0, which matches no state.
    var drawableState = super.onCreateDrawableState(extraSpace + 1)
    if (isChecked()) {
      drawableState[drawableState.size - 1] = android.R.attr.state_checked
    }
    return drawableState
  }

  final override fun getAccessibilityClassName(): CharSequence = "com.lanvobex.widget.base.FastCheckBox"

  final override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      info.setClassName("com.lanvobex.widget.base.FastCheckBox")
    }
    info.setCheckable(true)
    info.setChecked(isChecked())
  }

  /**
   * Toggles before calling the base click, so a click listener sees the new state. It returns
   * handled only when ClickHelper does not take the click, and true otherwise.
   */
  override fun performClick(): Boolean {
    if (!clickSuppressed) {
      setCheckedInternal(!checked, true)

      val handled = super.performClick()
      if (!handled) {
        // View only makes a sound effect if the onClickListener was
        // called, so we'll need to make one here instead.
        playSoundEffect(SoundEffectConstants.CLICK)
      }
      if (!ClickHelper.handleClick(this)) {
        return handled
      }
    }
    return true
  }

  /**
   * Unlike performClick, the base long click runs even when clicks are suppressed; only the
   * feedback and ClickHelper are skipped.
   */
  override fun performLongClick(): Boolean {
    val handled = super.performLongClick()

    if (!clickSuppressed) {
      if (!handled) {
        AttrReader.performFeedback(this, 0)
      }
      if (!ClickHelper.handleLongClick(this)) {
        return handled
      }
    }
    return true
  }

}
