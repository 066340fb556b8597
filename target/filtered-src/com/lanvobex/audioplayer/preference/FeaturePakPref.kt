package com.lanvobex.audioplayer.preference

import common.ActivityLifecycle
import common.AppInfo
import common.Logger
import common.PurchaseInfo
import common.PurchaseState
import common.RichTextBuilder
import common.ScenePostAction
import common.SettingsLink
import common.StyleAttrs
import common.UiScheduler
import common.UpdateRunnable

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.base.FastButton
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.base.FastLayoutParams
import com.lanvobex.widget.base.ProgressBar
import com.lanvobex.widget.base.SceneFastLayout

import kotlin.time.h1

class FeaturePakPref(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) : RawTextPreference(context, attrs, defStyle, defStyleRes), ActivityLifecycle, MsgBus.MsgBusSubscriber {

	constructor(context: Context, attrs: AttributeSet): this(context, attrs, android.R.attr.preferenceStyle, 0)

	private val compact: Boolean
	private val buyButtonText: String

	private var included: Boolean = false // included by present purchase
	private var discounted: Boolean = false

	private var pending: Boolean = false // pending purchase detected
	private var available: Boolean = false
	private var purchased: Boolean = false
	private var purchaseInProgress: Boolean = false

	private var priceText: Spannable? = null

	private var msgBus: MsgBus = MsgBus.EMPTY

	private var updatePending: Boolean = false

	private val mainHandler = Handler(Looper.getMainLooper())

	init {
		hasCustomLayout = true
		layoutResource = R.layout.preference_feature_pak
		val a = context.obtainStyledAttributes(attrs, StyleAttrs.featurePakPref, defStyle, defStyleRes)
		compact = a.getBoolean(0, false)
		a.recycle()

		// refreshState branches on compact, so compact must already be read from the attributes at
		// this point.
		refreshState()

		if (!compact) {
			title = PurchaseInfo.getString(context, R.string.intro_feat_paks, PurchaseInfo.useEmoji)
		}

		buyButtonText = (if (PurchaseInfo.useEmoji) "🛍️ " else "") + PurchaseInfo.getString(context, R.string.buy_feature_pak_1, PurchaseInfo.useEmoji)

		notifyChanged()
		h1(this, true)
	}

	/**
	 * Kotlin runs initializers in declaration order, so this is still unset while the init block
	 * runs; nothing in init may post it.
	 */
	private val updateRunnable = UpdateRunnable(26, this)

	override fun onActivityResume() {
	}

	override fun onActivityStart() {
	}

	override fun onActivityStop() {
	}

	override fun onActivityDestroy() {
	}

	override fun subscribeToBus() {
		if (msgBus == MsgBus.EMPTY) {
			msgBus = MsgBus.MsgBusHelper.fromContextOrThrow(context, R.id.bus_settings)
			msgBus.subscribe(this)
		}

		// Start purchase state queries once
		val purchaseState = PurchaseState
		// The queries start only while the state is 0. Setting it to 1 first means later
		// subscribeToBus calls, from this or any other instance, never start them again.
		if (PurchaseState.state == 0) {
			PurchaseState.state = 1
			PurchaseState.bus.subscribe(purchaseState)
			purchaseState.start()
		}
	}

	override fun unsubscribeFromBus() {
		if (msgBus != MsgBus.EMPTY) {
			msgBus.unsubscribe(this)
			msgBus = MsgBus.EMPTY
		}

		// Drops a queued updateRunnable so no refresh runs after unsubscribing.
		mainHandler.removeCallbacksAndMessages(null)
	}

	override fun onBusMsg(messenger: MsgBus, what: Int, arg1: Int, arg2: Int, obj: Any?) {
		if (what == R.id.msg_settings_fp_update) {
			// Only arg1 == 1 sets the flag. Other updates still reschedule the refresh but keep a
			// flag set earlier.
			if (arg1 == 1) updatePending = true

			// Debounce: a burst of update messages within 250 ms collapses into one run of
			// updateRunnable.
			mainHandler.removeCallbacks(updateRunnable)
			mainHandler.postDelayed(updateRunnable, 250L)
		}
	}

