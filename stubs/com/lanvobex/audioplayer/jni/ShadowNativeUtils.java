// Stand-in for the native helpers of NativeUtils (in the audio core library, which doesn't exist here).
// A Robolectric shadow with the members the library scan calls: the extension matcher of ExtContext
// (native_init_ext_context keeps the list, native_get_ext answers the index in it of a name's
// extension, case-insensitive, or -1; data.Utils' shadow hands its same natives on to these), and the file open the player service uses (it creates the file as
// open(2) with O_CREAT would and answers a descriptor number; nothing is kept open), and the file checks
// and reads the art lookup and the tag editor make: access(2) (and whether a file may be written), a file's size, a file opened read-only under its real
// descriptor number (kept open until native_close_fd) and a FileDescriptor pointed at such a number,
// which the natives do through JNI and this stand-in through sun.misc.Unsafe on FileDescriptor's int.
package com.lanvobex.audioplayer.jni;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sun.misc.Unsafe;

@Implements(NativeUtils.class)
public class ShadowNativeUtils {
	private static final HashMap<Integer, String[]> extContexts = new HashMap<>();
	private static int lastContext;

	@Implementation
	protected static synchronized int native_init_ext_context(String[] exts) {
		extContexts.put(++lastContext, exts);
		return lastContext;
	}

	@Implementation
	protected static synchronized int native_get_ext(int context, String name, boolean confirmedOnly) {
		String[] exts = extContexts.get(context);
		int dot = name == null ? -1 : name.lastIndexOf('.');
		if (exts == null || dot < 0 || dot < name.lastIndexOf('/')) return -1;
		String ext = name.substring(dot + 1);
		for (int i = 0; i < exts.length; i++) {
			if (exts[i] != null && exts[i].equalsIgnoreCase(ext)) return i;
		}
		return -1;
	}

	@Implementation
	protected static synchronized void native_release_ext_context(int context) {
		extContexts.remove(context);
	}

	@Implementation
	protected static synchronized int native_open_fd_str(String path, int flags, int mode, boolean closeOnExec) {
		File file = new File(path);
		try {
			if (!file.exists() && ((flags & 0100) == 0 || !file.createNewFile())) return -1;
		} catch (IOException e) {
			return -1;
		}
		return ++lastContext + 100;
	}

	private static final HashMap<Integer, FileInputStream> openFiles = new HashMap<>();
	private static final Unsafe unsafe;
	private static final long fdOffset;
	static {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			unsafe = (Unsafe) f.get(null);
			fdOffset = unsafe.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd"));
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Opens path read-only: its descriptor number, -1 when it can't be read */
	@Implementation
	protected static synchronized int native_open_fd_str(String path, int mode) {
		try {
			FileInputStream in = new FileInputStream(path);
			int fd = unsafe.getInt(in.getFD(), fdOffset);
			openFiles.put(fd, in);
			return fd;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected static int native_open_fd(char[] name, int nameOffset, int nameLen, int flags) {
		return native_open_fd_str(new String(name, nameOffset, nameLen), flags);
	}

	/** Closes a descriptor that native_open_fd_str opened: 0, else -1 */
	@Implementation
	protected static synchronized int native_close_fd(int fd) {
		FileInputStream in = openFiles.remove(fd);
		if (in == null) return -1;
		try {
			in.close();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Points fd at the descriptor number value (-1 for none) */
	@Implementation
	protected static boolean native_set_fd(FileDescriptor fd, int value) {
		unsafe.putInt(fd, fdOffset, value);
		return true;
	}

	/** As access(2): 0 when the file exists and allows what mode asks (4 read, 2 write, 1 execute), else -1 */
	@Implementation
	protected static int native_file_access_ar(char[] name, int nameOffset, int nameLen, int mode) {
		File f = new File(new String(name, nameOffset, nameLen));
		return f.exists() && ((mode & 4) == 0 || f.canRead()) && ((mode & 2) == 0 || f.canWrite()) && ((mode & 1) == 0 || f.canExecute()) ? 0 : -1;
	}

	/** Whether the file may be written (access(2) with W_OK), as the tag editor asks before it opens */
	@Implementation
	protected static boolean native_file_writeable(String path) {
		return new File(path).canWrite();
	}

	/** The file's size in bytes, -1 when there is no such file */
	@Implementation
	protected static long native_file_size_ar(char[] name, int nameOffset, int nameLen) {
		File f = new File(new String(name, nameOffset, nameLen));
		return f.exists() ? f.length() : -1;
	}
}
