package unnamed;

import android.net.Uri;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Pairs a library entity with its uri; both are required and fixed at construction.
 */
public final class UriEntity {

  @NonNull
  public final Uri uri;

  @NonNull
  public final LibraryEntity entity;

  public UriEntity(@NonNull final LibraryEntity entity, @NonNull final Uri uri) {
    this.uri = uri;
    this.entity = entity;
  }

  @Override
  public final String toString() {
    return super.toString() + " uri=" + uri + " entity=" + entity;
  }

}
