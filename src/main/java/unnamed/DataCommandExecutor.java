/*
 * Runs data commands that arrive on a message bus against the library's content provider, on a
 * background looper. The constructor takes the application context, the executors service and the
 * REST provider from system services, builds a Handler on the background executor's looper, and
 * only then subscribes to the data-command bus. onBusMsg turns most commands into Messages for
 * that handler, whose switch calls one method per command id. Each method checks the runtime type
 * of the message object, queries or changes data through the provider, and on success posts change
 * notifications to other buses. The info, tag and lyrics dialogs, and some album-art selections,
 * first turn their argument into an IdAndPath through resolveIdAndPath.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanvobex.audioplayer.data.GenericFileProvider;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.player.data.IdAndPath;

import java.util.ArrayList;
import java.util.SortedMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Executes data manipulation commands received via the message bus on a background handler.
 */
public final class DataCommandExecutor implements MessageBus.BusMessageListener {
  /**
   * Holds the application context, not the caller's, so this long-lived subscriber does not keep a
   * caller's context reachable; it is also what shareItems uses to start an activity.
   */
  @NonNull protected final Context context;
  /**
   * Every query, insert, update and delete in this class goes through this provider, both directly
   * and when passed into library entity helpers.
   */
  @NonNull protected final RestProvider restProvider;
  /**
   * The library taken from the provider; its findHandler, findEntity and findResult map an
   * incoming Uri to the handler or entity that owns it.
   */
  @NonNull protected final RestLibrary library;
  /**
   * Runs on the background executor's looper, so all queued commands are handled one at a time, in
   * the order onBusMsg posted them.
   */
  @NonNull private final Handler handler;
  @NonNull private final HandlerExecutor.BackgroundExecutor backgroundExecutor;

  /** For listening for data manipulation messages like adding to playlist, deletion, etc. */
  @NonNull public final MessageBus bus;


  public DataCommandExecutor(Context context){
    // getApplicationContext is called before the assert, so a null context argument fails there
    // with a NullPointerException rather than in the assert.
    this.context = Utils.assertNonNull(context.getApplicationContext());
    ExecutorProvider executors = ((ExecutorProvider)this.context.getSystemService("__Executors"));
    restProvider = ((RestProvider)Utils.assertNonNull(this.context.getSystemService("__RestProvider")));
    library = ((RestLibrary)Utils.assertNonNull(restProvider.restLibrary));
    backgroundExecutor = executors.getBackgroundExecutor();
    // Binding the Handler to the background looper makes handleMessage run on that thread, which
    // keeps provider and database work off the thread that posted to the bus.
    handler = new Handler(backgroundExecutor.handler.getLooper()){
      @Override public final void handleMessage(Message msg){
        // msg.what is the bus command id, and arg1, arg2 and obj are the bus arguments, copied
        // unchanged by onBusMsg.
        switch(msg.what){
          case R.id.cmd_data_track_rating:
            setRating(msg.arg1, msg.obj);
            break;

          case 2131558494:
            showInfoDialog(msg.obj);
            break;

          case 2131558495:
            showEditTagDialog(msg.obj);
            break;

          case R.id.cmd_data_lyrics:
            showLyricsDialog(msg.obj);
            break;

          case 2131558498:
            showAlbumArtSelector(msg.arg1, msg.obj);
            break;

          case 2131558500:
            resetAlbumArtStatus();
            break;

          case 2131558501:
            deleteItems(msg.obj);
            break;

          case 2131558502:
            reorderItems(msg.obj);
            break;

          case 2131558503:
            addUriToPlaylist(msg.obj);
            break;

          case 2131558505:
            // Only arg1 equal to 1 gives true; 0 or any other value gives false.
            runItemAction(msg.arg1 == 1, msg.obj);
            break;

          case 2131558507:
            shareItems(msg.obj);
            break;

          case R.id.db_update:
            // arg1 equal to 1 suppresses the change broadcast inside updateItems.
            updateItems(msg.obj, msg.arg1 == 1);
            break;

          case R.id.edit_and_apply_uri_and_ids:
            renameItem(msg.obj);
            break;

          case 2131558514:
            removeFromQueue(msg.obj);
            break;

          case R.id.msg_storage_library_sort_playlist:
            setItemPosition(msg.arg1, msg.obj);
            break;

          case R.id.SVC_MSG_UPD_ADD_TO_PLAYLIST:
            addToPlaylist(msg.obj);
            break;

          case 2131558520:
            stopPlayback();
            break;

          case 2131558526:
            // arg1 equal to 1 asks to clear the queue and start playback; arg2 is passed through
            // as the shuffle value.
            playItems(msg.arg1 == 1, msg.arg2, msg.obj);
            break;

          case R.id.db_insert:
            insertItems(msg.obj);
            break;

          case R.id.cmd_data_search_and_play:
            openItemByPath(msg.obj);
            break;

          case 2131558702:
            setRatingForQuery(msg.arg1, msg.obj);
            break;

          case 2131558953:
            deletePlaylistEntry(msg.obj);
            break;

          case 2131558960:
            showItemPosition(msg.obj, msg.arg1);
            break;

          default:
            // Unknown command ids are not dropped silently: a text notice is posted to the main
            // bus instead.
            MessageBus.MessageBusHelper.getBus(DataCommandExecutor.this.context, R.id.bus_main).postAsync(2131558486, 0, 0, "Not implemented yet");
            break;
        }
      }
    };

    // Subscribing comes last because onBusMsg uses handler; it is already assigned by this point,
    // so an early message cannot reach a null handler.
    bus = MessageBus.MessageBusHelper.getBus(context, R.id.bus_data_cmd);
    bus.subscribe(this);
  }

