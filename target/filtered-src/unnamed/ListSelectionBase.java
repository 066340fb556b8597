package unnamed;

import com.lanvobex.audioplayer.list.ListWidget;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Adds click selection and list-state updates; both cast md to BaseCursorAdapter, so the adapter
 * must be one.
 */
public abstract class ListSelectionBase extends ListLayoutBase {
    public ListSelectionBase(@NonNull final Environment2 env, final @NonNull UriEntity arg, final @NonNull Listener listener) {
        super(env, arg, listener);
    }

    public ListSelectionBase(@NonNull final ListSelectionBase prev, final int zoom, final boolean keepPosition) {
        super(prev, zoom, keepPosition);
    }

    /**
     * Forwards the click to the adapter's selection.
     */
    public final void onItemClick (final ListItemClick click) {
        ((BaseCursorAdapter)md).setSelection(click);
    }

    /**
     * Pushes the adapter's list state together with the current layout state to the list widget.
     */
    public final void notifyListChanged () {
        ((ListWidget)env.getList()).applyListState(((BaseCursorAdapter)md).getListState(), mLayoutState);
    }

}
