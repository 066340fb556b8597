package com.lanvobex.widget.base;

import common.AnimatedEnabledView;
import common.BusBehavior;
import common.ItemArrays;
import common.PopupListParent;
import common.StateBusOwner;
import common.StyleAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.player.EqPresetPopupListLayout;

/**
 * Enables or disables a view from boolean states on a state bus. It binds when the view attaches
 * and releases the buses when it detaches.
 */
public class BusDisabledForStateBehavior implements BusBehavior, View.OnAttachStateChangeListener,
    StateBusOwner, MsgBus.MsgBusSubscriber {
  public int stateBusId;
  public final View view;
  public MsgBus msgBus = MsgBus.NOOP;
  public int enabledStateId = -1, enabledAltStateId = -1;
  public int disabledStateId;
  public int requiredStateId = -1;
  public int activeStateId = -1;
  public StateBus stateBus = StateBus.NOOP;

  public BusDisabledForStateBehavior(Context c, AttributeSet attrs, int style, int defStyleRes, View view) {
    this(c, attrs, style, defStyleRes, view, true);
  }

  /**
   * Pass false when the host view calls bindToBus and unbindFromBus itself; otherwise the attach
   * listener would bind a second time.
   */
  public BusDisabledForStateBehavior(Context c, AttributeSet attrs, int style, int defStyleRes, View view, boolean _addAttachStateChangeListener) {
    this.view = view;

    TypedArray a = c.obtainStyledAttributes(attrs, StyleAttrs.BusDisabledForStateBehavior, style, defStyleRes);
    stateBusId = a.getResourceId(0, -1);
    if(stateBusId != -1) {
      disabledStateId = a.getResourceId(1, -1);
      // The required state is read only when a disabled state is set. Without one, requiredStateId
      // stays -1 and never disables.
      if(disabledStateId != -1) {
        requiredStateId = a.getResourceId(2, -1);
      }
      activeStateId = a.getResourceId(5, -1);

      // These default to the disabled and required states, so messages for those states also
      // trigger a re-check.
      enabledStateId = a.getResourceId(3, disabledStateId);
      if(enabledStateId != -1) {
        enabledAltStateId = a.getResourceId(4, requiredStateId);
      }
    }
    a.recycle();

    if (_addAttachStateChangeListener) {
      view.addOnAttachStateChangeListener(this);
    }
  }

  public final void unbindFromBus() {
    // An id of -1 means nothing was bound, so there is nothing to release.
    if(stateBusId != -1) {
      msgBus.unsubscribe(this);
      // release the buses
      msgBus = MsgBus.NOOP;
      stateBus = StateBus.NOOP;
    }
  }

  @Override public final int getStateBusId() {
    return stateBusId;
  }

  @Override public final void setStateBusId(int stateBusId) {
    if(stateBusId != this.stateBusId) {
      unbindFromBus();
      this.stateBusId = stateBusId;
      bindToBus();
    }
  }

  @Override public final void onBusMsg(MsgBus bus, int msgId, int arg1, int arg2, Object obj) {
    // A message only triggers a re-read of the bus states; its args are ignored. The -1 check
    // keeps a -1 message from matching unset ids.
    if(msgId != -1 && (msgId == enabledStateId || msgId == enabledAltStateId)) { //explicit enabled states only
      updateEnabled(true);
    }
  }

  @Override public final void onViewAttachedToWindow(View v) {
    bindToBus();
  }

  @Override public final void onViewDetachedFromWindow(View v) {
    unbindFromBus();
  }

  @Override public final String toString() {
    return super.toString() + " mView=" + view;
  }

  public void updateEnabled(boolean animate) {
    final StateBus stateBus = this.stateBus;
    // enabled when the active state is set (if any) and neither disabling state is set
    boolean enabled = (activeStateId == -1 || stateBus.getBooleanState(activeStateId))
            && (disabledStateId == -1 || !stateBus.getBooleanState(disabledStateId))
            && (requiredStateId == -1 || !stateBus.getBooleanState(requiredStateId));

    final View view = this.view;
    if(view instanceof AnimatedEnabledView) {
      ((AnimatedEnabledView)view).setEnabledAnimated(enabled, animate);
    } else {
      view.setEnabled(enabled);
    }
  }

  public final void bindToBus() {
    int busId = stateBusId;
    final View view = this.view;
    if(busId == 0) { //0: use the id of the popup's anchor view
      // With no popup parent, busId stays 0 and the behavior binds to bus id 0.
      PopupListParent plp = (PopupListParent)AUtils.findViewParentOfClass(view, PopupListParent.class);
      if(plp != null) {
        View anchorView = ((EqPresetPopupListLayout)plp).anchorView;
        if(anchorView != null) {
          busId = anchorView.getId();
        } else {
          busId = -1;
        }
      }
    }
    if(busId != -1) {
      // The resolved anchor id replaces 0, so later binds skip the parent search.
      stateBusId = busId;

      stateBus = ItemArrays.fromContext(view.getContext()).getStateBuses().get(stateBusId);

      // The view is synced without animation before subscribing, so it matches the current state
      // on attach.
      updateEnabled(false);

      msgBus = stateBus.getStateMsgBus();
      msgBus.subscribe(this);
    }
  }
}
