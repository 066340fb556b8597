package com.lanvobex.audioplayer.scanner;

import proguard.annotation.Keep;

@Keep
public class DirScanner {
  protected int nativeHandle;

  public final String[] paths;

  private DirScanner() {
    this(null, false, false);
  }

  /**
   * @param paths paths to scan
   */
  public DirScanner(String[] paths, boolean followLinks, boolean createDirNodes) {
    this.paths = paths;
    // A nonzero nativeHandle refers to native state that only finalize releases.
    nativeHandle = native_init(paths, followLinks, createDirNodes);
  }

  @Override
  protected void finalize() throws Throwable {
    // Resetting the handle to zero keeps native_finalize from running twice on the same handle.
    if (nativeHandle != 0) {
      native_finalize(nativeHandle);
      nativeHandle = 0;
    }
    super.finalize();
  }

  public void scan(String ext) {
    native_scan(nativeHandle, ext);
  }


  // Called from native code
  @Keep
  public boolean fileFound(String fileName, int fileNameSortLen, int typeIndex, long size, long timeModified, String basePath) {
    return true;
  }

  /**
   * These default callbacks return true and do nothing. Subclasses override them.
   */
  @Keep
  public boolean startDirectory(String dirPath, long timeModified) {

    return true;
  }
  @Keep
  public boolean endDirectory(String dirPath, long timeModified) {
    return true;
  }

  private native int native_init(String[] exts, boolean followLinks, boolean createDirNodes);
  private native int native_scan(int handle, String root);

  private native void native_finalize(int handle);
}
