package com.lanvobex.audioplayer.scanner;

import common.PathUtils;
import common.SafResolver;
import common.ScanCancelState;
import common.ScanRequest;
import common.ScanTask;
import common.ScanUtils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public class DirAndSAFScanner extends DirScanner {

	public static final String[] excludedPaths = {":/Android/obb",};

	public static final String[] basicProjection = {
			"document_id",
			"_display_name",
			"mime_type",
			"_size",
			"last_modified",
	};

	public static final String[] extendedProjection = {
			"document_id",
			"_display_name",
			"mime_type",
			"_size",
			"last_modified",

			"url",
			"duration",
			"flags",
			"track_alt",
	};

	/**
	 * The first five columns match the other projections, so their column indices line up.
	 */
	public static final String[] extendedProjectionWithFlags = {
			"document_id",
			"_display_name",
			"mime_type",
			"_size",
			"last_modified",

			"url",
			"duration",
			"flags",
			"track_alt",
			"__flags",
	};


	public static boolean sScanEnabled;

	public final boolean recursive;
	public final boolean subdirs;
	public final boolean ignoreNoMedia;
	public final Context context;

	public final boolean multiThreaded;

	public final SafResolver safResolver;

	public final ScanCancelState cancelState = new ScanCancelState();

    public DirAndSAFScanner(Context context, boolean multiThreaded, String[] exclusions, boolean recursive, boolean ignoreNoMedia) {
        this(context, multiThreaded, exclusions, recursive, true, ignoreNoMedia, new SafResolver());
    }

    /**
     * @param subdirs used to enable/disable subdirectories scanning
     */
	public DirAndSAFScanner(Context context, boolean multiThreaded, String[] exclusions, boolean recursive, boolean subdirs, boolean ignoreNoMedia, SafResolver safResolver) {
		super(recursive, subdirs, ignoreNoMedia, exclusions);
		this.recursive = recursive;
		this.subdirs = subdirs;
		this.ignoreNoMedia = ignoreNoMedia;
		this.context = context;
		this.multiThreaded = multiThreaded;
		this.safResolver = safResolver;
	}

	@Override public void close() {
		// The flag is set before the resolver and base class are closed, so running workers can
		// see the cancellation.
		if (multiThreaded) { // cancelState needed only for multi-threaded scanning
			if (cancelState != null) cancelState.cancelled = true;
		}

		safResolver.close();

		super.close();
	}

	@Override public void scanPath(Object path, String optPathStr) {
		if (!ScanUtils.isSafPath(optPathStr)) {
			super.scanPath(path, optPathStr);
			return;
		}
		String safPath = PathUtils.normalize(optPathStr);
		Uri treeUri = safResolver.resolve(context, safPath);
		String dispName = ScanUtils.getDisplayName(safPath);

		ScanRequest request = new ScanRequest(safPath, path, treeUri);

		try {
			if (multiThreaded) {
				ArrayBlockingQueue<ScanTask> queue = new ArrayBlockingQueue<>(1000, true); // fair queue
				queue.add(new ScanTask(request, safPath, dispName, 32, path));	// add an entry to scan the directory itself

				scanWithThreads(queue, true);
			} else {
				// The scan time is in whole seconds, e.g. 1700000000123 ms gives 1700000000.
				long now = System.currentTimeMillis() / 1000;
				// Runs as worker 0 with no queue, directly on the calling thread.
				new ScanThread(context, 0, null, exclusions, recursive, subdirs, ignoreNoMedia, this, now, true, cancelState).scan(request, safPath, dispName, 32, path);
			}
		} catch (IllegalStateException ex) {
			Log.e("DirAndSAFScanner", ex.toString());
		}
	}

	/**
	 * Starts six worker threads sharing one queue, cancel state and scan time, then joins each in
	 * turn. The counter drops once per thread per pass, so the method returns after a single pass
	 * over all six.
	 */
	public final void scanWithThreads(ArrayBlockingQueue queue, boolean checkCancel) {
		// do the scan
		long now = System.currentTimeMillis() / 1000;
		ScanThread[] threads = new ScanThread[6];
		for (int i = 0; i < 6; i++) {
			threads[i] = new ScanThread(context, i, queue, exclusions, recursive, subdirs, ignoreNoMedia, this, now, checkCancel, cancelState);
			threads[i].start();
		}

		int running = 6;
		while (running > 0) {
			for (int i = 0; i < 6; i++) {
				ScanThread st = threads[i];
				if (st.isAlive()) {
					// If the join is interrupted, the thread is flagged and the wait moves on to
					// the next thread without waiting for this one to finish.
					try {st.join();} catch (InterruptedException ex) {
						Log.e("DirAndSAFScanner", "", ex);
						st.interrupted = true;
					}
				}
				running--;
			}
		}
	}

	// =================== Scan native methods ===================

	public static final class Dirent {

		public static final int DT_REG = 8;
		public static final int DT_DIR = 4;

		/**
		 * These are octal literals for the file-type bits of st_mode, e.g. 0100000 is 32768.
		 */
		public static final int S_IFREG = 0100000;
		public static final int S_IFDIR = 040000;

		public int	d_type;

		public String d_name;
		public int st_mode;
		public long st_size;
		public long st_mtime;
	}

	public static native int native_readdir(long dirPtr, Dirent direntPtr);
	public static native void native_closedir(long dirPtr);
	public static native long native_fdopendir(int safDocumentIdFileFd);


}
