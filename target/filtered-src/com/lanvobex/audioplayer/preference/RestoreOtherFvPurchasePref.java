package com.lanvobex.audioplayer.preference;

import common.StringUtils;

import android.content.Context;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

public final class RestoreOtherFvPurchasePref extends RawTextPreference {
   public RestoreOtherFvPurchasePref(Context context, AttributeSet attrs) {
      super(context, attrs);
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
