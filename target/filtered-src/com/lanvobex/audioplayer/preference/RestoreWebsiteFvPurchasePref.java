package com.lanvobex.audioplayer.preference;

import common.AppConfig;
import common.BehaviorUtils;
import common.ClickHelper;
import common.FpClickListener;
import common.StringUtils;
import common.UpdateFunction;
import common.UpdateScheduler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;

public final class RestoreWebsiteFvPurchasePref extends ProgressPreference {
   /**
    * Bus messages are forwarded to this scheduler, which calls update() to refresh the enabled and
    * progress state.
    */
   public final UpdateScheduler updateScheduler = new UpdateScheduler(new UpdateFunction() {
      @Override
      public void update() {
         RestoreWebsiteFvPurchasePref.this.update();
      }
   });

   public RestoreWebsiteFvPurchasePref(Context context, AttributeSet attrs) {
      super(context, attrs, true);

      setIcon(ClickHelper.getStoreIcon(context, 2));

      setOnPreferenceClickListener(new FpClickListener(0, context));
   }

   @Override
   public final void onDetached() {
      ((Handler) updateScheduler.handler).removeCallbacksAndMessages(null);
      super.onDetached();
   }

   public final void update() {
      // Disabled while an update runs or when sdkInt >= 229. Progress mirrors the same updating
      // flag.
      setEnabled(!BehaviorUtils.fpUpdating && AppConfig.device.sdkInt < 229);
      setProgress(BehaviorUtils.fpUpdating);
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
    public void onBusMsg(MsgBus bus, int id, int recycle, int flags, Object msg) {
      updateScheduler.onBusMsg(bus, id, recycle, flags, msg);

      switch (id) {
         case R.id.msg_http_on_file_loaded:
            // Only a file-loaded Bundle with store 2 ends the update. The flag is cleared before
            // posting, so receivers see it finished.
            if (msg instanceof Bundle && ((Bundle) msg).getInt("store") == 2) {
               BehaviorUtils.fpUpdating = false;
               msgBus.post(R.id.msg_settings_fp_update, 0, 0, /* msg */ null);
            }
            break;
      }
   }

   @Override
   public final void refreshVisibility() {
      // update() runs after the base logic so the enabled and progress state match the current
      // flags.
      super.refreshVisibility();
      update();
   }
}
