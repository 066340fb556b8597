package com.lanvobex.audioplayer.preference;

import common.ClickHelper;
import common.RustoreFeatureKeys;
import common.StringUtils;

import android.content.Context;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

public final class RestoreRustoreFvPurchasePref extends BaseRestoreFvPurchasePref {
   public RestoreRustoreFvPurchasePref(Context context, AttributeSet attrs) {
      super(context, attrs, RustoreFeatureKeys.purchaseKey);

      // Uses store 8 directly rather than restorer.store, so the icon is fixed.
      setIcon(ClickHelper.getStoreIcon(context, 8));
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
      // Removed when ClickHelper.isRustoreInstalled is false. Otherwise the base class decides
      // visibility.
      if (!ClickHelper.isRustoreInstalled(getContext())) {
         PreferenceGroup parentGroup = getParentGroup();
         if (parentGroup != null) {
            parentGroup.removePreference(this);
         }
      } else {
         super.refreshVisibility();
      }
   }
}
