/*
 * Describes a view that shows an image for a list item. setImageSource and setItem bind it to a
 * source and an item, setBitmap hands it the decoded bitmap, and the getters expose what is bound
 * and shown. It also receives item info through the inherited onItemInfo. EMPTY is a do-nothing
 * implementation for use where a target is required but nothing should be shown.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Target that displays an image bound to a list item */
public interface ImageTarget extends LayoutItem.ItemInfoReceiver {
    void setImageSource(@NonNull Arena source, int id, long viewHash3, int viewWidth, int viewHeight);

    @Nullable Matrix getImageMatrix();

    void setBitmap(@Nullable Bitmap b, int density);

    @Nullable Bitmap getBitmap();

    @Nullable Drawable getDrawable();

    long getBoundId();

    int getBoundType();

    void setItem(@NonNull ListItem info);

    void clear();
    void onDetached();

    @Nullable String getAASource();

    /** Target that ignores everything */
    @NonNull ImageTarget EMPTY = new ImageTarget() {
        // Every binding and bitmap call is ignored, and every getter returns null or 0.
        @Override public final void setImageSource(@NonNull Arena source, int type, long queryId, int maxWidth, int maxHeight) { }
        @Override public final Matrix getImageMatrix() { return null; }
        @Override public final void setBitmap(Bitmap bitmap, int density) { }
        @Override public final Bitmap getBitmap() { return null; }
        @Override public final Drawable getDrawable() { return null; }
        @Override public final long getBoundId() { return 0; }
        @Override public final int getBoundType() { return 0; }
        @Override public final void setItem(@NonNull ListItem info) { }
        @Override public final void clear() { }
        @Override public final void onDetached() { }
        @Override public final @Nullable String getAASource() { return null; }
    
        // The only EMPTY member with an effect: it writes 0 into the receiver's aaType.
        @Override public final void onItemInfo(LayoutItem.ItemInfoReceiver.ItemInfo out) { out.aaType = 0; }
    };
}
