package unnamed;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

public final class MilkRestUris {
 private static String authority;
 public static UriMatcher matcher;
 public static Uri baseUri;

 public static PresetTables presets;

 /**
  * Must run exactly once, before getAuthority or addUri; a second call throws AssertionError.
  */
 public synchronized static void init(String pAuthority) {
  if (authority != null) {
   throw new AssertionError();
  }
  authority = pAuthority;
  matcher = new UriMatcher(UriMatcher.NO_MATCH);
  matcher.addURI(authority, "/", 0);
  if (Build.VERSION.SDK_INT >= 18) {
   matcher.addURI(authority, "//", 0);
  }
  matcher.addURI(authority, "current_milk_preset", 1);
  baseUri = new Uri.Builder().scheme("content").authority(authority).build();

  presets = new PresetTables(pAuthority);
 }

 @NonNull
 public static String getAuthority() {
  final String res = authority;
  if (res == null) {
   throw new AssertionError();
  }
  return res;
 }

 public static void addUri(final String pAuthority, final String pPath, final int pMatchId) {
  matcher.addURI(pAuthority, pPath, pMatchId);
 }

 /**
  * Returns the last path segment as a long, e.g. /milk_presets/42 gives 42. Returns 0 for null, no
  * segments or a non-numeric segment.
  */
 public static final long parseId(final Uri pUri) {
  long res = 0;
  if (pUri != null) {
   final List<String> ps = pUri.getPathSegments();
   int size = ps.size();
   if (size > 0) {
    final String toSegment = ps.get(size - 1);
    try {
     res = Long.parseLong(toSegment);
    } catch (Exception e) {
     res = 0;
    }
   }
  }
  return res;
 }

 /**
  * Valid modes are 0..3; anything else gives -1, logged only when adv is non-empty.
  */
 public static int parseAdvance(final Uri pUri) {
  final String advS = pUri.getQueryParameter("adv");
  if (!TextUtils.isEmpty(advS)) {
   try {
    int adv = Integer.parseInt(advS, 10);
    if (adv >= 0 && adv <= 3) {
     return adv;
    }
   } catch (Throwable th) {
   }
   Log.e("MilkRest", "invalid advance for uri=" + pUri);
  }
  return -1;
 }

 /**
  * Each space-separated word becomes its own LIKE term over the concatenated columns, joined with
  * AND. No leading AND is added. Backslash is escaped first so the later escapes are not doubled.
  * Consecutive spaces yield an empty word that matches everything.
  */
 public static void appendLikeClauses(final CharSequence pFilter, final String[] pColumns, final StringBuilder pSb, final ArrayList<String> pOutArgs) {
  if (!TextUtils.isEmpty(pFilter)) {
   final String[] split = pFilter.toString().split(" ");
   for (int j = 0; j < split.length; j++) {
    String arg = split[j];
    arg = arg.replace("\\", "\\\\");
    arg = arg.replace("%", "\\%");
    arg = arg.replace("_", "\\_");
    pOutArgs.add("%" + arg + "%");
   }
   final StringBuilder colSb = new StringBuilder();
   for (int k = 0; k < pColumns.length; k++) {
    colSb.append(pColumns[k]);
    if (k < pColumns.length - 1) {
     colSb.append("||");
    } else {
     colSb.append(" LIKE ? ESCAPE '\\'");
    }
   }
   for (int i = 0; i < split.length; i++) {
    if (i != 0) {
     pSb.append(" AND ");
    }
    pSb.append(colSb);
   }
  }
 }
}
