/*
 * Resolves state buses by id from the global StateBusRegistry, either directly or through its
 * mainThread registry; ctx only feeds error messages. The OrThrow variants reject both null and
 * StateBus.NOOP with an AssertionError, while the other lookups return whatever the registry
 * gives.
 */
package com.lanvobex.widget;

import common.BusIdFormatter;
import common.MainThreadStateBusRegistry;
import common.StateBusRegistry;

import android.content.Context;

public final class RegistryStateBusHelper {
  public static final RegistryStateBusHelper INSTANCE = new RegistryStateBusHelper();

  private RegistryStateBusHelper() {
  }

  public final StateBus fromContext(Context ctx, int id) {
    return StateBusRegistry.INSTANCE.getBus(id);
  }

  /**
   * Same lookup as fromContext; the registry result is returned without any NOOP check.
   */
  public final StateBus fromContextOrNoop(Context ctx, int id) {
    return StateBusRegistry.INSTANCE.getBus(id);
  }

  public static StateBus fromContextMainTh(Context ctx, int id) {
    // The cast expects the mainThread field to hold a MainThreadStateBusRegistry; any other type
    // raises ClassCastException.
    return ((MainThreadStateBusRegistry) StateBusRegistry.INSTANCE.mainThread).getBus(id);
  }

  public static StateBus fromContextMainThOrNoop(Context ctx, int id) {
    return ((MainThreadStateBusRegistry) StateBusRegistry.INSTANCE.mainThread).getBus(id);
  }

  public static StateBus fromContextMainThOrThrow(Context ctx, int busId) {
    final StateBus bus = fromContextMainTh(ctx, busId);
    if (bus == null || bus == StateBus.NOOP) {
      // The id is formatted with ctx for a readable message, whereas fromContextOrThrow prints the
      // raw int.
      CharSequence busIdString = BusIdFormatter.format(ctx, busId);
      throw new AssertionError("bus=" + bus + " busId=" + busIdString + " context=" + ctx);
    }
    return bus;
  }

  public static StateBus fromContextOrThrow(Context ctx, int id) {
    final StateBus bus = StateBusRegistry.INSTANCE.getBus(id);
    if (bus == null || bus == StateBus.NOOP) {
      throw new AssertionError("bus=" + bus + " busId=" + id);
    }
    return bus;
  }
}
