package unnamed;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Maps file paths onto Storage Access Framework document URIs using the tree permissions the app
 * holds. Failures are logged under "SAFUtils" and turned into null, false or -1 rather than
 * thrown.
 */
public final class SafUtils {
    private static final String[] queryColumns = new String[]{"last_modified"};

    /**
     * Uses the hidden StorageManager.findVolumeByUuid through reflection. Returns null below API
     * 23, when no volume or disk is found for str, or when any reflective step fails.
     */
    public static String getVolumeDescription(Context context, String str) {
        String str2 = null;
        if (Build.VERSION.SDK_INT >= 23) {
            StorageManager storageManager = (StorageManager) context.getSystemService("storage");
            try {
                Method method = StorageManager.class.getMethod("findVolumeByUuid", String.class);
                Class<?> cls = Class.forName("android.os.storage.VolumeInfo");
                Class<?> cls2 = Class.forName("android.os.storage.DiskInfo");
                Method method2 = cls.getMethod("getDisk", new Class[0]);
                Method method3 = cls2.getMethod("getDescription", new Class[0]);
                Object invoke = method.invoke(storageManager, new Object[]{str});
                if (invoke != null) {
                    Object invoke2 = method2.invoke(invoke, new Object[0]);
                    if (invoke2 != null) {
                        return (String) method3.invoke(invoke2, new Object[0]);
                    }
                }
            } catch (Throwable th) {
                Log.e("SAFUtils", "", th);
            }
        }
        return str2;
    }

    public static boolean isRelativePath(String str) {
        return (str == null || str.length() <= 0 || str.charAt(0) == '/' || isContentUri(str)) ? false : true;
    }

    public static boolean isContentUri(String str) {
        // Case-sensitive check for the "content:" prefix. It needs more than 8 chars, so
        // "content:" alone is rejected. str must not be null.
        return str.length() > 8 && str.charAt(0) == 'c' && str.charAt(1) == 'o' && str.charAt(2) == 'n' && str.charAt(3) == 't' && str.charAt(4) == 'e' && str.charAt(5) == 'n' && str.charAt(6) == 't' && str.charAt(7) == ':';
    }

    /**
     * Returns the provider's last_modified for a path under a persisted tree. Returns -1 when no
     * tree covers the path, the cursor is null or has no row, or the query throws.
     */
    public static long getDocumentLastModified(Context context, @NonNull String str) {
        Cursor query;
        // Out array for resolveTreeUri. Only index 2, the document id, is used here.
        String[] strArr = new String[3];
        Uri resolveTreeUri = resolveTreeUri(context, str, strArr);
        if (resolveTreeUri != null) {
            try {
                resolveTreeUri = DocumentsContract.buildDocumentUriUsingTree(resolveTreeUri, strArr[2]);
                query = context.getContentResolver().query(resolveTreeUri, queryColumns, null, null, null);
                if (query != null) {
                    long j = -1;
                    if (query.moveToNext()) {
                        j = query.getLong(0);
                    }
                    query.close();
                    return j;
                }
            } catch (Throwable th) {
                Log.e("SAFUtils", "", th);
            }
        }
        return -1;
    }

    /**
     * Writes root, rest and the document id "root:rest" into strArr, which needs length >= 3.
     * Returns the first persisted permission whose path is "/tree/root:rest" or a folder above it,
     * or null. For example, root R and rest P give the id "R:P" and the target
     * "/tree/R:P".
     */
    public static Uri resolveTreeUri(Context context, String str, String[] strArr) {
        Uri uri = null;
        String rootSegment = DataUtils.getRootSegment(str);
        String pathAfterRoot = DataUtils.getPathAfterRoot(str);
        str = rootSegment + ":" + pathAfterRoot;
        String str2 = "/tree/" + str;
        strArr[0] = rootSegment;
        strArr[1] = pathAfterRoot;
        strArr[2] = str;
        Iterator it = context.getContentResolver().getPersistedUriPermissions().iterator();
        while (it.hasNext()) {
            UriPermission uriPermission = (UriPermission) it.next();
            Uri uri2 = uriPermission.getUri();
            String treePath = uri2.getPath();
            if (str2.startsWith(treePath) && (str2.length() == treePath.length() || treePath.endsWith(":")
                    || treePath.endsWith("/") || str2.charAt(treePath.length()) == '/')) {
                return uri2;
            }
        }
        return uri;
    }

