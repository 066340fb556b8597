package unnamed;

import android.database.CharArrayBuffer;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lanvobex.audioplayer.jni.NativeUtils;

import java.io.FileDescriptor;

public final class BitmapFdDecoder {
    /**
     * Points sc.fileDescriptor at fd only for the decode and resets it to -1 afterwards. fd is
     * never closed here; the caller owns it. A failed set is logged and decoding is still
     * attempted.
     */
    public static Bitmap decodeFromFd(final int fd, final BitmapUtils.ScaleContext sc) {
        if (fd >= 0) {
            if (!NativeUtils.native_set_fd(sc.fileDescriptor, fd)) {
                Log.e("BitmapUtilsFD", "failed to set tempFD, fd=" + fd, new Exception());
            }
            try {
                return BitmapUtils.decodeScaled(sc.fileDescriptor, null, sc);
            } finally {
                NativeUtils.native_set_fd(sc.fileDescriptor, -1);
            }
        }
        // A negative fd gives null.
        Log.e("BitmapUtilsFD", "bad fd=" + fd);
        return null;
    }

    public static Bitmap decodeFromBuffer(final CharArrayBuffer buffer, final BitmapUtils.ScaleContext sc) {
        // Opens the path held in the first sizeCopied chars and closes the fd after decoding. A
        // failed open gives null.
        final int fd = NativeUtils.native_open_fd(buffer.data, 0, buffer.sizeCopied, 0 /*flags*/);

        Bitmap bitmap = null;
        if (fd >= 0) {
            try {
                bitmap = decodeFromFd(fd, sc);
            } finally {
                NativeUtils.native_close_fd(fd);
            }
        }
        return bitmap;
    }

    /**
     * Exceptions are logged and give null. The finally block closes the fd on every path.
     */
    public static Bitmap decodeFromPath(final String fileName, final BitmapUtils.ScaleContext sc) {
        int fd = -1;
        try {
            fd = NativeUtils.native_open_fd_str(fileName, 0 /*flags*/);
            if (fd >= 0) {
                return decodeFromFd(fd, sc);
            }

        } catch (final Exception e) {
            Log.e("BitmapUtilsFD", "", e);

        } finally {
            if (fd >= 0) {
                NativeUtils.native_close_fd(fd);
            }
        }
        return null;
    }

    /**
     * Reads only dimensions and MIME type. fd stays open and is owned by the caller.
     */
    public static BitmapFactory.Options decodeBounds(final int fd) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        final FileDescriptor tempFD = new FileDescriptor();
        NativeUtils.native_set_fd(tempFD, fd);
        opts.inJustDecodeBounds = true;
        // Preset so a failed decode reads as 0x0 with a null MIME type.
        opts.outWidth = 0;
        opts.outHeight = 0;
        opts.outMimeType = null;

        try {
            BitmapFactory.decodeFileDescriptor(tempFD, null, opts);
        } catch (final Throwable t) {
            Log.e("BitmapUtilsFD", "", t);

        } finally {
            NativeUtils.native_set_fd(tempFD, -1);
        }
        return opts;
    }
}
