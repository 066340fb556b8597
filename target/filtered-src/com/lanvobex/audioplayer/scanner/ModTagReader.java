package com.lanvobex.audioplayer.scanner;

/**
 * Static native entry points only. The constructor is private, so callers don't create instances.
 */
public final class ModTagReader {
	static {
		new ModTagReader();
	}
	private ModTagReader() {
	}

	public final static native void native_begin_metrics();

	public final static native String native_dump_metrics();

	/**
	 * Results are written into the passed tagAndMeta.
	 */
	public final static native int native_scan_file(TagReader tagReader, long pos, String path, int newFD, int reserved1,
			int scanDepth, TagAndMeta tagAndMeta);
}
