package com.lanvobex.widget.base;

import common.BusStateBehavior;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An action button whose state bus id lives in a BusStateBehavior.
 */
public class BusStateEnabledActionButton extends BusActionButton {
  public final BusStateBehavior stateEnabledBehavior;

  public BusStateEnabledActionButton(Context context, AttributeSet attrs) {
    super(context, attrs, 0, 0, true);

    this.stateEnabledBehavior = new BusStateBehavior(context, attrs, 0, 0, this);
  }

  @Override public final int getStateBusId() {
    return stateEnabledBehavior.stateBusId;
  }

  @Override public final void setStateBusId(int stateBusId) {
    stateEnabledBehavior.setStateBusId(stateBusId);
  }


  @Override public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Binds after the base attach and unbinds before the base detach, so the bus is live only
    // while the view is attached.
    this.stateEnabledBehavior.bindToBus();
  }

  @Override public final void onDetachedFromWindow() {
    this.stateEnabledBehavior.unbindFromBus();
    super.onDetachedFromWindow();
  }
}
