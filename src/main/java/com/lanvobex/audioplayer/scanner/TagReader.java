package com.lanvobex.audioplayer.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lanvobex.audioplayer.jni.NativeUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.Keep;

import unnamed.Charsets;
import unnamed.SafUtils;

/**
 * Reader interface to native tag scanning functions. Call close() when finished.
 */
@Keep
public class TagReader {
	private static final String TAG = "TagReader";

	/**
	 * Receives the results of the last scan.
	 */
	public TagAndMeta tagAndMeta = new TagAndMeta();

	private int nativeHandle;

	/**
	 * Shared by all instances: -1 not yet checked, 0 unusable, 1 usable. Written under the
	 * TagReader.class lock.
	 */
	private static int fdAshmemUsable = -1;

	private CharBuffer charBuffer;
	private ByteBuffer byteBuffer;
	private CharsetDecoder decoder;

	@Keep
	protected byte[] tempByteArray;

	private Context context;

	public TagReader(Context context) {
		this.context = context;
		final Charset cs = Charsets.getDefaultCharset();
		decoder = cs.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE) // Replace bad chars instead of failing
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		charBuffer = CharBuffer.allocate(16384);
		byteBuffer = ByteBuffer.allocate(16384);

		// We take care that canUseFdAshmem() is only called once:
		synchronized (TagReader.class) {
			try {
				if (fdAshmemUsable == -1) {
					// The SDK check short-circuits, so canUseFdAshmem() never runs on API 14 or
					// lower. If the native call isn't linked, the value stays -1, the next
					// constructor tries again, and scans treat it as unusable.
					fdAshmemUsable = Build.VERSION.SDK_INT > 14 && canUseFdAshmem() ? 1 : 0;
				}
			} catch (UnsatisfiedLinkError e) {
				Log.w(TAG, "", e);
			}
		}

