package com.lanvobex.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

/**
 * Extends DialogInterface, so the dialog can be passed wherever a DialogInterface is expected,
 * including its listener callbacks.
 */
public interface PseudoAlertDialogAPI extends DialogInterface {

  /**
   * Each setter returns a BuilderAPI, so configuration can be written as one chained expression
   * that ends in create() or show().
   */
  interface BuilderAPI {

    public BuilderAPI setAutoDismissDelay(int delay);

    public Context getContext();

    public BuilderAPI setTitle(int titleId);
    public BuilderAPI setTitle(CharSequence title);

    public BuilderAPI setMessage(int messageId);
    public BuilderAPI setMessage(CharSequence message);

    public BuilderAPI setCancelable(boolean cancelable);

    public BuilderAPI setOnCancelListener(OnCancelListener listener);
    public BuilderAPI setOnDismissListener(OnDismissListener listener);

    public BuilderAPI setIconAttribute(int attrId);
    public BuilderAPI setIcon(Drawable icon);
    public BuilderAPI setIcon(int iconId);

    public BuilderAPI setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                           final OnClickListener onListClickListener);
    public BuilderAPI setSingleChoiceItems(int itemsId, int checkedItem, OnClickListener onListClickListener);

    public BuilderAPI setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener);

    public BuilderAPI setItems(CharSequence[] items, final OnClickListener onListClickListener);

    public BuilderAPI setItems(int itemsId, final OnClickListener onListClickListener);

    public BuilderAPI setPositiveButton(int textId, final OnClickListener onClickListener);

    public BuilderAPI setPositiveButton(CharSequence text, final OnClickListener onClickListener);

    public BuilderAPI setNegativeButton(int textId, final OnClickListener onClickListener);

    public BuilderAPI setNegativeButton(CharSequence text, final OnClickListener onClickListener);

    public BuilderAPI setNeutralButton(int textId, final OnClickListener onClickListener);

    public BuilderAPI setNeutralButton(CharSequence text, final OnClickListener onClickListener);

    public BuilderAPI setProgressButton(int textId, int progress, final OnClickListener onClickListener);

    public BuilderAPI setToastButton(int textId, int duration, final OnClickListener onClickListener);

    public BuilderAPI setCheckbox(CharSequence text, OnMultiChoiceClickListener onMultiChoiceClickListener);

    public BuilderAPI setCheckbox(int textId, OnMultiChoiceClickListener onMultiChoiceClickListener);

    public BuilderAPI setView(int layoutResId);

    public BuilderAPI setView(View view);

    public BuilderAPI setDismissOnNeutral(boolean dismissOnNeutral);

    public BuilderAPI setDismissOnPositive(boolean dismissOnPositive);

    public BuilderAPI setDismissOnNegative(boolean dismissOnNegative);

    public BuilderAPI setPreferVerticalButtons(boolean preferVerticalButtons);

    public BuilderAPI setBackgroundShim(boolean out);

    public PseudoAlertDialogAPI create();

    /**
     * Unlike the dialog's own show(), this returns the dialog, so the caller gets a handle to
     * dismiss or convert it later.
     */
    public PseudoAlertDialogAPI show();
    public PseudoAlertDialogAPI show(boolean animate);
  }

  /**
   * Gives a component a way to hand out a builder without exposing how the dialog is made.
   */
  public interface AlertDialogBuilderAPIHost {

    public BuilderAPI getAlertDialogBuilder();
  }

  /**
   * These continue the negative button ids of DialogInterface (-1 positive, -2 negative, -3
   * neutral), so they cannot collide with them.
   */
  public static final int BUTTON_TOAST = -4;
  public static final int BUTTON_PROGRESS = -5;

  public void cancel();

  public void dismiss();

  public void dismiss(boolean animate);

  public boolean isShowing();

  /**
   * The to* methods return a PseudoAlertDialogAPI, so further calls can follow on the result.
   */
  public PseudoAlertDialogAPI toProgress(int showProgress, boolean cancelable);

  public PseudoAlertDialogAPI toProgress(String text, boolean cancelable);

  public PseudoAlertDialogAPI toProgress(int showProgress);

  public PseudoAlertDialogAPI toToast(CharSequence message);

  public PseudoAlertDialogAPI toProgress(String textPart);

  public PseudoAlertDialogAPI toToast(int textId);

  public PseudoAlertDialogAPI toToast(int textId, int duration);

  public PseudoAlertDialogAPI toToast(int textId, int duration, int iconId);

  public PseudoAlertDialogAPI toToast(int textId, final int duration, int viewId, int iconId);

  public PseudoAlertDialogAPI toToast(int titleId, final CharSequence subTitle, CharSequence message, int iconId);

  public PseudoAlertDialogAPI setPositiveButtonEnabled(boolean enabled);

  public void show();

  public void show(boolean animate);

  public PseudoAlertDialogAPI forceDismiss(boolean animate);

  public PseudoAlertDialogAPI forceDismiss();

  public PseudoAlertDialogAPI setCancelable(boolean cancelable);

}
