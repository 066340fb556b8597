/*
 * Contract for one browsable content type: it registers its URI patterns with a UriRegistry,
 * supplies its display resources, and builds its content, item, parent and root URIs.
 */
package unnamed;

import android.net.Uri;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface UriHandler {

	boolean accepts(@NonNull UriHandler handler);

	int getIconAttr();

	int getTitleRes();

	int getPluralsRes();

	@NonNull Uri getContentUri();

	@NonNull RestLibrary getLibrary();

	public interface UriRegistry {
		void addUri(@NonNull String uri, int code, @NonNull UriHandler handler);
	}

	@NonNull Uri.Builder buildItemUri(long id, int viewType);

	@Nullable Uri getParentUri(@NonNull Uri uri);

	@Nullable Uri getRootUri(@NonNull Uri uri);

	void registerUris(@NonNull UriRegistry registrar);

}
