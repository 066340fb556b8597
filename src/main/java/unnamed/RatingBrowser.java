/*
 * Shows library entries grouped by rating as a cursor list. createCallback puts the entity's table
 * key in label slot 6 with extraFlags 6. getSelectionMode blanks slot 5 with "NULL" and returns
 * -1. The adapter receives the environment's rating category icons along with the header, count
 * and footer positions. derive copies the browser split at a position.
 */
package unnamed;

import org.eclipse.jdt.annotation.NonNull;

public final class RatingBrowser extends BaseMediaListItem.SimpleListItem implements ListSource.SelectionChecker {
  @Override
  public CursorQueries.QueryArgs createCallback() {
    final String[] labels = getLabels();
    final BaseMediaListItem.ListItemData listItemData = new BaseMediaListItem.ListItemData(labels, mUri.uri, true, null, -1);
    listItemData.extraFlags = 6;
    labels[6] = mUri.entity.getTableKey();
    return listItemData;
  }

  @Override
  protected @NonNull BaseListAdapter createViewCache() {
    return createCursorAdapter();
  }

  public RatingBrowser(@NonNull ListSource.Environment2 environment, @NonNull UriEntity query, @NonNull ListSource.Listener parentList, @NonNull LibraryEntity.UriBuilderOps uriBuilder) {
    super(environment, query, parentList, uriBuilder);
  }

  private RatingBrowser(@NonNull RatingBrowser prev, int split, boolean outside) {
    super(prev, split, outside);
  }

  @Override
  public ListSource derive(int pos, boolean outside) {
    return new RatingBrowser(this, pos, outside);
  }

  @Override public int getSortMode() {
    return 1;
  }

  @Override protected final int getSelectionMode(final @NonNull String[] labels) {
    final int selectionMode = 5;
    // Slot 5 becomes the literal "NULL" and selection mode is -1, as in QueueBrowser.
    labels[selectionMode] = "NULL";
    return -1;
  }
  @Override
  protected final @NonNull BaseItemAdapter createCursorAdapter() {
    // Rating category icons come from Environment2.getRatingCatIcons.
    return new SubsetCursorAdapter(ctx, env.getViewCache(), mArtProvider, mUri.entity.getMinDepth(), env.getRatingCatIcons(), 
        super.getHeaderPos(), super.getCount(), UiUtils.resolveContextResourceId(ctx, 2130772310), super.getFooterPos(), mUri, getTitle(), getListType());
  }
}
