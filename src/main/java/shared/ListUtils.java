package shared;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class ListUtils {
	private ListUtils() {
	}

	/** Opens a package's file in the migration folder; a missing file throws. */
	public static FileInputStream openMigrationFile(File dir, String packageName) throws FileNotFoundException {
		return new FileInputStream(new File(dir, packageName));
	}
}
