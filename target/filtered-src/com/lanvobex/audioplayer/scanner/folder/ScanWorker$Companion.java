package com.lanvobex.audioplayer.scanner.folder;

import common.ScanWorker;

/**
 * Static wrappers over the native directory stream. A handle from openDir has to be passed to
 * closeDir.
 */
public final class ScanWorker$Companion {

   public static final long openDir(int fd) {
      return ScanWorker.Companion.native_fdopendir(fd);
   }

   public static final int readDir(long dir, Dirent d) {
      return ScanWorker.Companion.native_readdir(dir, d);
   }

   public static final void closeDir(long dir) {
      ScanWorker.Companion.native_closedir(dir);
   }

   private final native int native_readdir(long dir, Dirent d);

   private final native long native_fdopendir(int fd);

   private final native void native_closedir(long dir);
}
