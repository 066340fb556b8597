package com.lanvobex.audioplayer.scanner;

import java.io.IOException;

/** The native directory scanner's interfaces. */
public interface DirScannerAPI {
  /**
   * Callbacks for a directory scan, one per directory start, directory end and file found; each may
   * throw IOException.
   */
  public interface Callbacks {
    Object startDirectory(String relPath, String name, String absPath, long dateModified, int status, Object parentData) throws IOException;
    boolean endDirectory(String path, Object data) throws IOException;
    boolean fileFound(String name, int status, int relFolderId, int playlistTrackNumber, long duration, long dateAdded, long dateModified, String folderRelPath, String absPath, String ext, Object parentData) throws IOException;
  }
}
