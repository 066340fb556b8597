/*
 * Tracks a folder row for a scan: its path data, counts, and the database id of the virtual folder
 * once one exists. The state constants drive FileBatchWriter.flush: insert a new folder row,
 * update an existing one once, or skip straight to file inserts or updates. setVirtualFolderId
 * allows the id to be set only once.
 */
package unnamed;

import org.eclipse.jdt.annotation.Nullable;

final class FolderRecord {
    /*package*/ static final int FOLDER_RECORD_STATE_NEW_EMPTY = 0;
    /*package*/ static final int FOLDER_RECORD_STATE_UPDATE_HAS_VIRTUAL_ID = 1;
    /*package*/ static final int FOLDER_RECORD_STATE_UPDATE_HAS_REF_COUNTED_VIRTUAL_ID = FOLDER_RECORD_STATE_UPDATE_HAS_VIRTUAL_ID + 1;
    /*package*/ static final int FOLDER_RECORD_STATE_INSERT_HAS_VIRTUAL_ID = 3;

    String name;
    String parentName;
    String dirPath;
    /*package*/ @Nullable String thumb;
    /*package*/ long parentFolderId;
    /*package*/ int fileCount;
    /*package*/ int numAllFiles;
    /*package*/ int year;
    public final boolean isCue;
    /*package*/ long virtualFolderId;
    /*package*/ int state = FOLDER_RECORD_STATE_NEW_EMPTY;

    public FolderRecord(boolean isCue) {
        this.isCue = isCue;
    }

    @Override
    public final String toString() {
        return super.toString() + " state=" + this.state + " virtualFolderId=" + this.virtualFolderId + " parentFolderId=" + this.parentFolderId + " dirPath=" + this.dirPath + " name=" + this.name;
    }

    /**
     * Throws AssertionError if an id is already set, so a record can gain its virtual folder id
     * only once; the state then moves to UPDATE_HAS_VIRTUAL_ID.
     */
    final void setVirtualFolderId(long id) {
        if(virtualFolderId != 0) {
            throw new AssertionError(this);
        }
        virtualFolderId = id;
        state = FOLDER_RECORD_STATE_UPDATE_HAS_VIRTUAL_ID;
    }
}
