package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Query helpers for the presets tables provided by MilkRestProvider.
 */
public final class PresetTables {
 public static final String[] searchColumns = new String[] {"milk_presets.name", "milk_preset_containers.name", "milk_presets.author"};
 public final @NonNull Uri contentUri;

 /**
  * Needs MilkRestUris.init to have set the matcher and baseUri. Codes: 10001 list, 10004 stats,
  * 10002 single numeric id.
  */
 PresetTables(@NonNull String pAuthority) {
  MilkRestUris.addUri(pAuthority, "milk_presets", 10001);
  MilkRestUris.addUri(pAuthority, "milk_presets/stats", 10004);
  MilkRestUris.addUri(pAuthority, "milk_presets/#", 10002);
  contentUri = MilkRestUris.baseUri.buildUpon().appendEncodedPath("milk_presets").build();
 }

 public static Cursor queryTypeCounts(SQLiteDatabase pDB) {
  return pDB.rawQuery("SELECT milk_preset_containers.type, COUNT(*) FROM milk_preset_containers INNER JOIN milk_presets" + " ON milk_preset_containers._id=milk_presets.parent_id" + " GROUP BY milk_preset_containers.type" + " ORDER BY milk_preset_containers.type", null);
 }

 final static String[] projection = new String[] {"milk_presets._id",};

 /**
  * Both updates run in one transaction. MAX clamps RANDOM's signed 64-bit result to MIN_VALUE + 1,
  * so only the given preset holds MIN_VALUE and sorts first ascending.
  */
 public static void shuffleOne(@NonNull SQLiteDatabase db, long id) {
  db.beginTransactionNonExclusive();
  try {
   final String minLong = Long.toString(Long.MIN_VALUE);
   final String maxLong = Long.toString(Long.MIN_VALUE + 1);
   db.execSQL("UPDATE milk_presets SET shuffle_order=MAX(" + maxLong + ",RANDOM())");
   // The given preset goes first in shuffle order
   db.execSQL("UPDATE milk_presets SET shuffle_order=" + minLong + " WHERE _id=" + id);
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
  }
 }

 /**
  * E.g. id 7 and filter "ab" give contentUri/7?flt=ab.
  */
 public static Uri buildUri(Uri pContentUri, final long pId, CharSequence pFilter) {
  final Uri.Builder b = pContentUri.buildUpon();
  b.appendEncodedPath(Long.toString(pId));
  if (!TextUtils.isEmpty(pFilter)) {
   b.appendQueryParameter("flt", pFilter.toString());
  }
  return b.build();
 }

 /**
  * Fills sb and whereArgs with the filter terms, writes the sort order into q[1], and returns the
  * id-only projection.
  */
 public static String[] appendSortOrder(SQLiteQueryBuilder sqb, String filter, StringBuilder sb, ArrayList<String> whereArgs, String[] q) {
  int sort = SortSettings.Counter.value;

  sqb.setTables("milk_presets" + " INNER JOIN milk_preset_containers ON milk_preset_containers._id=milk_presets.parent_id");
  MilkRestUris.appendLikeClauses(filter, searchColumns, sb, whereArgs);

  String preset = "milk_presets.";
  String containers = "milk_preset_containers.";

  // 0x40000000 flags reverse order
  final int sortMode = sort & ~0x40000000;
  // E.g. sort 0x40000002 is mode 2 reversed: author DESC, then name DESC.
  final boolean reverse = (sort & 0x40000000) != 0;
  String col = " COLLATE UNICODE ";
  String sortOrder;
  switch (sortMode) {
   case 1:
    sortOrder = reverse ? (preset + "name" + col + " DESC," + preset + "author" + col + " DESC") : (preset + "name" + col + "," + preset + "author" + col);
    break;
   case 2:
    sortOrder = reverse ? (preset + "author" + col + " DESC," + preset + "name" + col + " DESC") : (preset + "author" + col + "," + preset + "name" + col);
    break;
   case 3:
    sortOrder = reverse ? (containers + "name DESC," + preset + "name" + col + " DESC," + preset + "author" + col + " DESC") : (containers + "name," + preset + "name" + col + "," + preset + "author" + col);
    break;
   case 4:
    // Rating runs opposite to the other keys: highest first normally, lowest first when reversed.
    sortOrder = reverse ? (preset + "rating," + containers + "type DESC," + preset + "name" + col + " DESC") : (preset + "rating DESC," + containers + "type," + preset + "name" + col);
    break;
   default:
    sortOrder = reverse ? (containers + "type DESC," + preset + "name" + col + " DESC," + preset + "author" + col + " DESC") : (containers + "type," + preset + "name" + col + "," + preset + "author" + col);
  }

  q[1] = sortOrder;

  return projection;
 }

 /**
  * The last path segment is bound as the id without a numeric check. Returns null and leaves
  * everything untouched when the path has no segments.
  */
 public static String[] appendSelection(Uri pUri, SQLiteQueryBuilder pSqlb, ArrayList<String> pWhereArgs, String[] pQ) {
  String[] projection = null;
  final List<String> qPs = pUri.getPathSegments();
  final int qPsSize = qPs.size();
  if (qPsSize > 0) {
   final String idStr = qPs.get(qPsSize - 1);
   pSqlb.setTables("milk_presets INNER JOIN milk_preset_containers ON milk_preset_containers._id=milk_presets.parent_id");
   pSqlb.appendWhere("milk_presets._id=?");
   pWhereArgs.add(idStr);
   pQ[2] = "1";
   projection = PresetTables.projection;
  }
  return projection;
 }
}
