/*
 * Resolves message buses by id from the global MsgBusRegistry, so ctx is used only in error text.
 * The variants differ only in how they treat a NOOP result: returned as is, logged first, or
 * turned into an AssertionError.
 */
package com.lanvobex.widget;

import common.LogUtils;
import common.MsgBusRegistry;

import android.content.Context;

public final class RegistryMsgBusHelper {
  public static final RegistryMsgBusHelper INSTANCE = new RegistryMsgBusHelper();

  private RegistryMsgBusHelper() {
  }

  /**
   * Subscribes whenever the registry result is not null, so a NOOP bus still gets the subscribe
   * call.
   */
  public final MsgBus subscribe(final Context ctx, final int busId, final MsgBusSubscriber subscriber) {
    final MsgBus msgBus = fromContext(ctx, busId);
    if (msgBus != null) {
      msgBus.subscribe(subscriber);
    }
    return msgBus;
  }

  public static MsgBus fromContextOrThrow(Context ctx, int busId) {
    MsgBus bus = MsgBusRegistry.INSTANCE.getMsgBus(busId);
    if (bus == MsgBus.NOOP) {
      throw new AssertionError("bus=" + bus + " context=" + ctx);
    }
    return bus;
  }

  public static MsgBus fromContext(Context ctx, int busId) {
    return MsgBusRegistry.INSTANCE.getMsgBus(busId);
  }

  public static MsgBus fromContextOrNoop(Context ctx, int busId) {
    MsgBus bus = MsgBusRegistry.INSTANCE.getMsgBus(busId);
    // Null is not swapped for NOOP here; only a NOOP result is logged.
    if (bus == MsgBus.NOOP) {
      LogUtils.warn("RegistryMsgBusHelper", LogUtils.formatId(busId, "busId="));
    }
    return bus;
  }
}