	override fun onBindView(view: View?) {
		val fl = view as? FastLayout

		// Any other view type gets only the default binding.
		if (fl == null) {
			Logger.log("FeaturePakPref", "BAD view=$view")
			super.onBindView(view)
			return
		}

		val titleVisibility = if (compact) View.GONE else View.VISIBLE

		val title: View = fl.findChild(android.R.id.title)
		title.setVisibility(titleVisibility)
		fl.findChild<View>(R.id.close_button).setVisibility(titleVisibility)
		fl.findChild<View>(android.R.id.summary).setVisibility(titleVisibility)
		fl.findChild<View>(R.id.info_button).setVisibility(titleVisibility)

		if (!compact) {
			// The paddings are dp converted to px, e.g. 10 dp at density 2.0 gives 20 px.
			view!!.setPadding(view.paddingLeft, (10 * context.resources.displayMetrics.density).toInt(), view.paddingRight, view.paddingBottom)
			title.setPadding(title.paddingLeft, title.paddingTop, title.paddingRight, (8 * context.resources.displayMetrics.density).toInt())
		} else {
			view!!.setPadding(view.paddingLeft, (16 * context.resources.displayMetrics.density).toInt(), view.paddingRight, view.paddingBottom)
		}

		super.onBindView(view)

		// Both a null price text (no price yet) and an empty one count as no summary.
		val noSummary = priceText == null || priceText!!.isEmpty()
		val buyButton = fl.findChild<FastButton>(R.id.buy_pak_button)
		val lp1 = buyButton.layoutParams as FastLayoutParams
		lp1.gravity = Gravity.CENTER_HORIZONTAL
		buyButton.scaleX = if (compact) 1.15f else 1f
		buyButton.scaleY = if (compact) 1.15f else 1f
		buyButton.setLabel(buyButtonText)
		buyButton.setPadding(
			if (compact) (24 * context.resources.displayMetrics.density).toInt() else (14 * context.resources.displayMetrics.density).toInt(),
			if (compact) (12 * context.resources.displayMetrics.density).toInt() else (8 * context.resources.displayMetrics.density).toInt(),
			if (compact) (24 * context.resources.displayMetrics.density).toInt() else (16 * context.resources.displayMetrics.density).toInt(),
			if (compact) (12 * context.resources.displayMetrics.density).toInt() else (8 * context.resources.displayMetrics.density).toInt()
		)

		// Buying needs a supported version, a price text, and no purchase running or pending.
		buyButton.isEnabled = available && !noSummary && !purchaseInProgress && !pending
		buyButton.visibility = if (included || purchased) View.GONE else View.VISIBLE

		val price = fl.findChild<TextView>(R.id.price)
		val lp2 = price.layoutParams as FastLayoutParams
		lp2.gravity = Gravity.CENTER_HORIZONTAL
		// && binds tighter than ||, so this reads (compact && has text) || included || purchased.
		lp2.topMargin = if (compact && !noSummary || included || purchased) (8 * context.resources.displayMetrics.density).toInt() else 0
		price.gravity = Gravity.CENTER_HORIZONTAL
		price.text = if (noSummary) "" else priceText
		price.movementMethod = LinkMovementMethod.getInstance()

		val widget: ProgressBar = fl.findChild(R.id.price_progress)
		// The progress bar shows while the price text is missing or a purchase is pending.
		if (!noSummary && !pending) {
			widget.setVisibility(View.GONE)
		} else {
			val lp3 = widget.getLayoutParams() as FastLayoutParams
			lp3.gravity = Gravity.CENTER_HORIZONTAL
			lp3.topMargin = if (compact) (8 * context.resources.displayMetrics.density).toInt() else 0
			widget.setVisibility(View.VISIBLE)
		}

		// The bound layout must be a SceneFastLayout; the cast throws otherwise.
		val scene = (fl as SceneFastLayout).scene

		// Runs only if a flagged update arrived and the pak now counts as purchased.
		if (updatePending && purchased) {
			UiScheduler.postDelayed(ScenePostAction(scene, 12, this), 500L)
		}

	}

