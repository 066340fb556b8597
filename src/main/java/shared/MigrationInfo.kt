package shared

import java.io.File

/**
 * What the migration dialog's inspect found in the source folder: the files, their count and bytes, and whether
 * reading them needs the storage permission. The copy counts the files it has copied.
 */
class MigrationInfo(
    @JvmField val files: List<File>,
    @JvmField val totalBytes: Long,
    @JvmField val needsStoragePermission: Boolean,
) {
    @JvmField val fileCount = files.size
    @Volatile @JvmField var copiedFiles = 0
}
