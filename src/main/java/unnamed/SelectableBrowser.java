/*
 * Plain list that is not editable while the last applied track entry's pipeline is its own entity;
 * derived copies carry the flag over.
 */
package unnamed;

import org.eclipse.jdt.annotation.NonNull;

public final class SelectableBrowser extends BaseMediaListItem.PlainListItem implements ListSource.SelectionChecker, ListSource.Gated {
  private boolean selected;

  public SelectableBrowser(@NonNull ListSource.Environment2 environment, @NonNull UriEntity query, @NonNull ListSource.Listener parentList, @NonNull LibraryEntity.UriBuilderOps uriBuilder) {
    super(environment, query, parentList, uriBuilder);
  }

  private SelectableBrowser(@NonNull SelectableBrowser prev, int split, boolean outside) {
    super(prev, split, outside);
    selected = prev.selected;
  }

  @Override
  public ListSource derive(int pos, boolean outside) {
    return new SelectableBrowser(this, pos, outside);
  }

  @Override public void applyChange(TrackEntry entry, boolean onTouch) {
    super.applyChange(entry, onTouch);
    // Compares by reference; a null entry or a different pipeline clears the flag.
    selected = entry != null && entry.pipeline == mUri.entity;
  }

  @Override public boolean isEditable() {
    return !selected;
  }
  @Override public void clearSelection() {
    super.clearSelection();
    // mDirty is set only when the list is not selected.
    if(!selected) mDirty = true;
  }
}
