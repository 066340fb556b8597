package unnamed;

/**
 * The page of ComposerHandler (the composers): the same cursor page as the genres', FolderTreeList.
 */
public final class CacheFolderHeaderList {

	public static final class Factory extends FolderTreeList.Factory {
	}
}
