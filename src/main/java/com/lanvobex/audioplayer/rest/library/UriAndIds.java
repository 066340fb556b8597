/*
 * Bundles a content Uri with row ids, optional ContentValues and an optional Bundle of extra
 * parameters, and makes the group Parcelable so it can be passed around as one object.
 * writeToParcel and CREATOR form a pair: the fields go out and come back in the same fixed order.
 * The listener field is never written to the parcel, so a copy built by CREATOR always has a null
 * listener. ItemUpdate ties an instance to one Uri and a UriHandler.
 */
package com.lanvobex.audioplayer.rest.library;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.Keep;

import unnamed.UiUtils;
import unnamed.UriHandler;

/** Container class for uri + array of ids + optional values and extra params bundle
 */
@Keep
@SuppressWarnings("UnusedDeclaration")
public class UriAndIds implements Parcelable {

  @NonNull
  public final Uri uri;

  @NonNull
  public final long[] ids;

  /** Optional extra parameters
   */
  @Nullable
  public final Bundle extraParams;

  /** Optional values
   */
  @Nullable
  public final ContentValues values;

  public UriAndIds(@NonNull Uri uri, @Nullable long[] ids) {
    this(uri, ids, null, null);
  }

  public UriAndIds(@NonNull Uri uri, @Nullable long[] ids, @Nullable ContentValues values, @Nullable Bundle extraParams) {
    super();
    this.uri = uri;
    // A null ids argument becomes UiUtils.EMPTY_LONGS, so the field is filled even when the caller
    // passes no ids.
    this.ids = ids == null? UiUtils.EMPTY_LONGS : ids;
    this.values = values;
    this.extraParams = extraParams;

  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Order is uri, ids, values, extraParams; createFromParcel reads in exactly this order, so
    // both methods must change together.
    out.writeParcelable(uri, 0);
    out.writeLongArray(ids);
    out.writeParcelable(values, 0);
    out.writeParcelable(extraParams, 0);
  }

  @SuppressWarnings("rawtypes")
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

    @Override
    public Object createFromParcel(Parcel in) {
      // Uses the class loader of the anonymous Creator class to rebuild each nested Parcelable.
      Uri uri = in.readParcelable(getClass().getClassLoader());
      long[] ids = in.createLongArray();
      ContentValues values = in.readParcelable(getClass().getClassLoader());
      Bundle extraParams = in.readParcelable(getClass().getClassLoader());

      // Returns null rather than throwing when the uri or the id array could not be read back.
      return (uri != null && ids != null)? new UriAndIds(uri, ids, values, extraParams) : null;
    }

    @Override
    public Object[] newArray(int size) {
      return new UriAndIds[size];
    }
  };

  @Override
  public String toString() {
    // super.toString() adds the class name and hash, which tells instances apart in logs.
    return super.toString() + " uri=" + uri + " values=" + values + " extraParams=" + UiUtils.bundleToString(extraParams) + " ids=" + Arrays.toString(ids);
  }

  /**
   * Not parceled, so it must be set again on any instance rebuilt from a Parcel.
   */
  @Nullable
  public Listener listener;

  /**
   * Every callback does nothing; subclasses override only the events they need.
   */
  public static class EmptyListener implements Listener {
    @Override public void onItemUpdate(Context context, @NonNull UriHandler handler, @NonNull UriAndIds uriAndIds, @NonNull Uri uri) {}
    @Override public void onDelete(Context context, @NonNull UriAndIds uriAndIds, int rows) {}
    @Override public void onInsert(Context context, @NonNull UriAndIds uriAndIds, int rows) {}
  }

  public static interface Listener {
    void onItemUpdate(Context context, @NonNull UriHandler handler, @NonNull UriAndIds uriAndIds, @NonNull Uri uri);
    void onDelete(Context context, @NonNull UriAndIds uriAndIds, int rows);
    void onInsert(Context context, @NonNull UriAndIds uriAndIds, int rows);
  }

  public static final class ItemUpdate {
    @NonNull
    public final UriAndIds uriAndIds;

    @NonNull
    public final Uri uri;

    @NonNull
    public final UriHandler item;

    public ItemUpdate(@NonNull UriAndIds uriAndIds, @NonNull Uri uri, @NonNull UriHandler item) {
      super();
      this.uriAndIds = uriAndIds;
      this.uri = uri;
      this.item = item;
    }
  }
}
