package com.lanvobex.audioplayer.preference;

import common.AppConfig;
import common.ClickHelper;
import common.GooglePlayFeatureKeys;
import common.PrefViewUtils;
import common.RustoreFeatureKeys;
import common.SpannableTitle;
import common.StringUtils;

import android.content.Context;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

/**
 * Restore entry for the feature pack purchase. Its summary shows the store name matching
 * restorer.store in the purchase colour.
 */
public final class RestoreFeaturePackPurchasePref extends BaseRestoreFvPurchasePref {
   public RestoreFeaturePackPurchasePref(Context context, AttributeSet attrs) {
      // RustoreFeatureKeys is used when ClickHelper.isRustoreBuild holds, GooglePlayFeatureKeys
      // otherwise.
      super(context, attrs, ClickHelper.isRustoreBuild(context) ? RustoreFeatureKeys.purchaseKey : GooglePlayFeatureKeys.purchaseKey);

      SpannableTitle title = new SpannableTitle();
      String restorerStoreName = null;
      // Values 1 and 9 both show the google_play string. Any other value leaves the name null, and
      // the summary is built from null text.
      switch (restorer.store) {
         case 1: restorerStoreName = context.getString(R.string.google_play); break;
         case 2: restorerStoreName = context.getString(R.string.poweramp_site); break;
         case 7: restorerStoreName = context.getString(R.string.hms_app_gallery); break;
         case 8:
            restorerStoreName = context.getString(R.string.rustore);
            break;
         case 9: restorerStoreName = context.getString(R.string.google_play); break;
      }
      title.setTextAndColor(restorerStoreName, PrefViewUtils.getPurchaseColor(context));
      setSummary(title);
   }

   @Override
   public final boolean isLegacyOs() {
      // True for the same sdkInt range in which refreshVisibility can keep this preference.
      return AppConfig.device.sdkInt >= 229;
   }

   @Override
   public int getDp(int px) {
      return StringUtils.toDp(this, px);
   }

   @Override
    public void onActivityResume() {
   }

   @Override
    public void onActivityStart() {

   }

   @Override
    public void onActivityStop() {

   }

   @Override
   public final void refreshVisibility() {
      // Kept only when sdkInt >= 229 and either the store version is <= 0 or restorer.current is
      // below restorer.limit. Otherwise it is removed from its parent group.
      if (AppConfig.device.sdkInt >= 229) {
         if (AppConfig.appInstance.getStoreVersion() <= 0 || restorer.current < restorer.limit) {
            super.refreshVisibility();
            return;
         }
      }

      PreferenceGroup parentGroup = getParentGroup();
      if (parentGroup != null) {
         parentGroup.removePreference(this);
      }
   }
}
