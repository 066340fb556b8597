package com.lanvobex.widget.base;

import common.OnCheckedChangeListener;
import common.StyleAttrs;
import common.ViewClickUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Checkable;

/**
 * Checkable text view whose checked state adds state_checked to the drawable state.
 */
public class FastCheckBox extends FastTextView implements Checkable {

  public boolean checked;
  public boolean notifyingChange;
  public Object checkedChangeListener;

  public FastCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FastCheckBox(Context context, AttributeSet attrs, int defStyleRes) {
    super(context, attrs, 0, defStyleRes);

    TypedArray ta = context.obtainStyledAttributes(attrs, StyleAttrs.FAST_CHECK_BOX, 0, defStyleRes);

    // updatingDrawables stays true while attribute 0 sets the initial state.
    updatingDrawables = true;
    boolean checked = ta.getBoolean(0, false);
    setCheckedInternal(checked, false);

    ta.recycle();

    updatingDrawables = false;
  }

  /**
   * checkedChangeListener must be an OnCheckedChangeListener, or the cast throws.
   */
  public void notifyCheckedChanged(final boolean checked, final boolean byUser) {
    if (checkedChangeListener != null) {
      ((OnCheckedChangeListener) checkedChangeListener).onCheckedChanged(this, checked, byUser);
    }
  }

  /**
   * Does nothing if the state is unchanged. notifyingChange stops nested callbacks, so a listener
   * that calls setChecked changes the state without being called again. notify is passed on as
   * byUser.
   */
  public void setCheckedInternal(final boolean checked, final boolean notify) {
    if (checked != this.checked) {

      this.checked = checked;

      refreshDrawableState();

      if (!notifyingChange) {
        notifyingChange = true;
        notifyCheckedChanged(this.checked, notify);
        notifyingChange = false;
      }
    }
  }

  @Override
  public final CharSequence getAccessibilityClassName() {
    return FastCheckBox.class.getName();
  }

  @Override
  public final boolean isChecked() {
    return checked;
  }

  @Override
  public final int[] onCreateDrawableState(int extraSpace) {
    // Reserves one slot, filled with state_checked only when checked and otherwise left 0.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (checked) {
      drawableState[drawableState.length - 1] = android.R.attr.state_checked;
    }
    return drawableState;
  }

  @Override
  public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    // getAccessibilityClassName is used only from M, so older releases set the name here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      info.setClassName(FastCheckBox.class.getName());
    }
    info.setCheckable(true);
    info.setChecked(checked);
  }

  @Override
  public boolean performClick() {
    // Flips before super so listeners see the new value. The sound plays only if nothing handled
    // the click.
    setCheckedInternal(!checked, true);

    final boolean handled = super.performClick();
    if (!handled) {
      playSoundEffect(SoundEffectConstants.CLICK);
    }

    if (ViewClickUtils.consumeClick(this)) {
      return true;
    }

    return handled;
  }

  @Override
  public boolean performLongClick() {
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    boolean handled = super.performLongClick();

    if (ViewClickUtils.consumeLongClick(this)) {
      return true;
    }

    return handled;
  }

  @Override
  public final void setChecked(boolean checked) {
    // setChecked and toggle report byUser as false.
    setCheckedInternal(checked, false);
  }

  @Override
  public final void toggle() {
    setCheckedInternal(!checked, false);
  }
}
