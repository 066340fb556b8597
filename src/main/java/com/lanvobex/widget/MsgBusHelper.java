/*
 * Finds the message bus for an id by locating a BusHost through a Context, and can subscribe to
 * it. The lookups differ only on failure: fromContext returns null, fromContextOrNoop logs and
 * falls back to MsgBus.NOOP, and fromContextOrThrow raises AssertionError. The subscribe helpers
 * build on these lookups, with NOOP standing for a bus not yet acquired.
 */
package com.lanvobex.widget;

import common.BusHost;
import common.LogUtils;

import android.content.Context;

import unnamed.UiUtils;

public final class MsgBusHelper {
  public static final MsgBusHelper INSTANCE = new MsgBusHelper();

  private MsgBusHelper() {
  }

  /**
   * Returns null without subscribing when no BusHost can be reached from ctx.
   */
  public final MsgBus subscribe(final Context ctx, final int busId, final MsgBusSubscriber subscriber) {
    final MsgBus msgBus = fromContext(ctx, busId);
    if (msgBus != null) {
      msgBus.subscribe(subscriber);
    }
    return msgBus;
  }

  /**
   * Returns currBus, or acquires the bus and subscribes to it if currBus is NOOP.
   */
  public static MsgBus subscribeOrNoop(Context ctx, MsgBus currBus, int busId, MsgBusSubscriber subscriber) {
    // A bus that is already acquired comes back unchanged with no new subscription; if the lookup
    // yields NOOP again, a later call retries.
    if (currBus == MsgBus.NOOP) {
      return fromContextOrNoop(ctx, busId).subscribe(subscriber);
    }
    return currBus;
  }

  public static MsgBus subscribeOrThrow(Context ctx, int busId, MsgBusSubscriber sub) {
    final MsgBus bus = fromContextOrThrow(ctx, busId);
    bus.subscribe(sub);
    return bus;
  }

  public static void unsubscribe(MsgBus bus, MsgBusSubscriber subscriber) {
    if (bus != MsgBus.NOOP) {
      bus.unsubscribe(subscriber);
    }
  }

  public static MsgBus fromContext(Context ctx, int busId) {
    BusHost busHost = UiUtils.findContextOfType(ctx, BusHost.class);
    if (busHost != null) {
      return busHost.getMsgBus(busId);
    }
    return null;
  }

  public static MsgBus fromContextOrNoop(Context ctx, int busId) {
    MsgBus bus;
    // A Context that is itself a BusHost is asked directly; otherwise fromContext searches for
    // one.
    if (ctx instanceof BusHost) {
      bus = ((BusHost) ctx).getMsgBus(busId);
    } else {
      bus = fromContext(ctx, busId);
    }
    if (bus == null || bus == MsgBus.NOOP) {
      LogUtils.warn("MsgBusHelper", LogUtils.formatId(busId, "busId="));
    }
    // Never returns null: a missing host becomes MsgBus.NOOP once the warning is logged.
    return bus != null ? bus : MsgBus.NOOP;
  }

  public static MsgBus fromContextOrThrow(Context ctx, int busId) {
    MsgBus bus;
    if (ctx instanceof BusHost) {
      bus = ((BusHost) ctx).getMsgBus(busId);
    } else {
      bus = fromContext(ctx, busId);
    }
    if (bus == null || bus == MsgBus.NOOP) {
      throw new AssertionError("bus=" + bus + " context=" + ctx);
    }
    return bus;
  }
}
