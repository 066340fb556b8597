/*
 * Base for URI handlers tied to a RestLibrary: the constructor stores the library and then calls
 * registerUris(library), so that call runs before any subclass constructor body. Item URIs are
 * built from getContentUri(), and subclasses turn a URI into query setup through buildQuery.
 */
package unnamed;

import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class LibrarySource implements UriHandler{
	
	@NonNull
	protected final RestLibrary library;
	
	public LibrarySource(@NonNull final RestLibrary library){
		this.library = library;
		registerUris(library);
	}
	
	@Override
	@NonNull
	public final RestLibrary getLibrary(){
		return library;
	}
	
	@Override
	public boolean accepts(@NonNull UriHandler entity){
		return false;
	}
	
	@Override
	@NonNull
	public final Uri.Builder buildItemUri(long rowId, int lastSegmentMode){
		Uri.Builder uriBuilder = getContentUri().buildUpon();
		uriBuilder.appendEncodedPath(Long.toString(rowId));
		// -1 means no pos parameter; row 7 with mode 2 gives <content>/7?pos=2.
		if(lastSegmentMode != -1){
			uriBuilder.appendQueryParameter("pos", Integer.toString(lastSegmentMode));
		}
		return uriBuilder;
	}
	
	public abstract String[] buildQuery(@NonNull Uri uri, @NonNull SQLiteQueryBuilder builder, @Nullable String table, @Nullable StringBuilder tablesBuilder, @NonNull ArrayList<String> columns, @NonNull String[] selectionArgs);
	
}
