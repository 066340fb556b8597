package core;

/**
 * The startup's library preparation after an install or upgrade: status 0 not started, 1 running, 2 done, -1 failed.
 */
public final class ScanState {
	public static volatile int status;
}
