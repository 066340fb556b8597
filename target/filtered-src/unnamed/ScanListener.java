package unnamed;

/**
 * The Filter receives paths found while scanning dirPath.
 */
public interface ScanListener {
	/**
	 * A simple filter listener.
	 */
	interface Filter {
		boolean acceptFile(String path);

		boolean acceptDirectory(String path);
	}

	void scan(String dirPath);
}
