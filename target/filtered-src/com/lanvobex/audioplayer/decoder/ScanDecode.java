package com.lanvobex.audioplayer.decoder;

import org.eclipse.jdt.annotation.Nullable;

public class ScanDecode {
	// Static interface
	private static native int native_create();

	private static native void native_release(int ptr);

	@Nullable public static native float[] native_scan(int ptr, String filePath, int mode, int scanFromMs, int scanDuration);

	/**
	 * Zero means released; release() resets it, so a second call, including from finalize, does
	 * nothing.
	 */
	public int nativeHandle;

	public ScanDecode() {
		nativeHandle = native_create();
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	public final void release() {
		if(nativeHandle != 0) {
			native_release(nativeHandle);
			nativeHandle = 0;
		}
	}
}
