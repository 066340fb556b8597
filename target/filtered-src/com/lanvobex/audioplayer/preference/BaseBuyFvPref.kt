package com.lanvobex.audioplayer.preference

import common.ActionSpan
import common.AppConfig
import common.AppPrefKeys
import common.AttrReader
import common.BehaviorUtils
import common.BuyState
import common.FastLayoutParams
import common.FeatureFlags
import common.PrefFragmentHost
import common.PrefHostProvider
import common.PrefText
import common.PrefViewUtils
import common.SizedDrawable
import common.SpannableTitle
import common.StringUtils

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.format.DateUtils
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.base.BusActionButton
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.base.ProgressBar

import kotlin.math.roundToInt

/**
 * [BuyPrefBase] for buying FV
 */
abstract class BaseBuyFvPref(context: Context, attrs: AttributeSet?, buyState: BuyState) : BuyPrefBase(context, attrs, buyState) {
  val indeterminateDrawable: Drawable?

  /** Show FV or FV app name as title, alternating by day */
  val useFvTitle: Boolean

  // ===================================================================================================================
  // Factory methods/callbacks/internal
  init {
    // Whole days since the epoch, counted in UTC. Its parity flips at each UTC midnight, so the
    // title alternates daily: day 19700 gives false, day 19701 gives true.
    val palVersion = (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS).toInt()
    useFvTitle = (palVersion and 1) != 0

    // With hideText the title view is hidden on bind, so no title is set.
    if (!hideText) {
      setTitle(PrefText.string(context, if (useFvTitle) R.string.fv else R.string.fv_app_name, PrefText.FLAG))
    }

    // This bar is only a source for the themed indeterminate drawable. It is never added to a
    // view.
    val pb = ProgressBar(context, null, android.R.attr.progressBarStyleSmallTitle, 0)
    val indeterminateDrawable = pb.getIndeterminateDrawable()
    indeterminateDrawable?.setCallback(null) // We don't want invalidation
    // Kept as the buy button icon while a price is loading without billing.
    this.indeterminateDrawable = indeterminateDrawable

    // Same rule that update() applies again on each refresh.
    billingAvailable = AppConfig.sdk.level >= 229
  }

  abstract fun isPurchasePending(): Boolean

  // ===================================================================================================================
  // Abstract/overrides
  abstract var hide_pref: Boolean

  abstract val storeIconRes: Int

  /**
   * When billing is available the button is always disabled and its label is the thanks text.
   * Otherwise it needs a known price, no failure and no load in progress.
   */
  final override val isBuyEnabled: Boolean
    get() = !billingAvailable && !priceMissing && !priceFailed && !isLoading

  /** Price is loading */
  final override val isPriceLoading: Boolean
    get() = !billingAvailable && super.isPriceLoading

  override fun getDp(dp: Int) = StringUtils.dpToPx(this, dp)

  open fun getFVBuyButtonLabel(context: Context, full: Boolean, emoji: Boolean): CharSequence =
    StringUtils.concat(if (emoji) "🛍️ " else "",
                       PrefText.string(context, if (full) R.string.buy_fv_app else R.string.buy_fv_app_short, emoji))

  /**
   * Builds two or three bullet lines, each indented by 15sp in pixels. At a scaled density of 3.0
   * that is 45 px.
   */
  fun getFVSummary(context: Context, many: Boolean, spaceAround: Boolean, emoji: Boolean): Spannable {
    val tsb = SpannableTitle()

    val dp16 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, context.resources.displayMetrics).roundToInt()

    // Line 1, as minor title
    tsb.appendSpan(SpannableTitle().apply {
      appendText("●  ")
      appendText(if (emoji) StringUtils.wrap(" ", context.getString(R.string.fv_emoji1), "  ") else "")
      appendText(context.getString(R.string.fv_line1))
    }, PrefText.indentSpan(dp16))
    // Separators go only between lines. With spaceAround they leave a blank line between bullets.
    tsb.appendText(if (spaceAround) "\n\n" else "\n")

    // Line 2
    tsb.appendSpan(SpannableTitle().apply {
      appendText("●  ")
      appendText(if (emoji) StringUtils.wrap(" ", context.getString(R.string.fv_emoji2), "  ") else "")
      appendText(PrefText.string(context, R.string.fv_line2, PrefText.FLAG))
    }, PrefText.indentSpan(dp16))

