/*
 * Finds a StateBusRegistry by searching from a Context with AUtils.findContextOfClass, then asks
 * it, or its mainThread() registry, for the bus with a given id. The sentinel
 * StateBusRegistry.NONE counts as no owner. When no owner is found, the plain lookups return null,
 * the OrNoop lookups return StateBus.NOOP, and the OrThrow lookups raise AssertionError, which
 * they also do if the owner returns NOOP.
 */
package com.lanvobex.widget;

import common.BusIdFormatter;
import common.StateBusRegistry;

import android.content.Context;

import com.lanvobex.utils.AUtils;

public final class StateBusHelper {
  public static final StateBusHelper INSTANCE = new StateBusHelper();

  private StateBusHelper() {
  }

  public static StateBus fromContext(Context ctx, int busId) {
    final StateBusRegistry busOwner = (StateBusRegistry) AUtils.findContextOfClass(ctx, StateBusRegistry.class);
    // Both the null check and the NONE check are needed; skipping either would call getStateBus on
    // a missing or placeholder registry.
    if (busOwner != null && busOwner != StateBusRegistry.NONE) {
      return busOwner.getStateBus(busId);
    }
    return null;
  }

  public static StateBus fromContextMainTh(Context ctx, int busId) {
    final StateBusRegistry busOwner = (StateBusRegistry) AUtils.findContextOfClass(ctx, StateBusRegistry.class);
    if (busOwner != null && busOwner != StateBusRegistry.NONE) {
      return busOwner.mainThread().getStateBus(busId);
    }
    return null;
  }

  public static StateBus fromContextMainThOrNoop(Context ctx, int busId) {
    final StateBusRegistry busOwner = (StateBusRegistry) AUtils.findContextOfClass(ctx, StateBusRegistry.class);
    if (busOwner != null && busOwner != StateBusRegistry.NONE) {
      return busOwner.mainThread().getStateBus(busId);
    }
    // Falls back only when no owner exists; whatever the owner returns, null included, is passed
    // through.
    return StateBus.NOOP;
  }

  public static StateBus fromContextMainThOrThrow(Context ctx, int busId) {
    final StateBus bus = fromContextMainTh(ctx, busId);
    // Also rejects NOOP, so a registry that exists but holds no real bus for busId still fails.
    if (bus == null || bus == StateBus.NOOP) {
      CharSequence busIdString = BusIdFormatter.format(ctx, busId);
      throw new AssertionError("bus=" + bus + " busId=" + busIdString + " context=" + ctx);
    }
    return bus;
  }

  public static StateBus fromContextOrNoop(Context ctx, int busId) {
    final StateBusRegistry busOwner = (StateBusRegistry) AUtils.findContextOfClass(ctx, StateBusRegistry.class);
    if (busOwner != null && busOwner != StateBusRegistry.NONE) {
      return busOwner.getStateBus(busId);
    }
    return StateBus.NOOP;
  }

  public static StateBus fromContextOrThrow(Context ctx, int busId) {
    final StateBus bus = fromContext(ctx, busId);
    if (bus == null || bus == StateBus.NOOP) {
      // The error carries only ctx, without the bus id that fromContextMainThOrThrow includes.
      throw new AssertionError(ctx);
    }
    return bus;
  }
}
