package com.lanvobex.milk;

import proguard.annotation.Keep;

/**
 * Owns a native handle until destroy or detachNativeContext; zero means nothing is owned.
 */
public abstract class TempNativeRef {
	private int nativeContext;

	@Keep
	public TempNativeRef(int nativeContext) {
		this.nativeContext = nativeContext;
	}

	/** Hands the native context over to the caller, this ref no longer owns it */
	public final int detachNativeContext() {
		int safeContext = nativeContext;
		nativeContext = 0;
		return safeContext;
	}

	@Override
	protected void finalize() throws Throwable {
		// The finalizer frees only a handle that is still owned, so detached refs free nothing.
		if (nativeContext != 0) {
			destroy();
		}
		super.finalize();
	}

	/** The owned native handle, 0 once released or detached */
	public final int getNativeRef() {
		return nativeContext;
	}

	public final void release() {
		destroy();
	}

	public final void destroy() {
		// Zeroing after the free makes a second call do nothing.
		if (nativeContext != 0) {
			native_destroy(nativeContext);
			nativeContext = 0;
		}
	}

	@Override
	public String toString() {
		return super.toString() + " native_context=0x" + Integer.toHexString(nativeContext);
	}

	protected static native void native_destroy(int nativeContext);
}
