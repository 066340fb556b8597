/*
 * Supplies findPosition for cursor-backed lists. It reuses the position the current query entry
 * recorded when that entry already scanned for the same id, and otherwise asks the adapter to
 * search.
 */
package unnamed;

import org.eclipse.jdt.annotation.NonNull;

public abstract class CachedListBase extends ListDataBase {

    public CachedListBase(@NonNull final Environment2 env, final @NonNull UriEntity arg, final @NonNull Listener listener) {
        super(env, arg, listener);
    }

    public CachedListBase(final @NonNull CachedListBase prev, final int zoom, final boolean keepPosition) {
        super(prev, zoom, keepPosition);
    }

    @Override
    public int findPosition (final long targetId, final int pos, final ListSource targetObj, final boolean targetIdBool) {
        final CursorQueries.QueryArgs current = currentEntry;
        if (current != null && current.scanTargetPos && current.scannedTargetPosId == targetId) {
            return current.targetPos;
        }
        // The adapter's search is bounded by the startIndex and endIndex that the layout state
        // holds, and md must be a BaseCursorAdapter for the cast to succeed.
        return ((BaseCursorAdapter)md).match(targetId, pos, mLayoutState.startIndex, mLayoutState.endIndex, targetIdBool);
    }
}
