/*
 * Java side of a native directory walker. The constructor creates a native handle from the policy
 * flags and root paths, scan and scanDir pass that handle to native code, and close frees it once
 * and sets it to zero. Native code reports entries through the DirScannerAPI.Callbacks methods.
 * The defaults here return true and give every directory the same token; subclasses can override
 * them.
 */
package com.lanvobex.audioplayer.scanner.folder;

import common.ScanSink;
import common.ScanWorker;

import com.lanvobex.audioplayer.scanner.DirScannerAPI;

import java.io.IOException;

public abstract class DirScanner implements DirScannerAPI.Callbacks, AutoCloseable {
	/**
	 * Nonzero while native state exists; close zeroes it after release, so close and finalize
	 * never free it twice.
	 */
	public long nativeHandle;

	public final String[] rootPaths;
	/**
	 * One shared object returned by startDirectory for every directory, so the default callbacks
	 * keep no per-directory state.
	 */
	public final Object directoryToken;

	private DirScanner() { this(false, false, false, null);}

	public DirScanner(final boolean showHiddenPolicy
			, final boolean followFolderSymlinks, final boolean returnEmptyFolders
			, final String[] pathes
	) {
		this.rootPaths = pathes;
		directoryToken = new Object();
		nativeHandle = native_init(showHiddenPolicy, followFolderSymlinks, returnEmptyFolders, pathes);
	}

	/**
	 * Frees the handle if close was never called; close is virtual, so a subclass close such as
	 * DirAndSAFScanner's runs here too.
	 */
	@Override
	public final void finalize() {
		if (nativeHandle != 0) {
			close();
		}
	}

	/**
	 * The worker fills the callbacks slot, so its callbacks, not this scanner's, receive the
	 * entries; the native result is returned as is.
	 */
	public final int scanDir(String path, int maxScanDepth, ScanSink callbackCtx, ScanWorker depthContext) {
		return native_scan_dir(nativeHandle, path, maxScanDepth , callbackCtx, depthContext);
	}

	/**
	 * Scan one path
	 */
	public void scan(String path ) {
		// No callback context is passed, this object receives the callbacks, and the native result
		// is discarded.
		native_scan(nativeHandle, path, null, this);
	}

	@Override public void close() {
		if (nativeHandle != 0) {
			native_release(nativeHandle);
			nativeHandle = 0;
		}
	}

	@Override
	public boolean endDirectory(String path, Object dirToken) throws IOException {
		return true;
	}

	@Override
	public boolean fileFound(String path, int type, int mode, int flags, long size, long modified, long fileId,
			String name, String dirPath, String extension, Object dirToken) throws IOException {
		return true;
	}

	@Override
	public Object startDirectory(String path, String name, String parentPath, long modified, int depth,
			Object parentToken) throws IOException {
		return directoryToken;
	}

	private final native long native_init(boolean showHiddenPolicy, boolean followFolderSymlinks,
			boolean returnEmptyFolders, String[] paths);

	private final native void native_release(long handle);

	private final native int native_scan(long handle, String path, Object callbackCtx,
			DirScannerAPI.Callbacks callbacks);

	private final native int native_scan_dir(long handle, String path, int maxScanDepth, Object callbackCtx,
			DirScannerAPI.Callbacks callbacks);
}
