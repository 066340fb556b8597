/*
 * Bridges plain file paths and Storage Access Framework document URIs, so that files on other
 * volumes can be opened, renamed and deleted. Volume mount paths come from hidden StorageManager
 * methods called by reflection: getVolumeInfos from API 23, getLegacyVolumes on 19 to 22.
 * getAllowedRoots joins these with the app's persisted tree permissions into a SortedMap from
 * lower-cased folder paths to RootInfo. Other methods look up an entry with
 * DataUtils.findMatchingPrefix, and buildDocumentUri turns it into a document URI. Paths starting
 * with "content:" are used as URIs directly. Other paths not starting with '/' are resolved
 * against tree permissions through resolveTreeUri.
 */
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

public final class SafUtils {
    /**
     * Read with getLong(0) in getDocumentLastModified and openFileForWrite; it equals
     * DocumentsContract.Document.COLUMN_LAST_MODIFIED.
     */
    private static final String[] queryColumns = new String[]{"last_modified"};

    /**
     * Uses the hidden StorageManager.findVolumeByUuid through reflection. Returns null below API
     * 23, when no volume or disk is found for uuid, or when any reflective step fails.
     */
    public static String getVolumeDescription(Context context, String uuid) {
        if (Build.VERSION.SDK_INT >= 23) {
            // "storage" is the value of Context.STORAGE_SERVICE.
            StorageManager storageManager = (StorageManager) context.getSystemService("storage");
            try {
                // Every lookup happens before the first invoke, so a device lacking any of these
                // classes or methods throws here, and the error is logged.
                Method findVolumeByUuid = StorageManager.class.getMethod("findVolumeByUuid", String.class);
                Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
                Class<?> diskInfoClass = Class.forName("android.os.storage.DiskInfo");
                Method getDisk = volumeInfoClass.getMethod("getDisk", new Class[0]);
                Method getDescription = diskInfoClass.getMethod("getDescription", new Class[0]);
                Object volume = findVolumeByUuid.invoke(storageManager, new Object[]{uuid});
                if (volume != null) {
                    Object disk = getDisk.invoke(volume, new Object[0]);
                    if (disk != null) {
                        return (String) getDescription.invoke(disk, new Object[0]);
                    }
                }
            } catch (Throwable th) {
                Log.e("SAFUtils", "", th);
            }
        }
        return null;
    }

    public static boolean isRelativePath(String path) {
        return !(path == null || path.length() <= 0 || path.charAt(0) == '/' || isContentUri(path));
    }

    public static boolean isContentUri(String path) {
        // Case-sensitive check for the "content:" prefix. It needs more than 8 chars, so
        // "content:" alone is rejected. path must not be null.
        return path.length() > 8 && path.charAt(0) == 'c' && path.charAt(1) == 'o' && path.charAt(2) == 'n' && path.charAt(3) == 't' && path.charAt(4) == 'e' && path.charAt(5) == 'n' && path.charAt(6) == 't' && path.charAt(7) == ':';
    }

    /**
     * Returns the provider's last_modified for a relative path covered by a persisted tree. It
     * returns -1 when no tree covers the path, the query gives null or no rows, or anything
     * throws.
     */
    public static long getDocumentLastModified(Context context, @NonNull String path) {
        Cursor cursor;
        String[] parts = new String[3];
        Uri resolveTreeUri = resolveTreeUri(context, path, parts);
        if (resolveTreeUri != null) {
            try {
                // Appends parts[2], the "root:rest" id set by resolveTreeUri, under the
                // permission's tree URI.
                resolveTreeUri = DocumentsContract.buildDocumentUriUsingTree(resolveTreeUri, parts[2]);
                cursor = context.getContentResolver().query(resolveTreeUri, queryColumns, null, null, null);
                if (cursor != null) {
                    long lastModified = -1;
                    if (cursor.moveToNext()) {
                        lastModified = cursor.getLong(0);
                    }
                    cursor.close();
                    return lastModified;
                }
            } catch (Throwable th) {
                Log.e("SAFUtils", "", th);
            }
        }
        return -1;
    }

