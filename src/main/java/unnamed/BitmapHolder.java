package unnamed;

import android.graphics.Bitmap;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Holder of a {@link Bitmap} that can be recycled on demand.
 */
public interface BitmapHolder {

    void recycle();

    /**
     * This is nullable, so callers must check the result before using it.
     */
    @Nullable Bitmap getBitmap();
}
