package com.lanvobex.audioplayer.preference;

import common.EditableButtons;
import common.StringUtils;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

import java.util.Map;

/**
 * Restore preference for the player button sets. restore() resets every portrait and landscape set
 * listed below back to its defaults.
 */
public final class PaEditableButtonsRestorePref extends EditableButtonsRestorePrefBase {
   public final int titleRes = R.string.restore_player_buttons;
   public final int messageRes = R.string.restore_player_buttons_q;

   public PaEditableButtonsRestorePref(Context context, AttributeSet attrs) {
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

      eb = (EditableButtons) mode2buttonsMap.get("sub_aa_buttons_port");
      if (eb != null) eb.reset();
      eb = (EditableButtons) mode2buttonsMap.get("sub_aa_buttons_land");
      if (eb != null) eb.reset();

      eb = (EditableButtons) mode2buttonsMap.get("sub_aa_buttons_layout_port");
      if (eb != null) eb.reset();
      eb = (EditableButtons) mode2buttonsMap.get("sub_aa_buttons_layout_land");
      if (eb != null) eb.reset();

      eb = (EditableButtons) mode2buttonsMap.get("sub_aa_buttons_small_buttons_port");
      if (eb != null) eb.reset();
      eb = (EditableButtons) mode2buttonsMap.get("sub_aa_buttons_small_buttons_land");
      if (eb != null) eb.reset();

      eb = (EditableButtons) mode2buttonsMap.get("sub_aa_buttons_lines_port");
      if (eb != null) eb.reset();
      eb = (EditableButtons) mode2buttonsMap.get("sub_aa_buttons_lines_land");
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
