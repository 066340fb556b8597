package unnamed;

/**
 * Links a file name and path to its parent folder.
 */
final class FileRecord {
	FolderRecord parent;
	int depth;
	String name;
	String path;

	public FileRecord() {
	}
}
