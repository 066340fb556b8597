package com.lanvobex.audioplayer.preference;

import common.AppConfig;
import common.DefaultStyles;
import common.ErrorLog;
import common.FeatureFlags;
import common.PrefUtils;
import common.RouteSpan;
import common.SpannableTitle;
import common.StringUtils;

import android.content.Context;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.BusActionButton;
import com.lanvobex.widget.base.FastLayout;

/**
 * Feature pack 1 banner
 */
public final class FeaturePackPref extends BuyPrefBase {
	/**
	 * update() fills these from buyState; fullVersionInstalled also gates isBuyEnabled().
	 */
	public boolean discounted;
	public boolean fullVersionInstalled;
	public boolean fpIncluded;

	public FeaturePackPref(Context context, AttributeSet attrs) {
		super(context, attrs, DefaultStyles.PREF_STYLE);

		if (!hideText) {
			setTitle(PrefUtils.loadString(context, R.string.intro_feat_paks, PrefUtils.emojiSupported));
		}

		// The label is built once here. update() never changes it.
		buttonLabel = StringUtils.concat("", PrefUtils.loadString(context, R.string.buy_feature_pak_1, PrefUtils.emojiSupported));
	}

	@Override
	public final boolean isBuyVisible() {
		// The 229 threshold is the same one fullVersionInstalled uses in update() and
		// FeaturePackRedirectPref uses in applyVisibility(). Change them together.
		return compactMode && ((((FeatureFlags.fpFlags.value & 1) != 0) || AppConfig.buildInfo.versionCode < 229) || FeatureFlags.unlockerFlags.enabled);
	}

	@Override
	public int getDp(int dp) {
		return StringUtils.dpToPx(this, dp);
	}

	public final void handleClose() {
		// Bit 0 is set before the commit so the committed flags already hold it. Other bits are
		// kept.
		FeatureFlags.fpFlags.setValue(FeatureFlags.fpFlags.value | 1);
		FeatureFlags.INSTANCE.commit(false);
		animateRemoval(null);
	}

	@Override
	public void onActivityResume() {
		// no-op
	}

	@Override
	public void onActivityStart() {
		// no-op
	}

	@Override
	public void onActivityStop() {
		// no-op
	}

	@Override
	public void onBusMsg(MsgBus bus, int msgId, int data, int data2, Object obj) {
		if (msgId == R.id.msg_settings_fp_update) {
			// Bit 0 of data requests animation. A later message without that bit does not clear a
			// request already raised here.
			final boolean animate = ((data & 1) != 0);
			long delay = calcThrottleTimeDelayMs(100);
			if (animate) {
				pendingAnimation = true;
			}
			// Dropping any queued run first lets a burst of messages collapse into one update.
			handler.removeCallbacks(updateRunnable);
			// A positive delay defers the update. Zero or less updates at once, on the calling
			// thread.
			if (delay > 0) {
				handler.postDelayed(updateRunnable, delay);
			} else {
				update();
			}
			return;
		}
		// The close button wired in bindViews() sends this message.
		if (msgId == R.id.cmd_settings_feature_pak_close) {
			handleClose();
			return;
		}
	}

	@Override
	public final void update() {
		fpIncluded = buyState.included;
		discounted = buyState.discounted;
		isLoading = buyState.loading;
		billingAvailable = buyState.billingAvailable;
		// A price failure counts only when the packs aren't included and billing is unavailable.
		priceFailed = (buyState.buyState == 4) && !fpIncluded && !billingAvailable;
		fullVersionInstalled = AppConfig.buildInfo.versionCode >= 229;
		priceMissing = (buyState.price == null);

		// We make summary

		final Context context = getContext();
		final String price = buyState.price;
		final boolean installed = this.fullVersionInstalled;
		final boolean discounted = buyState.discounted;
		final int pakCount = buyState.pakCount;
		final boolean unlockerPurchaseDetected = buyState.unlockerPurchased;
		final boolean fpPurchaseDetected = buyState.fpPurchased;
		final boolean fullPurchaseDetected = buyState.fullPurchased;
		final boolean loading = isLoading;

		SpannableTitle summaryText = new SpannableTitle();
		// Emoji are never added to the summary once packs are included.
		final boolean emojiSupported = PrefUtils.emojiSupported  && (!fpIncluded);

		final boolean hideText = this.hideText;
		// The branches are exclusive and checked in this order: trial build, no price yet,
		// included, billingAvailable, then the priced offer.
		if (!installed) {
			summaryText.append(context.getString(R.string.not_available_in_trial));
			if (hideText) {
				int start = summaryText.length();
				summaryText.append("\n");
				summaryText.appendSpan(context.getString(R.string.buy_poweramp_full_version), new RouteSpan("settings/buy_methods"));
				// The size span starts before the newline and runs to the current end, so it
				// enlarges the whole link line.
				summaryText.setSpan(new RelativeSizeSpan(1.25f), start, summaryText.length(), 33);
			}
		} else if (price == null && !fpIncluded) {
			// A missing price with nothing included leaves no summary at all.
			summaryText = null;
		} else if (fpIncluded) {
			summaryText.appendSpan(context.getString(R.string.pak_s_included, ErrorLog.formatCount(pakCount, "#")), new RelativeSizeSpan(1.5f));
			// At most one detection note is shown: unlocker first, then feature pack, then full
			// version.
			if (unlockerPurchaseDetected) {
				summaryText.append("\n");
				if (emojiSupported) {
					summaryText.append("\uD83D\uDC4D" + " ");
				}
				summaryText.append(context.getString(R.string.recent_unlocker_purchase_detected));
			} else
			if (fpPurchaseDetected) {
				summaryText.append("\n");
				if (emojiSupported) {
					summaryText.append("\uD83D\uDC4D" + " ");
				}
				summaryText.append(context.getString(R.string.recent_fp_purchase_detected));
			} else
			if (fullPurchaseDetected) {
				summaryText.append("\n");
				if (emojiSupported) {
					summaryText.append("\uD83D\uDC4D" + " ");
				}
				summaryText.append(context.getString(R.string.included_with_full_version));
			}
		} else
		if (billingAvailable) {
			summaryText.appendSpan(context.getString(R.string.pak_purchased), new RelativeSizeSpan(1.5f));
			summaryText.append("\n");
			summaryText.append(context.getString(R.string.thanks_for_purchase));
		} else {
			if (discounted) {
				// In RTL the pieces are appended in reverse, so the label still reads before the
				// price.
				if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
					summaryText.appendSpan(price, new RelativeSizeSpan(1.5f));
					summaryText.append(" ");
					summaryText.append(":");
					summaryText.append(context.getString(R.string.discount_price));
				} else {
					summaryText.append(context.getString(R.string.discount_price));
					summaryText.append(":");
					summaryText.append(" ");
					summaryText.appendSpan(price, new RelativeSizeSpan(1.5f));
				}
				if (unlockerPurchaseDetected) {
					// While loading, the unlocker note gives way to the pending-purchase text
					// added below.
					if (!loading) {
						summaryText.append("\n");
						if (emojiSupported) {
							summaryText.append("\uD83D\uDC4D" + " ");
						}
						summaryText.append(context.getString(R.string.recent_unlocker_purchase_detected));
					}
				}
			} else {
				summaryText.append(price);
				summaryText.append("\n");
				if (!loading) {
					summaryText.append(context.getString(R.string.one_time_purchase));
				}
			}
			// Show the option to restore
			if (loading) {
				// A pending purchase appends the restore link after whichever price text was built
				// above.
				summaryText.append("\n");
				summaryText.append(context.getString(R.string.purchase_is_pending));
				summaryText.append("\n");
				summaryText.appendSpan(context.getString(R.string.try_restore_purchase), new RouteSpan("settings/feature_packages#restore_purchase"));
			}
		}
		this.summaryText = summaryText;
		if (!hideText) {
			// The description uses the global emoji flag, so it may carry emoji even when packs
			// are included.
			setSummary(makeDescriptionPoints(PrefUtils.emojiSupported, getContext(), discounted));
		}
		animateSizeChangeOnBind();

