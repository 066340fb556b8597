/*
 * Declares the native methods the app calls for thread priority, file descriptors, file access and
 * renaming, stream volume conversion, mount scanning, system properties and extension lookup. The
 * static helpers adapt a CharArrayBuffer to the char-array natives by passing its data from offset
 * 0 for sizeCopied characters, so only the filled part of the buffer is used. ExtContext wraps an
 * integer handle from native_init_ext_context and frees it either on an explicit release call or
 * on finalization.
 */
package com.lanvobex.audioplayer.jni;

import android.annotation.SuppressLint;
import android.database.CharArrayBuffer;

import java.io.FileDescriptor;
import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

@SuppressLint("SdCardPath")
public class NativeUtils{
	public static native void native_set_thread_fg_priority();

	public static native int native_get_process_policy();

	public static native int native_set_effect_parameter(Object audioEffect, int len, short value);

	public static native void native_ramp_down(int stream, int step);

	public static native void native_ramp_down(int stream, int step, int timeout);

	public static native boolean native_set_fd(FileDescriptor fd, int value);

	public static native int native_dup_fd(int fd);

	public static native int native_close_fd(int fd);

	public static native long native_fd_lseek(FileDescriptor fd, long seek, int whence);

	public static native long native_fd_lseek(int fd, long seek, int whence);

	public static native int native_file_access_ar(char[] name, int nameOffset, int nameLen, int mode);

	public static native long native_file_size_ar(char[] name, int nameOffset, int nameLen);

	public static native long native_file_size_fd(int fd);

	public static native int native_open_fd(char[] name, int nameOffset, int nameLen, int flags);

	public static native int native_open_fd_str(String path, int mode);

	/** Opens path with the open(2) flags and mode; closeOnExec adds O_CLOEXEC. */
	public static native int native_open_fd_str(String path, int flags, int mode, boolean closeOnExec);

	public static native boolean native_file_rename_ar(char[] from, int fromOffset, int fromLen,
			char[] to, int toOffset, int toLen);

	public static native boolean native_file_writeable(String path);

	public static native float native_android_index_to_millib(int streamType, int minIndex,
			float streamVolume);

	public static native float native_android_index_to_millib(int streamType, int minVol,
			int maxVol, float idx);

	public static native boolean native_file_exists(String path);

	public static native int native_get_fat_volume_id(String path);

	public static native void native_scan_mnt(String skip, ArrayList procMounts);

	@Nullable
	public static native String native_get_system_property(@NonNull String filename);

	public static native boolean native_set_system_property(@NonNull String filename, @NonNull String value);

	public static native int native_get_fd(final FileDescriptor fd);

	public static native int native_ashmem_size_fd(final int fd);

	public static native int native_find_in_array(long[] array, long key);

	/**
	 * These three are protected, and in this class only ExtContext calls them, passing the handle
	 * it keeps.
	 */
	protected static native int native_init_ext_context(String[] exts);

	protected static native int native_get_ext(int context, String name, boolean confirmedOnly);

	protected static native void native_release_ext_context(int context);

	// Several Java utilities for JNI-based file handling

	public static int openFd(CharArrayBuffer ca){
		// The path is the buffer's first sizeCopied characters, and 577 goes to the native open as
		// its flags argument. The native result is returned unchanged.
		return native_open_fd(ca.data, 0, ca.sizeCopied, 577);
	}

	public static boolean fileAccessible(CharArrayBuffer ca){
		// Counts as accessible only when the native call returns exactly 0. Any other value,
		// including an error code, gives false.
		return native_file_access_ar(ca.data, 0, ca.sizeCopied, 0x4) == 0;
	}

	public static long fileSize(CharArrayBuffer ca){
		return native_file_size_ar(ca.data, 0, ca.sizeCopied);
	}

	public static boolean renameFile(CharArrayBuffer fileFrom, CharArrayBuffer fileTo){
		// Each path uses its own sizeCopied, so the two buffers may hold paths of different
		// lengths.
		return native_file_rename_ar(fileFrom.data, 0, fileFrom.sizeCopied, fileTo.data, 0,
				fileTo.sizeCopied);
	}

	/**
	 * Handle h is 0 once released. A constructor result of 0 is likewise treated as nothing to
	 * release.
	 */
	public static final class ExtContext{
		private int h;

		public ExtContext(String[] exts){
			h = native_init_ext_context(exts);
		}

		public final int getExt(String ext){
			// Lookups always pass confirmedOnly as false.
			return native_get_ext(h, ext, false);
		}

		public final void release(){
			// The zero check turns repeated release calls into no-ops and stops finalize from
			// freeing a handle that release already freed.
			if(h != 0){
				native_release_ext_context(h);
				h = 0;
			}
		}

		@Override protected final void finalize() throws Throwable{
			// When finalization runs depends on the garbage collector, so code that needs the
			// native context freed promptly calls release itself.
			release();
			super.finalize();
		}
	}
}
