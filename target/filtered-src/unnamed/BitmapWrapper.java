package unnamed;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Holds a bitmap under a source key with a reference count and list links. Eviction depends on
 * hiRes and pinned.
 */
public class BitmapWrapper implements BitmapHolder {
    @NonNull
    protected final String source;

    protected boolean hiRes;

    protected boolean pinned;

    protected int refCount;

    @Nullable
    protected BitmapWrapper next, prev;
    // actual bitmap
    @Nullable
    protected Bitmap bitmap;

    /** software copy of a hardware bitmap
     */
    @Nullable
    private Bitmap softwareBitmap;

    @Nullable
    TextureSlot slot;

    @Nullable
    final BitmapLoader provider;


    public BitmapWrapper(@Nullable BitmapLoader provider, boolean hiRes, @NonNull String key) {
        this.provider = provider;
        this.hiRes = hiRes;
        this.source = key;
    }

    @NonNull
    public final String getSource() {
        return source;
    }

    @Nullable
    public final Bitmap getOriginalBitmap() {
        return bitmap;
    }

    @Override
    @Nullable
    public final Bitmap getBitmap() {
        // HARDWARE bitmaps cannot be read by software code, so callers get an ARGB_8888 copy. The
        // copy is made once and kept in softwareBitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bitmap bm = bitmap;
            if (bm!=null && bm.getConfig() == Bitmap.Config.HARDWARE) {
                Bitmap replacement = softwareBitmap;
                if (replacement == null) {
                    try {
                        softwareBitmap = replacement = bm.copy(Bitmap.Config.ARGB_8888, false);
                    } catch (OutOfMemoryError e) {
                        Log.e("BitmapWrapper", "", e);
                        // On OutOfMemoryError null is returned, and the next call tries the copy
                        // again.
                        replacement = null;
                    }
                }
                return replacement;
            }
        }
        return bitmap;
    }

    public final boolean isHiRes() {
        return hiRes;
    }

    /**
     * Evictable only when neither hiRes nor pinned.
     */
    public boolean isEvictable() {
        return !hiRes &&   // must not be hiRes
                !pinned;   // must not be pinned
    }

    public boolean isNoRef() {
        return false;
    }

    /**
     * A wrapper without a provider does nothing here.
     */
    @Override
    public void recycle() {
        // release from provider
        if (provider != null) provider.releaseEntry(this);
    }

    void incrementRefCount() {
        refCount++;
    }

    void decrementRefCount() {
        refCount--;
    }

    @Override
    public String toString() {
        return super.toString() + " source=" + source +
                " hiRes=" + hiRes + " bitmap=" + BitmapUtils.describe(bitmap) + " refCount=" + refCount +
                " isNoRef=" + isNoRef();
    }

    public static final class PlaceholderWrapper extends NonRecyclableWrapper {
        public PlaceholderWrapper(@NonNull String source) {
            super(source);
        }
    }


    public static final class SourcedBitmapWrapper extends NonRecyclableWrapper {
        public SourcedBitmapWrapper(@NonNull String source) {
            super(source);
        }

        public SourcedBitmapWrapper(@NonNull String source, @Nullable Bitmap bitmap) {
            super(source, bitmap);
        }
    }

    /**
     * Has no provider and is always hiRes. It is never evictable, and recycle and reference
     * counting do nothing.
     */
    public static abstract class NonRecyclableWrapper extends BitmapWrapper {

        public NonRecyclableWrapper(@NonNull String source) {
            super(null, true, source);
        }

        /**
         * The bitmap is set after super, which leaves the field null.
         */
        public NonRecyclableWrapper(@NonNull String source, @Nullable Bitmap bitmap) {
            super(null, true, source);
            this.bitmap = bitmap;
        }

        @Override
        public final boolean isNoRef() {
            return true;
        }

        @Override
        public final boolean isEvictable() {
            return false;
        }

        @Override
        public final void recycle() {
        }

        @Override
        public final void incrementRefCount() {
        }

        @Override
        public final void decrementRefCount() {
        }
    }
}