		notifyChanged();
	}

	private static CharSequence makeDescriptionPoints(boolean emojiSupported, Context context, boolean discounted) {
		SpannableTitle sb = new SpannableTitle();

		int indentSp = 15;
		// 15sp in pixels, rounded. For example, a scaled density of 2.0 gives 30px. Every point
		// gets the same indent.
		int indentPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, indentSp, context.getResources().getDisplayMetrics()));
		// Line 1

		SpannableTitle line1 = new SpannableTitle();
		line1.append("\u25CF");
		line1.append("   ");
		line1.append(PrefUtils.loadString(context, R.string.fp1_line1, emojiSupported));
		sb.appendSpan(line1, PrefUtils.makeIndentSpan(indentPx));

		// Line 3

		sb.append("\n\n");
		SpannableTitle line3 = new SpannableTitle();
		line3.append("\u25CF");
		line3.append("   ");
		line3.append(PrefUtils.loadString(context, R.string.fp1_line3, emojiSupported));
		sb.appendSpan(line3, PrefUtils.makeIndentSpan(indentPx));

		// Line 4

		sb.append("\n\n");
		SpannableTitle line4 = new SpannableTitle();
		line4.append("\u25CF");
		line4.append("   ");
		line4.append(PrefUtils.loadString(context, R.string.fp1_line4, emojiSupported));
		sb.appendSpan(line4, PrefUtils.makeIndentSpan(indentPx));
		// The extra point appears only for a discount, and it swaps the bullet for an emoji when
		// emoji are supported.
		if (discounted) {
			sb.append("\n\n");
			SpannableTitle line5 = new SpannableTitle();
			if (emojiSupported) {
				line5.append("\uD83D\uDD25" + " ");
			} else {
				line5.append("\u25CF");
				line5.append("   ");
			}
			line5.append(PrefUtils.loadString(context, R.string.fp1_line5, emojiSupported));
			sb.appendSpan(line5, PrefUtils.makeIndentSpan(indentPx));
		}

		return sb;
	}

	@Override
	public final void bindViews(FastLayout view, int position, TextView title, TextView summary, BusActionButton closeButton, BusActionButton buyButton, BusActionButton restoreButton,
			TextView discountView) {
		title.setIncludeFontPadding(false);

		buyButton.setDrawableInternal(getContext().getDrawable(R.drawable.gplay_icon_24dp), 0);
		buyButton.actionBehavior.actionId = R.id.action_settings_buy_feature_pak_1;
		buyButton.actionBehavior.clickMsgId = R.id.cmd_buy_fp;
		buyButton.actionBehavior.defaultString = "fp";
		// This message reaches onBusMsg(), which calls handleClose().
		closeButton.actionBehavior.clickMsgId = R.id.cmd_settings_feature_pak_close;
		restoreButton.actionBehavior.defaultString = "settings/feature_packages?no_backstack=1";
	}

	@Override
	public final boolean isBuyEnabled() {
		// Buying needs the full version, a known price, no price failure and no pending load.
		return fullVersionInstalled && !priceMissing && !priceFailed && !isLoading;
	}

	@Override
	public final boolean isPriceLoading() {
		// Once packs are included, the price is never reported as loading.
		return super.isPriceLoading() && !fpIncluded;
	}

	@Override
	public final boolean isBuyButtonVisible() {
		return !fpIncluded && !billingAvailable;
	}

}