    /**
     * Writes root, rest and the document id "root:rest" into parts, which needs length >= 3.
     * Returns the first persisted permission whose path is "/tree/root:rest" or a folder above it,
     * or null. For example, root R and rest P give the id "R:P" and the target
     * "/tree/R:P".
     */
    public static Uri resolveTreeUri(Context context, String path, String[] parts) {
        String rootSegment = DataUtils.getRootSegment(path);
        String pathAfterRoot = DataUtils.getPathAfterRoot(path);
        String documentId = rootSegment + ":" + pathAfterRoot;
        // Uri.getPath gives the decoded path of a permission URI, so the target is built in the
        // same "/tree/id" form for a direct prefix test.
        String targetPath = "/tree/" + documentId;
        parts[0] = rootSegment;
        parts[1] = pathAfterRoot;
        parts[2] = documentId;
        Iterator it = context.getContentResolver().getPersistedUriPermissions().iterator();
        while (it.hasNext()) {
            UriPermission uriPermission = (UriPermission) it.next();
            Uri permissionUri = uriPermission.getUri();
            String treePath = permissionUri.getPath();
            // The prefix must end at a folder boundary. "/tree/R:Mu" is rejected for
            // "/tree/R:Music/a" because the next char is 's', while "/tree/R:Music" is accepted.
            // The length test comes first, so charAt never reads past the end.
            if (targetPath.startsWith(treePath) && (targetPath.length() == treePath.length() || treePath.endsWith(":")
                    || treePath.endsWith("/") || targetPath.charAt(treePath.length()) == '/')) {
                return permissionUri;
            }
        }
        return null;
    }

    /**
     * Returns the first permission whose path, from its seventh char on, is documentId or a folder above
     * it, case-sensitively, or null.
     */
    public static Uri findPersistedUri(Context context, String documentId) {
        Iterator it = context.getContentResolver().getPersistedUriPermissions().iterator();
        while (it.hasNext()) {
            UriPermission uriPermission = (UriPermission) it.next();
            Uri uri = uriPermission.getUri();
            String path = uri.getPath();
            // compares against the permission path without its "/tree/" prefix
            int treePrefixLength = 6;
            int len = path.length() - treePrefixLength;
            // For the path "/tree/R:Music", len is 7. The id "R:Music/a" matches because its char
            // 7 is '/', but "R:Musical" does not. regionMatches is false when documentId is
            // shorter than len.
            if (documentId.regionMatches(0, path, treePrefixLength, len) && (documentId.length() == len || path.endsWith(":")
                    || path.endsWith("/") || documentId.charAt(len) == '/')) {
                return uri;
            }
        }
        return null;
    }

    @Nullable
    public static ParcelFileDescriptor openDescriptor(Context context, @NonNull String path, String mode) {
        char charAt = path.charAt(0);
        if (charAt != '/') {
            if (isContentUri(path)) {
                return openContentDescriptor(context, path, mode);
            }
            if (isRelativePath(path)) {
                return openTreeDescriptor(context, path, mode);
            }
        }
        return null;
    }

