/*
 * Sends paths that StorageHelper marks as SAF through a SAF scan and every other path to the
 * inherited native directory scan. For a SAF path, scan resolves a tree URI and then does one of
 * two things: it builds a sealed ScanJob with one root entry for runScan, or, when doSAF is false,
 * it runs a single worker's scanSaf on the calling thread. runScan registers the shared ScanState,
 * attaches the job, starts up to workerCount workers, joins each of them, then detaches the state
 * and unregisters it. The ScanState and WorkerPool are created once per instance and used by every
 * scan it runs.
 */
package com.lanvobex.audioplayer.scanner.folder;

import common.PathUtils;
import common.ScanDefaults;
import common.ScanEntry;
import common.ScanJob;
import common.ScanOutcome;
import common.ScanRegistry;
import common.ScanResult;
import common.ScanState;
import common.ScanStateTracker;
import common.ScanStopReason;
import common.ScanWorker;
import common.SafFileRef;
import common.SafResolver;
import common.StorageHelper;
import common.WorkerPool;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Orchestrates directory scanning and SAF scanning. Owns a shared {@link WorkerPool}
 * and {@link ScanState}.
 */
public class DirAndSAFScanner extends DirScanner {
	public static final String TAG = "DirAndSAFScanner";

	public final Context ctx;
	/**
	 * When true, SAF paths go through runScan with worker threads and close requests a stop; when
	 * false, one worker scans on the caller's thread.
	 */
	public final boolean doSAF;
	public final boolean showHiddenPolicy;
	public final boolean followFolderSymlinks;
	public final boolean returnEmptyFolders;
	/**
	 * Either a new SafResolver or the one passed in, chosen by bit 0x40 of defaultsMask; close
	 * closes it.
	 */
	public final SafResolver safResolver;
	/**
	 * How many ScanWorker threads runScan tries to start; also passed to each ScanJob.
	 */
	public final int workerCount;

	public final int batchSize;

	/**
	 * The same instance is attached to every ScanJob this scanner runs and is added to
	 * scanRegistry.states.
	 */
	public final ScanState scanState;
	public final WorkerPool workerPool;

	/**
	 * Global registry of active scan states.
	 */
	public final static ScanRegistry scanRegistry = new ScanRegistry(2);

	/** Shutdown flag checked before registering new scans. */
	public static volatile boolean shutdownRequested = false;

	/**
	 * The policy flags and paths reach DirScanner first, which creates the native handle before
	 * any field here is set.
	 */
	public DirAndSAFScanner(final Context ctx, final boolean doSAF, final String[] pathes, final boolean showHiddenPolicy
			, final boolean followFolderSymlinks, final boolean returnEmptyFolders
			, final SafResolver safResolver, final int workerCount, final int defaultsMask
	) {
		super(showHiddenPolicy, followFolderSymlinks, returnEmptyFolders, pathes);

		// Bits of defaultsMask select the default resolver and the default worker count
		final SafResolver resolvedResolver = (defaultsMask & 0x40) != 0 ? new SafResolver() : safResolver;
		// Example: defaultsMask 0x40 replaces only the resolver, 0xC0 replaces both, and 0 keeps
		// both arguments.
		final int resolvedWorkerCount = (defaultsMask & 0x80) != 0 ? ScanDefaults.WORKER_COUNT : workerCount;

		this.ctx = ctx;
		this.doSAF = doSAF;
		this.showHiddenPolicy = showHiddenPolicy;
		this.followFolderSymlinks = followFolderSymlinks;
		this.returnEmptyFolders = returnEmptyFolders;
		this.safResolver = resolvedResolver;
		this.workerCount = resolvedWorkerCount;
		this.batchSize = 1000; // hardcoded

		scanState = new ScanState();
		workerPool = new WorkerPool(3, this);
	}

	/**
	 * The stop is requested before the resolver and then the native handle are released;
	 * DirScanner.finalize can also reach this method.
	 */
	@Override public void close() {
		if (doSAF) {
			scanState.requestStop(ScanStopReason.EXTERNAL);
		}
		safResolver.close();
		super.close();
	}

