package unnamed;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.milk.data.MilkRestProvider;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Loads presets from MilkRestProvider and keeps track of the current one.
 */
public final class NowPlaying {
 /**
  * Shared by all instances, so each loadId stays unique across NowPlaying objects; it starts at 1
  * and only grows.
  */
 @NonNull
 protected static final AtomicInteger loadCounter = new AtomicInteger(1);

 private Application application;
 private int lastSource;
 private MilkRestProvider provider;
 private Thread thread;
 public int advance = 0;
 public PresetRecord current;
 public Uri currentUri;
 /** NowPlaying-owned cursor, query from provider. It is null before first query and after close call. */
 public Cursor cursor;
 /** Reused for querying the current preset details */
 public Cursor reusableCursor;
 /** Incremented each time cursor instance changes (on each successfully loadUri call) */
 protected int loadId = loadCounter.get();
 private String[] selectionArgs = new String[1];
 private HashMap _appLabels = new HashMap(8);
 private PackageManager packageManager;

 public NowPlaying(Application pApplication, Thread pThread) {
  application = pApplication;
  // The system service is tried first. Otherwise the client is used only to reach the in-process
  // provider instance and is released right after.
  provider = (MilkRestProvider)application.getApplicationContext().getSystemService("MilkRestProvider");
  if (provider == null) {
   final ContentProviderClient client = application.getContentResolver().acquireContentProviderClient(MilkRestUris.getAuthority());
   provider = (MilkRestProvider)client.getLocalContentProvider();
   client.release();
  }
  thread = pThread;
  packageManager = application.getPackageManager();
 }

 /**
  * Also clears currentUri, so reloadCurrent does nothing until the next successful load.
  */
 public final void closeCursor() {
  if (cursor != null) {
   cursor.close();
   cursor = null;
   currentUri = null;
  }
 }

 /** Sets the advance mode and reloads 'current'. */
 public final boolean setAdvance(int pNewValue) {
  // Only modes 0..3 that differ from the current one are applied; anything else returns false
  // without reloading.
  if (pNewValue >= 0 && pNewValue <= 3 && pNewValue != advance) {
   advance = pNewValue;
   // Mode 3 reshuffles with the current preset placed first before reloading.
   if (advance == 3 && current != null) {
    final long id = current.id;
    PresetTables.shuffleOne(provider.getWritableDatabase(), id);
   }
   return reloadCurrent(false);
  }
  return false;
 }

 /** Reload and update 'current'. Does nothing if currentUri is null or current is null. */
 public final boolean reloadCurrent(boolean pForce) {
  boolean res = false;
  if (current != null && currentUri != null) {
   // Rebuilds the uri from currentUri plus the current id, keeping only flt and the new adv; e.g.
   // id 42, flt=x, mode 3 gives .../42?flt=x&adv=3.
   final Uri.Builder b = currentUri.buildUpon();
   b.appendEncodedPath(Long.toString(current.id));
   b.clearQuery();

   String s = currentUri.getQueryParameter("flt");
   if (!TextUtils.isEmpty(s)) {
    b.appendQueryParameter("flt", s);
   }

   b.appendQueryParameter("adv", Integer.toString(advance));
   final Uri uri = b.build();
   int status = loadUri(uri, pForce);
   // Positive status means loaded; -5 means the id was not found, -6 a null or empty query.
   if (status > 0) {
    res = true;
   }
  }
  return res;
 }

 /** Load uri into cursor/currentUri. May keep cursor open if uri/flt doesn't change. */
 public final int loadUri(Uri pUri, boolean pForce) {
  int res = loadUriCore(pUri, pForce);
  // current is refreshed only on a positive status.
  return updateCurrent(res);
 }

