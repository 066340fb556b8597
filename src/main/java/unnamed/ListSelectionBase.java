/*
 * Adds two actions for selection lists whose adapter is a BaseCursorAdapter. A click is forwarded
 * to the adapter's selection, and scrollToCurrent walks the list's items.
 */
package unnamed;

import com.lanvobex.audioplayer.list.ListWidget;

import org.eclipse.jdt.annotation.NonNull;

public abstract class ListSelectionBase extends ListLayoutBase {
    public ListSelectionBase(@NonNull final Environment2 env, final @NonNull UriEntity arg, final @NonNull Listener listener) {
        super(env, arg, listener);
    }

    public ListSelectionBase(@NonNull final ListSelectionBase prev, final int zoom, final boolean keepPosition) {
        super(prev, zoom, keepPosition);
    }

    /**
     * md must be a BaseCursorAdapter, and env's list a ListWidget for scrollToCurrent, or the
     * casts throw.
     */
    public final void onItemClick (final ListItemClick click) {
        ((BaseCursorAdapter)md).setSelection(click);
    }

    /**
     * Runs the adapter's bound-row callback over the rows the list shows in this page's layout.
     */
    public final void scrollToCurrent () {
        ((ListWidget)env.getList()).forEachItem(((BaseCursorAdapter)md).getBoundCallback(), mLayoutState);
    }

}
