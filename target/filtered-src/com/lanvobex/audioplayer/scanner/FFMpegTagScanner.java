package com.lanvobex.audioplayer.scanner;

import proguard.annotation.Keep;

/** Native interface to the C based tag scanner. */
@Keep
public class FFMpegTagScanner {
	public native static int native_scan_file(
			String path, 
			int idx,
			TagAndMeta tm,
			boolean adtstag, 
			boolean hinttag, 
			int proto,
			boolean forceScan);

}
