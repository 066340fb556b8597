package common;

/** One entry of an FsPrefs file: its path and when it was written. */
public final class FsEntry {
	public final String path;
	public long time;

	public FsEntry(String path, long time) {
		this.path = path;
		this.time = time;
	}
}
