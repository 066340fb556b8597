/*
 * Static native entry points into an audio effect, each taking the effect object and returning an
 * int: raw commands, parameter get and set (direct, deferred and commit), sample-rate query and
 * enabling.
 */
package com.lanvobex.equalizer.eq;

public class PeqNativeUtils {

  public static native int command(Object effect, int cmdCode, byte[] cmdData, byte[] replyData);
  
  public static native int getParameter(Object effect, byte[] param, byte[] value);
  
  public static native int setParameter(Object effect, byte[] param);
  
  public static native int setParameterDeferred(Object effect, byte[] param);
  
  public static native int setParameterCommit(Object effect);
  
  public static native int poke_fx(Object effect);
  
  public static native int getConfigSampleRate(Object effect);
  
  public static native int setEnabled(Object effect, boolean enable);
}
