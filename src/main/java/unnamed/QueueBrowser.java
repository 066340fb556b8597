/*
 * Shows the play queue as a selectable cursor list that follows the active track. createCallback
 * marks the query data highlighted and sets label slot 6 to the queue's folder file id, with
 * extraFlags 6. getSelectionMode writes "NULL" into slot 5 and returns -1. After loading, the view
 * of the section's last item is flagged as loaded. applyChange defers to updateActiveItem and, for
 * one exact flag value, rebuilds the list layout. The footer view is always shown.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.list.ListWidget;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.FastLayout;

import org.eclipse.jdt.annotation.NonNull;

public final class QueueBrowser extends BaseMediaListItem.SimpleListItem implements ListSource.SelectionChecker {
  @Override
  public CursorQueries.QueryArgs createCallback() {
    final String[] labels = getLabels();
    BaseMediaListItem.ListItemData listItemData = new BaseMediaListItem.ListItemData(labels, mUri.uri, true, null, -1);
    listItemData.highlighted = true;
    listItemData.extraFlags = 6;
    labels[6] = "queue.folder_file_id";
    // True when the file was last played before this queue entry was created.
    labels[5] = "folder_files.played_at < queue.created_at";
    return listItemData;
  }

  @Override
  protected @NonNull BaseListAdapter createViewCache() {
    return createCursorAdapter();
  }

  public QueueBrowser(@NonNull ListSource.Environment2 environment, @NonNull UriEntity query, @NonNull ListSource.Listener parentList, @NonNull LibraryEntity.UriBuilderOps uriBuilder) {
    super(environment, query, parentList, uriBuilder);
  }

  private QueueBrowser(@NonNull QueueBrowser prev, int split, boolean outside) {
    super(prev, split, outside);
  }

  @Override
  public ListSource derive(int pos, boolean outside) {
    return new QueueBrowser(this, pos, outside);
  }

  @Override public int getSortMode() {
    return 1;
  }

  @Override protected final int getSelectionMode(final @NonNull String[] labels) {
    final int selectionMode = 5;
    // Writes "NULL" into slot 5, the same slot createCallback fills, and reports selection mode
    // -1.
    labels[selectionMode] = "NULL";
    return -1;
  }
  @Override
  protected final @NonNull BaseItemAdapter createCursorAdapter() {
    // Both layout ids are resolved against ctx through UiUtils.resolveContextResourceId.
    final int layout = UiUtils.resolveContextResourceId(ctx, 2130772310);
    final int group = UiUtils.resolveContextResourceId(ctx, 2130772200);
    final SelectableCursorAdapter adapter = new SelectableCursorAdapter(ctx, env.getViewCache(), mArtProvider, mUri.entity.getMinDepth(), 
      group, super.getHeaderPos(), super.getCount(), layout, super.getFooterPos(), mUri, getTitle(), getListType());
    return adapter;
  }
  @Override
  protected final void notifyLoaded() {
    super.notifyLoaded();
    VerticalGridEdgeEffect cell = (VerticalGridEdgeEffect)mLayoutState;
    // Nothing happens when the layout state has no section yet.
    final PowerListCallback orientation = cell.section;
    if(orientation == null) return;
    // The view taken here is that of the section's last item, despite the variable name.
    View first = orientation.getLastItem().getView();
    if(first != null) PresetAdapter.setLayoutLoaded(first, true);
  }
  @Override
  public final void applyChange(TrackEntry item, boolean inputPassed) {
    // Further work runs only when updateActiveItem reports success.
    if(updateActiveItem(item, mUri, (BaseCursorAdapter)md, mState, ((VerticalGridEdgeEffect)mLayoutState), env, 0, this)) {
      final ListWidget widget = (ListWidget)env.getList();
      if(item != null) {
        final int changeFlags = item.flags;
        // The reset happens only for this exact flag value and only while the widget's transition
        // state is 0.
        if(changeFlags == 268436256 && widget.getTransitionState() == 0) {
          widget.resetAllItems();
          widget.commitLayout(true, true);
        }
      }
    }
  }

  @Override public void onInflateView(ViewGroup root) {
    super.onInflateView(root);
    ((FastLayout)root).findChildViewById(R.id.list_footer).setVisibility(View.VISIBLE);
  }

  @Override public int getLayoutRes() {
    return 2130968726;
  }
  @Override protected int getItemAction() {
    int itemAction = TypedPrefs.list_item_action;
    // Item action 3 is replaced by 1; all other preference values pass through unchanged.
    if(itemAction == 3) itemAction = 1;
    return itemAction;
  }
}
