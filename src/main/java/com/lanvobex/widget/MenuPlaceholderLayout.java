/*
 * Scene-aware layout that owns a ContextMenuController and forwards child click and long-click
 * handling to it. Each constructor builds the controller. On attach the controller is linked to
 * the BackButtonHelper found from its placeholder layout's context and to the main MessageBus, and
 * on detach both links are undone before the superclass detaches.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import unnamed.ClickActions;
import unnamed.ContextMenuController;
import unnamed.MessageBus;

public class MenuPlaceholderLayout extends SceneFastLayout implements ClickActions, ContextMenuController.PopupMenuHelperHolder {

  private ContextMenuController popupMenuHelper;

  public MenuPlaceholderLayout(Context context) {
    super(context);
    initPopupMenuHelper(context, null);
  }

  public MenuPlaceholderLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPopupMenuHelper(context, attrs);
  }

  public MenuPlaceholderLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle, 0);
    initPopupMenuHelper(context, attrs);
  }

  private void initPopupMenuHelper(Context context, AttributeSet attrs) {
    popupMenuHelper = new ContextMenuController(context, this, attrs);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    final ContextMenuController popupMenuHelper = this.popupMenuHelper;
    // The helper may be absent for this context; the controller then keeps a null helper and
    // receives no back events.
    BackButtonHelper helper = BackButtonHelper.from(popupMenuHelper.placeholderLayout.getContext());
    popupMenuHelper.backButtonHelper = helper;
    if(helper != null) {
      helper.addBackButtonListener(popupMenuHelper);
    }
    popupMenuHelper.bus = MessageBus.Lookup.get(popupMenuHelper.placeholderLayout.getContext(), R.id.bus_main);
  }

  @Override
  public void onDetachedFromWindow() {
    final ContextMenuController popupMenuHelper = this.popupMenuHelper;
    // Replaced with MessageBus.NOOP rather than null. The teardown runs before super, mirroring
    // the attach order.
    popupMenuHelper.bus = MessageBus.NOOP;
    // Only a helper found during attach needs its listener removed.
    if(popupMenuHelper.backButtonHelper != null) {
      popupMenuHelper.backButtonHelper.removeBackButtonListener(popupMenuHelper);
      popupMenuHelper.backButtonHelper = null;
    }

    super.onDetachedFromWindow();
  }

  @Override
  public ContextMenuController getPopupMenuHelper() {
    return popupMenuHelper;
  }

  /**
   * Returns the controller's answer, so the controller decides whether the click is consumed.
   */
  @Override
  public boolean onChildViewClicked(View childView) {
    return popupMenuHelper.onChildViewClicked(childView);
  }

  @Override
  public boolean onChildViewLongClicked(View childView) {
    return popupMenuHelper.onChildViewLongClicked(childView);
  }
}
