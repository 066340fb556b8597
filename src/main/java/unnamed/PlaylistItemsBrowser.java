/*
 * Lists playlists from a cursor, opens a row as a files uri, and supplies rename data for the edit
 * dialog. buildLabels fills the playlist label slots and adds a file-backed flag column at slot 4.
 * getEditInfo reads that flag to decide how to prepare the default name. derive copies this
 * browser split at a position, and ItemFactory lets the list be created through
 * ListSource.Factory.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lanvobex.audioplayer.rest.library.UriAndIds;

import org.eclipse.jdt.annotation.NonNull;

public final class PlaylistItemsBrowser extends CursorList implements ListSource.EditInfoProvider {
  @Override
  protected CursorQueries.QueryArgs createCallback() {
    String[] labels = buildLabels(0);
    return new CursorList.UriEntry(labels, getUri(), env.getDefaultAZChars(), getSelectionMode(labels));
  }

  @Override
  protected @NonNull BaseListAdapter createViewCache() {
    return buildViewCache();
  }

  public PlaylistItemsBrowser(@NonNull ListSource.Environment2 environment, @NonNull UriEntity query, @NonNull ListSource.Listener parentList) {
    super(environment, query, parentList, 1, 1);
  }

  private PlaylistItemsBrowser(@NonNull PlaylistItemsBrowser prev, int split, boolean outside) {
    super(prev, split, outside);
  }

  @Override
  public ListSource derive(int pos, boolean outside) {
    return new PlaylistItemsBrowser(this, pos, outside);
  }

  @Override
  protected @NonNull ItemAdapter buildViewCache() {
    int itemLayout = UiUtils.resolveContextResourceId(ctx, 2130772310);
    return new ItemAdapter(ctx, env.getViewCache(), mArtProvider, mUri.entity.getMinDepth(),
        getHeaderPos(), getCount(), getFooterPos(), 2130968683, mUri, getTitle(), itemLayout);
  }

  @Override
  protected @NonNull String[] buildLabels(int split) {
    // createCallback passes split 0, giving five slots, 0 through 4, with slot 4 overwritten
    // below.
    String[] labels = new String[5 + split];
    Playlists pls = (Playlists)mUri.entity;
    fillLabels(pls, labels);
    // This expression becomes column 4, which getEditInfo reads as the file flag.
    labels[4] = "playlists.playlist_path IS NOT NULL AS _is_file";
    return labels;
  }

  @Override public Uri getItemUri(int pos, boolean play) {
    Uri uri = null;
    // Positions outside the adapter's count, and a missing cursor or failed move, yield null.
    if(pos >= 0 && pos < ((ItemAdapter)md).count) {
      Cursor cursor = ((ItemAdapter)md).getCursor();
      if(cursor == null) return null;
      if(!cursor.moveToPosition(pos)) return null;
      long id = cursor.getLong(0);
      // The row id from column 0 and the position go into the entity's files uri.
      uri = ((LibraryEntity.UriBuilderOps)mUri.entity).buildFilesUri(id, 0L, pos).build();
    }
    return uri;
  }

  @Override
  public int getLayoutRes() {
    return 2130968724;
  }

  @Override
  public UriAndIds getEditInfo(int pos) {
    // Returns null when there is no cursor or row, the id is 0, or the name in column 1 is null or
    // empty.
    Cursor cursor = ((ItemAdapter)md).getCursor();
    if(cursor == null) return null;
    if(!cursor.moveToPosition(pos)) return null;
    long id = cursor.getLong(0);
    String name = cursor.getString(1);
    if(id == 0 || UiUtils.isNullOrEmpty(name)) return null;
    final boolean isFile = cursor.getInt(4) != 0;
    // Names of file-backed playlists go through DataUtils.getNameWithoutExtension; other names are
    // used as they are.
    final String defaultText = isFile ? DataUtils.getNameWithoutExtension(name) : name;
    Bundle data = new Bundle();
    data.putBoolean("dialog_edit_mode", true);
    data.putString("dialog_default_text", defaultText);
    data.putString("dialog_title", ctx.getString(2131230797));
    data.putString("dialog_edit_field", RestLibrary.afterFirstDot(((LibraryEntity.NullColumns)mUri.entity).getTitleColumn()));
    // The edit targets the list uri with the single selected row id, and the Bundle carries the
    // dialog settings.
    return new UriAndIds(mUri.uri, new long[]{id}, null, data);
  }

  public final static class ItemFactory implements ListSource.Factory {
    @Override public ListSource create(@NonNull ListSource.Environment2 env, @NonNull UriEntity trackSource, @NonNull ListSource.Listener parentList) {
      return new PlaylistItemsBrowser(env, trackSource, parentList);
    }
  }
}