    /**
     * Returns the first permission whose path, from its seventh char on, is str or a folder above
     * it, case-sensitively, or null.
     */
    public static Uri findPersistedUri(Context context, String str) {
        Iterator it = context.getContentResolver().getPersistedUriPermissions().iterator();
        while (it.hasNext()) {
            UriPermission uriPermission = (UriPermission) it.next();
            Uri uri = uriPermission.getUri();
            String path = uri.getPath();
            // compares against the permission path without its "/tree/" prefix
            int i2 = 6;
            int len = path.length() - i2;
            if (str.regionMatches(0, path, i2, len) && (str.length() == len || path.endsWith(":")
                    || path.endsWith("/") || str.charAt(len) == '/')) {
                return uri;
            }
        }
        return null;
    }

    @Nullable
    public static ParcelFileDescriptor openDescriptor(Context context, @NonNull String str, String str2) {
        char charAt = str.charAt(0);
        if (charAt != '/') {
            if (isContentUri(str)) {
                return openContentDescriptor(context, str, str2);
            }
            if (isRelativePath(str)) {
                return openTreeDescriptor(context, str, str2);
            }
        }
        return null;
    }

    /**
     * Returns null when no persisted tree covers str or the open throws.
     */
    public static ParcelFileDescriptor openTreeDescriptor(Context context, String str, String str2) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        String[] strArr = new String[3];
        Uri resolveTreeUri = resolveTreeUri(context, str, strArr);
        if (resolveTreeUri != null) {
            try {
                resolveTreeUri = DocumentsContract.buildDocumentUriUsingTree(resolveTreeUri, strArr[2]);
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(resolveTreeUri, str2);
            } catch (Throwable th) {
                Log.e("SAFUtils", "", th);
            }
        }
        return parcelFileDescriptor;
    }

    private static ParcelFileDescriptor openContentDescriptor(Context context, String str, String str2) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = openUriDescriptor(context, Uri.parse(str), str2);
        } catch (Throwable th) {
            Log.e("SAFUtils", "", th);
        }
        return parcelFileDescriptor;
    }

    private static ParcelFileDescriptor openUriDescriptor(Context context, Uri uri, String str) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, str);
        } catch (Throwable th) {
            Log.e("SAFUtils", "", th);
        }
        return parcelFileDescriptor;
    }

    @Nullable
    public static Uri getUriForPath(Context context, @NonNull String str, @NonNull String str2, @NonNull SortedMap sortedMap) {
        if (str2.charAt(0) != '/') {
            if (isContentUri(str2)) {
                return Uri.parse(str2);
            }
            if (isRelativePath(str2)) {
                context.getContentResolver();
                String findMatchingPrefix = DataUtils.findMatchingPrefix(str2, sortedMap);
                if (findMatchingPrefix != null) {
                    RootInfo rootInfo = (RootInfo) sortedMap.get(findMatchingPrefix);
                    if (rootInfo != null) {
                        return buildDocumentUri(rootInfo, str2);
                    }
                    Log.e("SAFUtils", "no info for allowedPath=" + findMatchingPrefix, new Exception());
                }
                return null;
            }
        }
        return FileProvider.getUriForFile(context, str, new File(str2));
    }

    @TargetApi(23)
    public static HashMap getVolumeInfos(Context context, boolean z) {
        if (Build.VERSION.SDK_INT >= 23) {
            System.currentTimeMillis();
            HashMap hashMap = new HashMap();
            StorageManager storageManager = (StorageManager) context.getSystemService("storage");
            try {
                List<Object> list = (List<Object>) StorageManager.class.getMethod("getVolumes", new Class[0]).invoke(storageManager, new Object[0]);
                Class<?> cls = Class.forName("android.os.storage.VolumeInfo");
                Method method = cls.getMethod("getType", new Class[0]);
                Method method2 = cls.getMethod("getState", new Class[0]);
                Method method3 = cls.getMethod("getFsUuid", new Class[0]);
                Method method4 = cls.getMethod("isPrimary", new Class[0]);
                Method method5 = cls.getMethod("isVisible", new Class[0]);
                Method method6 = cls.getMethod("getPath", new Class[0]);
                if (list != null) {
                    for (Object obj : list) {
                        if (obj != null) {
                            boolean booleanValue = ((Boolean) method5.invoke(obj, new Object[0])).booleanValue();
                            boolean booleanValue2 = ((Boolean) method4.invoke(obj, new Object[0])).booleanValue();
                            // Skips primary volumes, volumes whose type is not 0 or state is not
                            // 2, and, when z is set, visible volumes.
                            if ((z && booleanValue) || booleanValue2
                                    || ((Integer) method.invoke(obj, new Object[0])).intValue() != 0
                                    || ((Integer) method2.invoke(obj, new Object[0])).intValue() != 2) {
                                continue;
                            }
                            File file = (File) method6.invoke(obj, new Object[0]);
                            String str = (String) method3.invoke(obj, new Object[0]);
                            // Only volumes with a non-empty uuid and a non-null path are kept.
                            if (!TextUtils.isEmpty(str) && file != null) {
                                // Visible volumes map to their absolute mount path and invisible
                                // ones to the uuid itself. So with z true, every value is a uuid.
                                hashMap.put(str, DataUtils.withTrailingSlash(booleanValue ? file.getAbsolutePath() : str));
                            }
                        }
                    }
                }
                return hashMap;
            } catch (Throwable th) {
                Log.e("SAFUtils", "", th);
                return hashMap;
            }
        }
        return null;
    }

    @TargetApi(21)
    private static HashMap getLegacyVolumes(Context context) {
        if (Build.VERSION.SDK_INT < 19 || Build.VERSION.SDK_INT > 22) {
            return null;
        }
        System.currentTimeMillis();
        HashMap hashMap = new HashMap();
        StorageManager storageManager = (StorageManager) context.getSystemService("storage");
        try {
            Object[] objArr = (Object[]) StorageManager.class.getMethod("getVolumeList", new Class[0]).invoke(storageManager, new Object[0]);
            Class<?> cls = Class.forName("android.os.storage.StorageVolume");
            Method method = cls.getMethod("getPath", new Class[0]);
            Method method2 = cls.getMethod("isPrimary", new Class[0]);
            Method method3 = cls.getMethod("isRemovable", new Class[0]);
            Method method4 = cls.getMethod("getUuid", new Class[0]);
            Method method5 = cls.getMethod("getState", new Class[0]);
            Method method6 = cls.getMethod("getDescription", new Class[]{Context.class});
            if (objArr != null) {
                for (Object obj : objArr) {
                    if (obj != null) {
                        String str = (String) method.invoke(obj, new Object[0]);
                        boolean booleanValue = ((Boolean) method2.invoke(obj, new Object[0])).booleanValue();
                        ((Boolean) method3.invoke(obj, new Object[0])).booleanValue();
                        String str2 = (String) method4.invoke(obj, new Object[0]);
                        String str3 = (String) method5.invoke(obj, new Object[0]);
                        method6.invoke(obj, new Object[]{context});
                        if (TextUtils.isEmpty(str2)) {
                            str2 = DataUtils.getFileName(str);
                        }
                        if (str != null && str.length() > 0 && !booleanValue && "mounted".equals(str3) && !TextUtils.isEmpty(str2)) {
                            hashMap.put(str2, DataUtils.withTrailingSlash(str));
                        }
                    }
                }
            }
        } catch (Throwable th) {
            Log.e("SAFUtils", "", th);
        }
        return hashMap;
    }

    @TargetApi(21)
    @NonNull
    public static SortedMap getAllowedRoots(Context context) {
        System.currentTimeMillis();
        HashMap volumeInfos = Build.VERSION.SDK_INT >= 23 ? getVolumeInfos(context, false) : getLegacyVolumes(context);
        SortedMap treeMap = new TreeMap(new DataUtils.ReverseCaseInsensitiveComparator());
        Iterator it;
        try {
            it = context.getContentResolver().getPersistedUriPermissions().iterator();
            while (it.hasNext()) {
                UriPermission uriPermission = (UriPermission) it.next();
                if (uriPermission.isWritePermission()) {
                    Uri uri = uriPermission.getUri();
                    if (uri != null) {
                        try {
                            String treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
                            if (!TextUtils.isEmpty(treeDocumentId)) {
                                // Searching from index 1 keeps a leading ':' from counting as the
                                // separator. For example "ABCD-1234:Music" splits into the uuid
                                // "ABCD-1234" and the path "Music".
                                int indexOf = treeDocumentId.indexOf(':', 1);
                                if (indexOf > 0) {
                                    String substring = treeDocumentId.substring(0, indexOf);
                                    String substring2 = treeDocumentId.substring(indexOf + 1);
                                    String str = (String) volumeInfos.get(substring);
                                    if (!TextUtils.isEmpty(str)) {
                                        // Lowercased because buildDocumentUri compares it against
                                        // a lowercased path.
                                        str = str.toLowerCase(Locale.ROOT);
                                        RootInfo rootInfo = new RootInfo();
                                        rootInfo.permissionUri = uri;
                                        rootInfo.rootPath = str;
                                        rootInfo.uuid = substring;
                                        treeMap.put((DataUtils.withTrailingSlash(str) + DataUtils.withTrailingSlash(substring2)).toLowerCase(Locale.ROOT), rootInfo);
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            Log.e("SAFUtils", "", th);
                        }
                    }
                }
            }
        } catch (Throwable th2) {
            Log.e("SAFUtils", "", th2);
        }
        return treeMap;
    }

    @Nullable
    public static Uri getUriForAllowedPath(@NonNull SortedMap sortedMap, @NonNull String str) {
        Uri buildDocumentUri;
        String findMatchingPrefix = DataUtils.findMatchingPrefix(str, sortedMap);
        if (findMatchingPrefix == null) {
            Log.e("SAFUtils", "not allowed, path=" + str);
            buildDocumentUri = null;
        } else {
            buildDocumentUri = buildDocumentUri((RootInfo) sortedMap.get(findMatchingPrefix), str);
        }
        return buildDocumentUri;
    }

    @Nullable
    private static Uri buildDocumentUri(RootInfo rootInfo, String str) {
        Uri uri = null;
        String lowerCase = str.toLowerCase(Locale.ROOT);
        if (rootInfo.permissionUri != null && !TextUtils.isEmpty(rootInfo.rootPath) && lowerCase.startsWith(rootInfo.rootPath) && !TextUtils.isEmpty(rootInfo.uuid)) {
            String substring = str.substring(rootInfo.rootPath.length());
            // The remainder is empty when str is the root itself, and no document URI is made for
            // it.
            if (TextUtils.isEmpty(substring)) {
                Log.e("SAFUtils", "bad docPath=" + substring + " path=" + str + " info.rootPath=" + rootInfo.rootPath, new Exception());
            } else {
                Uri documentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(rootInfo.permissionUri, rootInfo.uuid + ":" + substring);
                // Round-trip check. The id must split back at its first ':' after index 0 into
                // exactly info.uuid, so a uuid containing ':' is rejected.
                String documentId = DocumentsContract.getDocumentId(documentUriUsingTree);
                int indexOf = documentId.indexOf(':', 1);
                if (indexOf < 0) {
                    Log.e("SAFUtils", "bad docId=" + documentId + " docUri=" + documentUriUsingTree, new Exception());
                } else {
                    String substring2 = documentId.substring(0, indexOf);
                    String substring3 = documentId.substring(indexOf + 1);
                    if (substring2 == null || !substring2.equals(rootInfo.uuid) || substring3 == null) {
                        Log.e("SAFUtils", "bad docId=" + documentId + " docUri=" + documentUriUsingTree, new Exception());
                    } else {
                        uri = documentUriUsingTree;
                        return uri;
                    }
                }
            }
        } else {
            Log.e("SAFUtils", "bad info=" + rootInfo + " for path=" + str, new Exception());
        }
        return null;
    }

    /**
     * Returns false when sortedMap is null, no allowed root matches, the URI can't be built, or
     * the provider refuses or throws.
     */
    public static boolean deleteFile(String str, ContentResolver contentResolver, SortedMap sortedMap) {
        if (sortedMap != null) {
            String allowedPath = DataUtils.findMatchingPrefix(str, sortedMap);
            if (allowedPath != null && deleteDocument(str, allowedPath, contentResolver, sortedMap)) {
                return true;
            }
        }
        return false;
    }

    private static boolean deleteDocument(String str, String str2, ContentResolver contentResolver, SortedMap sortedMap) {
        RootInfo rootInfo = (RootInfo) sortedMap.get(str2);
        if (rootInfo == null) {
            Log.e("SAFUtils", "no info for allowedPath=" + str2, new Exception());
            return false;
        }
        Uri buildDocumentUri = buildDocumentUri(rootInfo, str);
        if (buildDocumentUri == null) {
            Log.e("SAFUtils", "bad docUri for path=" + str);
            return false;
        }
        try {
            if (DocumentsContract.deleteDocument(contentResolver, buildDocumentUri)) {
                return true;
            }
        } catch (Throwable th) {
            Log.e("SAFUtils", "docUri=" + buildDocumentUri, th);
        }
        return false;
    }

    @Nullable
    public static ParcelFileDescriptor openFileForWrite(Context context, @NonNull String str, @NonNull String str2, @Nullable long[] jArr) {
        Uri uriForAllowedPath = getUriForAllowedPath(getAllowedRoots(context), str);
        try {
            if (uriForAllowedPath != null) {
                ContentResolver contentResolver = context.getContentResolver();
                if (jArr != null) {
                    jArr[0] = -1;
                    try {
                        Cursor query = contentResolver.query(uriForAllowedPath, queryColumns, null, null, null);
                        if (query != null) {
                            if (query.moveToNext()) {
                                jArr[0] = query.getLong(0);
                            }
                            query.close();
                        }
                    } catch (Throwable th) {
                        Log.e("SAFUtils", "", th);
                    }
                }
                return contentResolver.openFileDescriptor(uriForAllowedPath, str2);
            }
        } catch (Throwable th2) {
            Log.e("SAFUtils", "", th2);
        }
        return null;
    }

    public static boolean isExternalStorageUri(Uri uri) {
        // True only for content URIs from the external storage documents provider.
        return "content".equals(uri.getScheme()) && "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Splits the document id at its first ':'. "primary" resolves under the external storage
     * directory, and other volumes resolve through the volume map. An unknown volume falls back to
     * the relative "uuid/rest". Non-document URIs, an empty volume part, and a null volume map
     * below API 19 all give null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String str;
        try {
            String documentId = DocumentsContract.getDocumentId(uri);
            int indexOf = documentId.indexOf(':');
            if (indexOf == -1) {
                str = null;
            } else {
                String substring = documentId.substring(0, indexOf);
                String substring2 = documentId.substring(indexOf + 1);
                if (TextUtils.isEmpty(substring)) {
                    str = null;
                } else if ("primary".equals(substring)) {
                    str = DataUtils.withTrailingSlash(Environment.getExternalStorageDirectory().getAbsolutePath()) + substring2;
                } else {
                    String volumePath = (String) (Build.VERSION.SDK_INT >= 23 ? getVolumeInfos(context, false) : getLegacyVolumes(context)).get(substring);
                    if (volumePath != null) {
                        str = DataUtils.withTrailingSlash(volumePath) + substring2;
                    } else {
                        str = substring + "/" + substring2;
                    }
                }
            }
        } catch (Throwable th) {
            Log.w("SAFUtils", "uri=" + uri, th);
            str = null;
        }
        return str;
    }

    /**
     * Also returns true for a file that stays unwritable after setWritable when its absolute path
     * matches an allowed root.
     */
    public static boolean ensureWritable(Context context, @NonNull File file) {
        try {
            if (!file.canWrite()) {
                file.setWritable(true);
                if (!file.canWrite()) {
                    if (DataUtils.findMatchingPrefix(file.getAbsolutePath(), getAllowedRoots(context)) == null) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable th) {
            Log.e("SAFUtils", file.getAbsolutePath(), th);
            return false;
        }
    }

    /**
     * Tries File.renameTo first. The document fallback passes only file2.getName(), so it renames
     * within the same directory and ignores file2's parent.
     */
    public static boolean renameFile(Context context, @NonNull File file, @NonNull File file2) {
        try {
            if (file.renameTo(file2)) {
                return true;
            }
            String absolutePath = file.getAbsolutePath();
            SortedMap allowedRoots = getAllowedRoots(context);
            String allowedPath = DataUtils.findMatchingPrefix(absolutePath, allowedRoots);
            if (allowedPath != null) {
                RootInfo rootInfo = (RootInfo) allowedRoots.get(allowedPath);
                if (!(rootInfo == null)) {
                    Uri documentUri = buildDocumentUri(rootInfo, absolutePath);
                    if (!(documentUri == null)) {
                        return DocumentsContract.renameDocument(context.getContentResolver(), documentUri, file2.getName()) != null;
                    }
                }
            }
        } catch (Throwable th) {
            Log.e("SAFUtils", file.getAbsolutePath(), th);
        }
        return false;
    }

    /**
     * rootPath is stored lowercased by getAllowedRoots. uuid is the document id prefix, and
     * permissionUri is the tree the documents are built under.
     */
    public static final class RootInfo {
        public String rootPath;
        public String uuid;
        public Uri permissionUri;

        @Override
        public final String toString() {
            return super.toString() + " rootPath=" + rootPath + " uuid=" + uuid + " permissionUri=" + permissionUri;
        }
    }
}
