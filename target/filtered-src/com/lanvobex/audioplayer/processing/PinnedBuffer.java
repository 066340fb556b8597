package com.lanvobex.audioplayer.processing;

import android.util.Log;

import com.lanvobex.audioplayer.data.Platform;

import java.lang.reflect.Method;

public class PinnedBuffer {

	private static final String TAG = "PinnedBuffer";

	private static final boolean LOG = false;

	public final int unaligned_ptr;
	public final int alignmentDiff;
	public final int native_pinned_buffer_ptr;

	public final int bufferLength;

	public byte[] buffer;
	public int partOffset;
	public int partLength;

	static final int ALIGN = 16;
	static final int DEFAULT_TOTAL_LENGTH = 192000;

	private static Class sVMRuntimeClass;
	private static Method sNewNonMovableArray;
	private static Object sRuntime;

	private static byte[] allocBytes(int size_bytes) {
		// Tries to get a non-movable array through reflection on VMRuntime. On any error or a null
		// result it falls back to an ordinary byte array.
		if (Platform.canPin()) {
			try {
				if (sVMRuntimeClass == null) {
					sVMRuntimeClass = Class.forName("dalvik.system.VMRuntime");
					sNewNonMovableArray = sVMRuntimeClass.getMethod("newNonMovableArray", new Class[]{Class.class, Integer.TYPE});
					sRuntime = sVMRuntimeClass.getMethod("getRuntime").invoke(null);
				}
				byte[] array = (byte[]) sNewNonMovableArray.invoke(sRuntime, byte.class, size_bytes);
				if (array != null) {
					return array;
				}
			} catch (Throwable e) {
				Log.e(TAG, "", e);
			}
		}
		return new byte[size_bytes];
	}

	PinnedBuffer() {
		this(DEFAULT_TOTAL_LENGTH);
	}

	PinnedBuffer(int size_bytes) {
		bufferLength = size_bytes;

		partOffset = 0;
		partLength = 0;

		// Allocates 16 spare bytes because alignmentDiff is always 1..16, so bufferLength bytes
		// still fit after the aligned start.
		buffer = allocBytes(bufferLength + 16);

		unaligned_ptr = native_pin2(buffer);

		// -(x) - 1 equals ~x. (~ptr & 15) + 1 is the distance to the next 16-byte boundary: 0x1003
		// gives 13, so 0x1010; an already aligned 0x1000 gives 16, not 0.
		long aligned_ptr = -(unaligned_ptr) - 1; // ~ptr
		aligned_ptr &= ALIGN - 1;
		aligned_ptr++;

		alignmentDiff = (int) aligned_ptr;

		native_pinned_buffer_ptr = unaligned_ptr + alignmentDiff;
	}

	@Override
	protected void finalize() {
		if (buffer != null) release();
	}

	public void reset() {
		if (buffer != null) {
			native_reset(native_pinned_buffer_ptr, bufferLength);
		}
	}

	public void resetPart() {
		if (buffer != null) {
			// Resets from the buffer start through the end of the current part, not only the part
			// itself.
			native_reset(native_pinned_buffer_ptr, partOffset + partLength);
		}
	}

	/**
	 * Nulling buffer makes reset, resetPart and finalize skip native calls afterwards.
	 */
	public void release() {
		native_unpin2(buffer, unaligned_ptr);
		buffer = null;
	}

	// ///////////////////// Native part


	private native int native_pin2(byte[] buffer);
	private native void native_unpin2(byte[] buffer, int unaligned_ptr);

	private native void native_reset(int native_buffer_ptr, int length);

}