  /**
   * Accepts only a Long file id; any other object, or null, does nothing.
   */
  protected final void setRating(int rating, Object file){
    if(file != null){
      if(file instanceof Long){
        ContentValues values = new ContentValues();
        values.put("rating", Integer.valueOf(rating));

        // The id becomes a path segment of the files content URI, so id 42 updates the row at that
        // URI plus /42; notifications go out only when at least one row changed.
        if(restProvider.update(library.files.getContentUri().buildUpon().appendEncodedPath(file.toString()).build(), values, null, null) > 0){
          // Carries the new rating as arg1 and the file id as the object, followed by a general
          // data-changed notice for the files table.
          MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(2131558959, rating, 0, file);
          MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, library.files);
        }
      }
    }
  }

  /**
   * A String or Long id is turned into text with toString and used as the only argument of the _id
   * selection on the presets URI, with the ncu query parameter set to 1.
   */
  protected final void setRatingForQuery(int rating, Object query){
    if(query != null && (query instanceof String || query instanceof Long)){
      ContentValues values = new ContentValues();
      values.put("rating", Integer.valueOf(rating));

      if(restProvider.update(MilkRestUris.presets.contentUri.buildUpon().appendQueryParameter("ncu", "1").build(), values, "_id=?", new String[]{query.toString()}) > 0){
        // The notification needs both an updated row and this counter value; when the counter
        // differs, the update still happens but nothing is posted.
        if(Counters.Counter.value == 4){
          MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(2131558474, 0, 0, MilkRestUris.presets);
        }
      }
    }
  }

  /**
   * For art types 0 and 1 the argument is replaced by its resolved IdAndPath. Other non-negative
   * types pass it unchanged, so type 2 with a Uri routes that Uri as given. Negative types, or a
   * null after resolving, open nothing.
   */
  protected final void showAlbumArtSelector(int artType, @Nullable Object arg){
    if(artType == 0 || artType == 1){
      arg = resolveIdAndPath(arg);
    }

    if(arg != null && artType >= 0){
      ActivityRouter.routeByName(context, "dialogs.SelectAlbumArtActivity", artType, arg);
    }
  }

  /**
   * Sets aa_status to 0 on every row whose aa_status is 2, in eight library tables, then posts one
   * notice for the whole reset.
   */
  protected final void resetAlbumArtStatus(){
    final ContentValues values = new ContentValues();
    values.put("aa_status", Integer.valueOf(0));

    final String selection = "aa_status=2";
    // The same values and selection are reused for each table; no row counts are checked, so the
    // notice is posted even when nothing changed.
    restProvider.update(library.files.getContentUri(), values, selection, null);
    restProvider.update(library.albums.getContentUri(), values, selection, null);
    restProvider.update(library.artistsList.getContentUri(), values, selection, null);
    restProvider.update(library.genreTable.getContentUri(), values, selection, null);
    restProvider.update(library.playlists.getContentUri(), values, selection, null);
    restProvider.update(library.albumArtistsSource.getContentUri(), values, selection, null);
    restProvider.update(library.folders.getContentUri(), values, selection, null);
    restProvider.update(library.composerHandler.getContentUri(), values, selection, null);
    MessageBus.MessageBusHelper.getBus(context, 2131558748).postAsync(2131558460, 0, 0, null);
  }

  /**
   * Shows info dialog for the file resolved from arg.
   */
  protected final void showInfoDialog(final @Nullable Object arg){
    final Object idAndPath = resolveIdAndPath(arg);
    if(idAndPath != null){
      ActivityRouter.routeByName(context, "dialogs.InfoActivity", 0, idAndPath);
    }
  }

  protected final void showEditTagDialog(final @Nullable Object arg){
    // Same pattern as the info dialog: when resolving yields null, no activity is started.
    final Object idAndPath = resolveIdAndPath(arg);
    if(idAndPath != null){
      ActivityRouter.routeByName(context, "dialogs.EditTagActivity", 0, idAndPath);
    }
  }

  protected final void showLyricsDialog(final @Nullable Object arg){
    // Same pattern again, routed to the lyrics activity with the resolved IdAndPath.
    final Object idAndPath = resolveIdAndPath(arg);
    if(idAndPath != null){
      ActivityRouter.routeByName(context, "dialogs.LyricsActivity", 0, idAndPath);
    }
  }

  /** Normalizes input param into {@link IdAndPath} */
  private @Nullable Object resolveIdAndPath(final @Nullable Object anyIdOrPathSource){
    // The branches are chosen by the argument's runtime type; a type that matches no branch
    // returns null.
    Object retVal = null;
    // NOTE: we're assuming that if param == null, it means that user is trying to get info on a track being currently played.
    if(anyIdOrPathSource == null){
      // A null argument is answered from the player state bus; if no track is set, the result
      // stays null.
      final Track t = (Track)StateBus.StateBusLookup.getBus(context, R.id.bus_player).getStateValue(R.id.state_player_track);
      if(t != null){
        retVal = new IdAndPath(t.fileId, t.path);
      }
    }else if(anyIdOrPathSource instanceof IdAndPath){
      retVal = anyIdOrPathSource;
    }else if(anyIdOrPathSource instanceof UriAndIds){
      final UriAndIds uri = (UriAndIds)anyIdOrPathSource;
      // Only the first id is looked up, so ids {7, 9} resolve id 7; an empty id array yields null.
      if(uri.ids.length > 0){
        Uri queryUri = uri.uri;
        final LibraryEntity en = library.findEntity(queryUri);
        // Only file-based entities are queried. A search entity is read through the plain files
        // URI, but with the search entity's id column in the selection.
        if(en != null && en instanceof RestFilesBase){
          if(en instanceof SearchProvider){
            queryUri = library.files.getContentUri();
          }

          // The projection always asks for the file id and the folder path joined to the file
          // name, so columns 0 and 1 give the two IdAndPath fields.
          Cursor cursor = restProvider.query(queryUri, new String[]{"folder_files._id", "path||folder_files.name"}, en.getIdColumn() + "=?", new String[]{Long.toString(uri.ids[0])}, null);
          if(cursor != null){
            if(cursor.moveToFirst()){
              retVal = new IdAndPath(cursor.getLong(0), cursor.getString(1));
            }
            cursor.close();
          }
        }
      }
    }else if(anyIdOrPathSource instanceof Long){
      final long id = ((Long)anyIdOrPathSource).longValue();
      // Asks for the item URI built from the id with -1 as the second argument, reading only the
      // joined path.
      Cursor cursor = restProvider.query(library.files.buildItemUri(id, -1).build(), new String[]{"path||folder_files.name"}, null, null, null);
      if(cursor != null){
        // When the cursor exists but is empty, the result stays null.
        if(cursor.moveToNext()){
          retVal = new IdAndPath(id, cursor.getString(0));
        }
        cursor.close();
      }else{
        // When the query returns no cursor at all, the Long itself is returned instead of an
        // IdAndPath, and callers pass it on as is.
        retVal = anyIdOrPathSource;
      }
    }else if(anyIdOrPathSource instanceof String){
      final String path = (String)anyIdOrPathSource;
      // A null or empty path yields null. No query runs when appendFilePathWhere returns false.
      if(!Utils.isNullOrEmpty(path)){
        final StringBuilder sbuf = new StringBuilder();
        final ArrayList<String> args = new ArrayList<String>(2);

        if(RestFilesBase.appendFilePathWhere(sbuf, args, path, false)){
          final Uri uri = library.files.getContentUri();
          // The where text and its arguments both come from appendFilePathWhere, which fills sbuf
          // and args together so the placeholders and values line up.
          final Cursor cursor = restProvider.query(uri, new String[]{"folder_files._id", "path||folder_files.name"}, sbuf.toString(), args.toArray(new String[args.size()]), null);
          if(cursor != null){
            if(cursor.moveToNext()){
              retVal = new IdAndPath(cursor.getLong(0), cursor.getString(1));
            }
            cursor.close();
          }
        }
      }
    }else if(anyIdOrPathSource instanceof Uri){
      final Uri uri = (Uri)anyIdOrPathSource;
      // The Uri is queried with no selection, and only its first row is used.
      final Cursor cursor = restProvider.query(uri, new String[]{"folder_files._id", "path||folder_files.name"}, null, null, null);
      if(cursor != null){
        if(cursor.moveToNext()){
          retVal = new IdAndPath(cursor.getLong(0), cursor.getString(1));
        }
        cursor.close();
      }
    }

    return retVal;
  }

  protected final void deleteItems(final @Nullable Object arg){
    // Any argument that is not a UriAndIds, including null, is ignored.
    if(arg instanceof UriAndIds){
      final UriAndIds uriAndIds = (UriAndIds)arg;
      final UriHandler handler = library.findHandler(uriAndIds.uri);
      final StringBuilder where = new StringBuilder();
      // Builds an _id IN clause from the ids. The delete below runs only when this produced text,
      // so no delete runs without a selection.
      RestLibrary.appendInClause(where, "_id", uriAndIds.ids);
      if(handler != null && where.length() > 0){
        final int numDeleted = restProvider.delete(uriAndIds.uri, where.toString(), null);

        final UriAndIds.Listener l = uriAndIds.listener;
        if(l != null){
          // The listener receives the number of deleted rows, even when it is 0.
          l.onInsert(context, uriAndIds, numDeleted);
        }
        // The handler found for the Uri is posted as the notice object, so listeners can tell
        // which table changed.
        MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, handler);
      }
    }
  }

  protected final void updateItems(final @Nullable Object arg, final boolean noRefresh){
    if(arg instanceof UriAndIds){
      final UriAndIds uriAndIds = (UriAndIds)arg;
      final UriHandler handler = library.findHandler(uriAndIds.uri);
      final StringBuilder where = new StringBuilder();
      // The IN clause is built before the checks; unlike deleteItems, its length is not tested
      // before the update.
      RestLibrary.appendInClause(where, "_id", uriAndIds.ids);
      // Requires a known handler and a non-empty set of values; otherwise nothing is updated and
      // nothing is posted.
      if(handler != null && uriAndIds.values != null){
        if(uriAndIds.values.size() > 0){
          final int updated = restProvider.update(uriAndIds.uri, uriAndIds.values, where.toString(), null);
          final UriAndIds.Listener l = uriAndIds.listener;
          if(l != null){
            // The listener receives the number of updated rows, even when it is 0.
            l.onDelete(context, uriAndIds, updated);
          }
          // With noRefresh true, the update happens but the data-changed notice is skipped.
          if(!noRefresh){
            MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, handler);
          }
        }
      }
    }
  }

  protected final void renameItem(final @Nullable Object arg){
    if(arg instanceof UriAndIds){
      final UriAndIds uriAndIds = (UriAndIds)arg;
      // Renaming needs exactly one id; zero or several ids do nothing.
      if(uriAndIds.ids.length == 1){
        final UriHandler handler = library.findHandler(uriAndIds.uri);

        if(handler != null){
          int updated = 0;
          // if it's a Removable entity, forward rename to it.
          if(handler instanceof LibraryEntity.Removable){
            // Removable handlers are renamed by their own renamePlaylist, and only when the extras
            // carry a new_name string.
            if(uriAndIds.extraParams != null){
              if(Utils.assertNonNull(uriAndIds.extraParams).getString("new_name") != null){
                try{
                  if( ((LibraryEntity.Removable)handler).renamePlaylist(restProvider, uriAndIds) ){
                    updated = 1;
                  }
                }catch(MassOps.OpException e){
                  // On failure the exception text and a string resource go to a bus as a
                  // two-element array; updated stays 0, so no change notice is sent.
                  MessageBus.MessageBusHelper.getBus(context, 2131558748).postAsync(2131558466, 0, 0, new String[]{e.message, context.getString(2131231280)});
                }
              }
            }
          }else{
            // simple low-level rename
            final StringBuilder where = new StringBuilder();
            RestLibrary.appendInClause(where, "_id", uriAndIds.ids);
            // Handlers that are not Removable are renamed with a plain update of the given values
            // on the selected _id row.
            if(uriAndIds.values != null){
              if(uriAndIds.values.size() > 0){
                updated = restProvider.update(uriAndIds.uri, uriAndIds.values, where.toString(), null);
              }
            }
          }

          // Both the listener call and the notice require at least one changed row.
          if(updated > 0){
            final UriAndIds.Listener l = uriAndIds.listener;
            if(l != null){
              l.onDelete(context, uriAndIds, updated);
            }
            MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, handler);
          }
        }
      }
    }
  }

  protected final void insertItems(final @Nullable Object arg){
    if(arg instanceof UriAndIds){
      final UriAndIds ids = (UriAndIds)arg;
      final UriHandler handler = library.findHandler(ids.uri);

      // Requires values to insert and a known handler for the Uri.
      if(ids.values != null && handler != null){
        final Uri inserted = restProvider.insert(ids.uri, ids.values);

        final UriAndIds.Listener l = ids.listener;
        // The listener is called only when the provider returns the new row's Uri.
        if(l != null && inserted != null){
          l.onItemUpdate(context, handler, ids, inserted);
        }
        // The change notice is posted even when the insert returned null.
        MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, handler);
      }
    }
  }

  protected final void openItemByPath(final @Nullable Object arg){
    // Despite the method's use of a path string, the text is matched through the search provider's
    // title query, and the first matching row is used.
    if(arg instanceof String){
      final String path = (String)arg;
      if(Utils.isNotEmpty(path)){
        // The first column is aliased to _id, so getLong(0) below reads the file id.
        final String[] proj = new String[]{"folder_files._id AS _id", "title_tag", "album", "artist", "folder_files.name", "path||folder_files.name"};
        try{
          final SQLiteDatabase md = Utils.assertNonNull(restProvider.getReadableDatabase());
          Utils.assertNonNull(library);

          final Cursor cursor = library.searchProvider.queryTitles(md, proj, path);
          if(cursor != null){
            if(cursor.moveToFirst()){
              // The file id becomes a files item URI, which is sent to the player command bus.
              final Uri uri = library.files.getContentUri().buildUpon().appendPath(Long.toString(cursor.getLong(0))).build();
              MessageBus.MessageBusHelper.getBus(context, R.id.bus_player_cmd).postAsync(2131558602, 0, 0, uri);
            }
            cursor.close();
          }
        }catch(Exception e){
          // Any failure, including the asserts, is logged and swallowed, so a bad search never
          // reaches the handler thread.
          Log.e("DataCmdExecutor", "", e);
        }
      }
    }
  }

  /**
   * Lists the items behind the selection through the entity's queryListItems and posts that list
   * to a bus together with the entity's minimum depth. When justPlay is false, it also checks
   * whether the current track's URI has any rows and, if there are none, posts a player command.
   */
  protected final void runItemAction(final boolean justPlay, final @Nullable Object param){
    if(param instanceof UriAndIds){
      final UriAndIds ids = (UriAndIds)param;
      if(ids.ids.length != 0){
        final RestLibrary.UriResult v = library.findResult(ids.uri);

        if(v != null){
          final LibraryEntity entity = (LibraryEntity)v.getValue();

          if(entity instanceof LibraryEntity.CursorByIds){
            final LibraryEntity.CursorByIds cids = (LibraryEntity.CursorByIds)entity;

            Uri queueUri = null;
            // The current track's URI is captured before the listing runs, so the row count below
            // is taken at that URI after the operation.
            if(!justPlay){
              final Track t = (Track)StateBus.StateBusLookup.getBus(context, R.id.bus_player).getStateValue(R.id.state_player_track);
              if(t != null){
                queueUri = t.buildTrackUri().build();
              }
            }

            final MessageBus uiBus = MessageBus.MessageBusHelper.getBus(context, 2131558748);

            IdList listOfItems = null;
            try{
              listOfItems = cids.queryListItems(restProvider, ids);
            }catch(MassOps.ConflictException e){
              // A conflict still yields a list, the conflicting items, and a message with two
              // joined string resources is shown.
              listOfItems = e.conflicts;
              uiBus.postAsync(2131558466, 0, 0, new String[]{e.message, context.getString(2131231280) + "\n\n" + context.getString(2131231281)});
            }

            // Posted on every path that reaches this line, even when the list came back null or
            // empty.
            MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, null);

            if(listOfItems != null && listOfItems.len > 0){
              uiBus.postAsync(2131558461, entity.getMinDepth(), 0, listOfItems);
              if(!justPlay){
                if(queueUri != null){
                  // Counts the rows at the current track's URI; a count of 0 triggers the player
                  // command below.
                  Cursor cursor = restProvider.query(queueUri, new String[]{"COUNT(*)"}, null, null, null);
                  if(cursor != null){
                    // the queue is empty
                    if(cursor.moveToFirst()){
                      if(cursor.getLong(0) == 0){
                        final MessageBus qb = MessageBus.MessageBusHelper.getBus(context, R.id.bus_player_cmd);
                        qb.postAsync(2131558607, 0, 0, null);
                      }
                    }
                    cursor.close();
                  }
                }
              }
            }

            // For queue entities the queue counts are recomputed and a queue-updated command with
            // false goes to the player.
            if(cids instanceof QueueEntity){
              int[] stats = new int[2];
              QueueEntity.countQueue(restProvider, stats);

              final MessageBus qb = MessageBus.MessageBusHelper.getBus(context, R.id.bus_player_cmd);
              qb.postAsync(R.id.cmd_player_on_queue_updated, 0, 0, false);
            }
          }
        }
      }
    }
  }

  /** Shares the selected files. */
  protected final void shareItems(final @Nullable Object param){
    final long start = System.nanoTime();

    // Collects up to 1500 rows for the selected entities, turns their paths into content URIs, and
    // starts a send-multiple activity with them.
    if(param instanceof UriAndIds){
      final UriAndIds ids = (UriAndIds)param;
      if(ids.ids.length != 0){
        final RestLibrary.UriResult v = library.findResult(ids.uri);

        if(v != null){
          final LibraryEntity entity = (LibraryEntity)v.getValue();

          if(entity instanceof LibraryEntity.CursorByIds){
            final LibraryEntity.CursorByIds cids = (LibraryEntity.CursorByIds)entity;

            final int limit = 1500;
            // The 1500 limit is applied in the query itself, before the size and count caps below.
            Cursor cursor = cids.queryCursor(restProvider, ids, limit);
            if(cursor != null){
              int num = cursor.getCount();
              if(num != 0){
                final SortedMap<String, String> allowedRoots = SafUtils.getAllowedRoots(context);
                int totalSize = 0;
                final ArrayList<Uri> uris = new ArrayList<Uri>(num);
                while(cursor.moveToNext()){
                  // Rows with a non-zero value in column 2 are skipped, and they do not count
                  // toward the size estimate.
                  if(cursor.getInt(2) != 0){
                    continue;
                  }

                  // estimated size of the intent payload, capped below 1000000
                  final String path = Utils.assertNonNull(cursor.getString(1));
                  // Each path is estimated at two bytes per character plus 680. A 60-character
                  // path adds 60 * 2 + 680 = 800, so about 1250 such paths fit under 1000000, but
                  // the cap of 600 URIs stops the loop first.
                  totalSize += path.length() * 2 + 680;
                  // The size is added before the URI is built, so a path whose URI turns out null
                  // still uses up its share of the budget.
                  if(totalSize >= 1000000){
                    break;
                  }

                  // Paths are mapped to URIs through the file provider's authority, using the
                  // allowed storage roots.
                  final Uri uri = SafUtils.getUriForPath(context, Utils.nonNull(GenericFileProvider.class.getName()), path, allowedRoots);
                  if(uri != null){
                    uris.add(uri);
                    if(uris.size() >= 600){
                      break;
                    }
                  }
                }

                cursor.close();

                final Intent intent = new Intent();
                // NEW_TASK is required because an application context, not an activity, starts
                // this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Read permission is granted so the receiving app can open the content URIs in
                // EXTRA_STREAM.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/mp3");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // The intent is started even when every row was skipped and the list is empty.
                context.startActivity(intent);
              }else{
                cursor.close();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Adds the specified items to the playlist given by the "_id" extra.
   */
  protected final void addToPlaylist(final @Nullable Object savePlaylistRequestArg){
    final long start = System.nanoTime();

    if(savePlaylistRequestArg instanceof UriAndIds){
      final UriAndIds ids = (UriAndIds)savePlaylistRequestArg;

      final long[] items = ids.ids;
      final Bundle b = ids.extraParams;
      // Needs at least one id and an extras Bundle; a missing _id reads as 0 and stops the
      // operation.
      if(items.length != 0 && b != null){
        final long playlistId = b.getLong("_id");
        if(playlistId != 0){

          final RestLibrary.UriResult v = library.findResult(ids.uri);

          if(v != null){
            final LibraryEntity entity = (LibraryEntity)v.getValue();

            if(entity instanceof LibraryEntity.CursorByIds){
              final LibraryEntity.CursorByIds c = (LibraryEntity.CursorByIds)entity;
              // Adds entries using the library's no-duplicates setting; the playlist is saved only
              // when addEntries returns true.
              if(Playlists.addEntries(restProvider, c, ids, playlistId, RestLibrary.LibraryConstants.pl_no_dups)){
                final SQLiteDatabase db = Utils.assertNonNull(restProvider.getWritableDatabase());
                new PlaylistSavingHelper();
                PlaylistSavingHelper.savePlaylist(context, db, playlistId);
              }
              // The playlists notice is posted whether or not entries were added.
              MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, library.playlists);
            }
          }
        }
      }
    }
  }

  /**
   * Queues up all files in the entities referenced by the {@link UriAndIds} provided by the arg Object.
   */
  protected final void playItems(final boolean enqueue, final int shuffled, final @Nullable Object items){
    final long start = System.nanoTime();

    if(items instanceof UriAndIds){
      final UriAndIds ids = (UriAndIds)items;
      if(ids.ids.length != 0){
        final RestLibrary.UriResult v = library.findResult(ids.uri);

        if(v != null){
          final LibraryEntity uriHandler = (LibraryEntity)v.getValue();

          if(uriHandler instanceof LibraryEntity.CursorByIds){
            final Track t = (Track)StateBus.StateBusLookup.getBus(context, R.id.bus_player).getStateValue(R.id.state_player_track);
            long playedQueuedItemRemovedIfNotFound = 0;
            boolean playAfterOperation = true;
            if(t != null){
              // When the current track matches this category value, its playable id is kept and
              // the insert is told not to start playback.
              if(t.catUriMatch == 268436256){
                playedQueuedItemRemovedIfNotFound = t.getPlayableId();
                playAfterOperation = false;
              }
            }

            if(enqueue){
              // With enqueue true the queue is cleared first, so the new items replace it.
              QueueEntity.clearQueue(restProvider);
            }

            if(library.queueEntity.insertFolderFilesToQueue(restProvider, (LibraryEntity.CursorByIds)uriHandler, ids, playAfterOperation)){
              if(!playAfterOperation){
                if(playedQueuedItemRemovedIfNotFound != 0){
                  // After a successful insert, the kept id has its played position updated through
                  // updatePlayedAt.
                  QueueEntity.updatePlayedAt(restProvider, playedQueuedItemRemovedIfNotFound);
                }
              }

              final MessageBus QUEUE_BUS = MessageBus.MessageBusHelper.getBus(context, R.id.bus_player_cmd);
              // Queue-updated with TRUE and the queue data-changed notice are posted only when the
              // insert succeeded.
              QUEUE_BUS.postAsync(R.id.cmd_player_on_queue_updated, 0, 0, Boolean.TRUE);
              MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, library.queueEntity);
              if(enqueue){
                // Only in enqueue mode is the queue URI sent to play, with the shuffle value as
                // the shf parameter, for example shf=1 for arg2 equal to 1.
                QUEUE_BUS.postAsync(2131558602, 0, 0, library.queueEntity.getContentUri().buildUpon().appendQueryParameter("shf", Integer.toString(shuffled)).build());
              }
            }
          }
        }
      }
    }
  }

  protected final void stopPlayback(){
    // Notices go out only when clearQueue reports success, and then queue-updated is posted with
    // FALSE.
    if(QueueEntity.clearQueue(restProvider)){
      final MessageBus QUEUE_BUS = MessageBus.MessageBusHelper.getBus(context, R.id.bus_player_cmd);
      QUEUE_BUS.postAsync(R.id.cmd_player_on_queue_updated, 0, 0, Boolean.FALSE);
      MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, library.queueEntity);
    }
  }

  protected final void deletePlaylistEntry(final @Nullable Object arg){
    // Needs a UriEntity whose entity supports resetState; the entity itself is posted as the
    // notice when it reports true.
    if(arg instanceof UriEntity){
      final UriEntity ue = (UriEntity)arg;
      if(ue.entity instanceof LibraryEntity.DbPredicate){
        final SQLiteDatabase db = Utils.assertNonNull(restProvider.getWritableDatabase());
        final boolean deleted = ((LibraryEntity.DbPredicate)ue.entity).resetState(db);
        if(deleted){
          MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, ue.entity);
        }
      }
    }
  }

  protected final void removeFromQueue(final @Nullable Object arg){
    // A Long id of 0 is ignored; otherwise the notice is posted only when at least one entry was
    // removed.
    if(arg instanceof Long){
      final long playlistId = ((Long)arg).longValue();
      if(playlistId != 0){
        if(Playlists.removeDuplicateEntries(restProvider, playlistId) > 0){
          MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, null);
        }
      }
    }
  }

  /**
   * The Uri's handler must support extended operations; toPosition goes straight to
   * canAddFromProvider, and a true result triggers the notice.
   */
  protected final void setItemPosition(final int toPosition, final @Nullable Object arg){
    if(arg instanceof Uri){
      final Uri uri = (Uri)arg;
      final UriHandler uh = library.findHandler(uri);
      if(uh instanceof LibraryEntity.ExtendedOps){
        final LibraryEntity.ExtendedOps eo = (LibraryEntity.ExtendedOps)uh;
        if(eo.canAddFromProvider(restProvider, uri, toPosition)){
          MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, null);
        }
      }
    }
  }

  protected final void reorderItems(final @Nullable Object arg){
    if(arg instanceof UriAndIds){
      final UriAndIds ids = (UriAndIds)arg;
      final Bundle b = ids.extraParams;
      if(b != null){
        final int[] poses = b.getIntArray("poses");
        // Reordering needs a positions array of at least two entries; one or none leaves the order
        // unchanged.
        if(poses != null && poses.length > 1){
          final RestLibrary.UriResult v = library.findResult(ids.uri);

          if(v != null){
            final UriHandler entity = (UriHandler)v.getValue();

            if(entity instanceof LibraryEntity.ExtendedOps){
              ((LibraryEntity.ExtendedOps)entity).reorderEntries(restProvider, ids.uri, poses);
              // The notice is posted right after reorderEntries, whatever that call did.
              MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, null);
            }
          }
        }
      }
    }
  }

  protected final void addUriToPlaylist(final @Nullable Object arg){
    if(arg instanceof Uri){
      final Uri uri = (Uri)arg;
      final RestLibrary.UriResult v = library.findResult(uri);

      if(v != null){
        UriHandler uh = (UriHandler)v.getValue();
        // A playlist-entries handler is swapped for its parent, so both a playlist URI and an
        // entries URI lead to saving.
        if(uh instanceof Playlists.PlaylistEntries){
          uh = ((Playlists.PlaylistEntries)uh).getParentEntity();
        }

        if(uh instanceof Playlists){
          final Playlists pls = (Playlists)uh;
          final SQLiteDatabase db = Utils.assertNonNull(restProvider.getWritableDatabase());

          final PlaylistSavingHelper helper = new PlaylistSavingHelper();
          // The value from getMatchType for this Uri is what gets passed to savePlaylist as the
          // playlist argument.
          helper.savePlaylist(context, db, pls.getMatchType(uri));
        }
      }
    }
  }

  /**
   * Finds where the Uri's item sits and asks the main bus to open the library at that spot.
   */
  protected final void showItemPosition(final @Nullable Object arg, final int trackDBSourceId){
    if(arg instanceof Uri){
      final Uri uri = (Uri)arg;
      final LibraryEntity le = library.findEntity(uri);

      if(le != null && le instanceof RestFilesBase){
        final Track t = (Track)StateBus.StateBusLookup.getBus(context, R.id.bus_player).getStateValue(R.id.state_player_track);
        // Without a current track, the source id passed on is 0.
        final int sourceId = t != null ? t.sourceId : 0;

        final int pos = ((RestFilesBase)le).resolveFolderId(restProvider, uri, trackDBSourceId, sourceId);
        // A result of -1 means no position was found, and nothing is posted.
        if(pos != -1){
          MessageBus.MessageBusHelper.getBus(context, R.id.bus_main).postAsync(R.id.main_button_open_library, pos, 536870912, uri); // called in background
        }
      }
    }
  }

  /**
   * Called by the bus. The two preset dialogs open right away on the calling thread; every other
   * id, known or not, is copied into a Message for the background handler, which keeps arrival
   * order.
   */
  @Override public final void onBusMsg(@NonNull MessageBus bus, int cmdId, int intArg1, int intArg2, @Nullable Object objArg){
    switch(cmdId){
      case 2131558527:
        ActivityRouter.routeByName(context, "dialogs.AddEqPresetActivity", 0, null);
        break;

      case 2131558528:
        ActivityRouter.routeByName(context, "dialogs.AddReverbPresetActivity", 0, null);
        break;

      default:
        handler.obtainMessage(cmdId, intArg1, intArg2, objArg).sendToTarget();
        break;
    }
  }
}
