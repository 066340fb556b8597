/*
 * Receives a loaded bitmap with its request's key, id, length and payload.
 */
package unnamed;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface ResultCallback {
    boolean onResult(boolean immediate, long key, int id, int length, @NonNull BitmapWrapper bitmap, @Nullable Object payload);
}
