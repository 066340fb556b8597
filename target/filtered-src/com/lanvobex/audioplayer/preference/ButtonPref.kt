package com.lanvobex.audioplayer.preference

import common.StringUtils
import common.StyleableAttrs

import android.content.Context
import android.preference.Preference
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.base.FastButton

class ButtonPref(context: Context, attrs: AttributeSet) : RawTextPreference(context, attrs) {
  /** Resource id */
  var buttonIcon = 0
    set(icon) {
      // Unchanged values skip notifyChanged and the rebind it causes.
      if (field == icon) return
      field = icon
      notifyChanged()
    }
  override val widgetLayout = true
  var onClickListener: Preference.OnPreferenceClickListener? = null
  var buttonIsVisible = true
    set(visible) {
      if (field == visible) return
      field = visible
      notifyChanged()
    }
  /** Use borderless button */
  var borderlessButton = false

  init {
    val a = context.obtainStyledAttributes(attrs, StyleableAttrs.ButtonPref)
    // Indices into StyleableAttrs.ButtonPref: 1 is the icon, 0 is borderless, 2 is visibility. The
    // current field values serve as defaults.
    buttonIcon = a.getResourceId(1, buttonIcon)
    borderlessButton = a.getBoolean(0, borderlessButton)
    buttonIsVisible = a.getBoolean(2, buttonIsVisible)
    a.recycle()
  }

  fun bindButton(button: FastButton) {
    button.setIconResource(buttonIcon)
    // An icon of 0 hides the button even when buttonIsVisible is true.
    if (buttonIsVisible && buttonIcon != 0) {
      button.setClickable(true)
      button.setFocusable(true)
      button.setOnClickListener(this)
      button.visibility = View.VISIBLE
    } else {
      button.setClickable(false)
      button.setFocusable(false)
      button.setOnClickListener(null)
      button.visibility = View.GONE
    }
  }

  override fun getDp(dp: Int) = StringUtils.dpToPx(this, dp)

  override fun onActivityResume() {} // NOP

  override fun onActivityStart() {}
  override fun onActivityStop() {}

  override fun onBindView(view: View) {
    super.onBindView(view)

    val button = view.findViewById<FastButton>(R.id.button)
    if (button != null) bindButton(button)
  }

  override fun onClick(view: View) {
    if (view.id == R.id.button) {
      val onClickListener = onClickListener
      // A listener returning true consumes the click. Any other case falls through to super.
      if (onClickListener != null && onClickListener.onPreferenceClick(this)) return
    }
    super.onClick(view)
  }

  override fun onCreateView(parent: ViewGroup): View? {
    val layout = super.onCreateView(parent) as ViewGroup

    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(if (borderlessButton) R.layout.preference_borderless_button_widget else R.layout.preference_button_widget, layout)

    return layout
  }

  /** Updates button visibility directly on the last bound view, without a full rebind */
  fun setButtonIsVisibleDirect(visible: Boolean): Boolean {
    // Returns true when nothing needs to change. Returns false when no live view or button exists,
    // and then the caller has to do a full rebind.
    if (visible == buttonIsVisible) return true
    val liveView = getLastBoundValidView() ?: return false
    val button = liveView.findViewById<FastButton>(R.id.button) ?: return false
    // summaryUpdating is held true only while the setter runs notifyChanged. The button is then
    // bound directly.
    summaryUpdating = true
    buttonIsVisible = visible
    summaryUpdating = false
    bindButton(button)
    return true
  }
}
