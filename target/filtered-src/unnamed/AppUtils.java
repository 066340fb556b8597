package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.RestProvider;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;

import org.eclipse.jdt.annotation.NonNull;

public final class AppUtils {
    /**
     * Deletes only top-level .jpg/.png files in the album and artist art directories. The
     * selected_* directories are left alone.
     */
    public static void clearArtCache() {
        if (AppCacheDirs.albumArtDir != null) {
            // The filter is used only for its side effect; returning false leaves the listing
            // empty, and the result is ignored.
            AppCacheDirs.albumArtDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    final String fileName = file.getName();
                    if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
                        file.delete();
                    }
                    return false;
                }
            });
        }
        if (AppCacheDirs.artistArtDir != null) {
            AppCacheDirs.artistArtDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    final String fileName = file.getName();
                    if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
                        file.delete();
                    }
                    return false;
                }
            });
        }
    }

    @NonNull
    public static RunnableHandler mainHandler = new RunnableHandler(Looper.getMainLooper()) {};

    /**
     * Returns "<baseName> N" with N one above the highest numeric suffix. For "Playlist", the
     * prefix is "Playlist " (9 chars), so the 1-based SUBSTR starts at 10. With "Playlist 3" and
     * "Playlist 7" present this returns "Playlist 8"; with none, "Playlist 1". A non-numeric
     * suffix casts to 0. fieldName and tableName are concatenated into the SQL and must be plain
     * identifiers. '%' or '_' in baseName act as LIKE wildcards. Matching ignores case.
     */
    public static String nextNumberedName(@NonNull final RestProvider provider, @NonNull final String baseName, @NonNull final String fieldName, @NonNull final String tableName) {
        final String selection = baseName + " ";
        final int prefixLen = selection.length() + 1;

        Cursor c = provider.rawQueryWithArgs("SELECT SUBSTR(" + fieldName + ", " + prefixLen + ") FROM " + tableName + " WHERE "
                                             + fieldName + " LIKE ? COLLATE NOCASE ORDER BY CAST(SUBSTR(" + fieldName + ", " + prefixLen
                                             + ") AS INTEGER)" + " DESC LIMIT 1", new String[] {
                selection + "%"
        });
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    return selection + (c.getInt(0) + 1);
                }
            } finally {
                c.close();
            }
        }
        return selection + 1;
    }

    public static String resolveVolumeName(final Context context, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                String volumeId = null;
                if (SafUtils.isRelativePath(path)) {
                    volumeId = DataUtils.getRootSegment(path);
                } else if (path.startsWith("/storage/")) {
                    // Strips "/storage/". Only an exact volume root qualifies.
                    // "/storage/ABCD-1234" gives the id "ABCD-1234" (9 chars, '-' at index 4).
                    // "/storage/emulated/0" maps to the internal-storage label. Anything longer
                    // yields no id.
                    volumeId = path.substring(9);
                    if (volumeId.length() != 9 || volumeId.charAt(4) != '-') {
                        if (volumeId.startsWith("emulated/") && volumeId.length() == 10 && Character.isDigit(volumeId.charAt(9))) {
                            path = context.getString(R.string.Internal_storage);
                            return path;
                        }
                        volumeId = null;
                    }
                }
                if (!TextUtils.isEmpty(volumeId)) {
                    final StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                    // Both branches use hidden platform classes through reflection. Any failure is
                    // logged and the path is returned unchanged.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        final Object[] volumes = (Object[]) StorageManager.class.getMethod("getVolumeList").invoke(sm);
                        final Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                        // Method getDescription(Context context)
                        final Method getDescription = storageVolumeClazz.getMethod("getDescription", Context.class);
                        // String getUuid()
                        final Method getUuid = storageVolumeClazz.getMethod("getUuid");
                        if (volumes != null) for (final Object volume : volumes) {
                            if (volume != null && TextUtils.equals((String) getUuid.invoke(volume), volumeId)) {
                                // get volume's share name
                                final String description = (String) getDescription.invoke(volume, context);
                                if (!TextUtils.isEmpty(description)) {
                                    // For example, "<description> (ABCD-1234)". Without a
                                    // description the path is kept.
                                    path = description + " (" + volumeId + ")";
                                }
                                break;
                            }
                        }
                    } else {
                        final Object volumeInfo = StorageManager.class.getMethod("findVolumeByUuid", String.class).invoke(sm, volumeId);
                        if (volumeInfo != null) {
                            final Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
                            final Method getDisk = volumeInfoClass.getMethod("getDisk");
                            final Object disk = getDisk.invoke(volumeInfo);
                            if (disk != null) {
                                // String getDescription()
                                final Method getDescription = disk.getClass().getMethod("getDescription");
                                final String description = (String) getDescription.invoke(disk);
                                if (!TextUtils.isEmpty(description)) {
                                    path = description + " (" + volumeId + ")";
                                }
                            }
                        }
                    }
                }
            } catch (final Throwable t) {
                Log.e("AppUtils", "", t);
            }
        }
        return path;
    }

    ////////////////////////////////////////////// Foreground protector //////////////////////////////////////////////
    private static BroadcastReceiver noopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {}
    };

    /* Sends an ordered foreground-protector broadcast to this application's registered receivers. */
    public static void requestForegroundProtector(final Context context) {
        try {
            final Context ctx = context.getApplicationContext();
            final Intent i = new Intent("com.lanvobex.audioplayer.ACTION_FOREGROUND_PROTECTOR")
                    .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND);
            i.setPackage(ctx.getPackageName());

            ctx.sendOrderedBroadcast(i, null, noopReceiver, mainHandler.handler, Activity.RESULT_OK, null, null);
        } catch (Throwable e) {
            Log.e("AppUtils", "", e);
        }
    }
}
