package unnamed;

import android.content.Context;

import org.eclipse.jdt.annotation.NonNull;

/**
 * {@link UiUtils} under the name its older callers use, with the two calls they spell differently.
 */
public final class Utils extends UiUtils {
    @NonNull
    public static <T> T checkNotNull(T t) {
        return assertNonNull(t);
    }

    public static int resolveAttr(Context context, int resAttr) {
        return resolveContextResourceId(context, resAttr);
    }
}
