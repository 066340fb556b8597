package com.lanvobex.audioplayer.output.cc;

/**
 * Holds a native reference and releases it when finalized.
 */
public final class NativeRef {
	public long nativePtr;

	public NativeRef( long ref ) {
		if( ref == 0 ) {
			throw new IllegalArgumentException();
		}
		nativePtr = ref;
	}
	
	@Override public final String toString() {
		return super.toString() + " native_ref_ptr=0x" + Long.toString( nativePtr, 16 );
	}
	
	@Override public final void finalize() throws Throwable {
		if( nativePtr != 0 ) {
			native_release( nativePtr );
			nativePtr = 0;
		}
		super.finalize();
	}
	
	private static native void native_release( long nativeRef );
	
}
