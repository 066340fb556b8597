/*
 * Gives typed access to shared state values, each looked up by an int "what" key. The default
 * methods map the getters of the older unnamed.StateBus onto the typed getters here, so an
 * implementation only has to supply the typed ones. StateBusHelper finds a StateBusRegistry from a
 * Context and asks it for a bus by id. Its variants differ in what they return when no bus is
 * found (null, NOOP, or an AssertionError) and in whether they go through mainThread().
 */
package com.lanvobex.widget;

import common.NoopStateBus;
import common.StateBusRegistry;

import android.content.Context;

import com.lanvobex.utils.AUtils;

/**
 * The state getters take a "what" key; the same key can be read through any of the typed getters.
 * The older classes read the same bus as a {@link unnamed.StateBus}, through these getters.
 */
public interface StateBus extends unnamed.StateBus {

  public int getIntState(int what);

  public long getLongState(int what);

  public String getStringState(int what);

  public boolean getBooleanState(int what);

  public float getFloatState(int what);

  public Object getObjectState(int what);

  static final class StateBusHelper {

    /**
     * This returns null when no registry is found or the registry is NONE; otherwise it returns
     * whatever the registry gives, which may itself be null.
     */
    public static StateBus fromContext(Context ctx, int busId) {
      StateBusRegistry app = (StateBusRegistry) AUtils.findContextOfClass(ctx, StateBusRegistry.class);
      StateBus res = null;
      if(app != null && app != StateBusRegistry.NONE) {
        res = app.getStateBus(busId);
      }

      return res;
    }

    /**
     * NOOP stands in only when no registry is found; a null returned by the registry is still
     * passed through.
     */
    public static StateBus fromContextOrNoop(Context ctx, int busId) {
      StateBusRegistry app = (StateBusRegistry) AUtils.findContextOfClass(ctx, StateBusRegistry.class);
      StateBus res = NOOP;
      if(app != null && app != StateBusRegistry.NONE) {
        res = app.getStateBus(busId);
      }

      return res;
    }

    public static StateBus fromContextOrThrow(Context ctx, int busId) {
      StateBus res = fromContext(ctx, busId);
      // fromContext never substitutes NOOP itself, so the NOOP check catches a registry that hands
      // back NOOP directly.
      if(res == null || res == NOOP) {
        throw new AssertionError(ctx);
      }
      return res;
    }

    /**
     * Same as fromContext, except that the bus is taken from the registry's mainThread() view.
     */
    public static StateBus fromContextMainTh(Context ctx, int busId) {
      StateBusRegistry app = (StateBusRegistry) AUtils.findContextOfClass(ctx, StateBusRegistry.class);
      StateBus res = null;
      if(app != null && app != StateBusRegistry.NONE) {
        res = app.mainThread().getStateBus(busId);
      }

      return res;
    }

    public static StateBus fromContextMainThOrNoop(Context ctx, int busId) {
      StateBusRegistry app = (StateBusRegistry) AUtils.findContextOfClass(ctx, StateBusRegistry.class);
      StateBus res = NOOP;
      if(app != null && app != StateBusRegistry.NONE) {
        res = app.mainThread().getStateBus(busId);
      }

      return res;
    }

    public static StateBus fromContextMainThOrThrow(Context ctx, int busId) {
      StateBus res = fromContextMainTh(ctx, busId);
      if(res == null || res == NOOP) {
        // The message gives the bus id in hex and its resource name, so a failed lookup can be
        // traced to the resource that was requested.
        throw new AssertionError("bus=" + res + " busId=0x" + Integer.toHexString(busId) + ' '
            + AUtils.getResourceName(ctx, busId) + " context=" + ctx);
      }
      return res;
    }

  }

  public int getStateBusId();

  public MsgBus getStateMsgBus();

  /**
   * The older hasState query is answered by the boolean getter for the same key.
   */
  @Override default boolean hasState(int what) {
    return getBooleanState(what);
  }

  @Override default int getStateIndex(int what) {
    return getIntState(what);
  }

  @Override default long getStateLong(int what) {
    return getLongState(what);
  }

  @Override default float getStateFloat(int what) {
    return getFloatState(what);
  }

  @Override default String getStateName(int what) {
    return getStringState(what);
  }

  @Override default Object getStateValue(int what) {
    return getObjectState(what);
  }

  /**
   * Interface fields are implicitly static and final, so this single NoopStateBus instance is
   * shared by all callers and can be compared by reference.
   */
  public static StateBus NOOP = new NoopStateBus();
}
