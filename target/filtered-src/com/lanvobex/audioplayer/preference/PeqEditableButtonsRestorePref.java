package com.lanvobex.audioplayer.preference;

import common.EditableButtons;
import common.StringUtils;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

import java.util.Map;

/**
 * Restore preference for the equalizer button sets. It uses the same reset flow as the player
 * variant, with its own keys.
 */
public final class PeqEditableButtonsRestorePref extends EditableButtonsRestorePrefBase {
   public final int titleRes = R.string.restore_eqbuttons;
   public final int messageRes = R.string.restore_eqbuttons_q;

   public PeqEditableButtonsRestorePref(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
    public int getDialogMsgRes() {
       return messageRes;
    }

   @Override
    public int getDialogTitleRes() {
       return titleRes;
    }

   @Override
    public void restore(Map mode2buttonsMap) {
      EditableButtons eb;

      eb = (EditableButtons) mode2buttonsMap.get("eq_buttons");
      if (eb != null) eb.reset();

      eb = (EditableButtons) mode2buttonsMap.get("eq_buttons_2lines_port");
      if (eb != null) eb.reset();
      eb = (EditableButtons) mode2buttonsMap.get("eq_buttons_2lines_land");
      if (eb != null) eb.reset();

      eb = (EditableButtons) mode2buttonsMap.get("eq_buttons_scroll_port");
      if (eb != null) eb.reset();
      eb = (EditableButtons) mode2buttonsMap.get("eq_buttons_scroll_land");
      if (eb != null) eb.reset();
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
}
