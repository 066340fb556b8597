package com.lanvobex.audioplayer.preference;

import common.ClickHelper;
import common.HuaweiFeatureKeys;
import common.StringUtils;

import android.content.Context;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

public final class RestoreHuaweiFvPurchasePref extends BaseRestoreFvPurchasePref {
   public RestoreHuaweiFvPurchasePref(Context context, AttributeSet attrs) {
      super(context, attrs, HuaweiFeatureKeys.purchaseKey);

      // The icon follows restorer.store as set by the base constructor.
      setIcon(ClickHelper.getStoreIcon(context, restorer.store));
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
      PreferenceGroup parentGroup = getParentGroup();
      if (parentGroup != null) {
         parentGroup.removePreference(this);
      }
   }
}
