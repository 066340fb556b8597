package common;

import com.lanvobex.audioplayer.scanner.DirScannerAPI;
import com.lanvobex.audioplayer.scanner.folder.Dirent;

/**
 * A directory walk's worker: DirScanner.scanDir hands it to the native walk, which reports each
 * directory and file to it, and it reads directories through the native directory stream of its
 * Companion.
 */
public abstract class ScanWorker implements DirScannerAPI.Callbacks {
   public static final Companion Companion = new Companion();

   /**
    * Static wrappers over the native directory stream. A handle from openDir has to be passed to
    * closeDir.
    */
   public static final class Companion {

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
}