    /**
     * Returns null when no persisted tree covers path or the open throws.
     */
    public static ParcelFileDescriptor openTreeDescriptor(Context context, String path, String mode) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        String[] parts = new String[3];
        Uri resolveTreeUri = resolveTreeUri(context, path, parts);
        if (resolveTreeUri != null) {
            try {
                resolveTreeUri = DocumentsContract.buildDocumentUriUsingTree(resolveTreeUri, parts[2]);
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(resolveTreeUri, mode);
            } catch (Throwable th) {
                Log.e("SAFUtils", "", th);
            }
        }
        return parcelFileDescriptor;
    }

    /**
     * Any throw while parsing or opening is logged and gives null.
     */
    private static ParcelFileDescriptor openContentDescriptor(Context context, String uriString, String mode) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = openUriDescriptor(context, Uri.parse(uriString), mode);
        } catch (Throwable th) {
            Log.e("SAFUtils", "", th);
        }
        return parcelFileDescriptor;
    }

    /**
     * ContentResolver.openFileDescriptor throws FileNotFoundException when the provider cannot
     * open the URI; that error is logged here and null is returned.
     */
    private static ParcelFileDescriptor openUriDescriptor(Context context, Uri uri, String mode) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, mode);
        } catch (Throwable th) {
            Log.e("SAFUtils", "", th);
        }
        return parcelFileDescriptor;
    }

    /**
     * Absolute paths go to FileProvider.getUriForFile, which throws IllegalArgumentException for
     * files outside the authority's configured paths. Content URIs are parsed as they are.
     * Relative paths need a matching allowedRoots entry; without one the result is null.
     */
    @Nullable
    public static Uri getUriForPath(Context context, @NonNull String authority, @NonNull String path, @NonNull SortedMap allowedRoots) {
        if (path.charAt(0) != '/') {
            if (isContentUri(path)) {
                return Uri.parse(path);
            }
            if (isRelativePath(path)) {
                context.getContentResolver();
                String allowedPath = DataUtils.findMatchingPrefix(path, allowedRoots);
                if (allowedPath != null) {
                    RootInfo rootInfo = (RootInfo) allowedRoots.get(allowedPath);
                    if (rootInfo != null) {
                        return buildDocumentUri(rootInfo, path);
                    }
                    // Reached when the matched key maps to no RootInfo; new Exception() only
                    // supplies a stack trace for the log.
                    Log.e("SAFUtils", "no info for allowedPath=" + allowedPath, new Exception());
                }
                return null;
            }
        }
        return FileProvider.getUriForFile(context, authority, new File(path));
    }

    /**
     * Returns null below API 23. If reflection fails after the map is created, whatever entries
     * were added so far are returned.
     */
    @TargetApi(23)
    public static HashMap getVolumeInfos(Context context, boolean invisibleOnly) {
        if (Build.VERSION.SDK_INT >= 23) {
            System.currentTimeMillis();
            HashMap hashMap = new HashMap();
            StorageManager storageManager = (StorageManager) context.getSystemService("storage");
            try {
                // getVolumes is not public, so it is called by reflection; a null list leaves the
                // map empty.
                List<Object> list = (List<Object>) StorageManager.class.getMethod("getVolumes", new Class[0]).invoke(storageManager, new Object[0]);
                Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
                Method getType = volumeInfoClass.getMethod("getType", new Class[0]);
                Method getState = volumeInfoClass.getMethod("getState", new Class[0]);
                Method getFsUuid = volumeInfoClass.getMethod("getFsUuid", new Class[0]);
                Method isPrimary = volumeInfoClass.getMethod("isPrimary", new Class[0]);
                Method isVisible = volumeInfoClass.getMethod("isVisible", new Class[0]);
                Method getPath = volumeInfoClass.getMethod("getPath", new Class[0]);
                if (list != null) {
                    for (Object volume : list) {
                        if (volume != null) {
                            boolean visible = ((Boolean) isVisible.invoke(volume, new Object[0])).booleanValue();
                            boolean primary = ((Boolean) isPrimary.invoke(volume, new Object[0])).booleanValue();
                            // Skips primary volumes, volumes whose type is not 0 or state is not
                            // 2, and, when invisibleOnly is set, visible volumes.
                            if ((invisibleOnly && visible) || primary
                                    || ((Integer) getType.invoke(volume, new Object[0])).intValue() != 0
                                    || ((Integer) getState.invoke(volume, new Object[0])).intValue() != 2) {
                                continue;
                            }
                            // A volume is kept only when it has both a non-empty fs uuid and a
                            // path.
                            File file = (File) getPath.invoke(volume, new Object[0]);
                            String uuid = (String) getFsUuid.invoke(volume, new Object[0]);
                            if (!TextUtils.isEmpty(uuid) && file != null) {
                                // Visible volumes map to their absolute mount path and invisible
                                // ones to the uuid itself. So with invisibleOnly true, every value is a uuid.
                                hashMap.put(uuid, DataUtils.withTrailingSlash(visible ? file.getAbsolutePath() : uuid));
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

    /**
     * Runs only on API 19 to 22 and returns null otherwise. It uses getVolumeList and maps the
     * uuid of each mounted, non-primary volume with a non-empty path to that path, passed through
     * DataUtils.withTrailingSlash.
     */
    @TargetApi(21)
    private static HashMap getLegacyVolumes(Context context) {
        if (Build.VERSION.SDK_INT < 19 || Build.VERSION.SDK_INT > 22) {
            return null;
        }
        System.currentTimeMillis();
        HashMap hashMap = new HashMap();
        StorageManager storageManager = (StorageManager) context.getSystemService("storage");
        try {
            Object[] volumes = (Object[]) StorageManager.class.getMethod("getVolumeList", new Class[0]).invoke(storageManager, new Object[0]);
            Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getPath = storageVolumeClass.getMethod("getPath", new Class[0]);
            Method isPrimary = storageVolumeClass.getMethod("isPrimary", new Class[0]);
            Method isRemovable = storageVolumeClass.getMethod("isRemovable", new Class[0]);
            Method getUuid = storageVolumeClass.getMethod("getUuid", new Class[0]);
            Method getState = storageVolumeClass.getMethod("getState", new Class[0]);
            Method getDescription = storageVolumeClass.getMethod("getDescription", new Class[]{Context.class});
            if (volumes != null) {
                for (Object volume : volumes) {
                    if (volume != null) {
                        String path = (String) getPath.invoke(volume, new Object[0]);
                        boolean primary = ((Boolean) isPrimary.invoke(volume, new Object[0])).booleanValue();
                        ((Boolean) isRemovable.invoke(volume, new Object[0])).booleanValue();
                        String uuid = (String) getUuid.invoke(volume, new Object[0]);
                        String state = (String) getState.invoke(volume, new Object[0]);
                        getDescription.invoke(volume, new Object[]{context});
                        // A volume without a uuid is keyed by DataUtils.getFileName of its path
                        // instead.
                        if (TextUtils.isEmpty(uuid)) {
                            uuid = DataUtils.getFileName(path);
                        }
                        if (path != null && path.length() > 0 && !primary && "mounted".equals(state) && !TextUtils.isEmpty(uuid)) {
                            hashMap.put(uuid, DataUtils.withTrailingSlash(path));
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // A reflective failure ends the loop, and the entries collected before it are
            // returned.
            Log.e("SAFUtils", "", th);
        }
        return hashMap;
    }

    /**
     * Builds a new map on each call, so a map kept by a caller does not reflect permissions
     * granted or released later. A permission becomes an entry only when it is writable, its tree
     * id splits into uuid and relative path, and that uuid has a volume path.
     */
    @TargetApi(21)
    @NonNull
    public static SortedMap getAllowedRoots(Context context) {
        System.currentTimeMillis();
        // Both volume maps skip primary volumes, so trees on a primary volume add no entry.
        HashMap volumeInfos = Build.VERSION.SDK_INT >= 23 ? getVolumeInfos(context, false) : getLegacyVolumes(context);
        SortedMap allowedRoots = new TreeMap(new DataUtils.ReverseCaseInsensitiveComparator());
        Iterator it;
        try {
            it = context.getContentResolver().getPersistedUriPermissions().iterator();
            while (it.hasNext()) {
                UriPermission uriPermission = (UriPermission) it.next();
                if (uriPermission.isWritePermission()) {
                    Uri uri = uriPermission.getUri();
                    if (uri != null) {
                        try {
                            // getTreeDocumentId throws for a URI that is not a tree URI; the inner
                            // catch logs it and moves on to the next permission.
                            String treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
                            if (!TextUtils.isEmpty(treeDocumentId)) {
                                // Searching from index 1 and requiring colon > 0 rules out an
                                // empty uuid. "X:Music" gives uuid "X" and relativePath "Music",
                                // while "X:" gives an empty relativePath.
                                int colon = treeDocumentId.indexOf(':', 1);
                                if (colon > 0) {
                                    String uuid = treeDocumentId.substring(0, colon);
                                    String relativePath = treeDocumentId.substring(colon + 1);
                                    String rootPath = (String) volumeInfos.get(uuid);
                                    if (!TextUtils.isEmpty(rootPath)) {
                                        // Lower-cased because buildDocumentUri compares it with
                                        // the lower-cased target path.
                                        rootPath = rootPath.toLowerCase(Locale.ROOT);
                                        RootInfo rootInfo = new RootInfo();
                                        rootInfo.permissionUri = uri;
                                        rootInfo.rootPath = rootPath;
                                        rootInfo.uuid = uuid;
                                        // The key is lower-cased with Locale.ROOT, the same form
                                        // rootPath gets.
                                        allowedRoots.put((DataUtils.withTrailingSlash(rootPath) + DataUtils.withTrailingSlash(relativePath)).toLowerCase(Locale.ROOT), rootInfo);
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            Log.e("SAFUtils", "", th);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            Log.e("SAFUtils", "", th);
        }
        return allowedRoots;
    }

    /**
     * Logs and returns null when no key in allowedRoots matches path.
     */
    @Nullable
    public static Uri getUriForAllowedPath(@NonNull SortedMap allowedRoots, @NonNull String path) {
        Uri documentUri;
        String allowedPath = DataUtils.findMatchingPrefix(path, allowedRoots);
        if (allowedPath == null) {
            Log.e("SAFUtils", "not allowed, path=" + path);
            documentUri = null;
        } else {
            documentUri = buildDocumentUri((RootInfo) allowedRoots.get(allowedPath), path);
        }
        return documentUri;
    }

    @Nullable
    private static Uri buildDocumentUri(RootInfo rootInfo, String path) {
        // Only the prefix test uses the lower-cased copy. docPath is cut from the original path,
        // so the id keeps the path's own case. With rootPath "/storage/x/" and uuid "X", the path
        // "/storage/X/Music/a.mp3" gives the id "X:Music/a.mp3".
        String lowerPath = path.toLowerCase(Locale.ROOT);
        if (rootInfo.permissionUri != null && !TextUtils.isEmpty(rootInfo.rootPath) && lowerPath.startsWith(rootInfo.rootPath) && !TextUtils.isEmpty(rootInfo.uuid)) {
            String docPath = path.substring(rootInfo.rootPath.length());
            // The remainder is empty when path is the root itself, and no document URI is made for
            // it.
            if (TextUtils.isEmpty(docPath)) {
                Log.e("SAFUtils", "bad docPath=" + docPath + " path=" + path + " info.rootPath=" + rootInfo.rootPath, new Exception());
            } else {
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(rootInfo.permissionUri, rootInfo.uuid + ":" + docPath);
                // Reads the id back from the built URI and checks that the part before the first
                // colon after index 0 still equals rootInfo.uuid; otherwise it logs and returns
                // null.
                String documentId = DocumentsContract.getDocumentId(documentUri);
                int colon = documentId.indexOf(':', 1);
                if (colon < 0) {
                    Log.e("SAFUtils", "bad docId=" + documentId + " docUri=" + documentUri, new Exception());
                } else {
                    String uuid = documentId.substring(0, colon);
                    String rest = documentId.substring(colon + 1);
                    if (uuid == null || !uuid.equals(rootInfo.uuid) || rest == null) {
                        Log.e("SAFUtils", "bad docId=" + documentId + " docUri=" + documentUri, new Exception());
                    } else {
                        return documentUri;
                    }
                }
            }
        } else {
            Log.e("SAFUtils", "bad info=" + rootInfo + " for path=" + path, new Exception());
        }
        return null;
    }

    /**
     * Returns false when allowedRoots is null, no allowed root matches, the URI can't be built, or
     * the provider refuses or throws.
     */
    public static boolean deleteFile(String path, ContentResolver contentResolver, SortedMap allowedRoots) {
        if (allowedRoots != null) {
            String allowedPath = DataUtils.findMatchingPrefix(path, allowedRoots);
            if (allowedPath != null && deleteDocument(path, allowedPath, contentResolver, allowedRoots)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each failure is logged and gives false; otherwise the boolean from
     * DocumentsContract.deleteDocument is returned.
     */
    private static boolean deleteDocument(String path, String allowedPath, ContentResolver contentResolver, SortedMap allowedRoots) {
        RootInfo rootInfo = (RootInfo) allowedRoots.get(allowedPath);
        if (rootInfo == null) {
            Log.e("SAFUtils", "no info for allowedPath=" + allowedPath, new Exception());
            return false;
        }
        Uri documentUri = buildDocumentUri(rootInfo, path);
        if (documentUri == null) {
            Log.e("SAFUtils", "bad docUri for path=" + path);
            return false;
        }
        try {
            if (DocumentsContract.deleteDocument(contentResolver, documentUri)) {
                return true;
            }
        } catch (Throwable th) {
            Log.e("SAFUtils", "docUri=" + documentUri, th);
        }
        return false;
    }

    /**
     * Builds a new allowedRoots map on every call, repeating the volume and permission lookups.
     * When modifiedAt is given, slot 0 is set to -1 and then to the document's last_modified
     * before the open. A failed query leaves -1 but does not stop the open. Returns null when the
     * path is under no allowed root or the open throws.
     */
    @Nullable
    public static ParcelFileDescriptor openFileForWrite(Context context, @NonNull String path, @NonNull String mode, @Nullable long[] modifiedAt) {
        Uri documentUri = getUriForAllowedPath(getAllowedRoots(context), path);
        try {
            if (documentUri != null) {
                ContentResolver contentResolver = context.getContentResolver();
                if (modifiedAt != null) {
                    modifiedAt[0] = -1;
                    try {
                        Cursor query = contentResolver.query(documentUri, queryColumns, null, null, null);
                        if (query != null) {
                            if (query.moveToNext()) {
                                modifiedAt[0] = query.getLong(0);
                            }
                            query.close();
                        }
                    } catch (Throwable th) {
                        Log.e("SAFUtils", "", th);
                    }
                }
                return contentResolver.openFileDescriptor(documentUri, mode);
            }
        } catch (Throwable th) {
            Log.e("SAFUtils", "", th);
        }
        return null;
    }

    /**
     * True only for content URIs from the system external storage documents provider.
     */
    public static boolean isExternalStorageUri(Uri uri) {
        return "content".equals(uri.getScheme()) && "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Maps a document URI back to a file path by splitting its "volume:rest" id.
     * "primary:Music/a.mp3" is placed under Environment.getExternalStorageDirectory. For another
     * volume, rest is appended to its mapped path; with no mapping, "X:Music" becomes the relative
     * path "X/Music". An id with no colon, an empty volume or a throw gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String path;
        try {
            String documentId = DocumentsContract.getDocumentId(uri);
            int colon = documentId.indexOf(':');
            if (colon == -1) {
                path = null;
            } else {
                String volume = documentId.substring(0, colon);
                String rest = documentId.substring(colon + 1);
                if (TextUtils.isEmpty(volume)) {
                    path = null;
                } else if ("primary".equals(volume)) {
                    path = DataUtils.withTrailingSlash(Environment.getExternalStorageDirectory().getAbsolutePath()) + rest;
                } else {
                    String volumePath = (String) (Build.VERSION.SDK_INT >= 23 ? getVolumeInfos(context, false) : getLegacyVolumes(context)).get(volume);
                    if (volumePath != null) {
                        path = DataUtils.withTrailingSlash(volumePath) + rest;
                    } else {
                        path = volume + "/" + rest;
                    }
                }
            }
        } catch (Throwable th) {
            Log.w("SAFUtils", "uri=" + uri, th);
            path = null;
        }
        return path;
    }

    /**
     * Returns true when the file is writable, becomes writable after setWritable(true), or lies
     * under an allowed root. Any throw is logged and gives false.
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
     * Tries File.renameTo first. The document fallback passes only newFile.getName(), so it renames
     * within the same directory and ignores newFile's parent.
     */
    public static boolean renameFile(Context context, @NonNull File file, @NonNull File newFile) {
        try {
            if (file.renameTo(newFile)) {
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
                        // renameDocument returns the renamed document's URI, or null when the
                        // rename fails.
                        return DocumentsContract.renameDocument(context.getContentResolver(), documentUri, newFile.getName()) != null;
                    }
                }
            }
        } catch (Throwable th) {
            Log.e("SAFUtils", file.getAbsolutePath(), th);
        }
        return false;
    }

    /**
     * Describes one allowed tree: the volume's lower-cased mount path, the uuid used as the
     * document id prefix, and the persisted tree URI that document URIs are built under.
     * buildDocumentUri logs it through toString.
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
