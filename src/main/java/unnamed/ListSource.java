/*
 * Declares the contract for a list screen backed by a library data source. The list exposes its
 * uri, entity, filter and sort state, and lets callers ask for row positions, uris and selection.
 * Callers can also apply track changes, move or remove items, set a filter, and derive a new list
 * from a row. Nested interfaces add optional abilities such as zoom, editability, refresh,
 * starting an action on positions, and edit info. Factory builds a list from an Environment2 of
 * shared services, plus a Listener that is told when the list changes.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.ListWidgetBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * UI list backed by a data source.
 */
public interface ListSource {
  boolean isAvailable();

  @Nullable Uri getDefaultUri();

  long getId();

  @NonNull Uri getUri();

  @NonNull LibraryEntity getDataSource();

  @NonNull UriEntity getFilterState();

  /**
   * If list item at pos is a separator
   */
  boolean isSeparator(int pos);
  int getSortColumn(@NonNull UriEntity trackSource);

  /**
   * PlaylistBrowserFragment treats a pos of Integer.MIN_VALUE as its current carousel position;
   * when play is true it posts the uri to the player bus and returns null.
   */
  @Nullable Uri getItemUri(int pos, boolean play);
  boolean isSameItem(@Nullable ListSource data);
  int getSortOrder();

  long getSelectedId();
  boolean hasRows();

  int getLastPos();
  int getFirstPos();
  @NonNull TransitionManager.TransitionTarget getSortInfo();

  @NonNull LayoutItem getDecor();

  void refresh();
  int getFooterPos();
  int getCount();
  @NonNull Uri getUriAt(int position);
  void scrollTo(int pos);
  int getSortMode();
  boolean isSelected(int pos);

  void clearSelection();
  void selectAll();

  /**
   * PlaylistBrowserFragment does not search and returns -1 for every input.
   */
  int findPosition(long id, int startFrom, @NonNull ListSource rootTracks, boolean outsideApply);
  @Nullable UriAndIds getUriAndIds(@NonNull long[] selection);
  @Nullable UriAndIds getUriAndIdsFor(@NonNull long[] selection, boolean silent);

  /**
   * Create a list derived from this one.
   */
  @Nullable ListSource derive(int pos, boolean outside);
  interface Tickable {
    boolean supportsZoom();
  }
  /**
   * Specifies that list supports edit
   */
  interface Gated {
    /**
     * SelectableBrowser returns false here while the last applied entry's pipeline is its own
     * entity.
     */
    boolean isEditable();
  }
  interface Refreshable {
    void refreshNow();
    boolean needsRefresh();
  }
  void reset();
  void onInflateView(@NonNull ViewGroup root);
  /**
   * Move item from ListSource to our one.
   */
  void moveItem(@NonNull ListSource from, int sourcePos, int targetPos);
  /**
   * Apply changes to list, optionally from touch event
   */
  void applyChange(@Nullable TrackEntry trackEntry, boolean onTouch);
  void setFilter(@NonNull UriEntity newData);
  boolean removeItems(int[] pos);
  void release();

	void onResume();
	void onPause();

  int getSelectedCount();
  int getLayoutRes();
  int getHeaderPos();
  boolean isActive();

  interface SelectionChecker {
    boolean startActionForPoses(@NonNull int[] poses);
  }

  interface PositionFinder {
    long loadItemId(@NonNull int[] poses);
  }

  interface EditInfoProvider {
    @Nullable UriAndIds getEditInfo(int pos);
  }

  interface ItemActions {
    void scrollToCurrent();
    void onItemClick(@NonNull ListItemClick event);
  }

  interface Factory {
    /**
     * Returns null when no list can be built; PlaylistItemsBrowser.ItemFactory always returns a
     * new instance.
     */
    @Nullable ListSource create(@NonNull Environment2 env, @NonNull UriEntity trackSource, @NonNull Listener parentList);
  }

  /**
   * Services shared by every list built from a Factory; PlaylistBrowserFragment scrolls through
   * getList and feeds getViewCache and getPlayerState to its adapter.
   */
  interface Environment2 {
    @NonNull PowerList getList();
    @Nullable ListWidgetBase.ListConfig getListConfig();
    @NonNull Context getContext();
    @NonNull StateBus getPlayerState();
    @NonNull BitmapLoader getAAProvider();
    @NonNull String getDefaultAZChars();
    @NonNull ViewRecycler getViewCache();
    @NonNull int[] getRatingCatIcons();
  }

  interface Listener {
    void onChanged(@NonNull ListSource trackList);
  }
}
