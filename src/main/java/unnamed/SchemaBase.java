package unnamed;

/**
 * Base class for schema classes. 
 * */
public abstract class SchemaBase {
	/**
	 * This flag is static, so all subclasses share one value rather than one each.
	 */
	protected static boolean initialized = false;

	protected static boolean playlistsEnabled = true;
	
}