		// A zero handle means native setup failed, so the constructor throws instead of returning
		// a reader that can't scan.
		nativeHandle = native_create(cs.name());
		if (nativeHandle == 0) {
			throw new RuntimeException("Failed native_create");
		}
	}

	/**
	 * @param path file path
	 * @param fd may be needed for access
	 * @param canUseAssets if true and fd is null, the file is opened by path for the scan
	 * @return scan result, also stored in tagAndMeta.scanRes if non-zero
	 */
	public final int scanFile(@NonNull String path, @Nullable ParcelFileDescriptor fd, boolean canUseAssets, int type, int mode) {
		// Only a descriptor opened here is closed; one passed in by the caller stays open.
		boolean close_fd = false;
		try {
			if (canUseAssets && fd == null) {
				// Open the file ourselves, we need FD
				fd = SafUtils.openDescriptor(context, path, "r");
				if (fd != null) {
					close_fd = true;
				}
			}
			return doScanFile(path, fd, type, mode);
		}
		finally {
			if (close_fd && fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
			}
		}
	}

	/**
	 * @return scan result, also stored in tagAndMeta.scanRes if non-zero
	 */
	private int doScanFile(@NonNull String path, @Nullable ParcelFileDescriptor fd, int type, int mode) {
		try {
			int res = 0;
			// A value of -1 (not yet known) is treated the same as 0 here.
			if (fdAshmemUsable != 1 && (mode & 0x300) == 0x300) {
				// Without usable fd ashmem, switch mode bits 0x300 to 0x200
				mode &= ~0x300;
				mode |= 0x200;
			}

			switch (type) {
				case 10:
				case 17:
					res = FFMpegTagReader.native_scan_file(path, fd != null? fd.getFd() : -1, type, tagAndMeta, mode);
					break;
				default:
					res = native_scan_file(nativeHandle, path, fd != null? fd.getFd() : -1, type, tagAndMeta, mode);
					break;
			}
			// A zero result leaves tagAndMeta.scanRes as it was; this method doesn't reset
			// tagAndMeta.
			if (res != 0) {
				tagAndMeta.scanRes = res;
			}

			return res;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "", e);
		}
		return 0;
	}

	/**
	 * Checks that a 1x1 test bitmap can be decoded from an ashmem file descriptor.
	 */
	private static boolean canUseFdAshmem() {
		Bitmap bmpDecoded = null;
		int writeFd = -1;
		try {
			writeFd = native_get_test_ashmem_fd();
			if (writeFd < 0) {
				return false;
			}

			final long lseek = NativeUtils.native_fd_lseek(writeFd, 0, 1);
			if (lseek < 0) {
				return false;
			}

			FileDescriptor fd = new FileDescriptor();
			// The raw descriptor is closed by native_close_fd() in the finally block, not through
			// this FileDescriptor.
			NativeUtils.native_set_fd(fd, writeFd);
			bmpDecoded = BitmapFactory.decodeFileDescriptor(fd);
			if (bmpDecoded == null || bmpDecoded.getWidth() != 1 || bmpDecoded.getHeight() != 1) {
				return false;
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "canUseFDAshmem()", e);
			return false;
		}
		finally {
			if (bmpDecoded != null) {
				bmpDecoded.recycle();
			}
			if (writeFd >= 0 ) {
				NativeUtils.native_close_fd(writeFd);
			}
		}

		return true;
	}

	public static synchronized void setMaxTag(int maxTag) {
		native_set_max_tag(maxTag);
	}

	private native int native_create(String charsetName);

	private native void native_release(int nativeHandle);

	private static native int native_get_test_ashmem_fd();

	private native int native_scan_file(int handle, String path, int fd, int type, TagAndMeta tag_and_meta, int mode);

	private native int native_scan_file_ar(int handle, char[] path, int fd, int type, int length, TagAndMeta tag_and_meta, int mode);

	private static native void native_set_max_tag(int max_tag);

	@Override
	protected void finalize() throws Throwable {
		if (nativeHandle != 0) {
			close();
		}
		super.finalize();
	}

	public final void close() {
		if (nativeHandle != 0) {
			native_release(nativeHandle);
			nativeHandle = 0;
		}
	}

	@Keep
	public final String decodeChars(byte[] b, int len) {
		// Grow the byte buffer to the smallest (power of two - 12) that fits len
		if (len > byteBuffer.capacity()) {
			int size = len;
			for (int i = 4; i < 32; i++) {
				if (len > (1 << i) - 12) {
					continue;
				}
				size = (1 << i) - 12;
				break;
			}

			byteBuffer = ByteBuffer.allocate(size);
		}
		byteBuffer.clear();
		final int putLen = len > byteBuffer.remaining() ? byteBuffer.remaining() : len;
		byteBuffer.put(b, 0, putLen);
		byteBuffer.flip();


		final CharBuffer cb = charBuffer;
        cb.clear();

		final ByteBuffer bb = byteBuffer;
		decoder.reset();
        // charBuffer stays at 16384 chars; on overflow the text is cut there and flush is skipped.
        if (decoder.decode(bb, cb, true) != CoderResult.OVERFLOW) {
            decoder.flush(cb);
        }

        cb.flip();
        // Empty output yields "" rather than null.
        if (cb.length() > 0) {
	        return cb.toString();
        }
        return "";
	}

	@Keep
	public final void decodeCharsToSB(byte[] b, int len, StringBuilder sb) {
		final ByteBuffer bb = byteBuffer;
		bb.clear();

		// sb is cleared first, so its previous contents are lost.
		sb.setLength(0);

		decoder.reset();

		// This method never grows byteBuffer, so input longer than its current capacity (at least
		// 16384) is truncated.
		final int putLen = len > bb.remaining() ? bb.remaining() : len;
		bb.put(b, 0, putLen);
		bb.flip();

		final CharBuffer cb = charBuffer;
        cb.clear();

        if (decoder.decode(bb, cb, true) != CoderResult.OVERFLOW) {
            decoder.flush(cb);
        }

        cb.flip();
        sb.append(cb.array(), 0, cb.limit());
	}

}
