/*
 * Static helpers for paths, file names, extensions and titles, storage prefixes, character
 * sanitizing for keys, time and sample-rate text, query-parameter and number parsing, and finding
 * a Cursor row by its id. The path helpers use plain string searches for '/' and '.', and several
 * of them only act when the dot or slash sits at index 2 or later. The cursor lookups try cheap
 * guesses before scanning rows. When they find no match they move the cursor back to where it was
 * on entry, but when they find one they leave it on the row they found.
 */
package unnamed;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Comparator;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class DataUtils {
    private static final String TAG = "DataUtils";

    private static final Pattern EMPTY_PATTERN = null;
    /**
     * Precompiled patterns for splitting on ';' and '=', so one Pattern object is reused for each
     * split.
     */
    public static final Pattern SEMICOLON_PATTERN = Pattern.compile(";");
    public static final Pattern EQUALS_PATTERN = Pattern.compile("=");

    // Sanitizes in place
    public static void sanitize(StringBuilder sb, int start, int end) {
        // Clamps end to the last char but does not check start, and both bounds are inclusive.
        // Letters and digits of any script, plus space - $ @ ! = . and comma, are kept, and every
        // other char becomes '_', e.g. "a/b:c?" becomes "a_b_c_".
        if (end >= sb.length()) {
            end = sb.length() - 1;
        }
        for (int i = start; i<=end; i++) {
            char c = sb.charAt(i);
            if (Character.isLetterOrDigit(c)
                    || c == ' ' || c == '-' || c == '$' || c == '@' || c == '!' || c == '=' || c == '.' || c == ',') {
                continue;
            }
            sb.setCharAt(i, '_');
        }
    }

    /**
     * The name with every char that sanitize replaces turned into '_', for use in preference keys and
     * resource names.
     */
    public static String sanitizeKey(String name) {
        // An empty name gives end -1, so the loop does not run and "" comes back.
        StringBuilder sb = new StringBuilder(name);
        sanitize(sb, 0, sb.length() - 1);
        return sb.toString();
    }

    public static void sanitize(CharArrayBuffer cb, int start, int end) {
        // Uses the same rule as the StringBuilder version, but it is bounded by sizeCopied, the
        // count of valid chars, rather than by the array length.
        if (end >= cb.sizeCopied) {
            end = cb.sizeCopied - 1;
        }
        for (int i = start; i<=end; i++) {
            char c = cb.data[i];
            if (Character.isLetterOrDigit(c)
                    || c == ' ' || c == '-' || c == '$' || c == '@' || c == '!' || c == '=' || c == '.' || c == ',') {
                continue;
            }
            cb.data[i] = '_';
        }
    }

    public static String getFileName(String uri) {
        // '\' is tried only when the string has no '/', so a mixed path splits at its last forward
        // slash. "C:\music\a.mp3" gives "a.mp3", and a string with neither separator comes back
        // whole.
        int pos = uri.lastIndexOf('/');
        if (pos == -1) {
            pos = uri.lastIndexOf('\\');
        }
        if (pos != -1) {
            uri = uri.substring(pos+1);
        }
        return uri;
    }

    public static String getLastSegment(String name) {
        // One trailing slash is ignored. For "/a/b/", end drops to 4 and the search restarts
        // before it, finds the slash at 2, and returns "b". A lone "/" gives "".
        int pos = name.lastIndexOf('/');
        if (pos != -1) {
            int end = name.length();
            if (pos == end-1) {
                end--;
                pos = name.lastIndexOf('/', end-1);
            }
            name = name.substring(pos+1, end);
        }
        return name;
    }

    public static String getDirectoryPart(String name) {
        int pos = name.lastIndexOf('/');
        // A slash at index 0 or 1 leaves the name unchanged, so "/a" stays "/a". Otherwise the
        // trailing slash is kept, e.g. "music/a.mp3" gives "music/".
        if (pos > 1) {
            name = name.substring(0, pos+1);
        }
        return name;
    }

    public static String getRootSegment(String name) {
        // Every absolute path has the root "/". For a relative path the root is the part before
        // the first slash, e.g. "sd/music" gives "sd".
        if (name.startsWith("/")) {
            name = "/";
        } else {
            int pos = name.indexOf('/');
            if (pos != -1) {
                name = name.substring(0, pos);
            }
        }
        return name;
    }

    public static String getPathAfterRoot(String name) {
        // Returns everything after the first slash, so "/a/b" gives "a/b". With no slash the
        // result is "".
        int pos = name.indexOf('/');
        if (pos == -1) {
            name = "";
        } else {
            name = name.substring(pos + 1);
        }
        return name;
    }

    public static
    @NonNull
    String getNameWithoutExtension(@NonNull String fileName) {
        // The dot must be at index 2 or later, so ".mp3" and "a.mp3" come back unchanged while
        // "ab.mp3" gives "ab". The search covers the whole string, dots in directory names
        // included.
        int pos = fileName.lastIndexOf('.');
        if (pos > 1) {
            fileName = fileName.substring(0, pos);
        }
        return fileName;
    }

    // e.g. ".mp3"
    public static
    String getExtensionWithDot(String fileName) {
        // Uses the same index-2 rule as getNameWithoutExtension, so "a.mp3" yields "" while
        // "ab.mp3" yields ".mp3".
        int pos = fileName.lastIndexOf('.');
        if (pos > 1) {
            fileName = fileName.substring(pos, fileName.length());
        } else {
            fileName = "";
        }
        return fileName;
    }

    // e.g. "mp3"
    public static
    String getExtensionWithoutDot(String fileName) {
        // Returns "" when the dot is missing or sits at index 0 or 1.
        int pos = fileName.lastIndexOf('.');
        if (pos > 1) {
            fileName = fileName.substring(pos+1, fileName.length());
        } else {
            fileName = "";
        }
        return fileName;
    }

    @Nullable
    public static String getTitleFromPath(@Nullable String path) {
        // Null and "" are passed back unchanged. The content-URI test is made on the raw path so
        // that the chosen substring can be percent-decoded at the end.
        if (path == null || path.length() == 0) return path;
        boolean uri = SafUtils.isContentUri(path);

        int start = path.lastIndexOf('/');
        if (start == -1) start = 0;
        else start++;

        // Skip leading characters below 'A' and underscores
        final int length = path.length();
        // E.g. "/music/01 - Song.mp3": the digits, spaces and dash after the last slash are all
        // below 'A' and are skipped, so the title starts at 'S', and the last dot cuts it to
        // "Song". Lowercase letters sort above 'A', so they end the skip.
        for (; start<length; start++) {
            char c = path.charAt(start);
            if (c >= 'A' && c != '_') break;
        }

        int ext = path.lastIndexOf('.');

        // Without an extension after the title start, the whole path is used
        String s = ext != -1 && ext > start ? path.substring(start, ext) : path;
        // Only content URIs are decoded, so a "%20" in a plain file path stays as it is.
        return uri? Uri.decode(s) : s;
    }

    /**
     * Shown as "-:--" for a negative time, or for a zero time when it is a duration.
     */
    public static final char[] PLACEHOLDER_TIME = new char[] {'-', ':', '-', '-'};
    public static void appendTimeMillis(@NonNull StringBuilder res, int millis, boolean dur) {
        // Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2.
        int secs = (millis + 500) / 1000;
        appendTime(res, secs, dur);
    }

    public static void appendTime(@NonNull StringBuilder res, int secs, boolean dur) {
        // With dur set, zero shows the placeholder. A zero time without dur still prints "0:00".
        if (secs < 0 || (secs == 0 && dur)) {
            res.append(PLACEHOLDER_TIME);
        } else {
            int seconds = secs % 60;
            // Under an hour the minutes are not padded, so 125 gives "2:05". From one hour on,
            // 3725 gives hours 1, minutes 62 % 60 = 2 and seconds 5, which prints as "1:02:05".
            if (secs < 60 * 60) {
                res.append(secs / 60).append(':');
            } else {
                int hours = secs / (60 * 60);
                int minutes = secs / 60 % 60;
                res.append(hours).append(':');
                if (minutes < 10) res.append('0');
                res.append(minutes).append(':');
            }
            if (seconds < 10) res.append('0');
            res.append(seconds);
        }
    }

    public static String bufferToString(CharArrayBuffer cb) {
        // A null buffer, null data or no copied chars all give "", never null.
        return cb == null || cb.data == null || cb.sizeCopied <= 0? "" : new String(cb.data, 0, cb.sizeCopied);
    }

    public static final byte[] readRawResourceBytes(Context context) {
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(R.raw.audio_extensions_array);
            ReadableByteChannel rbc = Channels.newChannel(is);
            // The resource's length is not known in advance, so the bytes are gathered in a
            // growing ByteBuffer and copied out at the end.
            ByteBuffer bb = ByteBuffer.allocate(10*1024);
            final int BLOCK_SIZE = 10*1024;
            while (rbc.read(bb) != -1) {
                // The buffer doubles whenever less than one block is free. The new capacity is
                // twice the old one, so at least one block stays free after the copy. As a result
                // read never gets a full buffer, and the loop ends only at end of stream.
                if (bb.remaining() < BLOCK_SIZE) {
                    ByteBuffer obb = bb;
                    bb = ByteBuffer.allocate(obb.capacity() * 2);
                    ((Buffer) obb).flip();
                    bb.put(obb);
                }
            }
            // position counts the bytes read. Rewinding to 0 lets get copy them into an array of
            // exactly that size.
            int len = bb.position();
            byte[] buf = new byte[len];
            ((Buffer) bb).position(0);
            bb.get(buf, 0, len);
            return buf;
        } catch (IOException e) {
            Log.e(TAG, "e", e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }


    public static String longestMatchingPrefix(String[] prefixes, String key) {
        String res = null;
        int len = 0;

        for (String prefix : prefixes) {
            // regionMatches with ignoreCase fails when the prefix is longer than the key. A later
            // match replaces the current one only if it is strictly longer, so among equal lengths
            // the first wins. E.g. {"/sd", "/sdcard/"} with "/SDCard/Music" gives "/sdcard/", and
            // no match gives null.
            if (key.regionMatches(true, 0, prefix, 0, prefix.length())
                    && (res == null || prefix.length() > len)) {
                res = prefix;
                len = res.length();
            }
        }

        return res;
    }

    public static String[] removeRedundantPrefixes(String[] prefixes) {
        TreeSet<String> slashed = new TreeSet<>();/* natural String ordering */

        outer:
        for (String prefix : prefixes) {
            for (String other: prefixes) {
                if (prefix.equals(other)) continue;

                if (prefix.startsWith(withTrailingSlash(other))) {
                    continue outer;
                }
            }
            slashed.add(prefix);
        }

        // The TreeSet also merges duplicates, so its size differs when prefixes were removed or
        // repeated. Only then is a new, sorted array returned; otherwise the input array itself
        // comes back in its own order.
        if (slashed.size() != prefixes.length) {
            String[] newPrefixes = new String[slashed.size()];
            return slashed.toArray(newPrefixes);
        }

        return prefixes;
    }

    public static String withTrailingSlash(String s) {
        // Null and "" are returned as they are. "a" becomes "a/", and "a/" is left unchanged.
        if (s != null && s.length() > 0 && s.charAt(s.length()-1) != '/') s += '/';

        return s;
    }

    public static final class ReverseCaseInsensitiveComparator implements Comparator {
        @SuppressWarnings("unchecked")
        @Override
        public final int compare(Object lhs, Object rhs) {
            // Negating compareToIgnoreCase gives a descending, case-insensitive order, in which a
            // string comes before its own proper prefixes. Both arguments must be Strings, or the
            // casts throw ClassCastException.
            return -((String)lhs).compareToIgnoreCase((String)rhs);
        }
    }

    @Nullable
    public static String findMatchingPrefix(String name, SortedMap<String, ?> prefixes) {
        // Only the name is lowercased, with Locale.ROOT, and the keys are compared as they are, so
        // a key with uppercase ASCII letters never matches. The first matching key in the map's
        // order wins. Under ReverseCaseInsensitiveComparator, that is the longest matching key.
        name = name.toLowerCase(Locale.ROOT);

        for (String item : prefixes.keySet()) {
            if (name.startsWith(item)) {
                return item;
            }
        }

        return null;
    }

    public static boolean isModernVmRuntime() {
        // Needs KitKat or newer and a java.vm.version whose part before the first dot parses to 2
        // or more, so "2.1.0" gives true and "1.6.0" gives false. A missing property, a missing or
        // leading dot, or a non-numeric major version all give false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return false;

        String str = System.getProperty("java.vm.version");
        if (str == null) return false;

        try {
            int index = str.indexOf('.');
            // java.vm.version=2.1.0
            if (index > 0) {
                int major = Integer.parseInt(str.substring(0, index), 10);
                return major >= 2;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    public static String formatSampleRate(int sampleRate) {
        // 0 shows "-", and 44100 keeps its decimal as "44.1". Other rates are cut to whole kHz, so
        // 48000 gives "48" and 22050 gives "22".
        if (sampleRate == 0) return "-";
        return sampleRate == 44100? "44.1" :String.valueOf(sampleRate / 1000);
    }

    public static String formatSampleRateWithLabel(String label, int sampleRate) {
        // The zero check comes first, so a zero rate shows a bare "-" without the label.
        if (sampleRate == 0) return "-";
        return UiUtils.formatOne(label, formatSampleRate(sampleRate));
    }

    private static int findCachedPosition(@NonNull Cursor cursor, int idColumnId, long id, final int curPos) {
        // Tries two guesses before any scan: first the row the cursor is on, then the curPos hint.
        // A hit on the hint leaves the cursor there, and a miss moves it back. Returns -1 when
        // neither row has the id or the column does not exist.
        if (cursor.getColumnCount() <= idColumnId) return -1;

        int res = -1;
        int cachedPos = cursor.getPosition();
        if (cachedPos >= 0) {
            try {
                // A cursor parked before the first or after the last row has no current row to
                // read, so the first guess is skipped.
                if (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
                    long l = cursor.getLong(idColumnId);
                    if (l == id) {
                        return cachedPos;
                    }
                }
            } catch (CursorIndexOutOfBoundsException e) {
                Log.e(TAG, "", e);
            }
        }

        if (curPos != -1) {
            try {
                if (cursor.moveToPosition(curPos)) {
                    long l = cursor.getLong(idColumnId);
                    if (l == id) {
                        return curPos;
                    }
                }
                cursor.moveToPosition(cachedPos);
            } catch (CursorIndexOutOfBoundsException e) {
                Log.e(TAG, "", e);
            }
        }
        return res;
    }

    /**
     * A cursor that implements this answers findPositionById straight from getCachedPosition,
     * without reading the id column.
     */
    public static interface RowPositionSource {
        public int getCachedPosition();
    }

    public static int findPositionById(@NonNull Cursor cursor, int idColumnId, long id, final int curPos, int startPos, int endPos, boolean fullScan) {
        // The lookup order is: the RowPositionSource answer, then the current row and the curPos
        // hint, then a forward scan from startPos, then, depending on fullScan, a scan from the
        // first row. Each step runs only if the previous ones missed.
        if (cursor.getColumnCount() <= idColumnId) return -1;

        if (cursor instanceof RowPositionSource) {
            return ((RowPositionSource)cursor).getCachedPosition();
        }

        {
            int res = findCachedPosition(cursor, idColumnId, id, curPos);
            if (res != -1) return res;
        }

        int res = -1;
        // This is read after findCachedPosition has restored the cursor, so it is still the
        // caller's position. It is restored on a miss, while a hit leaves the cursor on the row it
        // found.
        int cachedPosition = cursor.getPosition();

        if (startPos != -1 && endPos >= startPos) {
            try {
                if (cursor.moveToPosition(startPos)) {
                    // Walks forward from startPos toward endPos, stopping early at the end of the
                    // cursor. This scan is skipped when startPos is -1 or endPos < startPos.
                    do {
                        int pos = cursor.getPosition();

                        long l = cursor.getLong(idColumnId);
                        if (l == id) {
                            return pos;
                        }
                        if (pos > endPos) {
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (CursorIndexOutOfBoundsException e) {
                Log.e(TAG, "", e);
            }
        }

        // The whole cursor is scanned only when fullScan is false
        if (!fullScan) {
            try {
                // Position -1 parks the cursor before the first row, so moveToNext visits row 0
                // first.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    long l = cursor.getLong(idColumnId);
                    if (l == id) {
                        return cursor.getPosition();
                    }
                }
            } catch (CursorIndexOutOfBoundsException e) {
                Log.e(TAG, "", e);
            }
        }

        cursor.moveToPosition(cachedPosition);
        return res;
    }

    public static int findPositionByKeys(@NonNull Cursor cursor, long id1, long id2) {
        // A row matches only when column 0 equals id1 and column 1 equals id2. The current row is
        // checked first and returned without moving the cursor. The position tests short-circuit
        // before getLong, so a cursor parked outside the rows goes straight to the scan.
        if (cursor.getColumnCount() <= 0) return -1;

        int res = -1;
        int cachedPosition = cursor.getPosition();

        if (cachedPosition < 0 || cachedPosition >= cursor.getCount() || cursor.getLong(0) != id1 || cursor.getLong(1) != id2) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long l = cursor.getLong(0);
                if (l == id1) {
                    l = cursor.getLong(1);
                    if (l == id2) {
                        return cursor.getPosition();
                    }
                }
            }
            // On a miss the cursor goes back to where it was, and -1 is returned.
            cursor.moveToPosition(cachedPosition);
        } else {
            res = cursor.getPosition();
        }
        return res;
    }

    public static int getIntQueryParam(@Nullable Uri uri, @NonNull String param) {
        // Returns -1 for a null uri, a missing or empty parameter, or a value that is not a
        // base-10 int such as "12x". Only that last case is logged.
        int res = -1;
        if (uri == null) return res;
        String val = uri.getQueryParameter(param);
        try {
            if (val != null && val.length() != 0) {
                res = Integer.parseInt(val, 10);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "uri=" + uri + " param=" + param + " value=" + val, e);
        }
        return res;
    }

    public static long getLongQueryParam(@Nullable Uri uri, @NonNull String param) {
        // Follows the same rules as getIntQueryParam, but the fallback is 0 rather than -1, so a
        // stored 0 and a missing value look the same.
        long res = 0;
        if (uri == null) return res;
        String val = uri.getQueryParameter(param);
        try {
            if (val != null && val.length() != 0) {
                res = Long.parseLong(val, 10);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "uri=" + uri + " param=" + param + " value=" + val, e);
        }
        return res;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public static long parseLongOrZero(@Nullable String val) {
        // Returns 0 for null, "" or unparsable text such as "12x", which is logged. A value beyond
        // the long range also throws NumberFormatException and so gives 0.
        long res = 0;
        try {
            if (val != null && val.length() != 0) {
                res = Long.parseLong(val, 10);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "value=" + val, e);
        }
        return res;
    }
}
