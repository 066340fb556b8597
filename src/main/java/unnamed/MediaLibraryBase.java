/*
 * Shared URI and lookup helpers for grouped library entities. Child URIs append the row id and a
 * fixed segment (files, albums, or a nested path plus id and files) to a base URI, adding a pos
 * query parameter unless the mode is -1. Ids resolve to themselves, the match type is the id in
 * path segment 1, and buildUri and withFlag defer to asEntity().
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lanvobex.audioplayer.data.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import org.eclipse.jdt.annotation.NonNull;

public abstract class MediaLibraryBase extends BaseRestLibraryEntity implements LibraryEntity.DeleteHook, LibraryEntity.UriBuilderOps{
	
	public MediaLibraryBase(@NonNull RestLibrary library){
		super(library);
	}
	
	@Override
	public void fillPluralIds(int[] ids, UriAndIds urisAndIds){
		// Fills two slots, so ids needs length at least 2: the items plural first, then tracks.
		ids[0] = R.plurals.group_items;
		ids[1] = R.plurals.group_tracks;
	}
	
	@Override
	@NonNull
	public Uri.Builder buildFilesUri(long rowId, long parentId, int lastSegmentMode){
		final Uri.Builder builder = UiUtils.assertNonNull(getContentUri().buildUpon().appendEncodedPath(Long.toString(rowId)).appendEncodedPath("files"));
		if(lastSegmentMode != -1){
			builder.appendQueryParameter("pos", Integer.toString(lastSegmentMode));
		}
		
		return builder;
	}
	
	@NonNull
	public static Uri.Builder buildNestedFilesUri(@NonNull Uri uri, String nestedPath, long id, long nestedId, int lastSegmentMode){
		// Example: id 5, nestedPath x, nestedId 9 and mode 3 give <uri>/5/x/9/files?pos=3.
		final Uri.Builder builder = UiUtils.assertNonNull(uri.buildUpon().appendEncodedPath(Long.toString(id)).appendEncodedPath(nestedPath).appendEncodedPath(Long.toString(nestedId)).appendEncodedPath("files"));
		if(lastSegmentMode != -1){
			builder.appendQueryParameter("pos", Integer.toString(lastSegmentMode));
		}
		
		return builder;
	}
	
	@Override
	public long resolveId(@NonNull SQLiteDatabase db, long id){
		return id;
	}
	
	@Override
	public long getMatchType(@NonNull Uri uri){
		return RestLibrary.getPathSegmentId(1, uri);
	}
	
	@Override
	public Uri buildUri(@NonNull Uri uri, boolean recursive){
		// Fails with ClassCastException unless asEntity() is a RestFilesBase.
		return ((RestFilesBase) asEntity()).buildUri(uri, recursive);
	}
	
	@Override
	public LibraryEntity withFlag(boolean flag){
		return asEntity();
	}
	
	public final String lookupName(long id){
		// The parent must be a MediaLibraryBase; the subquery reads its title column from its
		// table for the given id.
		MediaLibraryBase entity = (MediaLibraryBase) getParentEntity();
		// id is a long, so only a number is concatenated into the SQL. getTitleColumn() is used as
		// the selected column of the parent table.
		return "(SELECT " + entity.getTitleColumn() + " FROM " + entity.getTableName() + " AS g2 WHERE g2._id=" + id + ") AS parent_name_subquery";
	}
	
	@NonNull
	public Uri.Builder buildAlbumsUri(long rowId, int lastSegmentMode){
		final Uri.Builder builder = getContentUri().buildUpon().appendEncodedPath(Long.toString(rowId)).appendEncodedPath("albums");
		if(lastSegmentMode != -1){
			builder.appendQueryParameter("pos", Integer.toString(lastSegmentMode));
		}
		
		return builder;
	}
}