	fun refreshState() {
		val s = PurchaseState.price
		included = PurchaseState.included
		discounted = PurchaseState.discounted

		pending = PurchaseState.pending
		// Only state 4 counts as a purchase in progress.
		purchaseInProgress = PurchaseState.state == 4
		purchased = PurchaseState.purchased
		available = AppInfo.current.version >= 229

		// The thumb prefix needs API 24 or later and is never used for included paks.
		val useThumbEmoji = Build.VERSION.SDK_INT >= 24 && !included
		val text = RichTextBuilder()
		var result: Spannable? = text

		// Branch order matters: unavailable with no price wins, then no price, then included over
		// purchased.
		if (s == null && !available) {
			text.append(context.getString(R.string.not_available_in_trial))
			if (compact) {
				val start = text.length
				text.append("\n")
				text.appendWithSpan(context.getString(R.string.buy_poweramp_full_version), SettingsLink("settings/buy_methods"))
				text.setSpan(RelativeSizeSpan(1.25f), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
			}
		} else if (s == null && !included) {
			// A null price text makes onBindView show empty text and progress, and keeps buying
			// disabled.
			result = null
		} else if (included) {
			text.appendWithSpan(context.getString(R.string.pak_s_included, "#" + PurchaseState.includedPakNumber), RelativeSizeSpan(1.5f))
			if (PurchaseState.recentUnlockerPurchase) {
				text.append("\n")
				if (useThumbEmoji) text.append("👍 ")
				text.append(context.getString(R.string.recent_unlocker_purchase_detected))
			} else if (PurchaseState.recentPakPurchase) {
				text.append("\n")
				if (useThumbEmoji) text.append("👍 ")
				text.append(context.getString(R.string.recent_fp_purchase_detected))
			} else if (PurchaseState.includedWithFullVersion) {
				text.append("\n")
				if (useThumbEmoji) text.append("👍 ")
				text.append(context.getString(R.string.included_with_full_version))
			}
		} else if (purchased) {
			text.appendWithSpan(context.getString(R.string.pak_purchased), RelativeSizeSpan(1.5f))
		} else {
			if (discounted) {
				// In RTL the parts are appended in reverse, price first.
				if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
					text.appendWithSpan(s, RelativeSizeSpan(1.5f))
					text.append(" ").append(":")
					text.append(context.getString(R.string.discount_price))
				} else {
					text.append(context.getString(R.string.discount_price))
					text.append(":").append(" ")
					text.appendWithSpan(s, RelativeSizeSpan(1.5f))
				}
				// While pending, the unlocker notice is left out and the pending notice follows
				// instead.
				if (PurchaseState.recentUnlockerPurchase && !pending) {
					text.append("\n")
					if (useThumbEmoji) text.append("👍 ")
					text.append(context.getString(R.string.recent_unlocker_purchase_detected))
				}
			} else {
				text.append(s)
				text.append("\n")
				// The one-time note is left out while pending; the pending block below adds its
				// own lines.
				if (!pending) {
					text.append(context.getString(R.string.one_time_purchase))
				}
			}
			if (pending) {
				text.append("\n").append(context.getString(R.string.purchase_is_pending)).append("\n")
				text.appendWithSpan(context.getString(R.string.try_restore_purchase), SettingsLink("settings/feature_packages#restore_purchase"))
			}
		}

		priceText = result

		notifyChanged()

		if (!compact) {
			val context = context
			val discounted = this.discounted

			val summary = RichTextBuilder()

			val lines = RichTextBuilder()

			// This is a 15 sp hanging indent for wrapped bullet lines, e.g. 30 px at a scaled
			// density of 2.0. The first line keeps margin 0.
			val small_margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, context.getResources().getDisplayMetrics()))

			lines.appendWithSpan(RichTextBuilder()
				.append("●   ").append(PurchaseInfo.getString(context, com.lanvobex.audioplayer.R.string.fp1_line1, PurchaseInfo.useEmoji)),
				LeadingMarginSpan.Standard(0, small_margin))
			lines.append("\n\n")
			lines.appendWithSpan(RichTextBuilder()
				.append("●   ").append(PurchaseInfo.getString(context, com.lanvobex.audioplayer.R.string.fp1_line3, PurchaseInfo.useEmoji)),
				LeadingMarginSpan.Standard(0, small_margin))
			lines.append("\n\n")
			lines.appendWithSpan(RichTextBuilder()
				.append("●   ").append(PurchaseInfo.getString(context, com.lanvobex.audioplayer.R.string.fp1_line4, PurchaseInfo.useEmoji)),
				LeadingMarginSpan.Standard(0, small_margin))

			if (discounted) {
				lines.append("\n\n")
				lines.appendWithSpan(RichTextBuilder()
					.append(if (PurchaseInfo.useEmoji) "🔥 " else "●   ").append(PurchaseInfo.getString(context, com.lanvobex.audioplayer.R.string.fp1_line5, PurchaseInfo.useEmoji)),
					LeadingMarginSpan.Standard(0, small_margin))
			}

			summary.append(lines)
			setSummary(summary)
		}

		// A second notify is needed so the summary set after the first notify is shown too.
		notifyChanged()
	}

	companion object
}
