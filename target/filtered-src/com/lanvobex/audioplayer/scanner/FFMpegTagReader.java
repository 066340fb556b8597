package com.lanvobex.audioplayer.scanner;

import proguard.annotation.Keep;

@Keep
public class FFMpegTagReader {

  public static native int native_scan_file(String path, int from, int to, TagAndMeta results, int flags);


}