 public final int loadUriCore(Uri pUri, boolean pForce) {
  int res = 0;

  // pUri must be non-null here, as both the adv and flt reads use it. -1 means adv was absent or
  // invalid, so the current mode is kept.
  int advance = MilkRestUris.parseAdvance(pUri);
  if (advance == -1) {
   advance = this.advance;
  }
  boolean sameAdvance = this.advance == advance;

  String filter = pUri.getQueryParameter("flt");

  Uri.Builder uriB = null;
  // A trailing all-digit segment moves from the path into the fragment, e.g. /milk_presets/42
  // becomes path /milk_presets, fragment 42. A path ending in '/' or a non-numeric last segment is
  // kept as is.
  uri_b:
  {
   if (pUri == null) {
    uriB = null;
    break uri_b;
   }
   uriB = pUri.buildUpon();
   String path = pUri.getEncodedPath();
   if (path == null || path == null) {
    break uri_b;
   }
   int len = path.length();
   int slash = path.lastIndexOf('/');
   if (slash == len - 1) {
    break uri_b;
   }
   for (int i = slash + 1; i < len; i++) {
    char c = path.charAt(i);
    if (c < '0' || c > '9') {
     break uri_b;
    }
   }
   if (slash >= 0) {
    uriB.encodedPath(path.substring(0, slash));
   } else {
    uriB.encodedPath(null);
   }
   uriB.encodedFragment(path.substring(slash + 1));
  }

  // All query parameters are dropped and only flt and adv are re-added, so the comparison below
  // ignores others such as pos.
  uriB.query(null);

  if (!TextUtils.isEmpty(filter)) {
   uriB.appendQueryParameter("flt", filter);
  }
  if (advance != -1) {
   uriB.appendQueryParameter("adv", Integer.toString(advance));
  }

  Uri uri = uriB.build();
  boolean requeryCursor = true;

  // The open cursor is kept only when the load is not forced, the mode is unchanged, path and
  // query match, and either the sort setting is unchanged or the mode is 3.
  if (cursor != null && currentUri != null && pForce == false && sameAdvance && (lastSource == SortSettings.Counter.value || this.advance == 3) && uri.getEncodedPath().equals(currentUri.getEncodedPath())
    && TextUtils.equals(uri.getEncodedQuery(), currentUri.getEncodedQuery())) { // Even if lastSource == SortSettings.Counter.value but it is still the first query on uri (cursor == null) we need to requery
   requeryCursor = false;
   res = 1;
  }

  if (requeryCursor) {
   if (uri == null) {
    throw new AssertionError();
   }
   // This local cursor shadows the field. A null or empty result leaves the previous cursor and
   // currentUri in place.
   Cursor cursor = provider.query(uri, null, null, null, null);
   if (cursor == null) {
    res = -6;
    Log.e("MilkRestNowPlaying", "got null filesCursor");
   } else if (cursor.getCount() == 0) {
    res = -6;
    Log.e("MilkRestNowPlaying", "got empty filesCursor");
    cursor.close();
   } else {
    // Positions on a real row so queryCurrent can read it.
    if (cursor.isBeforeFirst()) {
     cursor.moveToFirst();
    }
    // closeCursor nulls currentUri; it is set again two lines below.
    closeCursor();
    this.cursor = cursor;
    currentUri = uri;
    res = 1;
    loadId = loadCounter.incrementAndGet();
   }
  }

  // The target id comes from the last path segment of the uri as passed in; 0 means no seek.
  long toAbsId = MilkRestUris.parseId(pUri);
  if (res > 0 && toAbsId != 0 && cursor != null) {
   // The preset id is read from the cursor's last column.
   final int idColumn = cursor.getColumnCount() - 1;
   // The pos hint is ignored in mode 3.
   final int posHint = this.advance != 3 ? parsePosHint(pUri) : -1;
   if (!seekToId(cursor, idColumn, toAbsId, posHint)) {
    res = -5;
   }
  }

  // On failure, falls back to the first row of whichever cursor the field holds, which may be the
  // previous one, and reports success.
  if (res < 0) {
   if (cursor != null && cursor.moveToFirst()) {
    Log.e("MilkRestNowPlaying", "toUriCore failed to move, using first item " + " uri=" + pUri);
    res = 1;
   } else {
    Log.e("MilkRestNowPlaying", "toUriCore failed to load/move res=" + res + " uri=" + pUri);
   }
  }
  // The mode and sort snapshot are committed only on success.
  if (res > 0) {
   this.advance = advance;
   lastSource = SortSettings.Counter.value;
  }
  return res;
 }

 /**
  * Tries the current row, then the hint, then a full scan. On a miss the original position is
  * restored.
  */
 public static boolean seekToId(Cursor pCursor, int pIdColumn, long pAbsId, int pPosHint) {
  if (pCursor.getColumnCount() <= pIdColumn) {
   return false;
  }
  int pos = pCursor.getPosition();
  if (pos >= 0) { // 0 is first element, pos -1 is before first element
   try {
    if (pCursor.getLong(pIdColumn) == pAbsId) {
     return true;
    }
   } catch (CursorIndexOutOfBoundsException e) {
    Log.e("MilkRestNowPlaying", "", e);
   }
  }
  if (pPosHint != -1) {
   try {
    if (pCursor.moveToPosition(pPosHint) && pCursor.getLong(pIdColumn) == pAbsId) {
     return true;
    }
    // Restores the position after a hint miss before scanning.
    pCursor.moveToPosition(pos);
   } catch (CursorIndexOutOfBoundsException e) {
    Log.e("MilkRestNowPlaying", "", e);
   }
  }
  try {
   pCursor.moveToPosition(-1);
   while (pCursor.moveToNext()) {
    if (pCursor.getLong(pIdColumn) == pAbsId) {
     return true;
    }
   }
  } catch (CursorIndexOutOfBoundsException e) {
   Log.e("MilkRestNowPlaying", "", e);
  }
  pCursor.moveToPosition(pos);
  return false;
 }

