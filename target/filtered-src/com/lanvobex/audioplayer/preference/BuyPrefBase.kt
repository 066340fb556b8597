package com.lanvobex.audioplayer.preference

import common.BuyState
import common.DelayedTagClick
import common.ErrorLog
import common.FastLayoutParams
import common.MainThreadExecutor
import common.PrefViewUtils
import common.RefreshTask
import common.SpannableTitle
import common.StringUtils
import common.StyleableAttrs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.base.BusActionButton
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.base.ProgressBar
import com.lanvobex.widget.base.SceneFastLayout

/**
 * Base preference for purchasable items.
 */
abstract class BuyPrefBase(context: Context, attrs: AttributeSet?, val buyState: BuyState) : RawTextPreference(context, attrs, true), MsgBusSubscriber {
  var priceRequested = false
  var summaryText: SpannableTitle? = null
  var buttonLabel: CharSequence? = null

  /** Run the delayed scene action on next bind */
  var pendingAnimation = false

  var billingAvailable = false
  var isLoading = false
  var priceFailed = false
  var priceMissing = false

  /**
   * Main-looper handler. All its callbacks and messages are dropped in onDetached.
   */
  val handler = Handler(Looper.getMainLooper())
  val updateRunnable = RefreshTask(14, this)
  val hideText: Boolean
  val compactMode: Boolean

  // ===================================================================================================================
  // Factory methods/callbacks/internal
  init {
    layoutResource = R.layout.preference_feature_pak
    keepPaddings = true

    val a = context.obtainStyledAttributes(attrs, StyleableAttrs.BuyPref)
    // Attribute index 0 is hideText and 1 is compactMode. Both default to false.
    hideText = a.getBoolean(0, false)
    compactMode = a.getBoolean(1, false)
    a.recycle()

    PrefViewUtils.setupBuyPref(this, true)
  }

  abstract val isBuyVisible: Boolean

  abstract val isBuyButtonVisible: Boolean

  abstract val isBuyEnabled: Boolean

  override fun getDp(dp: Int) = StringUtils.dpToPx(this, dp)

  abstract fun update()

  // ===================================================================================================================
  // Abstract/overrides
  open val isPriceLoading: Boolean
    get() = !priceFailed && priceMissing

  // ===================================================================================================================
  // Lifecycle/Events
  override fun onActivityResume() {}

  override fun onActivityStart() {}
  override fun onActivityStop() {}

  final override fun onAttached() {
    // When isBuyVisible is true the pref removes itself and never requests a price.
    if (isBuyVisible) {
      removePreference()
      return
    }
    super.onAttached()

    // Records the outstanding request so that onDetached cancels it exactly once.
    priceRequested = true
    buyState.requestPrice()
    update()
  }

  final override fun onDetached() {
    handler.removeCallbacksAndMessages(null)
    if (priceRequested) {
      priceRequested = false
      buyState.cancelPriceRequest()
    }
    super.onDetached()
  }

  final override fun onBindView(_view: View) {
    // Views that are not a FastLayout get only the default binding and a warning.
    val view = _view as? FastLayout

    if (view == null) {
      ErrorLog.warn("BuyPrefBase", "BAD view=$_view")
      super.onBindView(_view)
      return
    }

    val visibility = if (hideText) View.GONE else View.VISIBLE

    val title = view.requireChildById<TextView>(android.R.id.title)
    title.setIncludeFontPadding(false)
    title.visibility = visibility

    val summary = view.requireChildById<TextView>(android.R.id.summary)
    summary.visibility = visibility

    val infoBtn = view.requireChildById<BusActionButton>(R.id.info_button)
    infoBtn.visibility = visibility

    val closeBtn = view.requireChildById<BusActionButton>(R.id.close_button)
    closeBtn.visibility = visibility

    super.onBindView(view)

    val buyBtn = view.requireChildById<BusActionButton>(R.id.buy_pak_button)

    val lp_buy_btn = buyBtn.layoutParams as FastLayoutParams
    lp_buy_btn.layoutMode = 1

    lp_buy_btn.bottomMargin = if (hideText) getDp(4) else getDp(8)
    lp_buy_btn.leftMargin = if (hideText) getDp(16) else getDp(8)
    lp_buy_btn.rightMargin = if (hideText) getDp(16) else getDp(8)

    // A labelMode of 0 becomes -1. Any other mode is kept.
    if (buyBtn.labelMode == 0) buyBtn.labelMode = -1
    buyBtn.setButtonText(buttonLabel)
    buyBtn.setPadding(if (hideText) getDp(8) else getDp(10),
                      if (hideText) getDp(16) else getDp(14),
                      if (hideText) getDp(24) else getDp(20),
                      if (hideText) getDp(16) else getDp(14))
    buyBtn.minWidth = getDp(20)

    buyBtn.setEnabled(isBuyEnabled)
    buyBtn.visibility = if (isBuyButtonVisible) View.VISIBLE else View.GONE

    val priceView = view.requireChildById<TextView>(R.id.price)
    val lp_price = priceView.layoutParams as FastLayoutParams
    lp_price.layoutMode = 1
    lp_price.bottomMargin = getDp(if (hideText) 4 else 12)
    priceView.gravity = Gravity.CENTER_HORIZONTAL
    // On failure the price view shows buyState.error instead of the summary, or a generic failure
    // string when the error is null or empty.
    priceView.setText(if (priceFailed) {
      val error = buyState.error
      if (!error.isNullOrEmpty()) error else context.getString(R.string.failed)
    } else {
      summaryText
    })
    // Needed so the link and ActionSpan spans in summaryText receive clicks.
    priceView.setMovementMethod(LinkMovementMethod.getInstance())

    val priceProgressBar = view.requireChildById<ProgressBar>(R.id.price_progress)
    if (isPriceLoading) {
      val lp_progress = priceProgressBar.layoutParams as FastLayoutParams
      lp_progress.layoutMode = 1
      priceProgressBar.visibility = View.VISIBLE
    } else {
      priceProgressBar.visibility = View.GONE
    }

    // Runs last so subclasses can override the visibility, icons and margins set above.
    bindViews(view, visibility, title, summary, closeBtn, buyBtn, infoBtn, priceView)

    // Launch anim if needed
    val sceneDelegate = (view as SceneFastLayout).sceneDelegate
    // The scene action runs 500 ms after bind, and only when both pendingAnimation and
    // billingAvailable are true.
    if (pendingAnimation && billingAvailable) {
      MainThreadExecutor.postDelayed(DelayedTagClick(sceneDelegate, 5, this), 500)
    }
  }

  abstract fun bindViews(view: FastLayout, visibility: Int, title: TextView, summary: TextView, closeBtn: BusActionButton, buyBtn: BusActionButton, infoBtn: BusActionButton, priceView: TextView)

  companion object {
    const val DEFAULT_FLAG = 0
  }
}
