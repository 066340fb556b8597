package com.lanvobex.equalizer.eq;

import _u5c5.sa;

import android.media.audiofx.AudioEffect;

public class EqNativeUtils {
  public static native int poke_fx(Object effect);
  public static native int setParameter(Object effect, byte[] param);
  public static native int setParameterDeferred(Object effect, byte[] param);
  public static native int setParameterCommit(Object effect);
  public static native int setEnabled(Object effect, boolean enable);
  public static native int getParameter(Object effect, byte[] param, byte[] value);
	public static native int command(Object effect, int cmdCode, byte[] cmdData, byte[] replyData);
	
	/**
	 * Sends cmdData to the holder's AudioEffect via command with code 5 and returns its result.
	 */
	public static int commandEffect(sa holder, byte[] cmdData, byte[] replyData) {
		final AudioEffect ef = holder.audioEffect;
		if (ef != null) {
			return command(ef, 5, cmdData, replyData);
		}
		// Returns -1 with no native call when the holder's audioEffect is null.
		return -1;
	}
}
