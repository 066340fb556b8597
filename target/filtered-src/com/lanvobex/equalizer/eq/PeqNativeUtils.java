package com.lanvobex.equalizer.eq;

/**
 * JNI bindings. The native library must be loaded before any call, or UnsatisfiedLinkError is
 * thrown.
 */
public class PeqNativeUtils {

  public static native int command(Object p0, int p1, byte[] p2, byte[] p3);
  
  public static native int getParameter(Object p0, byte[] p1, byte[] p2);
  
  public static native int setParameter(Object p0, byte[] p1);
  
  public static native int setParameterDeferred(Object p0, byte[] p1);
  
  public static native int setParameterCommit(Object p0);
  
  public static native int poke_fx(Object p0);
  
  public static native int getConfigSampleRate(Object p0);
  
  public static native int setEnabled(Object p0, boolean p1);
}
