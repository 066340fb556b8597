/*
 * Row view for a checkable dialog list: bind fills the text and hint, then sets the checkbox
 * without animation. The text and hint views are looked up by id in onFinishInflate, so bind must
 * not run before inflation finishes. Clicks go to the normal handling and then to ClickHelper.
 */
package com.lanvobex.widget.app

import common.CheckableItem
import common.ClickHelper
import common.ItemTextInfo
import common.SelectionListener
import common.TextStyleUtils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.FastCheckBoxOnly
import com.lanvobex.widget.base.FastLayoutWithViewCacheOpt
import com.lanvobex.widget.base.FastTextView

/**
 * Layout for a checkable AlertDialog item: checkbox, text and hint.
 */
open class AlertDialogCheckableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FastLayoutWithViewCacheOpt(context, attrs, defStyleAttr, defStyleRes), CheckableItem, SelectionListener {
  lateinit var textView: View
  lateinit var hintView: View

  override fun onSelectionChanged(position: Int, selected: Boolean) {
    // unused
  }

  /**
   * Returns the previous state; jumpDrawablesToCurrentState skips the checkbox transition
   * animation when animate is false.
   */
  override fun setChecked(checked: Boolean, animate: Boolean): Boolean {
    val checkable = requireChildById(R.id.checkbox) as FastCheckBoxOnly
    val wasChecked: Boolean = checkable.isChecked
    checkable.isChecked = checked
    if (!animate) {
      checkable.jumpDrawablesToCurrentState();
    }

    return wasChecked
  }

  override fun isChecked(): Boolean {
    return (requireChildById(R.id.checkbox) as FastCheckBoxOnly).isChecked
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    textView = requireChildById(R.id.text)
    hintView = requireChildById(R.id.hint)
  }

  override fun performClick(): Boolean {
    val res = super.performClick()
    // super.performClick runs first, then ClickHelper, and the click counts as handled if either
    // handled it.
    val handled: Boolean = ClickHelper.handleClick(this)
    return handled || res
  }

  override fun bind(position: Int, text: CharSequence?, info: ItemTextInfo?, listAnimated: Boolean, checked: Boolean) {
    val hint = hintView
    val tv = textView
    TextStyleUtils.setText(tv, text)

    // With an animated list and a nonzero hintResId, the hint is shown and its text and drawable
    // are left unchanged. Otherwise it is visible only in an animated list when info is null, has
    // text or has a drawable. A null text becomes empty.
    if (listAnimated && info != null && info.hintResId != 0) {
      hint.visibility = VISIBLE
    } else {
      hint.visibility = if (listAnimated && (!info?.text.isNullOrEmpty() || info == null
              || info.drawableResId != 0)
      ) View.VISIBLE else GONE
      var textToSet = if (info != null) info.text else ""
      if (textToSet == null) textToSet = ""
      TextStyleUtils.setText(hint, textToSet)
      val dRes = if (info != null) info.drawableResId else 0

      // The hint must be a FastTextView or TextView; any other type throws AssertionError.
      when (hint) {
        is FastTextView -> hint.setDrawableResource(dRes)
        is TextView -> hint.setCompoundDrawablesWithIntrinsicBounds(dRes, 0, 0, 0)
        else -> throw AssertionError(hint)
      }
    }

    setChecked(checked, false)
  }
}
