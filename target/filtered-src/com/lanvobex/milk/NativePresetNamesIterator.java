package com.lanvobex.milk;

import android.util.Log;

import java.util.Iterator;

import proguard.annotation.Keep;

/**
 * Iterates preset names held on the native side; next returns Strings. Call release when done.
 */
@Keep
public final class NativePresetNamesIterator implements Iterator {
	public int nativeContext;


	public static native NativePresetNamesIterator native_get_compiled_names_iterator(boolean shortenMilkdrop);

	public static native NativePresetNamesIterator native_get_dir_names_iterator(String presetsPath, boolean shortenMilkdrop);

	public static native NativePresetNamesIterator native_get_zip_names_iterator(String zipPath, String projectMGroup, boolean shortenMilkdrop);

	private static native boolean native_has_next(int nativeContext);

	public static native String native_next(int nativeContext);

	private static native void native_release(int nativeContext);

	private static native boolean native_verify(int native_context);

	public native static String[] native_get_found_zips(int native_context);

	@Keep
	public NativePresetNamesIterator(int nativeContext) {
		// A handle that native_verify rejects never gets wrapped, so every instance starts with a
		// verified handle.
		if (!native_verify(nativeContext)) {
			throw new IllegalArgumentException("bad native_context=0x" + Integer.toHexString(nativeContext));
		}
		this.nativeContext = nativeContext;
	}

	@Override
	protected final void finalize() throws Throwable {
		// Only a fallback: the leak is logged with a stack trace, then released.
		if (nativeContext != 0) {
			Log.e("NativePresetNameIterator", "leaked=" + this, new Exception());
			release();
		}
		super.finalize();
	}

	@Override
	public final boolean hasNext() {
		return native_has_next(nativeContext);
	}

	@Override
	public final Object next() {
		return native_next(nativeContext);
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	public final void release() {
		// should not use native_context after this call
		native_release(nativeContext);
		// Zero marks the iterator as released, so finalize does not release it again.
		nativeContext = 0;
	}

}