 /**
  * Returns -1 when pos is absent or not an integer.
  */
 private static int parsePosHint(Uri pUri) {
  String str = pUri.getQueryParameter("pos");
  int res = -1;
  if (str != null) {
   try {
    res = Integer.parseInt(str);
   } catch (Exception e) {
    Log.w("MilkRestNowPlaying", "posHint=" + str, e);
   }
  }
  return res;
 }

 /**
  * Cached per package, including the fallback to the package name, so each package is looked up
  * once. Null or empty returns "" and is not cached.
  */
 private String appLabel(String pPackage) {
  String res = "";
  if (!TextUtils.isEmpty(pPackage)) {
   res = (String)_appLabels.get(pPackage);
   if (res == null) {
    try {
     final ApplicationInfo ai = packageManager.getApplicationInfo(pPackage, 0);
     res = packageManager.getApplicationLabel(ai).toString();
    } catch (PackageManager.NameNotFoundException e) {
    }
    if (TextUtils.isEmpty(res)) {
     res = pPackage;
    }
    _appLabels.put(pPackage, res);
   }
  }
  return res;
 }

 public final int updateCurrent(int pStatus) {
  if (pStatus > 0) {
   current = queryCurrent();
  }
  return pStatus;
 }

 private PresetRecord queryCurrent() {
  PresetRecord res = null;
  Cursor c = null;
  // Needs the cursor to sit on a valid row.
  if (currentUri != null && cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
   long id = cursor.getLong(0);
   PresetRecord lastPresetRecord = current;
   // The shared args array is reused for both the requery path and the raw query.
   selectionArgs[0] = Long.toString(id);
   // Requeries the kept cursor with the new id instead of compiling a new query. getCount forces
   // the rows to load.
   if (reusableCursor instanceof SQLiteCursor) {
    SQLiteCursor sc = (SQLiteCursor)reusableCursor;
    sc.setSelectionArguments(selectionArgs);
    try {
     if (!sc.requery() || sc.isClosed()) {
     } else {
      sc.getCount();
      c = reusableCursor;
     }
    } catch (IllegalStateException e) {
     Log.e("MilkRestNowPlaying", e.getMessage());
    }
   }
   // Fallback query; its cursor becomes the reusable one for later calls.
   if (c == null) {
    // @formatter:off
    final String q = "SELECT milk_preset_containers.uri||milk_preset_containers.uri_extra"
      + ", milk_preset_containers.name"    // app_package
      + ", milk_preset_containers.type"
      + ", milk_presets.fragment"
      + ", milk_presets.author"              // author
      + ", milk_presets.name"    // name
      + ", milk_presets.rating "
      + " FROM milk_presets INNER JOIN milk_preset_containers ON milk_preset_containers._id = milk_presets.parent_id"
      + " WHERE milk_presets._id=?";
    // @formatter:on
    final Cursor cc = provider.getWritableDatabase().rawQuery(q, selectionArgs);
    reusableCursor = cc;
    c = cc;
   }
   if (c != null) {
    if (c.moveToFirst()) {
     String uri = c.getString(0);
     // A null uri or title becomes "".
     if (uri == null) {
      uri = "";
     }
     String title = c.getString(5);
     if (title == null) {
      title = "";
     }
     res = new PresetRecord(id, currentUri, uri, appLabel(c.getString(1)), c.getInt(2), c.getString(3), c.getString(4), title, c.getInt(6), loadId, cursor.getPosition(), cursor.getCount(), lastSource, advance);
     // Keeps the previous instance when equal, so callers can detect no change by identity.
     if (res.equals(lastPresetRecord)) {
      res = lastPresetRecord;
     }
    } else {
     Log.e("MilkRestNowPlaying", "empty cursor");
    }
   } else {
    Log.e("MilkRestNowPlaying", "null cursor");
   }
  }
  return res;
 }
}