    // Line 3
    if (!many) {
      // The third line is added only when many is false, so the text never ends with a newline.
      tsb.appendText(if (spaceAround) "\n\n" else "\n")
      tsb.appendSpan(SpannableTitle().apply {
        appendText("●  ")
        appendText(if (emoji) StringUtils.wrap(" ", context.getString(R.string.fv_emoji3), "  ") else "")
        appendText(PrefText.string(context, R.string.fv_line3, PrefText.FLAG))
      }, PrefText.indentSpan(dp16))
    }
    return tsb
  }

  /**
   * hide_pref is set first. The pref is then removed only when the activity supplies a pref host;
   * otherwise only the flag changes.
   */
  fun handleClose() {
    hide_pref = true
    FeatureFlags.setBuyFvDismissed(false)

    val prefHost = (AUtils.findActivityOrNull(context) as? PrefHostProvider)?.prefHost
    if (prefHost != null) {
      (prefHost as PrefFragmentHost).removePref(this)
    }
  }

  // ===================================================================================================================
  // Lifecycle/Events
  override val isBuyVisible: Boolean
    get() {
      // True makes BuyPrefBase.onAttached remove this pref. Below SDK level 229 it is always
      // false. At 229 or above it is always true in full mode, and in compact mode only when the
      // pref is hidden or fvCounter is positive.
      val compactMode = compactMode
      return compactMode && AppConfig.sdk.level >= 229 && (hide_pref || AppPrefKeys.fvCounter.value > 0) ||
             !compactMode && AppConfig.sdk.level >= 229
    }

  final override val isBuyButtonVisible: Boolean
    get() = true

  override fun onBusMsg(bus: MsgBus?, msgId: Int, arg1: Int, arg2: Int, obj: Any?) {
    when (msgId) {
      R.id.msg_settings_fp_update -> {
        // Bit 4 of arg1 asks for the scene animation on the next bind.
        val updateWidget = (arg1 and 4) != 0

        // Removing first keeps at most one queued update, so a burst of messages leads to one
        // refresh. A zero delay updates immediately.
        val timeDelayMs = calcThrottleTimeDelayMs(100)
        if (updateWidget) {
          pendingAnimation = true
        }
        handler.removeCallbacks(updateRunnable)
        if (timeDelayMs > 0) {
          handler.postDelayed(updateRunnable, timeDelayMs)
        } else {
          update()
        }
      }
      R.id.cmd_settings_buy_fv_close -> {
        // The close button sends its store id (see closeBtn behavior), so only the pref for the
        // matching store closes.
        if (arg1 == buyState.storeId) {
          handleClose()
        }
      }
    }
  }

  override fun onActivityResume() {} // NOP

  override fun onActivityStart() {}
  override fun onActivityStop() {}

  override fun bindViews(view: FastLayout, visibility: Int, title: TextView, summary: TextView, closeBtn: BusActionButton, buyBtn: BusActionButton, infoBtn: BusActionButton, priceView: TextView) {
    title.setCompoundDrawablePadding(getDp(8))
    @Suppress("UsePropertyAccessSyntax") val drawable = context.getDrawable(R.drawable.app_unlock_badge_32dp)
    if (drawable != null) {
      drawable.setBounds(0, 0, getDp(32), getDp(32))
      title.setCompoundDrawables(drawable, null, null, null)
    }

    // This overrides the visibility set in the base bind. The close button shows only with billing
    // available and text shown.
    closeBtn.visibility = if (billingAvailable && !hideText) View.VISIBLE else View.GONE

    infoBtn.setLabel(if (billingAvailable) context.getString(R.string.more_info) else StringUtils.concat3(context.getString(R.string.more_info), " | ", context.getString(R.string.pref_all_purchasing_methods)))

    var buyBtnIcon: Drawable? = null
    if (billingAvailable) {
      buyBtnIcon = context.getDrawable(R.drawable.thumb_up_24dp)
      if (buyBtnIcon != null) {
        // mutate() keeps the tint from reaching other users of the same drawable resource.
        buyBtnIcon = buyBtnIcon.mutate()
        if (buyBtnIcon != null) {
          buyBtnIcon.setTintList(AttrReader.resolveColor(context, android.R.attr.textColorPrimary))
        }
      }
    } else if (isLoading) {
      buyBtnIcon = indeterminateDrawable
    } else {
      buyBtnIcon = context.getDrawable(storeIconRes)
      val iconSize = getDp(24)
      // Icons wider than 24dp, or with no intrinsic width, are wrapped to a fixed 24dp square.
      if (buyBtnIcon != null && (buyBtnIcon.intrinsicWidth > iconSize || buyBtnIcon.intrinsicWidth == 0)) {
        buyBtnIcon = SizedDrawable(buyBtnIcon, iconSize, iconSize)
      }
    }
    buyBtn.setIcon(buyBtnIcon, 0)

    // Set behavior
    buyBtn.actionBehavior.apply {
      actionId = buyState.appId
      clickMsgId = R.id.cmd_settings_buy_pak
      defaultString = buyState.productId
    }

    closeBtn.actionBehavior.apply {
      clickMsgId = R.id.cmd_settings_buy_fv_close
      defaultValue1 = buyState.storeId
    }

    val lp = priceView.layoutParams as FastLayoutParams
    // Keeps the layout's top margin when the price is missing or billing is unavailable. Otherwise
    // the margin becomes zero.
    lp.topMargin = if (priceMissing || !billingAvailable) lp.topMargin else 0

    infoBtn.actionBehavior.defaultString = "settings/buy_methods?no_backstack=1"
  }

  final override fun update() {
    isLoading = buyState.loading
    // A status of 4 counts as a failed price request.
    priceFailed = buyState.status == 4
    billingAvailable = AppConfig.sdk.level >= 229

    priceMissing = buyState.price == null
    val price = buyState.price

    val hasBilling = billingAvailable
    val pending = isPurchasePending()

    val alreadyPurchased = buyState.purchasedIds.any { it == buyState.productId }

    // Store ids 1 and 9 both show Google Play. Unknown ids give null, and then no store line is
    // shown.
    val storeName = when (buyState.storeId) {
      1 -> context.getString(R.string.google_play)
      2 -> context.getString(R.string.poweramp_site)
      7 -> context.getString(R.string.hms_app_gallery)
      8 -> context.getString(R.string.rustore)
      9 -> context.getString(R.string.google_play)
      else -> null
    }
    val appStoreName = when (AppConfig.store.id) {
      1 -> context.getString(R.string.google_play)
      2 -> context.getString(R.string.poweramp_site)
      7 -> context.getString(R.string.hms_app_gallery)
      8 -> context.getString(R.string.rustore)
      9 -> context.getString(R.string.google_play)
      else -> null
    }

    // Each block adds a newline only when text precedes it, so the summary never starts with a
    // blank line.
    this.summaryText = SpannableTitle().apply {
      if (price != null && !hasBilling) {
        appendText(price)
      }

      if (!pending) {
        if (this.isNotEmpty()) appendText("\n")

        // Property type
        appendText(context.getString(R.string.one_time_purchase))
        appendText(" | ")
        appendText(context.getString(R.string.lifetime_license))
      }

      // Purchase options

      if (hasBilling) {
        if (!appStoreName.isNullOrEmpty()) {
          if (this.isNotEmpty()) appendText("\n")
          appendSpan(appStoreName, PrefViewUtils.linkSpan(context))
        }
      } else if (!storeName.isNullOrEmpty()) {
        if (this.isNotEmpty()) appendText("\n")
        appendSpan(storeName, PrefViewUtils.linkSpan(context))
      }

      if (!hasBilling && pending) {
        if (this.isNotEmpty()) appendText("\n")
        appendText(context.getString(R.string.purchase_is_pending))
        appendText("\n")
        appendSpan(context.getString(R.string.try_restore_purchase), ActionSpan("settings/already_purchased"))
      } else if (!hasBilling && alreadyPurchased) {
        if (isNotEmpty()) appendText("\n\n")
        val start = length
        appendText(context.getString(R.string.pref_already_purchased_q))
        appendChar('\n')
        appendSpan(context.getString(R.string.try_restore_purchase), ActionSpan("settings/already_purchased"))
        // Enlarges the already-purchased question and its restore link together.
        setSpan(RelativeSizeSpan(1.1f), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
    }

    // The full label is used when text is hidden or the FV title is shown today.
    this.buttonLabel = if (hasBilling) PrefText.string(context, R.string.thanks_for_purchase, PrefText.FLAG) else getFVBuyButtonLabel(context, hideText || useFvTitle, false)

    if (!hideText) {
      // many and spaceAround both follow !hasBilling, so without billing only two widely spaced
      // lines appear.
      setSummary(getFVSummary(context, !hasBilling, !hasBilling, context.resources.getBoolean(R.bool.allow_fv_emoji)))
    }
    isEnabled = !BehaviorUtils.globalDisable
    notifyChanged()
  }
}