	/**
	 * Creates worker threads, joins them and unregisters the scan state.
	 */
	public final ScanResult runScan(ScanJob scanJob) {
		// Whole seconds since the epoch, given to every worker of this scan.
		final long scanStartTimeUnix = System.currentTimeMillis() / 1000;
		final ArrayList<ScanWorker> threads = new ArrayList<>(workerCount);

		// Register scan state in global registry, unless a shutdown was requested
		final ScanState scanState = this.scanState;
		// The shutdown check and the insert happen under one lock, so they are atomic with respect
		// to other holders of scanRegistry.lock.
		synchronized (scanRegistry.lock) {
			if (shutdownRequested) {
				scanState.requestStop(ScanStopReason.SHUTDOWN);
			} else {
				((HashSet) scanRegistry.states).add(scanState);
			}
		}

		scanState.attach(scanJob);

		// Read again after attach, so a shutdown flagged after registration still stops the
		// now-attached job.
		if (shutdownRequested) {
			scanState.requestStop(ScanStopReason.SHUTDOWN);
		}

		final int n;
		boolean interrupted = false;
		try {
			// When canRun is false, no worker starts, the join loop has nothing to do, and the
			// job's existing result is returned.
			if (scanJob.canRun()) {
				n = workerCount;
				for (int i = 0; i < n; i++) {
					final ScanWorker thread;
					try {
						thread = new ScanWorker(ctx, i, scanJob, rootPaths, showHiddenPolicy, followFolderSymlinks
								, returnEmptyFolders, this, workerPool, scanStartTimeUnix);
					} catch (Throwable t) {
						// A failure on worker i sets ERROR and ends the loop; workers already
						// started keep running and are joined below.
						Log.e(TAG, "Failed to construct ScanWorker" + i, t);
						scanJob.setStopReason(ScanStopReason.ERROR);
						break;
					}

					threads.add(thread);
					try {
						thread.start();
					} catch (Throwable t) {
						// A thread still NEW after start threw never ran, so it is removed from
						// the join list and released.
						if (thread.getState() == Thread.State.NEW) {
							threads.remove(thread);
							thread.release();
						}
						Log.e(TAG, "Failed to start ScanWorker" + i, t);
						scanJob.setStopReason(ScanStopReason.ERROR);
						break;
					}
				}
			}

			// Thread.interrupted clears the flag, so a pending interrupt cannot abort the joins;
			// the flag is set again at the end.
			interrupted |= Thread.interrupted();
			if (interrupted) {
				Log.e(TAG, "Interrupted while joining SAF workers");
				scanJob.setStopReason(ScanStopReason.INTERRUPTED);
			}

			final int n2 = threads.size();
			for (int i = 0; i < n2; i++) {
				Thread thread = threads.get(i);
				// The join is retried until the thread has died, so no started worker outlives
				// this method; only the first interrupt is logged and recorded.
				while (thread.isAlive()) {
					try {
						thread.join();
					} catch (InterruptedException e) {
						if (!interrupted) {
							Log.e(TAG, "Interrupted while joining SAF workers");
							scanJob.setStopReason(ScanStopReason.INTERRUPTED);
							interrupted = true;
						}
					}
				}
			}
		} finally {
			// Unregister from registry
			this.scanState.detach(scanJob);
			ScanStateTracker.unregister(scanState);
		}

		// preserve interrupted status
		if (interrupted) {
			// Restores the interrupt cleared above or swallowed by join, so callers still see it.
			Thread.currentThread().interrupt();
		}

		return scanJob.result().outcome;

	}

	/**
	 * Top-level scanner entry: SAF paths are scanned by {@link ScanWorker}s,
	 * other paths by the native directory scanner.
	 *
	 * @param path filesystem or SAF path
	 */
	@Override
	public void scan(String path) {
		if (!StorageHelper.isSafPath(path)) {
			super.scan(path);
		} else {
			String normalizedPath = PathUtils.normalize(path);
			// Resolution runs outside the try below, so its exceptions are not caught by this
			// method.
			Uri treeUri = safResolver.resolve(ctx, normalizedPath);

			String fileName = StorageHelper.getFileName(normalizedPath);
			SafFileRef ref = new SafFileRef(normalizedPath, null, treeUri);
			try {
				if (doSAF) {
					final ScanJob scanJob = new ScanJob(batchSize, workerCount);
					scanJob.addEntry(new ScanEntry(ref, normalizedPath, fileName, 32, null));
					// Sealed after its single root entry is added and before any worker reads it.
					scanJob.seal();

					runScan(scanJob);
				} else {
					// Synchronous path: one worker with index 0 and no job scans the root on this
					// thread.
					long scanStartTimeUnix = System.currentTimeMillis() / 1000;
					ScanWorker thread = new ScanWorker(ctx, 0, null, rootPaths, showHiddenPolicy, followFolderSymlinks
							, returnEmptyFolders, this, workerPool, scanStartTimeUnix);

					ScanOutcome result = null;
					try {
						result = thread.scanSaf(ref, normalizedPath, fileName, 32, null);
					} catch (Exception e) {
						Log.e(TAG, "scanSAF FAIL path=" + normalizedPath, e);
						return;
					} finally {
						// Released whether scanSaf returns or throws.
						thread.release();
					}
					// Only outcomes other than COMPLETED and ABSENT_BY_POLICY, including null, are
					// logged.
					if (result != ScanOutcome.COMPLETED && result != ScanOutcome.ABSENT_BY_POLICY) {
						Log.e(TAG, "scanSAF outcome=" + result + " path=" + normalizedPath);
					}
				}
			} catch (IllegalStateException e) {
				// Logged and swallowed, so scan returns normally.
				Log.e(TAG, e.toString());
			}
		}
	}
}
