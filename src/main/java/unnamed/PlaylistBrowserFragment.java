/*
 * Shows the current track's container as a carousel whose rows come from a cursor query, and
 * scrolls to the playing position as track changes arrive. applyChange records the entry's file
 * uri and position. While mState is 0 or 1 it stores the position in the layout state; otherwise
 * it scrolls through scrollToPos. notifyLoaded replays the stored target once loading reaches
 * mState 3. getItemUri joins currentUri with the row id read by getIdAt. Most ListSource queries
 * return fixed values (count 0, no header, footer or derived list), and mLayoutState is cast to
 * CarouselLayout throughout, so it must be one.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.player.ListWidgetBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class PlaylistBrowserFragment extends ListDataBase {
  public @Nullable Uri currentUri;

  @Override
  protected CursorQueries.QueryArgs createCallback() {
    // The entity is cast to RestFilesBase, so any other entity type throws ClassCastException
    // here.
    final String[] labels = BaseMediaListItem.buildLabels((RestFilesBase)mUri.entity);
    SongListAdapter.SongListCursor cursor = new SongListAdapter.SongListCursor(labels, getUri());
    cursor.sortMode = mUri.entity.getMinDepth();
    if(mUri.entity instanceof LibraryEntity.IdOps) {
      // For id-capable entities, label slot 6 carries the table key, so the labels array must have
      // at least seven slots.
      cursor.extraFlags = 6;
      labels[6] = mUri.entity.getTableKey();
    }
    return cursor;
  }

  @Override
  protected @NonNull BaseListAdapter createViewCache() {
    return new SectionCursorAdapter(ctx, env.getViewCache(), mArtProvider, mUri, env.getPlayerState());
  }

  @Override
  protected @NonNull LayoutItem createLayoutState(@NonNull DisplayMetrics metrics, @Nullable LayoutItem prev, ListWidgetBase.ListConfig config) {
    float scale = metrics.density;
    SizedItem item = new SizedItem(-1);
    item.computeItemSize();
    return item;
  }

  @Override
  protected @NonNull TouchEventHandler createRowFactory(ListWidgetBase.ListConfig config) {
    // The layout state must also be a SwipeController.ScrollSource for this cast to succeed.
    GridLayout lt = new GridLayout(ctx, (SwipeController.ScrollSource)mLayoutState);
    return new TouchPager(ctx, lt);
  }

  @Override protected void onEntryApplying(CursorQueries.QueryArgs query) {
    // Recycles every carousel child before a new query entry is applied; empty slots are skipped.
    ListItem[] items = ((CarouselLayout)mLayoutState).getChildren();
    for(int i = 0; i < items.length; i++){
      ListItem item = items[i];
      if(item != null) {
        item.recycle();
      }
    }
  }

  public PlaylistBrowserFragment(@NonNull ListSource.Environment2 environment, @NonNull UriEntity query, @NonNull ListSource.Listener parentList) {
    super(environment, query, parentList);
  }

  /**
   * First, last, header and footer positions are all fixed at -1, and getCount reports 0.
   */
  @Override public int getFirstPos() {
    return -1;
  }

  @Override public int getLastPos() {
    return -1;
  }
  @Override public void onInflateView(ViewGroup v) {
  }

  @Override protected void updateZoom() {
  }

  @Override public @Nullable ListSource derive(int pos, boolean outside) {
    return null;
  }

  @Override public boolean isSeparator(int pos) {
    return false;
  }

  @Override public int getCount() {
    return 0;
  }

  @Override public int getHeaderPos() {
    return -1;
  }

  @Override public int getFooterPos() {
    return -1;
  }

  @Override public boolean isActive() {
    return true;
  }

  @Override protected void refreshLayoutState() {
  }

  public int getCurrentPos() {
    return ((CarouselLayout)mLayoutState).getPos();
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override
  protected @NonNull Operation createLoadTask(final CursorQueries queries, ExecutorProvider executor) {
    // Loading runs the query chain with a LoadCallback on the main executor.
    return queries.createChain().chain(new LoadCallback()).setExecutor(executor.mainExecutor);
  }

  @Override
  protected void notifyLoaded() {
    super.notifyLoaded();
    // A scroll requested before loading finished is applied only once mState reaches 3.
    if(mState == 3) {
      // Scrolls without animation, and only when the loaded cursor is marked highlighted.
      SongListAdapter.SongListCursor cursor = (SongListAdapter.SongListCursor) currentEntry;
      if(cursor != null) {
        if(cursor.highlighted) scrollToPos(cursor.targetPos, false);
      }
    }
  }

  @Override public final int getSortMode() {
    return 0;
  }

  @Override public @Nullable Uri getItemUri(int pos, boolean play) {
    if(!isAvailable()) return null;
    // Integer.MIN_VALUE means the current carousel position.
    if(pos == Integer.MIN_VALUE) pos = ((CarouselLayout)mLayoutState).getPos();
    Uri uri = null;
    Uri cu = currentUri;
    if(cu != null) {
      long id = getIdAt(pos);
      if(id != 0) {
        // Example: currentUri ".../album/7?sort=1" with row id 42 at pos 3 gives
        // ".../album/7/42?pos=3", because the old query is cleared before pos is appended.
        uri = cu.buildUpon().appendPath(Long.toString(id)).fragment("").clearQuery()
                .appendQueryParameter("pos", String.valueOf(pos)).build();
        if(play) {
          // The uri is handed to the player command bus, so null is returned instead.
          MessageBus.MessageBusHelper.getBus(ctx, R.id.bus_player_cmd).postNow(this, R.id.msg__path_open, 0, 1, uri);
          uri = null;
        }
      }
    }
    return uri;
  }

  /**
   * Returns 0 when there is no entry, no cursor, the position is out of range or the move fails;
   * callers treat 0 as no item.
   */
  public long getIdAt(int pos) {
    BaseMediaListItem.ListItemData entry = (BaseMediaListItem.ListItemData)currentEntry;
    if(entry == null) return 0;
    Cursor cursor = entry.getCursor();
    if(cursor == null) return 0;
    long id = 0;
    if(pos >= 0 && pos < cursor.getCount()) {
      if(!cursor.moveToPosition(pos)) return 0;
      // Column 0 of the query holds the row id.
      id = cursor.getLong(0);
    }
    return id;
  }

  @Override
  public @Nullable Uri getDefaultUri() {
    return null;
  }

  @Override
  public int findPosition(long filterItemId, int defPos, ListSource prevList, boolean outsideApply) {
    return -1;
  }

  @Override
  public void applyChange(@Nullable TrackEntry entry, boolean onTouch) {
    // A null entry is ignored, and so is any change while mState is -1.
    if(entry == null || mState == -1) return;
    // currentUri is updated before any scrolling, so later getItemUri calls build on the new
    // track's uri.
    currentUri = entry.fileUri;
    BaseMediaListItem.ListItemData loaderEntry = (BaseMediaListItem.ListItemData)getCurrentEntry();
    // targetPos is kept on the loader entry, and notifyLoaded scrolls to it after loading.
    if(loaderEntry != null) loaderEntry.targetPos = entry.position;
    // While mState is 0 or 1 the position is only stored in the layout state, and nothing
    // scrolls yet.
    if(mState == 0 || mState == 1) {
      ((CarouselLayout)mLayoutState).mPos = entry.position;
    } else {
      // Animation needs a touch plus any of the low three flag bits; flags 5 gives 5&7=5 and
      // animates, while flags 8 gives 0 and jumps.
      scrollToPos(entry.position, onTouch && (entry.flags&7) != 0);
    }
  }

  private void scrollToPos(int pos, boolean animate) {
    // Scrolling needs both a laid-out position and rows. Without them the position is only stored,
    // and the carousel presumably uses it once laid out.
    if(((CarouselLayout)mLayoutState).hasPosition() && hasRows()) {
      // Smooth scrolling also depends on the aa_anim preference; without it the list jumps
      // straight to pos.
      if(TypedPrefs.aa_anim && animate) {
        env.getList().setPosSmooth(pos);
      } else {
        env.getList().setPos(pos);
      }
    } else {
      ((CarouselLayout)mLayoutState).mPos = pos;
    }
  }
}
