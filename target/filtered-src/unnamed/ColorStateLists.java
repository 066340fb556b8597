package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

import org.eclipse.jdt.annotation.Nullable;

public final class ColorStateLists {
    @Nullable
    public static ColorStateList getColorStateList(Context context, TypedArray typedArray, int index) {
        // A resource reference is loaded through ResourceLoader. An id of 0 means no reference, so
        // the typed array resolves the value itself.
        final int resourceId = typedArray.getResourceId(index, 0);
        if (resourceId != 0) {
            return ResourceLoader.getColorStateList(context, resourceId);
        }
        return typedArray.getColorStateList(index);
    }
}
